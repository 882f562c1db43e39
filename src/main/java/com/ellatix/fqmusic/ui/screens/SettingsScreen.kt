/*
 * Builds the app's settings page from persisted settings and renders it as a single list. Each
 * setting flow from SettingsRepository is collected into Compose state, and the remembered item
 * list is rebuilt whenever one of those values or a local flag changes. A switch tap writes to the
 * repository on Dispatchers.IO, and the switch only moves once the flow emits the new value.
 * Turning on the custom interface goes through three steps: an authorization call, then a URL
 * dialog, then saving the URL, after which online mode is switched on; cancelling that dialog
 * turns online mode back off. The download-path section and the cache-cleaning row appear only
 * while online mode is on, and choosing the external path may require the all-files access
 * permission first.
 */
package com.ellatix.fqmusic.ui.screens

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.ellatix.fqmusic.data.cache.LyricCacheManager
import com.ellatix.fqmusic.data.cache.OnlineCacheManager
import com.ellatix.fqmusic.data.model.SongModel
import com.ellatix.fqmusic.data.network.OnlineMusicApi
import com.ellatix.fqmusic.data.repository.MusicRepository
import com.ellatix.fqmusic.data.repository.SettingsRepository
import com.ellatix.fqmusic.ui.components.ListBuilder
import com.ellatix.fqmusic.ui.components.ListItem
import com.ellatix.fqmusic.ui.components.UnifiedList
import com.ellatix.fqmusic.utils.OnlineAuthService
import com.ellatix.fqmusic.utils.DeviceInfoHelper
import com.ellatix.fqmusic.utils.DownloadManager
import com.ellatix.fqmusic.utils.PermissionChecker
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Only settingsRepository, onBack and onNavigateToScanMusic are read in this body. State declared
 * here lives as long as the screen stays in composition.
 */
@Composable
fun SettingsScreen(
        repository: MusicRepository,
        settingsRepository: SettingsRepository,
        onBack: () -> Unit,
        onNavigateToScanMusic: () -> Unit,
        currentSong: SongModel?
) {
    // Coroutines launched from click handlers and dialogs run in this scope, so they are cancelled
    // when the screen leaves composition.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    // 读取设置
    val isScreenAlwaysOn by produceState(initialValue = false, settingsRepository) {
        // The collection never completes on its own, so it runs for as long as the screen is
        // shown. Until the first value arrives, the switch shows the initial false.
        settingsRepository.isScreenAlwaysOn.collect { value = it }
    }
    val useSystemVolumePanel by produceState(initialValue = false, settingsRepository) {
        settingsRepository.useSystemVolumePanel.collect { value = it }
    }
    val isAlbumArtBackground by produceState(initialValue = false, settingsRepository) {
        settingsRepository.isAlbumArtBackground.collect { value = it }
    }
    val isRotaryScrollEnabled by produceState(initialValue = false, settingsRepository) {
        settingsRepository.isRotaryScrollEnabled.collect { value = it }
    }
    val isLyricPageEnabled by produceState(initialValue = false, settingsRepository) {
        settingsRepository.isLyricPageEnabled.collect { value = it }
    }
    // Besides its own switch, this value controls whether the download and cache rows are shown,
    // and it is the key of the effect that loads the cache size.
    val isMusicOnline by produceState(initialValue = false, settingsRepository) {
        settingsRepository.isMusicOnline.collect { value = it }
    }
    val musicApiBaseUrl by produceState(initialValue = "", settingsRepository) {
        settingsRepository.musicApiBaseUrl.collect { value = it }
    }

    // API地址输入对话框状态
    var showApiUrlDialog by remember { mutableStateOf(false) }
    // Holds the text the URL dialog starts from. The dialog copies it into its own state each time
    // it is opened.
    var apiUrlInput by remember { mutableStateOf("") }
    // Set when the URL dialog opens. It is cleared by a successful confirm, by turning the switch
    // off, or by dismissing the dialog; a dismiss that finds it still set writes online mode off.
    var pendingApiUrlSave by remember { mutableStateOf(false) } // 标记是否是待确认的API地址保存

    // 下载路径状态
    var isUsingExternalPath by remember { mutableStateOf(false) }
    // Read from DownloadManager. It is shown in the toast after the path switch changes and is
    // also a key of the remembered item list.
    var currentPathDisplay by remember { mutableStateOf("") }
    // Set by the external-path switch when the all-files permission is missing on Android R and
    // later.
    var showPermissionDialog by remember { mutableStateOf(false) }

    // 初始化下载路径状态，并配置 OnlineMusicApi baseUrl
    LaunchedEffect(Unit) {
        // Runs once on first composition. It loads the download-path choice from DownloadManager
        // so the switch starts in the stored position.
        isUsingExternalPath = DownloadManager.isUsingExternalPath(context)
        currentPathDisplay = DownloadManager.getCurrentPathDisplay(context)
        // Hands the saved URL to OnlineMusicApi even if the user never opens the dialog. A blank
        // saved value leaves OnlineMusicApi's base URL as it was.
        val savedApiUrl = settingsRepository.getMusicApiBaseUrl()
        if (savedApiUrl.isNotBlank()) {
            OnlineMusicApi.setBaseUrl(savedApiUrl)
        }
    }

    // 每次切换状态时更新显示
    LaunchedEffect(isUsingExternalPath) {
        // Keyed on the flag, so it runs on first composition and after every change. This re-reads
        // the path text even when the change came from a place other than the switch handler.
        currentPathDisplay = DownloadManager.getCurrentPathDisplay(context)
    }

    // 授权验证状态
    var isAuthorizing by remember { mutableStateOf(false) }
    // 缓存大小
    val cacheSizeState = remember { mutableStateOf(0) }
    // The delegate makes the screen recompose when the count changes, and cacheSize is a key of
    // the item list. The MutableState itself is kept so the top-level updateCacheSize can write to
    // it.
    val cacheSize by cacheSizeState
    // 设备ID（用于授权验证）
    val deviceId = remember { DeviceInfoHelper.getDeviceId(context) }
    // 是否 Wear OS 设备
    val isWearOs = remember { PermissionChecker.isWearOs(context) }

    // 更新缓存大小
    fun updateCacheSize() { updateCacheSize(cacheSizeState) }

    // 加载缓存大小
    LaunchedEffect(isMusicOnline) { if (isMusicOnline) updateCacheSize() }

    // 验证授权，通过后开启在线模式
    val proceedWithAuthCheck: () -> Job = remember {
        {
            // Runs the same authorization call as the toggle handler. If featureAllowed is true,
            // it writes online mode on directly and refreshes the cache size; on any other outcome
            // it changes nothing and shows no message.
            scope.launch {
                isAuthorizing = true
                val result =
                        withContext(Dispatchers.IO) {
                            // getOrThrow turns a failed Result from the service into an exception,
                            // so runCatching merges it with any thrown error into one Result.
                            runCatching { OnlineAuthService.checkMusicOnlineAuth(context, deviceId).getOrThrow() }
                        }
                // Runs back on the launching dispatcher after withContext returns. Because
                // runCatching absorbs errors, this flag is always cleared.
                isAuthorizing = false
                if (result.getOrNull()?.data?.featureAllowed == true) {
                    settingsRepository.setMusicOnline(true)
                    updateCacheSize()
                }
            }
        }
    }

    // 确认API地址并保存
    val confirmApiUrl: (String) -> Any = remember {
        { url: String ->
            val trimmed = url.trim().removeSuffix("/")
            if (trimmed.isBlank()) {
                Toast.makeText(context, "音源地址不能为空", Toast.LENGTH_SHORT).show()
            } else if (!trimmed.startsWith("http://") && !trimmed.startsWith("https://")) {
                Toast.makeText(context, "请输入有效的URL（以http://或https://开头）", Toast.LENGTH_LONG).show()
            } else {
                // The URL is stored and applied to OnlineMusicApi before online mode is written
                // on, so when the switch flips the URL is already in place.
                scope.launch(Dispatchers.IO) {
                    // 保存API地址
                    settingsRepository.setMusicApiBaseUrl(trimmed)
                    OnlineMusicApi.setBaseUrl(trimmed)
                    // 保存成功后打开在线模式开关
                    settingsRepository.setMusicOnline(true)
                    // UI state must be written on Main. The dialog closes only after the save has
                    // finished, and pendingApiUrlSave is cleared in the same step so the dismiss
                    // path cannot undo the save.
                    withContext(Dispatchers.Main) {
                        Toast.makeText(context, "已启用自定义API音源", Toast.LENGTH_SHORT).show()
                        showApiUrlDialog = false
                        pendingApiUrlSave = false
                        updateCacheSize()
                    }
                }
            }
        }
    }

    // 显示API地址输入对话框
    val showApiUrlInputDialog: () -> Unit = remember {
        {
            // 预填充已保存的API地址
            apiUrlInput = if (musicApiBaseUrl.isNotBlank()) musicApiBaseUrl else "https://"
            // Because the delegated musicApiBaseUrl is read at call time, the prefill reflects the
            // latest stored URL even though this lambda is remembered without keys.
            pendingApiUrlSave = true
            showApiUrlDialog = true
        }
    }

    // 切换在线模式
    fun onMusicOnlineToggle(enabled: Boolean) {
        // Local function, recreated on each composition. Enabling does not write online mode on;
        // it only opens the URL dialog after authorization succeeds, and the switch moves later
        // when confirmApiUrl saves.
        if (enabled) {
            // 启用在线模式时先验证授权
            scope.launch {
                isAuthorizing = true
                val result =
                        withContext(Dispatchers.IO) {
                            runCatching { OnlineAuthService.checkMusicOnlineAuth(context, deviceId).getOrThrow() }
                        }
                isAuthorizing = false

                // Both response.success and data.featureAllowed must be true. Otherwise the toast
                // text is chosen in order: data.denyReason, then the response message, then the
                // fixed fallback.
                result.onSuccess { response ->
                            if (response.success && response.data?.featureAllowed == true) {
                                // 授权通过，显示API地址输入对话框
                                showApiUrlInputDialog()
                            } else {
                                // 授权失败（featureAllowed=false）
                                val message = response.data?.denyReason
                                        ?: response.message
                                                ?: "该设备暂不支持"
                                // Writing false keeps the stored flag off, so the switch, which
                                // follows the stored value, stays off after a denial.
                                Toast.makeText(context, message, Toast.LENGTH_LONG).show()
                                // 恢复开关状态
                                scope.launch(Dispatchers.IO) {
                                    settingsRepository.setMusicOnline(false)
                                }
                            }
                        }
                        .onFailure { error ->
                            // 网络错误
                            Toast.makeText(
                                            context,
                                            "网络错误：${error.message}",
                                            Toast.LENGTH_LONG
                                    )
                                    .show()
                            // 恢复开关状态
                            scope.launch(Dispatchers.IO) {
                                // A network error or a thrown exception ends the same way as a
                                // denial: a toast, then online mode written off.
                                settingsRepository.setMusicOnline(false)
                            }
                        }
            }
        } else {
            // 关闭在线模式
            scope.launch(Dispatchers.IO) { settingsRepository.setMusicOnline(false) }
            // The toast appears at once and does not wait for the IO write, so the switch may flip
            // slightly after the message.
            Toast.makeText(context, "在线模式已关闭", Toast.LENGTH_SHORT).show()
            // Clearing this flag means a dialog still showing cannot later trigger another write
            // of false.
            pendingApiUrlSave = false
        }
    }

    // The remember keys list every value the items depend on except constants such as isWearOs, so
    // any setting change rebuilds the whole list. derivedStateOf exposes the result as State,
    // which is read through .value when the list is rendered.
    val settingsItems =
            remember(
                    isScreenAlwaysOn,
                    useSystemVolumePanel,
                    isAlbumArtBackground,
                    isRotaryScrollEnabled,
                    isMusicOnline,
                    isAuthorizing,
                    cacheSize,
                    isUsingExternalPath,
                    currentPathDisplay,
                    musicApiBaseUrl,
                    isLyricPageEnabled
            ) {
                derivedStateOf {
                    // The items are added in a fixed order: title, divider, the music section, the
                    // optional download section, display, operation, and the optional cache row.
                    // Each item carries a fixed string id.
                    ListBuilder.build {
                        add(
                                ListItem.Title(
                                        id = "settings_title",
                                        primaryText = "设置",
                                        onClick = onBack
                                )
                        )

                        // Tapping the title item calls onBack; the divider has no action.
                        add(ListItem.Divider(id = "settings_divider_1"))

                        // 音乐分类
                        add(ListItem.Header(id = "settings_music_header", title = "音乐"))

                        // 扫描音乐
                        add(
                                ListItem.Text(
                                        id = "settings_scan",
                                        primaryText = "扫描音乐",
                                        secondaryText = "扫描本地音乐库",
                                        onClick = onNavigateToScanMusic
                                )
                        )

                        // 自定义接口（验证中时禁用）
                        add(
                                ListItem.WithSwitch(
                                        id = "settings_music_online",
                                        primaryText = if (isAuthorizing) "检查授权中..." else "自定义接口",
                                        secondaryText =
                                                if (isAuthorizing) "正在验证设备授权..."
                                                else if (isMusicOnline &&
                                                                musicApiBaseUrl.isNotBlank()
                                                )
                                                        musicApiBaseUrl
                                                else if (isMusicOnline) "已开启"
                                                else "接入自定义音源API",
                                        checked = isMusicOnline,
                                        onCheckedChange = { enabled ->
                                            onMusicOnlineToggle(enabled)
                                        },
                                        enabled = !isAuthorizing
                                )
                        )

                        // 下载路径设置（在线模式开启时显示）
                        if (isMusicOnline) {
                            // The download section depends on isMusicOnline, so turning online
                            // mode off hides it while leaving the stored path choice as it is.
                            add(ListItem.Header(id = "settings_download_header", title = "下载"))
                            // The secondary text shows a fixed external path label rather than
                            // currentPathDisplay. The actual path appears only in the toast.
                            add(
                                    ListItem.WithSwitch(
                                            id = "settings_download_path_switch",
                                            primaryText = "外部路径",
                                            secondaryText =
                                                    if (isUsingExternalPath)
                                                            "/Download/FQMusic"
                                                    else {
                                                        "当前：内部路径"
                                                    },
                                            checked = isUsingExternalPath,
                                            onCheckedChange = { enabled ->
                                                // 开启外部路径时需要检查权限
                                                if (enabled && !isWearOs && Build.VERSION.SDK_INT >=
                                                                Build.VERSION_CODES.R) {
                                                    // The permission check only applies when enabling,
                                                    // on devices that are not Wear OS, at API 30 or
                                                    // later. Disabling, Wear OS devices and older
                                                    // versions skip straight to saving the choice.
                                                    if (!Environment.isExternalStorageManager()) {
                                                        showPermissionDialog = true
                                                        // Leaves the lambda before DownloadManager or
                                                        // isUsingExternalPath are touched, so the switch
                                                        // stays off until permission is granted and the user
                                                        // taps again.
                                                        return@WithSwitch
                                                    }
                                                }

                                                DownloadManager.setUseExternalPath(
                                                        context,
                                                        enabled
                                                )
                                                isUsingExternalPath = enabled
                                                // 立即更新路径显示
                                                currentPathDisplay =
                                                        DownloadManager.getCurrentPathDisplay(
                                                                context
                                                        )
                                                Toast.makeText(
                                                                context,
                                                                if (enabled)
                                                                        "已切换到外部路径：\n$currentPathDisplay"
                                                                else "已切换到内部路径：\n$currentPathDisplay",
                                                                Toast.LENGTH_LONG
                                                        )
                                                        .show()
                                            }
                                    )
                            )
                        }

                        // 显示分类
                        add(ListItem.Header(id = "settings_display_header", title = "显示"))

                        // Like the other persisted switches below, the handler only writes the
                        // repository. The checked state comes back through the flow, so a failed
                        // write leaves the switch unchanged.
                        add(
                                ListItem.WithSwitch(
                                        id = "settings_screen_always_on",
                                        primaryText = "屏幕常亮",
                                        secondaryText = "播放时保持屏幕不熄灭",
                                        checked = isScreenAlwaysOn,
                                        onCheckedChange = { enabled ->
                                            scope.launch(Dispatchers.IO) {
                                                settingsRepository.setScreenAlwaysOn(enabled)
                                            }
                                        }
                                )
                        )

                        // Stored through setAlbumArtBackground; this screen itself does not change
                        // any background.
                        add(
                                ListItem.WithSwitch(
                                        id = "settings_album_art_background",
                                        primaryText = "专辑背景",
                                        secondaryText = "专辑封面作为背景",
                                        checked = isAlbumArtBackground,
                                        onCheckedChange = { enabled ->
                                            scope.launch(Dispatchers.IO) {
                                                settingsRepository.setAlbumArtBackground(enabled)
                                            }
                                        }
                                )
                        )

                        // 歌词页面
                        add(
                                ListItem.WithSwitch(
                                        id = "settings_lyric_page",
                                        primaryText = "歌词页面",
                                        secondaryText = if (isLyricPageEnabled) "开启" else "关闭",
                                        checked = isLyricPageEnabled,
                                        onCheckedChange = { enabled ->
                                            scope.launch(Dispatchers.IO) {
                                                settingsRepository.setLyricPageEnabled(enabled)
                                            }
                                        }
                                )
                        )

                        // 操作分类
                        add(ListItem.Header(id = "settings_audio_header", title = "操作"))

                        // Written on IO. The new value reaches this screen only when the flow
                        // emits.
                        add(
                                ListItem.WithSwitch(
                                        id = "settings_system_volume",
                                        primaryText = "使用系统音量面板",
                                        secondaryText = "使用系统音量条",
                                        checked = useSystemVolumePanel,
                                        onCheckedChange = { enabled ->
                                            scope.launch(Dispatchers.IO) {
                                                settingsRepository.setUseSystemVolumePanel(enabled)
                                            }
                                        }
                                )
                        )

                        // Shown on every device, including those where PermissionChecker.isWearOs
                        // returns false.
                        add(
                                ListItem.WithSwitch(
                                        id = "settings_rotary_scroll",
                                        primaryText = "表冠滚动",
                                        secondaryText = "使用表冠控制滑动",
                                        checked = isRotaryScrollEnabled,
                                        onCheckedChange = { enabled ->
                                            scope.launch(Dispatchers.IO) {
                                                settingsRepository.setRotaryScrollEnabled(enabled)
                                            }
                                        }
                                )
                        )

                        // 缓存清理（仅在线模式可见）
                        if (isMusicOnline) {
                            // Visible only in online mode, though clearing also covers the lyric
                            // cache. The row text shows the summed item count from
                            // updateCacheSize.
                            add(
                                    ListItem.Text(
                                            id = "settings_cache_clean",
                                            primaryText = "缓存清理",
                                            secondaryText = "当前缓存：${cacheSize}项",
                                            onClick = {
                                                scope.launch(Dispatchers.IO) {
                                                    // Both caches are cleared one after the other on IO
                                                    // before the count is recomputed.
                                                    OnlineCacheManager.clearCache()
                                                    LyricCacheManager.clearCache()
                                                    // The recount runs on Main so the MutableState write
                                                    // happens on the UI thread after both clears have
                                                    // finished.
                                                    withContext(Dispatchers.Main) {
                                                        updateCacheSize()
                                                    }
                                                }
                                            }
                                    )
                            )
                        }
                    }
                }
            }

    // 使用UnifiedList渲染设置页面
    UnifiedList(
            items = settingsItems.value,
            contentPadding = PaddingValues(vertical = 8.dp),
            listId = "settings"
    )

    // API地址输入对话框
    if (showApiUrlDialog) {
        // The dialog is in composition only while showApiUrlDialog is true, so its text state
        // resets every time it is reopened.
        ApiUrlInputDialog(
                initialValue = apiUrlInput,
                onDismiss = {
                    showApiUrlDialog = false
                    // 如果没有保存地址，保持开关关闭
                    if (pendingApiUrlSave) {
                        // Reaching this point means the dialog closed without a confirmed save, so
                        // online mode is written off to keep the switch off.
                        scope.launch(Dispatchers.IO) { settingsRepository.setMusicOnline(false) }
                        pendingApiUrlSave = false
                    }
                },
                onConfirm = { url -> confirmApiUrl(url) }
        )
    }

    // 权限提示对话框
    if (showPermissionDialog) {
        // Opened only from the external-path switch. Dismissing it leaves the path setting
        // unchanged.
        AlertDialog(
                onDismissRequest = { showPermissionDialog = false },
                title = { Text("需要「所有文件访问权限」") },
                text = { Text("请开启「所有文件访问权限」后再使用外部下载路径。\n\n开启后可将音乐文件下载到/Download/FQMusic目录")
                },
                confirmButton = {
                    TextButton(
                            onClick = {
                                showPermissionDialog = false
                                // 跳转到系统设置页面
                                try {
                                    // Tries first the screen for this app's own all-files access
                                    // permission, using a package URI that names the app.
                                    val intent =
                                            Intent(
                                                    android.provider
                                                            .Settings
                                                            .ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION
                                            )
                                    // The URI uses the package: scheme followed by this app's
                                    // package name.
                                    intent.data =
                                            Uri.parse("package:${context.packageName}")
                                    // startActivity throws if no activity handles the intent,
                                    // which sends control to the fallback below.
                                    context.startActivity(intent)
                                } catch (e: Exception) {
                                    // 如果上面的方式失败，尝试打开通用设置
                                    try {
                                        // The fallback opens the general all-files access list
                                        // without naming a package.
                                        val intent =
                                                Intent(
                                                        android.provider
                                                                .Settings
                                                                .ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION
                                                )
                                        context.startActivity(intent)
                                    } catch (e2: Exception) {
                                        // Shown only if both intents fail to start.
                                        Toast.makeText(context, "无法打开设置页面", Toast.LENGTH_SHORT)
                                                .show()
                                    }
                                }
                            }
                    ) { Text("去设置") }
                },
                dismissButton = {
                    TextButton(onClick = { showPermissionDialog = false }) { Text("取消") }
                },
                containerColor = Color(0xFF1E1E1E)
        )
    }
}

/** 更新缓存大小 */
internal fun updateCacheSize(cacheSize: MutableState<Int>) {
    // Sums the counts reported by both cache managers; the settings row labels the result as
    // items. It runs on the caller's thread, which in this file is always Main.
    cacheSize.value = OnlineCacheManager.getCacheSize() + LyricCacheManager.getCacheSize()
}

/** API地址输入对话框 */
@Composable
fun ApiUrlInputDialog(
        initialValue: String,
        onDismiss: () -> Unit,
        onConfirm: (String) -> Unit
) {
    // Remembered without a key, so initialValue is read only when the dialog enters composition.
    // The caller removes the dialog when it is hidden, so each opening starts fresh.
    var urlText by remember { mutableStateOf(initialValue) }

    // Turning off the platform default width, together with fillMaxSize below, makes the dialog
    // fill the screen. Back or an outside tap calls onDismiss.
    Dialog(
            onDismissRequest = onDismiss,
            properties =
                    DialogProperties(
                            usePlatformDefaultWidth = false,
                            decorFitsSystemWindows = false
                    )
    ) {
        Surface(
                modifier = Modifier.fillMaxSize(),
                color = Color(0xFF1E1E1E)
        ) {
            Column(
                    modifier = Modifier.fillMaxSize().padding(16.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center
            ) {
                // The field does no validation. Trimming and the scheme check happen in the
                // caller's confirm handler.
                OutlinedTextField(
                        value = urlText,
                        onValueChange = { urlText = it },
                        singleLine = true
                )
                Row {
                    // Cancel uses the same onDismiss as back, so the caller treats both the same
                    // way.
                    TextButton(onClick = onDismiss) { Text("取消") }
                    // Confirm passes the raw text and does not close the dialog itself; it stays
                    // open until the caller hides it after a successful save.
                    TextButton(onClick = { onConfirm(urlText) }) { Text("确定") }
                }
            }
        }
    }
}
