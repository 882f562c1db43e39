/*
 * Keeps one app-wide link to the Media3 PlaybackService through a MediaController and mirrors
 * playback into StateFlows for the UI. The controller connects asynchronously, and until the
 * connection lands, controller commands are skipped. The queue lives in three places that must
 * stay index-aligned: the _currentQueue flow, PlayQueueManager, and the controller's media items.
 * Each mutating method updates all three and then saves the song ids, current index and mode to
 * SharedPreferences. A player listener feeds state changes back, throttled, and follows
 * transitions the player makes on its own. After connecting, restoreState rebuilds the saved queue
 * from the repository's cached songs.
 */
package com.ellatix.fqmusic.player

import android.content.ComponentName
import android.content.Context
import android.content.SharedPreferences

import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken

import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.MoreExecutors
import com.ellatix.fqmusic.data.model.SongModel
import com.ellatix.fqmusic.data.repository.MusicRepository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.guava.await
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PlayerController private constructor(
    private val appContext: Context,
    @Volatile private var repository: MusicRepository? = null
) {
    companion object {
        @Volatile private var instance: PlayerController? = null
        
        @JvmStatic
        fun getInstance(context: Context, repository: MusicRepository? = null): PlayerController {
            // Double-checked locking. The @Volatile read skips the lock once the instance exists.
            // A later caller's repository (a recreated activity builds a new one) replaces the
            // kept one, so plays go to the library that the screens show and save.
            return (instance ?: synchronized(this) {
                // The second null check inside the lock stops two racing callers from each
                // building a controller. The application context keeps the singleton from holding
                // an Activity.
                instance ?: PlayerController(
                    context.applicationContext,
                    repository
                ).also { instance = it }
            }).also { if (repository != null) it.repository = repository }
        }
        
        @JvmStatic
        fun getInstanceOrNull(): PlayerController? {
            // Never creates an instance, so it is null before the first getInstance and after
            // releaseInstance.
            return instance
        }
        
        @JvmStatic
        fun releaseInstance() {
            // Release and clearing happen together under the lock, so the next getInstance builds
            // a fresh controller with a new service connection.
            synchronized(this) {
                instance?.release()
                instance = null
            }
        }
    }

    /**
     * Listener updates, throttled state writes and Main-side work run here; Main.immediate runs a
     * launch from the main thread at once, up to its first suspension.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val ioScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    
    /**
     * Keys used are queue_ids, current_index and play_mode; clearQueue wipes the whole file.
     */
    private val prefs: SharedPreferences = appContext.getSharedPreferences("player_state", Context.MODE_PRIVATE)

    private val _playState = MutableStateFlow<PlayState>(PlayState.Idle)
    val playState: StateFlow<PlayState> = _playState.asStateFlow()
    
    private val _currentSong = MutableStateFlow<SongModel?>(null)
    val currentSong: StateFlow<SongModel?> = _currentSong.asStateFlow()

    private val _playMode = MutableStateFlow(PlayMode.Loop)
    val playMode: StateFlow<PlayMode> = _playMode.asStateFlow()
    
    private val _currentQueue = MutableStateFlow<List<SongModel>>(emptyList())
    val currentQueue: StateFlow<List<SongModel>> = _currentQueue.asStateFlow()

    private val queueManager = PlayQueueManager()

    private var mediaController: MediaController? = null
    private var controllerFuture: ListenableFuture<MediaController>? = null
    
    /**
     * True once a queue has been set, saved or restored; false again after clearQueue or release.
     */
    private var _hasSavedState = false

    /**
     * Time the last throttled state update was applied; the window is measured from here, 100 ms
     * in the foreground and 500 ms in the background.
     */
    private var lastStateUpdateTime = 0L
    private val stateUpdateThrottleMs: Long
        get() = if (isAppInBackground) 500L else 100L
    
    private var isAppInBackground = false

    fun setAppInBackground(inBackground: Boolean) {
        isAppInBackground = inBackground
        android.util.Log.d("PlayerController", "后台状态: $inBackground")
    }

    /**
     * Read straight from the controller rather than a flow, so callers must poll it; it is 0 while
     * unconnected.
     */
    val currentPosition: Long get() = mediaController?.currentPosition ?: 0L

    init {
        initializeController()
    }

    private fun initializeController() {
        val sessionToken = SessionToken(
            appContext, 
            ComponentName(appContext, PlaybackService::class.java)
        )
        
        controllerFuture = MediaController.Builder(appContext, sessionToken).buildAsync()
        // The listener is attached before restoreState, so the restore's item transition already
        // reaches the player listener.
        controllerFuture?.addListener({
            try {
                mediaController = controllerFuture?.get()
                android.util.Log.d("PlayerController", "MediaController connected")
                setupPlayerListener()
                // The initial mode is Loop, so the player repeats the list until the mode changes.
                mediaController?.repeatMode = Player.REPEAT_MODE_ALL
                restoreState()
            } catch (e: Exception) {
                android.util.Log.e("PlayerController", "Failed to connect MediaController", e)
            }
        }, MoreExecutors.directExecutor())
    }

    private fun setupPlayerListener() {
        val controller = mediaController ?: return
        controller.addListener(object : Player.Listener {
            // Both callbacks can report the same state, for example READY while playing and
            // isPlaying=true. Comparing against this field lets only the first one through.
            private var lastPlaybackState: PlayState = PlayState.Idle
            private var pendingUpdate: Job? = null
            
            override fun onPlaybackStateChanged(playbackState: Int) {
                val newState = when (playbackState) {
                    Player.STATE_IDLE -> PlayState.Idle
                    // READY splits on isPlaying: ready with play paused maps to Paused, not
                    // Playing.
                    Player.STATE_READY -> if (controller.isPlaying) PlayState.Playing else PlayState.Paused
                    Player.STATE_BUFFERING -> PlayState.Preparing
                    Player.STATE_ENDED -> PlayState.Ended
                    else -> PlayState.Idle
                }
                
                if (lastPlaybackState != newState) {
                    lastPlaybackState = newState
                    updateStateThrottled(newState)
                }
            }

            override fun onIsPlayingChanged(isPlaying: Boolean) {
                val newState = if (isPlaying) PlayState.Playing else PlayState.Paused
                if (lastPlaybackState != newState) {
                    lastPlaybackState = newState
                    updateStateThrottled(newState)
                }
            }

            override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
                // The song is looked up by the controller's index in _currentQueue, not from the
                // MediaItem, so this is only right while the two lists stay aligned.
                val index = controller.currentMediaItemIndex
                val queue = _currentQueue.value
                if (index in queue.indices) {
                    // The player may move on by itself (a song ends, a media button), so the queue
                    // manager follows its index.
                    queueManager.syncIndexFromExoPlayer(index)
                    val song = queue[index]
                    val newSongId = song.id
                    // With repeat-one, the same song looping fires a transition with the same id;
                    // this check skips re-adding it to recent plays and re-saving.
                    if (lastSongId != newSongId) {
                        lastSongId = newSongId
                        _currentSong.value = song
                        saveQueueState()
                        
                        // Uses whichever repository getInstance last set, read when the coroutine
                        // runs.
                        scope.launch(Dispatchers.IO) {
                            repository?.addToRecentPlay(song.id)
                        }
                    }
                }
            }
            
            private var lastSongId: Long? = null
            
            private fun updateStateThrottled(newState: PlayState) {
                val now = System.currentTimeMillis()
                pendingUpdate?.cancel()
                pendingUpdate = scope.launch {
                    // Example: last update at t=1000, window 100, now=1040 gives a delay of 60, so
                    // the state is applied at 1100. A newer state arriving meanwhile cancels this
                    // job, so only the latest state lands.
                    val delayTime = (lastStateUpdateTime + stateUpdateThrottleMs - now).coerceAtLeast(0)
                    if (delayTime > 0) {
                        kotlinx.coroutines.delay(delayTime)
                    }
                    _playState.value = newState
                    lastStateUpdateTime = System.currentTimeMillis()
                }
            }
        })
    }

    private suspend fun awaitController(): MediaController? {
        return withContext(Dispatchers.IO) {
            mediaController ?: try {
                controllerFuture?.await()
            } catch (e: Exception) {
                android.util.Log.e("PlayerController", "awaitController failed", e)
                null
            }
        }
    }

    /**
     * Toggles on the controller's isPlaying, not on playState, so the throttled flow lagging
     * behind does not matter.
     */
    fun playPause() {
        mediaController?.apply {
            if (isPlaying) pause() else play()
        }
    }

    fun play() {
        mediaController?.play()
    }

    fun pause() {
        mediaController?.pause()
    }

    fun prev() {
        val controller = mediaController ?: return
        // Ignores the play mode; a null result means there is no previous song and nothing
        // happens. The seek's transition then syncs the manager's index back.
        val prevIndex = queueManager.previous()
        if (prevIndex != null) {
            controller.seekTo(prevIndex, 0)
            controller.play()
        }
    }

    fun next() {
        val controller = mediaController ?: return
        // Single returns the current index, so next restarts the same song. Shuffle takes the
        // queue manager's order. Automatic advances are picked by the player, and
        // onMediaItemTransition syncs the manager to them.
        val nextIndex = when (_playMode.value) {
            PlayMode.Single -> queueManager.getCurrentIndexForSingleLoop()
            PlayMode.Shuffle -> queueManager.next(true)
            PlayMode.Loop -> queueManager.next(false)
        }
        if (nextIndex != null) {
            controller.seekTo(nextIndex, 0)
            controller.play()
        }
    }

    fun seekTo(positionMs: Long) {
        mediaController?.seekTo(positionMs)
    }

    fun setPlayMode(mode: PlayMode) {
        if (_playMode.value == mode) return
        _playMode.value = mode
        
        // Without a controller, the mode is kept only in the flow: repeat and shuffle are not
        // applied and the mode is not saved.
        val controller = mediaController ?: return
        
        controller.repeatMode = when (mode) {
            PlayMode.Single -> Player.REPEAT_MODE_ONE
            // With repeat off, shuffle playback stops after the player's last shuffled item
            // instead of wrapping.
            PlayMode.Shuffle -> Player.REPEAT_MODE_OFF
            PlayMode.Loop -> Player.REPEAT_MODE_ALL
        }
        controller.shuffleModeEnabled = (mode == PlayMode.Shuffle)
        
        if (mode == PlayMode.Shuffle) {
            queueManager.updateShuffleIndices()
        }
        
        scope.launch(Dispatchers.IO) {
            // Stored as an ordinal, so reordering PlayMode entries would change which mode a saved
            // value restores.
            prefs.edit().putInt("play_mode", mode.ordinal).apply()
        }
    }

    fun setPlayList(songs: List<SongModel>, startIndex: Int = 0, autoPlay: Boolean = true) {
        if (songs.isEmpty()) return
        
        val controller = mediaController ?: run {
            android.util.Log.w("PlayerController", "MediaController not ready")
            return
        }

        queueManager.setQueue(songs, startIndex)
        
        // toList copies the list, so later changes by the caller do not reach the flow.
        _currentQueue.value = songs.toList()
        // getOrNull makes the current song null rather than throwing when startIndex is out of
        // range.
        _currentSong.value = songs.getOrNull(startIndex)

        val mediaItems = songs.map { it.toMediaItem() }
        controller.setMediaItems(mediaItems, startIndex, 0)
        controller.prepare()
        
        if (autoPlay) {
            controller.play()
        }
        _hasSavedState = true
        saveQueueState()
    }

    fun playSingleSong(song: SongModel) {
        val currentQueue = _currentQueue.value.toMutableList()
        
        val currentIndex = queueManager.currentIndex.value
        // Inserts right after the current song. Example: queue [A,B,C] at index 1 becomes
        // [A,B,S,C] playing index 2. With no current song (-1) it appends, e.g. index 0 in an
        // empty queue. A song already queued is added again, not moved.
        val nextIndex = if (currentIndex >= 0) currentIndex + 1 else currentQueue.size
        
        currentQueue.add(nextIndex, song)
        
        queueManager.setQueue(currentQueue, nextIndex)
        
        _currentQueue.value = currentQueue
        _currentSong.value = song

        // The flows and queue manager are already updated when the controller is missing, so the
        // UI shows the song even though nothing plays.
        val controller = mediaController ?: return
        val mediaItems = currentQueue.map { it.toMediaItem() }
        controller.setMediaItems(mediaItems, nextIndex, 0)
        controller.prepare()
        controller.play()
        _hasSavedState = true
        saveQueueState()
    }

    fun addToQueue(songs: List<SongModel>) {
        if (songs.isEmpty()) return

        val currentQueue = _currentQueue.value.toMutableList()
        
        val controller = mediaController ?: return
        // A negative index is treated as 0, so the songs go in at position 1, or at 0 when the queue
        // is empty.
        val currentIndex = controller.currentMediaItemIndex.coerceAtLeast(0)
        // Example: 3 songs with the current at index 2 gives insertIndex 3, the end; the cap keeps
        // it within the list size.
        val insertIndex = (currentIndex + 1).coerceAtMost(currentQueue.size)
        
        currentQueue.addAll(insertIndex, songs)
        _currentQueue.value = currentQueue
        
        val mediaItems = songs.map { it.toMediaItem() }
        controller.addMediaItems(insertIndex, mediaItems)
        queueManager.addToQueue(songs)
        saveQueueState()
    }

    fun removeFromQueue(index: Int) {
        val controller = mediaController ?: return
        // Checked before touching the controller. The same index is then removed from the queue
        // manager, the flow and the controller, keeping all three aligned; the controller goes last,
        // so the transition it reports on removing the current song reads the new queue.
        if (index !in _currentQueue.value.indices) return
        // The last song going empties the queue as 清空列表 does, so it is neither shown nor restored.
        if (_currentQueue.value.size == 1) return clearQueue()
        // Removed from the manager first so its current index shifts before the controller reports
        // the change.
        queueManager.removeFromQueue(index)
        val newQueue = _currentQueue.value.toMutableList()
        newQueue.removeAt(index)
        _currentQueue.value = newQueue
        controller.removeMediaItem(index)
        saveQueueState()
    }

    fun clearQueue() {
        queueManager.clear()
        _currentQueue.value = emptyList()
        _currentSong.value = null
        // Set directly because the controller may report no state change after clearMediaItems.
        _playState.value = PlayState.Idle
        _hasSavedState = false
        mediaController?.clearMediaItems()
        scope.launch(Dispatchers.IO) {
            // clear() also drops play_mode, so the next launch starts with the default mode.
            prefs.edit().clear().apply()
        }
    }

    private fun saveQueueState() {
        val queue = _currentQueue.value
        // An empty queue writes nothing, so earlier saved values stay until clearQueue wipes them.
        if (queue.isEmpty()) return
        
        // Ids are joined with commas, e.g. "12,7,40"; restoreState splits on the same separator.
        val ids = queue.joinToString(",") { it.id.toString() }
        scope.launch(Dispatchers.IO) {
            prefs.edit()
                .putString("queue_ids", ids)
                .putInt("current_index", queueManager.currentIndex.value)
                .putInt("play_mode", _playMode.value.ordinal)
                .apply()
        }
        // Set at once, before the asynchronous write has reached disk.
        _hasSavedState = true
    }

    private fun restoreState() {
        scope.launch(Dispatchers.IO) {
            val ids = prefs.getString("queue_ids", null) ?: return@launch
            val index = prefs.getInt("current_index", -1)
            val modeOrdinal = prefs.getInt("play_mode", PlayMode.Loop.ordinal)

            // -1 marks a missing index; an empty or unindexed save is not restored.
            if (ids.isEmpty() || index < 0) return@launch
            
            val songIds = ids.split(",").mapNotNull { it.toLongOrNull() }
            if (songIds.isEmpty()) return@launch
            
            // Songs no longer in the cache are dropped, shifting positions. Example: saved
            // [5,9,11] at index 2 with 9 gone gives [5,11]; 2 is not below 2, so nothing is
            // restored. At index 1, the current song becomes 11 instead of 9.
            val songs = loadSongsFromIds(songIds)
            if (songs.isNotEmpty() && index < songs.size) {
                withContext(Dispatchers.Main) {
                    queueManager.setQueue(songs, index)
                    _currentQueue.value = songs
                    _currentSong.value = songs[index]
                    _playMode.value = PlayMode.values()[modeOrdinal]
                    
                    val controller = mediaController ?: return@withContext
                    val mediaItems = songs.map { it.toMediaItem() }
                    // Items are set without prepare or play, so a restored queue waits paused
                    // until the user plays.
                    controller.setMediaItems(mediaItems, index, 0)
                    
                    controller.repeatMode = when (_playMode.value) {
                        PlayMode.Loop -> Player.REPEAT_MODE_ALL
                        PlayMode.Single -> Player.REPEAT_MODE_ONE
                        PlayMode.Shuffle -> Player.REPEAT_MODE_OFF
                    }
                    controller.shuffleModeEnabled = (_playMode.value == PlayMode.Shuffle)
                    
                    _hasSavedState = true
                }
            }
        }
    }

    private suspend fun loadSongsFromIds(songIds: List<Long>): List<SongModel> = withContext(Dispatchers.IO) {
        try {
            // Takes only the first emission of the cached songs. A null repository or any
            // exception yields an empty list, which restoreState treats as nothing to restore. The
            // result keeps the saved id order.
            val allSongs = repository?.getCachedSongs()?.first() ?: emptyList()
            songIds.mapNotNull { id ->
                allSongs.find { it.id == id }
            }
        } catch (e: Exception) {
            emptyList()
        }
    }

    fun hasSavedState(): Boolean = _hasSavedState

    fun release() {
        // Cancelling the scope drops any pending throttled state update and any queued preference
        // write that has not run yet. The instance reference itself is cleared only by
        // releaseInstance.
        scope.cancel()
        ioScope.cancel()
        mediaController?.pause()
        mediaController?.release()
        controllerFuture?.cancel(true)
        mediaController = null
        queueManager.clear()
        _currentQueue.value = emptyList()
        _currentSong.value = null
        _playState.value = PlayState.Idle
        _hasSavedState = false
    }

    private fun SongModel.toMediaItem(): MediaItem {
        // The media id is the song id as text. An empty albumCover gives no artwork URI instead of
        // parsing an empty string.
        return MediaItem.Builder()
            .setMediaId(id.toString())
            .setUri(uri)
            .setMediaMetadata(
                androidx.media3.common.MediaMetadata.Builder()
                    .setTitle(title)
                    .setArtist(artist)
                    .setAlbumTitle(album)
                    .setArtworkUri(albumCover.takeIf { it.isNotEmpty() }?.let { android.net.Uri.parse(it) })
                    .build()
            )
            .build()
    }
}
