/*
 * Gates the app behind a user agreement, then hosts the navigation graph and a floating volume
 * panel. A startup effect reads the stored agreement and, after a short delay, marks
 * initialization done; the main graph appears only once both flags are true. A remembered AppState
 * bundles the controller, repositories, audio manager and lifecycle scope, and is given a navigate
 * lambda bound to the nav controller. Further effects run the sleep timer from AppState's timer
 * fields and keep window flags in step with the screen-always-on setting.
 */
package com.ellatix.fqmusic

import android.app.Activity
import android.content.Context
import android.media.AudioManager
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.navigation.compose.rememberNavController
import com.ellatix.fqmusic.data.repository.MusicRepository
import com.ellatix.fqmusic.data.repository.SettingsRepository
import com.ellatix.fqmusic.navigation.MainNavGraph
import com.ellatix.fqmusic.player.PlayerController
import com.ellatix.fqmusic.ui.components.UserAgreementDialog
import com.ellatix.fqmusic.ui.components.VolumeControlPanel
import com.ellatix.fqmusic.ui.viewmodels.PlayerViewModel
import com.ellatix.fqmusic.utils.UserAgreementManager
import kotlinx.coroutines.delay

@Composable
fun FQMusic(
    audioManager: AudioManager? = null,
    requestMultiplePermissions: (Array<String>, (Boolean) -> Unit) -> Unit,
    playerController: PlayerController,
    context: Context,
    repository: MusicRepository,
    settingsRepository: SettingsRepository,
    playerViewModel: PlayerViewModel,
    onDisagree: () -> Unit = {}
) {
    // 用户协议状态
    var showAgreementDialog by remember { mutableStateOf(false) }
    // Becomes true once agreement is known, either already stored or given through the dialog
    // below.
    var isAgreementChecked by remember { mutableStateOf(false) }
    
    // 初始化状态，完成后才显示主界面
    var isInitialized by remember { mutableStateOf(false) }

    // 初始化UserAgreementManager并检查用户协议状态
    LaunchedEffect(Unit) {
        // The manager must be initialized with the context before hasUserAgreed is queried.
        UserAgreementManager.init(context)
        if (!UserAgreementManager.hasUserAgreed()) {
            showAgreementDialog = true
        } else {
            isAgreementChecked = true
        }
        
        // 延时100毫秒后标记初始化完成
        delay(100)
        // Even when agreement is already stored, the main graph waits for this, so the black
        // background shows for at least 100 ms.
        isInitialized = true
    }

    // 在组合顶层获取lifecycleScope
    val lifecycleScope = LocalLifecycleOwner.current.lifecycleScope
    val navController = rememberNavController()

    // No remember keys, so AppState is built once per composition and later changes to the
    // passed-in controller, repositories or callbacks are not picked up.
    val appState = remember {
        AppState(
            playerController = playerController,
            repository = repository,
            settingsRepository = settingsRepository,
            audioManager = audioManager,
            context = context,
            coroutineScope = lifecycleScope,
            onExitApp = onDisagree  // 传递不同意回调
        ).apply {
            // 在AppState中注入navigate函数
            setNavigate { route ->
                navController.navigate(route)
            }
        }
    }

    // 收集播放状态和设置状态
    val playerState by appState.player.collectAsState()
    val settingsState by appState.settings.collectAsState()

    // 定时关闭控制
    LaunchedEffect(appState.timerMinutes, appState.timerStartTime) {
        // The effect restarts whenever either timer field changes; a zero minute count or zero
        // start time means no timer is set.
        if (appState.timerMinutes <= 0 || appState.timerStartTime <= 0L) return@LaunchedEffect

        // Example: start 1,000,000 ms and 30 minutes gives an end of 1,000,000 + 1,800,000 =
        // 2,800,000 ms.
        val endTime = appState.timerStartTime + appState.timerMinutes * 60 * 1000
        val remaining = endTime - System.currentTimeMillis()

        // A timer whose end has already passed when the effect starts does nothing.
        if (remaining <= 0) return@LaunchedEffect

        // If either timer field changes during this wait, the effect is cancelled and relaunched,
        // so the pause below belongs only to the timer that was waited on.
        delay(remaining)
        // 检查是否已经取消定时（防止延迟回调）
        if (System.currentTimeMillis() >= endTime) {
            appState.playerController.pause()
            // Clearing both fields relaunches the effect, which then stops at the first guard.
            appState.timerMinutes = 0
            appState.timerStartTime = 0L
            Toast.makeText(context, "定时关闭已触发", Toast.LENGTH_SHORT).show()
        }
    }

    // 屏幕常亮控制
    DisposableEffect(settingsState.screenAlwaysOn) {
        // Null when the context is not an Activity, so every flag call below does nothing.
        val window = (context as? Activity)?.window
        // 全屏显示
        window?.addFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN)
        if (settingsState.screenAlwaysOn) {
            window?.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            window?.clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
        // The lambda reads the setting value captured when this effect started, so keep-screen-on
        // is cleared only if this run had set it; the next run then applies the new value.
        onDispose {
            if (settingsState.screenAlwaysOn) {
                window?.clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
        }
    }

    // 外层容器，黑色背景
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black),
        contentAlignment = Alignment.TopStart
    ) {
        // 只有在用户已经同意协议并且初始化完成后才显示主应用
        if (isAgreementChecked && isInitialized) {
            // Child screens open the volume panel through the callback passed here; it is closed
            // only by the panel's onDismiss.
            MainNavGraph(
                navController = navController,
                appState = appState,
                playerState = playerState,
                settingsState = settingsState,
                playerViewModel = playerViewModel,
                requestMultiplePermissions = requestMultiplePermissions,
                onShowVolumePanelChange = { appState.showVolumePanel = true }
            )

            // 音量面板（全局浮动）
            if (appState.showVolumePanel) {
                // 静音状态：音量为0或手动静音
                val isMuted = appState.volumeHardware.currentVolume == 0 || appState.volumeUI.value.isManuallyMuted
                
                // The panel starts muted if the hardware volume is zero or the manual mute flag is
                // set.
                VolumeControlPanel(
                    showVolumePanel = appState.showVolumePanel,
                    volumeUiState = appState.volumeUI,
                    volumeState = appState.volumeHardware,
                    audioManager = audioManager,
                    startMuted = isMuted,
                    popupMode = settingsState.useSystemVolumePanel,
                    enableRotaryControl = settingsState.rotaryScrollEnabled,
                    onDismiss = { appState.showVolumePanel = false }
                )
            }
        }
        
        // 用户协议对话框
        if (showAgreementDialog) {
            // Agreeing persists the choice, hides the dialog and unlocks the main graph;
            // disagreeing calls onDisagree, the same callback given to AppState as onExitApp.
            UserAgreementDialog(
                onAgree = {
                    UserAgreementManager.setUserAgreed()
                    showAgreementDialog = false
                    isAgreementChecked = true
                },
                onDisagree = onDisagree  // 传递不同意回调给对话框
            )
        }
    }
}
