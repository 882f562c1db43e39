/*
 * Serves as the one holder that screens use to reach the player controller, the music and settings
 * repositories, the audio manager and app-level UI state. Settings and player data arrive as
 * StateFlows: several source flows are merged with combine and then held by stateIn in the given
 * scope. Upstream collection stops 5 seconds after the last subscriber leaves. Timer, volume-panel
 * and queue-source values are kept in Compose snapshot state behind plain properties, so
 * composables that read them recompose when they change. Navigation goes through a callback that
 * must be installed with setNavigate before any navigate call has an effect.
 */
package com.ellatix.fqmusic

import android.content.Context
import android.media.AudioManager
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Stable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import com.ellatix.fqmusic.data.model.SongModel
import com.ellatix.fqmusic.data.repository.MusicRepository
import com.ellatix.fqmusic.data.repository.SettingsRepository
import com.ellatix.fqmusic.navigation.Screen
import com.ellatix.fqmusic.player.PlayMode
import com.ellatix.fqmusic.player.PlayerController
import com.ellatix.fqmusic.ui.screens.QueueSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn

/**
 * 应用全局状态中心
 * 统一入口管理 Player / Repository / Settings / System / UI State
 */
@Stable
class AppState(
    val playerController: PlayerController,
    val repository: MusicRepository,
    val settingsRepository: SettingsRepository,
    val audioManager: AudioManager?,
    val context: Context,
    val coroutineScope: CoroutineScope,
    val onExitApp: () -> Unit
) {

    /**
     * Stays null until setNavigate is called; until then every navigateTo call does nothing, with
     * no error and no queued route.
     */
    private var _navigate: ((String) -> Unit)? = null
    /**
     * A later call replaces the earlier callback, so only the most recently installed navigator
     * receives routes.
     */
    fun setNavigate(navigate: (String) -> Unit) { _navigate = navigate }

    /**
     * Both overloads go through the same callback; the Screen version passes screen.route as the
     * string.
     */
    fun navigateTo(route: String) { _navigate?.invoke(route) }
    fun navigateTo(screen: Screen) { _navigate?.invoke(screen.route) }

    // ========== 分组状态 ==========

    /** 音量硬件状态（首次访问时读取当前音乐流音量） */
        val volumeHardware: VolumeHardwareState by lazy {
        // Because of lazy, the stream is read only once, on first access, and the values are not
        // refreshed afterwards; with no AudioManager they fall back to a max of 15 and a current
        // volume of 8.
        VolumeHardwareState(
            maxVolume = audioManager?.getStreamMaxVolume(AudioManager.STREAM_MUSIC) ?: 15,
            currentVolume = audioManager?.getStreamVolume(AudioManager.STREAM_MUSIC) ?: 8
        )
    }

    /** UI 专用状态（独立于硬件读取） */
    val volumeUI: MutableState<VolumeUIState> = mutableStateOf(VolumeUIState())

    // ========== 设置状态 ==========

    /**
     * 应用设置（合并各设置项为 SettingsState）
     */
    val settings: StateFlow<SettingsState> = combine(
        settingsRepository.isScreenAlwaysOn,
        settingsRepository.useSystemVolumePanel,
        settingsRepository.isAlbumArtBackground,
        settingsRepository.scanIncludeShort,
        settingsRepository.isRotaryScrollEnabled,
        settingsRepository.isMusicOnline,
        settingsRepository.isTitleCorrectionEnabled,
        settingsRepository.titleCorrectionMode,
        settingsRepository.isLyricPageEnabled
    ) { values ->
        SettingsState(
            values[0], values[1], values[2], values[3], values[4],
            values[5], values[6], values[7], values[8]
        )
    }.stateIn(coroutineScope, SharingStarted.WhileSubscribed(5000), SettingsState())

    /**
     * 播放器状态（combine 成 PlayerState）
     */
    val player: StateFlow<PlayerState> = combine(
        playerController.playState,
        playerController.currentSong,
        playerController.currentQueue,
        playerController.playMode,
    ) { playState, currentSong, currentQueue, playMode ->
        PlayerState(playState, currentSong, currentQueue, playMode)
    }.stateIn(coroutineScope, SharingStarted.WhileSubscribed(5000), PlayerState())

    /** 定时停止（用 SnapshotState 保证可观察） */
    private val timerMinutesState = mutableIntStateOf(0)
    /**
     * 0L means no timer start is recorded; otherwise it holds epoch milliseconds from
     * System.currentTimeMillis in setTimer.
     */
    private val timerStartTimeState = mutableLongStateOf(0L)
    private val showVolumePanelState = mutableStateOf(false)
    /** 当前播放队列来源 */
    private val currentQueueSourceState = mutableStateOf<QueueSource>(QueueSource.Unknown)

    /**
     * Reads and writes go to snapshot state, so a composable that reads this property recomposes
     * when it changes.
     */
    var timerMinutes: Int
        get() = timerMinutesState.intValue
        set(value) {
            timerMinutesState.intValue = value
        }
    var timerStartTime: Long
        get() = timerStartTimeState.longValue
        set(value) {
            timerStartTimeState.longValue = value
        }

    /** 音量面板（mutableStateOf 可观察） */
    var showVolumePanel: Boolean
        get() = showVolumePanelState.value
        set(value) {
            showVolumePanelState.value = value
        }

    /**
     * Overwritten on every setPlayList call, including with Unknown when the caller gives no
     * source.
     */
    var currentQueueSource: QueueSource
        get() = currentQueueSourceState.value
        set(value) {
            currentQueueSourceState.value = value
        }

    /** 统一导航 */
    fun navigateToPlayer() = navigateTo("player")
    /**
     * The route is built by interpolation; for example, id 42 becomes "playlist_detail/42".
     */
    fun navigateToPlaylistDetail(playlistId: Long) = navigateTo("playlist_detail/$playlistId")
    fun navigateToFullAgreement() = navigateTo("full_agreement")

    // ========== 播放控制 ==========

    fun playPause() = playerController.playPause()

    fun prev() = playerController.prev()

    fun next() = playerController.next()

    fun setPlayMode(mode: PlayMode) {
        playerController.setPlayMode(mode)
    }

    /**
     * 统一设置播放队列（记录来源）
     * @param songs 要播放的歌曲列表
     * @param startIndex 起始播放索引
     * @param source 队列来源（首页、歌单、搜索等）
     */
    fun setPlayList(songs: List<SongModel>, startIndex: Int = 0, source: QueueSource = QueueSource.Unknown) {
        // The source is stored before the controller gets the new queue, so the recorded source
        // already matches the queue being loaded.
        currentQueueSource = source
        playerController.setPlayList(songs, startIndex)
    }

    // ========== 定时停止 ==========

    fun setTimer(minutes: Int?) {
        // Passing null clears both values to 0. Passing 30 stores 30 and the current time. Passing
        // 0 stores 0 minutes but still records a nonzero start time.
        timerMinutes = minutes ?: 0
        timerStartTime = if (minutes != null) System.currentTimeMillis() else 0L
    }

    /**
     * Runs the exit lambda given to the constructor; this class adds no shutdown steps of its own.
     */
    fun exitApp() = onExitApp()
}
