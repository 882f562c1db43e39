package com.ellatix.fqmusic.ui.viewmodels

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope

import com.ellatix.fqmusic.data.model.Lyric
import com.ellatix.fqmusic.data.model.SongModel
import com.ellatix.fqmusic.data.repository.MusicRepository
import com.ellatix.fqmusic.data.repository.SettingsRepository
import com.ellatix.fqmusic.player.PlayMode
import com.ellatix.fqmusic.player.PlayState
import com.ellatix.fqmusic.player.PlayerController
import com.ellatix.fqmusic.utils.LyricService

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class PlayerViewModel(
    private val playerController: PlayerController,
    private val musicRepository: MusicRepository,
    private val settingsRepository: SettingsRepository
) : ViewModel() {

    // Flow-backed state exposed from PlayerController
    val playState: StateFlow<PlayState> = playerController.playState
    val currentSong: StateFlow<SongModel?> = playerController.currentSong
    val currentQueue: StateFlow<List<SongModel>> = playerController.currentQueue
    val playMode: StateFlow<PlayMode> = playerController.playMode
    
    // Lyric related state
    val currentLyric: StateFlow<Lyric?> = LyricService.currentLyric
    val lyricLoading: StateFlow<Boolean> = LyricService.isLoading
    val lyricError: StateFlow<String?> = LyricService.error
    
    // Current lyric line based on position - updated in real-time via periodic updates
    private val _currentLyricLine = MutableStateFlow<Lyric.LyricLine?>(null)
    val currentLyricLine: StateFlow<Lyric.LyricLine?> = _currentLyricLine.asStateFlow()
    private var lyricUpdateJob: Job? = null

    // State for lyric page enable/disable
    private val _lyricPageEnabled = MutableStateFlow(false)
    val lyricPageEnabled: StateFlow<Boolean> = _lyricPageEnabled.asStateFlow()

    // Track if app is in background to conserve resources
    private val _appInBackground = MutableStateFlow(false)

    // Settings state - exposed from SettingsRepository
    val useSystemVolumePanel: StateFlow<Boolean> = settingsRepository.useSystemVolumePanel
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.Eagerly,
            initialValue = false
        )

    // Settings state for album art background
    val albumArtBackground: StateFlow<Boolean> = settingsRepository.isAlbumArtBackground
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.Eagerly,
            initialValue = false
        )

    init {
        // Initialize lyric data when ViewModel is created
        // Monitor settings changes for lyric page
        viewModelScope.launch {
            settingsRepository.isLyricPageEnabled.collect { enabled ->
                _lyricPageEnabled.value = enabled
                if (!enabled) {
                    stopLyricUpdates()
                    LyricService.clear()
                } else if (!_appInBackground.value) {
                    // Only start updates if enabled and app is in foreground
                    loadCurrentSongLyric()
                    startLyricUpdates()
                }
            }
        }
        
        // Monitor current song changes (only if lyric page is enabled and app is in foreground)
        viewModelScope.launch {
            // currentSong is a StateFlow, so it also emits its current value at once. At start-up,
            // with the page disabled, this clears LyricService straight away.
            currentSong.collect { song ->
                if (_lyricPageEnabled.value && !_appInBackground.value) {
                    loadSongLyric(song)
                } else {
                    // Song changes while disabled or in the background drop the lyric rather than
                    // leave one that belongs to an earlier song.
                    LyricService.clear()
                }
            }
        }
    }

    fun setAppInBackground(inBackground: Boolean) {
        // Only a real change acts. Repeated calls with the same value neither restart the loop nor
        // clear lyrics again.
        if (_appInBackground.value != inBackground) {
            _appInBackground.value = inBackground
            if (inBackground) {
                // Stop updates when app goes to background
                stopLyricUpdates()
                LyricService.clear()
            } else if (_lyricPageEnabled.value) {
                // Resume when app comes to foreground and lyric page is enabled
                loadCurrentSongLyric()
                startLyricUpdates()
            }
        }
    }

    private fun loadCurrentSongLyric() {
        // loadSongLyric suspends, so it runs in viewModelScope. currentSong is read when the
        // coroutine runs, not when it is scheduled.
        viewModelScope.launch {
            loadSongLyric(currentSong.value)
        }
    }

    private suspend fun loadSongLyric(song: SongModel?) {
        // A null song, for example an empty queue, clears the lyric instead of loading one.
        if (song == null) {
            LyricService.clear()
            return
        }
        LyricService.loadLyric(song)
    }

    /**
     * Start periodic lyric updates based on current playback position.
     * Updates currentLyricLine every 100ms for smooth real-time lyric display.
     * Only runs when lyric page is enabled and app is in foreground.
     */
    private fun startLyricUpdates() {
        // Cancel any existing update job
        lyricUpdateJob?.cancel()

        if (!_lyricPageEnabled.value || _appInBackground.value) {
            return
        }

        // The loop re-reads both flags on every tick, so it ends by itself when either changes,
        // and then nulls the shown line.
        lyricUpdateJob = viewModelScope.launch {
            while (_lyricPageEnabled.value && !_appInBackground.value) {
                val song = currentSong.value
                if (song != null) {
                    _currentLyricLine.value = LyricService.getCurrentLyricLine(currentPosition)
                }
                // Update every 100ms for smooth real-time lyric sync
                delay(100)
            }
            // Clear lyric line when disabled
            _currentLyricLine.value = null
        }
    }

    /**
     * Stop periodic lyric updates.
     */
    private fun stopLyricUpdates() {
        lyricUpdateJob?.cancel()
        lyricUpdateJob = null
        // A cancelled loop skips its own reset, so the line is cleared here instead.
        _currentLyricLine.value = null
    }

    /**
     * This getter is not cached. Each tick reads the live position from playerController.
     */
    val currentPosition: Long
        get() = playerController.currentPosition

    /**
     * Reload lyric for current song.
     * Only loads if lyric page is enabled and app is in foreground
     */
    fun reloadLyric() {
        viewModelScope.launch {
            if (_lyricPageEnabled.value && !_appInBackground.value) {
                LyricService.reloadLyric(currentSong.value)
            }
        }
    }

    fun playPause() = playerController.playPause()
    fun prev() = playerController.prev()
    fun next() = playerController.next()
    fun setPlayMode(mode: PlayMode) = playerController.setPlayMode(mode)
    fun seekTo(position: Long) = playerController.seekTo(position)

    /**
     * Check if there's saved state available for restoration.
     */
    fun hasSavedState(): Boolean = playerController.hasSavedState()

    override fun onCleared() {
        super.onCleared()
        // Clean up lyric updates
        stopLyricUpdates()
        // Clear all lyric cache when ViewModel is destroyed
        LyricService.clearAllCache()
    }

    class Factory(
        private val playerController: PlayerController,
        private val musicRepository: MusicRepository,
        private val settingsRepository: SettingsRepository
    ) : ViewModelProvider.Factory {
        /**
         * Every modelClass gets a PlayerViewModel. The cast is unchecked, so this factory must
         * only be asked for PlayerViewModel.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            PlayerViewModel(playerController, musicRepository, settingsRepository) as T
    }
}
