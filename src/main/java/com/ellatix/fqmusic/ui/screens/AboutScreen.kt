/*
 * Builds the About screen as a list of rows for the announcement, version, update check, donation,
 * device identifier, user agreement and an optional debug row. On first composition it fetches a
 * remote JSON file once. It keeps the entry matching this package as update info and popup config.
 * A forced announcement may open automatically. Data flows from fetchUpdateData through
 * silentCheckUpdate or manualCheckUpdate into state callbacks, which rebuild the remembered list
 * shown by UnifiedList. All dialogs share the single dialogConfig slot, drawn by SuperDialog above
 * the list. Assigning to it replaces whatever dialog is showing, and null hides it.
 */
package com.ellatix.fqmusic.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.ellatix.fqmusic.AppState
import com.ellatix.fqmusic.R
import com.ellatix.fqmusic.ui.components.ListBuilder
import com.ellatix.fqmusic.ui.components.ListItem
import com.ellatix.fqmusic.ui.components.SuperDialog
import com.ellatix.fqmusic.ui.components.SuperDialogConfig
import com.ellatix.fqmusic.ui.components.UnifiedList
import com.ellatix.fqmusic.ui.components.announcementDialog
import com.ellatix.fqmusic.ui.components.doubleButtonDialog
import com.ellatix.fqmusic.ui.components.singleButtonDialog
import com.ellatix.fqmusic.ui.components.updateDialog
import com.ellatix.fqmusic.utils.DeviceInfoHelper
import com.ellatix.fqmusic.utils.DownloadManager
import com.ellatix.fqmusic.utils.VersionHelper
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Default buttonAction for a popup entry that has no buttonAction field.
 */
const val ACTION_CLOSE = "close"
const val ACTION_URL = "url"

/**
 * 关于页面 - 纯列表化实现
 */
@Composable
fun AboutScreen(
    appState: AppState,
    onBack: () -> Unit,
    onNavigateToFullAgreement: () -> Unit
) {
    val context = LocalContext.current
    // Coroutines launched here are tied to this composition, so a manual check still running when
    // the screen leaves is cancelled with it.
    val scope = rememberCoroutineScope()
    
    // Remembered so the package lookups run once per composition instance, not on every
    // recomposition.
    val currentVersion = remember { VersionHelper.getVersionName(context) }
    val appId = remember { VersionHelper.getPackageName(context) }
    
    // Each stays null until a fetch finds an entry whose appId equals this package name.
    var updateInfo by remember { mutableStateOf<UpdateInfoData?>(null) }
    var popupConfig by remember { mutableStateOf<PopupConfigData?>(null) }
    var isChecking by remember { mutableStateOf(false) }
    var isDownloading by remember { mutableStateOf(false) }
    var downloadProgress by remember { mutableStateOf(0f) }
    // Holds whatever downloadAndInstallApkSilent returned, and is reset to null when the download
    // completes or fails.
    var downloadId by remember { mutableStateOf<Long?>(null) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    // Makes the automatic announcement open at most once, even if popupConfig is set again by a
    // later manual check.
    var hasShownAnnouncement by remember { mutableStateOf(false) }
    var showDonateImage by remember { mutableStateOf(false) }
    
    // Single dialog slot: every dialog builder below writes here, and every dismiss callback
    // writes null.
    var dialogConfig by remember { mutableStateOf<SuperDialogConfig?>(null) }
    
    val updateUrl = "https://update-server.example/tools/updates.json"
    
    val deviceIdDisplayText = remember { DeviceInfoHelper.getDeviceIdDisplayText(context) }
    val shortDeviceId = remember { DeviceInfoHelper.getShortDeviceId(context) }
    
    // Keyed on Unit, so the background check runs once when the screen enters composition and is
    // not repeated on recomposition.
    LaunchedEffect(Unit) {
        silentCheckUpdate(
            url = updateUrl,
            appId = appId,
            currentVersion = currentVersion,
            onUpdateInfo = { updateInfo = it },
            onPopupConfig = { popupConfig = it },
            onError = { errorMessage = it }
        )
    }
    
    // Re-runs each time popupConfig changes. It opens the announcement only when show and
    // forceShow are both true. For example, show=true with forceShow=false opens nothing here, but
    // the list row still reads 查看公告.
    LaunchedEffect(popupConfig) {
        if (!hasShownAnnouncement && popupConfig?.show == true && popupConfig?.forceShow == true) {
            hasShownAnnouncement = true
            popupConfig?.let { config ->
                dialogConfig = announcementDialog(
                    config = AnnouncementConfig(
                        title = config.title,
                        content = config.content,
                        buttonText = config.buttonText,
                        buttonAction = config.buttonAction,
                        actionUrl = config.actionUrl,
                        showNegativeButton = config.showNegativeButton,
                        forceShow = config.forceShow
                    ),
                    onDismiss = { dialogConfig = null },
                    onOpenUrl = { url ->
                        try { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
                        catch (e: Exception) { Toast.makeText(context, "无法打开链接: ${e.message}", Toast.LENGTH_SHORT).show() }
                    }
                )
            }
        }
    }
    
    // False when no matching update entry exists; otherwise it compares the remote version with
    // the installed one on each recomposition.
    val hasNewVersion = updateInfo?.let { VersionHelper.isNewerVersion(it.version, currentVersion) } ?: false
    
    // Rejects a second start while isDownloading is true. Otherwise it opens a DOWNLOADING update
    // dialog with no-op buttons and then starts the download. Both completion and error clear the
    // dialog, the flag and downloadId, so the user can start another attempt.
    fun startUpdateDownload(data: UpdateInfoData) {
        if (isDownloading) {
            Toast.makeText(context, "下载已在进行中，请稍候...", Toast.LENGTH_SHORT).show()
            return
        }
        isDownloading = true
        downloadProgress = 0f
        // downloadProgress was just reset, so the dialog opens at 0.
        dialogConfig = updateDialog(
            updateInfo = data,
            downloadState = DownloadManager.DownloadState.DOWNLOADING,
            downloadProgress = downloadProgress,
            onUpdate = { },
            onInstall = { },
            onRetry = { },
            onDismiss = { dialogConfig = null }
        )
        downloadId = DownloadManager.downloadAndInstallApkSilent(
            context = context,
            url = data.downloadUrl,
            version = data.version,
            onProgress = { progress ->
                downloadProgress = progress
                if (dialogConfig != null) {
                    // The dialog is rebuilt only while one is showing. After the user dismisses
                    // it, progress keeps updating downloadProgress without reopening the dialog.
                    dialogConfig = updateDialog(
                        updateInfo = data,
                        downloadState = DownloadManager.DownloadState.DOWNLOADING,
                        downloadProgress = progress,
                        onUpdate = { },
                        onInstall = { },
                        onRetry = { },
                        onDismiss = { dialogConfig = null }
                    )
                }
            },
            onComplete = {
                dialogConfig = null
                isDownloading = false
                downloadId = null
                Toast.makeText(context, "更新包下载完成，正在安装...", Toast.LENGTH_SHORT).show()
            },
            onError = { error ->
                dialogConfig = null
                isDownloading = false
                downloadId = null
                Toast.makeText(context, "下载失败: $error", Toast.LENGTH_SHORT).show()
            }
        )
    }
    
    // Ignored while a check or download is running. A newer version opens an IDLE update dialog
    // whose update button calls startUpdateDownload. A missing entry or a version that is not
    // newer shows the up-to-date toast. A failure stores the message and shows a one-button error
    // dialog.
    fun checkUpdateManually() {
        if (isChecking || isDownloading) return
        manualCheckUpdate(
            scope = scope,
            url = updateUrl,
            appId = appId,
            currentVersion = currentVersion,
            onStart = { isChecking = true },
            onUpdateInfo = { data ->
                updateInfo = data
                errorMessage = null
                if (data != null && VersionHelper.isNewerVersion(data.version, currentVersion)) {
                    dialogConfig = updateDialog(
                        updateInfo = data,
                        downloadState = DownloadManager.DownloadState.IDLE,
                        downloadProgress = 0f,
                        onUpdate = { startUpdateDownload(data) },
                        onInstall = { },
                        onRetry = { },
                        onDismiss = { dialogConfig = null }
                    )
                } else {
                    Toast.makeText(context, "当前已是最新版本", Toast.LENGTH_SHORT).show()
                }
            },
            onPopupConfig = { popupConfig = it },
            onError = { error ->
                errorMessage = error
                dialogConfig = singleButtonDialog(
                    title = "检查失败",
                    content = "检查更新失败: $error",
                    buttonText = "确定",
                    onButtonClick = { dialogConfig = null },
                    onDismiss = { dialogConfig = null }
                )
            },
            onFinish = { isChecking = false }
        )
    }
    
    // Rebuilt only when one of these keys changes. The row lambdas assign dialogConfig and
    // showDonateImage rather than reading them into the list, so those two are not keys.
    val listItems = remember(hasNewVersion, isChecking, errorMessage, updateInfo, popupConfig, isDownloading) {
        ListBuilder.build {
            // 标题
            add(ListItem.Title(id = "title", primaryText = "关于", onClick = onBack))
            add(ListItem.Divider())
            
            // 应用信息组
            add(ListItem.Header("app_info", "信息"))
            
            // 公告
            val hasAnnouncement = popupConfig?.show == true
            // hasAnnouncement is fixed when the list is built. popupConfig is a remember key, so
            // the label and the click behaviour always reflect the latest fetch.
            add(ListItem.Text(
                id = "announcement",
                primaryText = "公告",
                secondaryText = if (hasAnnouncement) "查看公告" else "暂无公告",
                onClick = {
                    if (hasAnnouncement) {
                        popupConfig?.let { config ->
                            dialogConfig = announcementDialog(
                                config = AnnouncementConfig(
                                    title = config.title,
                                    content = config.content,
                                    buttonText = config.buttonText,
                                    buttonAction = config.buttonAction,
                                    actionUrl = config.actionUrl,
                                    showNegativeButton = config.showNegativeButton,
                                    forceShow = config.forceShow
                                ),
                                onDismiss = { dialogConfig = null },
                                onOpenUrl = { url ->
                                    try { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
                                    catch (e: Exception) { Toast.makeText(context, "无法打开链接: ${e.message}", Toast.LENGTH_SHORT).show() }
                                }
                            )
                        }
                    }
                }
            ))
            
            // 当前版本
            add(ListItem.Text(id = "version", primaryText = "当前版本", secondaryText = "v$currentVersion", enabled = true, onClick = {}))
            
            // 更新信息
            if (hasNewVersion) {
                // hasNewVersion is true only when updateInfo is non-null, so the assertion holds
                // for this branch.
                val newUpdateInfo = updateInfo!!
                add(ListItem.Text(
                    id = "update_with_new",
                    primaryText = "发现新版本",
                    secondaryText = if (isDownloading) "下载中..." else "v${newUpdateInfo.version} 可用",
                    enabled = !isDownloading,
                    onClick = {
                        if (!isDownloading) {
                            dialogConfig = updateDialog(
                                updateInfo = newUpdateInfo,
                                downloadState = DownloadManager.DownloadState.IDLE,
                                downloadProgress = 0f,
                                onUpdate = { startUpdateDownload(newUpdateInfo) },
                                onInstall = { },
                                onRetry = { },
                                onDismiss = { dialogConfig = null }
                            )
                        }
                    }
                ))
            } else {
                // Branch order sets priority. For example, isChecking=true with an old
                // errorMessage still shows 检查更新中... and disables the row.
                val (title, value, enabled) = when {
                    isChecking -> Triple("检查更新中...", "请稍候...", false)
                    isDownloading -> Triple("检查更新", "下载中...", false)
                    errorMessage != null -> Triple("检查更新", "上次检查失败", true)
                    else -> Triple("检查更新", "当前已是最新版", true)
                }
                // The click repeats the guards, because the row's lambda can outlive the state it
                // was built with until the next rebuild.
                add(ListItem.Text(id = "update", primaryText = title, secondaryText = value, enabled = enabled && !isDownloading, onClick = {
                    if (!isChecking && !isDownloading) checkUpdateManually()
                }))
            }
            
            // 捐赠
            add(ListItem.Text(
                id = "donate",
                primaryText = "捐赠",
                secondaryText = "支持开发者持续更新",
                onClick = { showDonateImage = true }
            ))
            
            // 设备标识
            add(ListItem.Text(
                id = "device_id",
                primaryText = "设备标识",
                secondaryText = shortDeviceId,
                enabled = true,
                onClick = {
                    dialogConfig = doubleButtonDialog(
                        title = "设备标识",
                        content = deviceIdDisplayText,
                        leftButtonText = "取消",
                        rightButtonText = "复制",
                        leftButtonColor = Color.Gray,
                        rightButtonColor = Color.White,
                        onLeftClick = { dialogConfig = null },
                        onRightClick = {
                            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                            clipboard.setPrimaryClip(ClipData.newPlainText("Device ID", deviceIdDisplayText))
                            Toast.makeText(context, "已复制到剪贴板", Toast.LENGTH_SHORT).show()
                            dialogConfig = null
                        },
                        onDismiss = { dialogConfig = null }
                    )
                }
            ))

            // 用户协议
            add(ListItem.Text(
                id = "user_agreement",
                primaryText = "用户协议",
                secondaryText = "查看完整协议内容",
                onClick = onNavigateToFullAgreement
            ))
            
            // 调试信息组（仅在有错误且未在检查时显示）
            if (errorMessage != null && !isChecking) {
                // Shown only while an error is stored and no check is running. errorMessage is
                // non-null by the enclosing condition.
                add(ListItem.Divider())
                add(ListItem.Header("debug", "调试信息"))
                add(ListItem.Text(id = "error", primaryText = "⚠️ 上次检查失败", secondaryText = errorMessage!!, enabled = false, onClick = {}))
            }
        }
    }
    
    // Children are stacked in order, so the dialog draws over the list and the donation image
    // draws over both.
    Box(modifier = Modifier.fillMaxSize()) {
        UnifiedList(items = listItems, contentPadding = PaddingValues(vertical = 8.dp))
        
        dialogConfig?.let { config ->
            SuperDialog(config = config)
        }
        
        if (showDonateImage) {
            DonateFullScreenImage(onDismiss = { showDonateImage = false })
        }
    }
}

/**
 * Shows the donation image scaled to fit on a black full-screen backdrop. A tap on either the
 * image or the backdrop calls onDismiss, which the caller uses to hide it.
 */
@Composable
fun DonateFullScreenImage(onDismiss: () -> Unit) {
    Box(
        modifier = Modifier.fillMaxSize().background(Color.Black).clickable(onClick = onDismiss)
    ) {
        Image(
            painter = painterResource(id = R.drawable.donate),
            contentDescription = "捐赠二维码",
            modifier = Modifier.fillMaxSize().clickable(onClick = onDismiss),
            contentScale = ContentScale.Fit
        )
    }
}

/**
 * Runs in the caller's coroutine; fetchUpdateData switches to the IO dispatcher itself. Any
 * exception is turned into onError with its message, which may be null. Update info is delivered
 * before popup config, so hasNewVersion is settled when the announcement effect reacts.
 */
private suspend fun silentCheckUpdate(url: String, appId: String, currentVersion: String, onUpdateInfo: (UpdateInfoData?) -> Unit, onPopupConfig: (PopupConfigData?) -> Unit, onError: (String?) -> Unit) {
    try {
        fetchUpdateData(url, appId).let { (updateInfo, popupConfig) ->
            onUpdateInfo(updateInfo)
            onPopupConfig(popupConfig)
        }
    } catch (e: Exception) { onError(e.message) }
}

/**
 * onStart runs synchronously before the launch, so isChecking is already true when the next click
 * arrives. onFinish sits in finally, so the busy flag clears after success and after failure. An
 * exception without a message is reported as 网络错误.
 */
private fun manualCheckUpdate(scope: CoroutineScope, url: String, appId: String, currentVersion: String, onStart: () -> Unit, onUpdateInfo: (UpdateInfoData?) -> Unit, onPopupConfig: (PopupConfigData?) -> Unit, onError: (String) -> Unit, onFinish: () -> Unit) {
    onStart()
    scope.launch {
        try {
            // The results are delivered after withContext returns, so the callbacks run on the
            // scope's dispatcher, not on the IO thread.
            withContext(Dispatchers.IO) { fetchUpdateData(url, appId) }.let { (updateInfo, popupConfig) ->
                onUpdateInfo(updateInfo)
                onPopupConfig(popupConfig)
            }
        } catch (e: Exception) { onError(e.message ?: "网络错误") }
        finally { onFinish() }
    }
}

/**
 * Performs a GET with 10-second connect and read timeouts. It joins the body into one string and
 * parses it as a JSON object. It returns the first entry matching appId from each of the
 * popupConfigs and updates arrays. Either half of the pair is null when its array is absent or has
 * no match.
 */
private suspend fun fetchUpdateData(url: String, appId: String): Pair<UpdateInfoData?, PopupConfigData?> = withContext(Dispatchers.IO) {
    val connection = (URL(url).openConnection() as HttpURLConnection).apply {
        requestMethod = "GET"; connectTimeout = 10000; readTimeout = 10000
    }
    // Paired with the finally below, so the connection is released after a successful parse, a
    // JSON error or the non-200 throw.
    try {
        val responseCode = connection.responseCode
        // Any status other than 200 becomes an exception carrying the code, for example "服务器返回
        // 404", which callers pass to onError.
        if (responseCode != HttpURLConnection.HTTP_OK) throw Exception("服务器返回 $responseCode")
        val reader = BufferedReader(InputStreamReader(connection.inputStream))
        val response = StringBuilder()
        var line: String? = null
        // 逐行读取，行之间不保留换行符
        while (reader.readLine().also { line = it } != null) {
            response.append(line)
        }
        reader.close()
        val json = JSONObject(response.toString())
        var popupConfig: PopupConfigData? = null
        // A missing popupConfigs key leaves popupConfig null rather than failing the whole fetch.
        if (json.has("popupConfigs")) {
            val arr = json.getJSONArray("popupConfigs")
            for (i in 0 until arr.length()) {
                val item = arr.getJSONObject(i)
                if (appId == item.optString("appId")) {
                    // Absent fields fall back to defaults. An entry with only appId and show=true
                    // gives title 公告, empty content, a visible negative button, the text 我知道了 and
                    // the close action.
                    popupConfig = PopupConfigData(
                        show = item.optBoolean("show", false),
                        forceShow = item.optBoolean("forceShow", false),
                        title = item.optString("title", "公告"),
                        content = item.optString("content", ""),
                        showNegativeButton = item.optBoolean("showNegativeButton", true),
                        buttonText = item.optString("buttonText", "我知道了"),
                        buttonAction = item.optString("buttonAction", ACTION_CLOSE),
                        actionUrl = item.optString("actionUrl", null)
                    )
                    // The first matching entry wins, and later entries with the same appId are
                    // ignored.
                    break
                }
            }
        }
        var updateInfo: UpdateInfoData? = null
        // Parsed independently of popupConfigs, so an update entry can be found even when no popup
        // entry matches.
        if (json.has("updates")) {
            val arr = json.getJSONArray("updates")
            for (i in 0 until arr.length()) {
                val item = arr.getJSONObject(i)
                if (appId == item.optString("appId")) {
                    // hideReadButton is the negation of showNegativeButton, which defaults to
                    // true. An absent field gives false, and "showNegativeButton": false gives
                    // true.
                    updateInfo = UpdateInfoData(
                        version = item.optString("version", "1.0.0"),
                        downloadUrl = item.optString("downloadUrl", ""),
                        changelog = item.optString("changelog", ""),
                        hideReadButton = !item.optBoolean("showNegativeButton", true)
                    )
                    break
                }
            }
        }
        // Returned as a pair so callers can destructure it into update info and popup config.
        Pair(updateInfo, popupConfig)
    } finally { connection.disconnect() }
}
