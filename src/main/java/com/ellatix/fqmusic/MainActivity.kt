/*
 * Hosts the app's Compose UI and hands it lazily created repositories, the player controller and a
 * view model built from them. onCreate first initializes the cache and download managers, then
 * loads the saved music API base URL in a coroutine. It also starts a loop that checks the
 * lifecycle state every 100 ms and, on each change, sends a background flag to the view model,
 * both repositories and the controller, and changes globalUpdateInterval. Permission requests all
 * go through one launcher; the UI's callback waits in pendingPermissionCallback until the result
 * arrives.
 */
package com.ellatix.fqmusic

import android.content.Context
import android.media.AudioManager
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.ellatix.fqmusic.data.cache.LyricCacheManager
import com.ellatix.fqmusic.data.cache.OnlineCacheManager
import com.ellatix.fqmusic.data.network.OnlineMusicApi
import com.ellatix.fqmusic.data.repository.MusicRepository
import com.ellatix.fqmusic.data.repository.OnlineMusicRepository
import com.ellatix.fqmusic.data.repository.SettingsRepository
import com.ellatix.fqmusic.player.PlayerController
import com.ellatix.fqmusic.ui.theme.FQMusicTheme
import com.ellatix.fqmusic.ui.viewmodels.PlayerViewModel
import com.ellatix.fqmusic.utils.DownloadManager
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 应用主入口Activity
 */
class MainActivity : ComponentActivity() {

    // 音量管理器
    private val audioManager by lazy {
        getSystemService(Context.AUDIO_SERVICE) as AudioManager
    }

    /**
     * 音乐仓库实例
     */
    private val repository by lazy(LazyThreadSafetyMode.NONE) { MusicRepository(applicationContext) }

    /**
     * 设置仓库实例
     */
    private val settingsRepository by lazy(LazyThreadSafetyMode.NONE) { SettingsRepository(applicationContext) }

    /**
     * 数据仓库实例
     */
    private val onlineMusicRepository by lazy { OnlineMusicRepository() }

    /**
     * 播放器控制器实例
     */
    private val playerController by lazy(LazyThreadSafetyMode.NONE) {
        // Building the controller reads repository, so the first access here also creates the
        // MusicRepository if it does not exist yet.
        PlayerController.getInstance(applicationContext, repository)
    }

    /**
     * 播放器视图模型
     */
    private val playerViewModel by lazy { PlayerViewModel(playerController, repository, settingsRepository) }

    // 权限处理回调
    @Volatile
    private var pendingPermissionCallback: ((Boolean) -> Unit)? = null
    // Registered when the activity is constructed: registering after it has started throws.
    private val permissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
            val allGranted = result.all { it.value }
            // Only the latest callback is kept, so a second request made before a result arrives
            // replaces the first callback. An empty result map makes all return true.
            pendingPermissionCallback?.invoke(allGranted)
            // Cleared after use so that a later result cannot run an old callback again.
            pendingPermissionCallback = null
        }

    /**
     * 全局刷新间隔（毫秒）
     */
    var globalUpdateInterval = 100L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        // 初始化在线缓存管理器
        OnlineCacheManager.init(this)
        
        // 初始化歌词缓存管理器
        LyricCacheManager.init(this)

        // 初始化下载管理器
        DownloadManager.init(this)

        // 加载保存的音源地址
        lifecycleScope.launch {
            try {
                // Reads only the value stored now. Later edits to the setting are not applied by
                // this block.
                val savedUrl = settingsRepository.getMusicApiBaseUrl()
                // A blank or empty stored value leaves the API's current base URL unchanged.
                if (savedUrl.isNotBlank()) {
                    OnlineMusicApi.setBaseUrl(savedUrl)
                    Log.d("MainActivity", "已加载音源地址: $savedUrl")
                }
            } catch (e: Exception) {
                // A failure is only logged, and the API keeps whatever base URL it already had.
                Log.e("MainActivity", "加载音源地址失败", e)
            }
        }

        // 监听应用生命周期状态变化
        lifecycleScope.launch {
            // The block runs while the activity is at least CREATED and is cancelled on destroy,
            // so the states it sees are CREATED, STARTED and RESUMED.
            repeatOnLifecycle(Lifecycle.State.CREATED) {
                // The state at start is taken as the baseline, so nothing is reported until the
                // first real change.
                var currentState = lifecycle.currentState
                // 持续检测生命周期状态变化
                while (true) {
                    // 短暂延迟后继续检测
                    delay(100)
                    val newState = lifecycle.currentState
                    if (newState != currentState) {
                        currentState = newState
                        // CREATED and STARTED both count as background. For example, pausing moves
                        // RESUMED to STARTED, which gives true and a 2000 ms interval. Resuming
                        // gives false and 100 ms.
                        val isInBackground = currentState <= Lifecycle.State.STARTED
                        Log.d(
                            "MainActivity",
                            "生命周期状态变化: $currentState, 是否后台: $isInBackground"
                        )
                        // Each receiver gets the same flag in this order. If any of these lazy
                        // values was not used yet, this call creates it.
                        playerViewModel.setAppInBackground(isInBackground)
                        repository.setAppInBackground(isInBackground)
                        playerController.setAppInBackground(isInBackground)
                        onlineMusicRepository.setAppInBackground(isInBackground)
                        // 在后台时降低刷新频率
                        globalUpdateInterval = if (isInBackground) 2000L else 100L
                    }
                }
            }
        }

        // launchPermissions stores the callback before it launches, so the result handler can
        // always find it.
        setContent {
            FQMusicTheme {
                // 创建一个函数来启动权限请求
                val launchPermissions: (Array<String>, (Boolean) -> Unit) -> Unit =
                    { permissions, callback ->
                        pendingPermissionCallback = callback
                        permissionLauncher.launch(permissions)
                    }
                // onDisagree clears the repository before it releases the shared player instance,
                // and only then finishes the task.
                FQMusic(
                    repository = repository,
                    playerController = playerController,
                    settingsRepository = settingsRepository,

                    context = this@MainActivity,
                    audioManager = audioManager,

                    playerViewModel = playerViewModel,
                    requestMultiplePermissions = launchPermissions,
                    onDisagree = {
                        // 清除MusicRepository的资源
                        repository.onCleared()
                        // 释放播放器实例
                        PlayerController.releaseInstance()
                        // 结束应用并从最近应用列表中移除
                        finishAndRemoveTask()
                    }
                )
            }
        }
    }
    /**
     * This runs on every pause, and again after onDisagree because finishing pauses the activity.
     * That means onCleared can run more than once.
     */
    override fun onPause() {
        super.onPause()
        // 在应用暂停时清除MusicRepository的资源
        repository.onCleared()
    }

    override fun onDestroy() {
        // After this, a late permission result finds no callback, and its invoke call does
        // nothing.
        super.onDestroy()
        // 清理回调
        pendingPermissionCallback = null
    }
}
