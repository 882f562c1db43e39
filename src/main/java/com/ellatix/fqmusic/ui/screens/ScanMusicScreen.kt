/*
 * Shows a Compose screen for scanning device storage for music, with the current song count and
 * switches for scan and title-correction settings. Local state mirrors repository flows that are
 * collected in one LaunchedEffect, and the item list is rebuilt whenever any of that state
 * changes, then passed to UnifiedList. Missing permissions go through requestPermissions, which
 * opens either the all-files-access settings screen or the runtime permission prompt, and both
 * launcher callbacks refresh hasPermission. A scan runs on the IO dispatcher and switches back to
 * Main to clear isScanning and show a toast.
 */
package com.ellatix.fqmusic.ui.screens

import android.Manifest
import android.os.Build
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.ellatix.fqmusic.data.repository.MusicRepository
import com.ellatix.fqmusic.data.repository.SettingsRepository
import com.ellatix.fqmusic.ui.components.ListBuilder
import com.ellatix.fqmusic.ui.components.ListItem
import com.ellatix.fqmusic.ui.components.UnifiedList
import com.ellatix.fqmusic.utils.PermissionChecker
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun ScanMusicScreen(
    repository: MusicRepository,
    settingsRepository: SettingsRepository,
    onBack: () -> Unit
) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    var songCount by remember { mutableStateOf(0) }
    var isScanning by remember { mutableStateOf(false) }
    var scanIncludeShort by remember { mutableStateOf(false) }
    // Read once on first composition; after that it changes only through the two launcher
    // callbacks below.
    var hasPermission by remember { mutableStateOf(PermissionChecker.hasMusicPermission(context)) }
    var showPermissionRationale by remember { mutableStateOf(false) }
    // These start as defaults and are overwritten once the settings flows first emit. A
    // titleCorrectionMode of true selects the title-artist wording.
    var titleCorrectionEnabled by remember { mutableStateOf(false) }
    var titleCorrectionMode by remember { mutableStateOf(true) }

    val permissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->
        hasPermission = permissions.values.all { it }
        if (!hasPermission) {
            Toast.makeText(
                context,
                "需要权限才能扫描音乐",
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    val manageStorageLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult()
    ) { result ->
        hasPermission = PermissionChecker.hasMusicPermission(context)
    }

    // Returns true when nothing is missing; otherwise starts a permission request and returns false
    fun requestPermissions(): Boolean {
        val missingPermissions = PermissionChecker.getMissingPermissions(context)
        if (missingPermissions.isNotEmpty()) {
            // The rationale dialog appears alongside whichever system request follows, not instead
            // of it.
            showPermissionRationale = true
            // On Android 11 and later, a missing MANAGE_EXTERNAL_STORAGE sends the user to the
            // settings screen first. If no intent is available, this falls through to the runtime
            // request for every missing permission.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
                Manifest.permission.MANAGE_EXTERNAL_STORAGE in missingPermissions) {
                val intent = PermissionChecker.getAllFilesAccessPermissionIntent(context)
                if (intent != null) {
                    manageStorageLauncher.launch(intent)
                    return false
                }
            }
            permissionLauncher.launch(missingPermissions.toTypedArray())
            return false
        }
        return true
    }

    // The Unit key starts these collectors once, and they are cancelled when the screen leaves
    // composition. Each flow gets its own child coroutine because collect suspends indefinitely,
    // so a single sequential block would never reach the later flows.
    LaunchedEffect(Unit) {
        launch { settingsRepository.scanIncludeShort.collect { scanIncludeShort = it } }
        launch { repository.songsFlow.collect { songCount = it.size } }
        launch { settingsRepository.isTitleCorrectionEnabled.collect { titleCorrectionEnabled = it } }
        launch { settingsRepository.titleCorrectionMode.collect { titleCorrectionMode = it } }
    }

    // The keys list every state value the builder reads. Leaving one out would keep showing a
    // stale row until some other key changed.
    val items = remember(songCount, isScanning, scanIncludeShort, hasPermission, titleCorrectionEnabled, titleCorrectionMode) {
        ListBuilder.build {
            add(
                ListItem.Title(
                    id = "title",
                    primaryText = "扫描音乐",
                    onClick = onBack
                )
            )

            add(ListItem.Divider())

            // This row appears only while access is missing. Tapping it only starts the request,
            // and the row disappears once a launcher callback sets hasPermission.
            if (!hasPermission) {
                add(
                    ListItem.Text(
                        id = "permission",
                        primaryText = "⚠️ 需要存储权限",
                        secondaryText = "点击授权",
                        onClick = { requestPermissions() }
                    )
                )
            }

            add(
                ListItem.Text(
                    id = "count",
                    primaryText = "已扫描歌曲",
                    secondaryText = "$songCount 首",
                    enabled = false,
                    onClick = {}
                )
            )

            add(
                ListItem.Text(
                    id = "scan",
                    primaryText = if (isScanning) "扫描中..." else "开始扫描",
                    secondaryText = if (hasPermission) "点击扫描设备中的音乐" else "需先授权",
                    enabled = hasPermission && !isScanning,
                    onClick = {
                        if (requestPermissions()) {
                            // Setting this before launching disables the button through enabled =
                            // hasPermission && !isScanning, so repeated taps do not start parallel
                            // scans.
                            isScanning = true
                            scope.launch(Dispatchers.IO) {
                                // scanMusic returns a Result, so exactly one of the onSuccess and
                                // onFailure blocks runs, and either path resets isScanning.
                                repository.scanMusic(scanIncludeShort).let { result ->
                                    result.onSuccess {
                                        // Compose state writes and Toast happen on the main
                                        // thread; the scan itself stays on IO.
                                        withContext(Dispatchers.Main) {
                                            isScanning = false
                                            Toast.makeText(
                                                context,
                                                "扫描完成，共 $songCount 首",
                                                Toast.LENGTH_SHORT
                                            ).show()
                                        }
                                    }
                                    result.onFailure {
                                        withContext(Dispatchers.Main) {
                                            isScanning = false
                                            Toast.makeText(
                                                context,
                                                "扫描失败",
                                                Toast.LENGTH_SHORT
                                            ).show()
                                        }
                                    }
                                }
                            }
                        }
                    }
                )
            )

            add(
                ListItem.WithSwitch(
                    id = "short",
                    primaryText = "包含短音频",
                    secondaryText = "扫描60秒以内的音频",
                    checked = scanIncludeShort,
                    onCheckedChange = { scope.launch { settingsRepository.setScanIncludeShort(it) } }
                )
            )

            add(
                ListItem.WithSwitch(
                    id = "title_correction",
                    primaryText = "歌名修正",
                    secondaryText = if (titleCorrectionMode) "按照歌名-歌手" else "按照歌手-歌名",
                    checked = titleCorrectionEnabled,
                    onCheckedChange = { scope.launch { settingsRepository.setTitleCorrectionEnabled(it) } }
                )
            )

            // The mode switch is added only while correction is enabled. Its state still persists
            // in settings while it is hidden.
            if (titleCorrectionEnabled) {
                add(
                    ListItem.WithSwitch(
                        id = "title_mode",
                        primaryText = "修正模式",
                        secondaryText = if (titleCorrectionMode) "歌名-歌手 (默认)" else "歌手-歌名",
                        checked = titleCorrectionMode,
                        onCheckedChange = { scope.launch { settingsRepository.setTitleCorrectionMode(it) } }
                    )
                )
            }
        }
    }

    // Items are rebuilt by the remember block above and handed to UnifiedList with 8 dp of
    // vertical padding.
    UnifiedList(items = items, contentPadding = PaddingValues(vertical = 8.dp))

    // Both dismissing and confirming only hide the dialog; neither affects the permission request
    // already launched.
    if (showPermissionRationale) {
        AlertDialog(
            onDismissRequest = { showPermissionRationale = false },
            title = { Text("需要存储权限") },
            text = { Text("需要读取设备中的音乐文件权限以扫描本地音乐。请在设置中授予权限。") },
            confirmButton = {
                TextButton(onClick = { showPermissionRationale = false }) {
                    Text("确定")
                }
            },
            containerColor = Color(0xFF1E1E1E)
        )
    }
}
