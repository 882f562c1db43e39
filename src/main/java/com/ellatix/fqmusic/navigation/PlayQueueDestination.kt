/*
 * Connects the play queue screen to the player. It reads the current queue, song, play mode and
 * queue source, and passes queue edits to the player controller or app state.
 */
package com.ellatix.fqmusic.navigation

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.ellatix.fqmusic.AppState
import com.ellatix.fqmusic.PlayerState
import com.ellatix.fqmusic.ui.screens.PlayQueueScreen
import com.ellatix.fqmusic.ui.screens.QueueSource

@Composable
internal fun PlayQueueDestination(
    playerState: PlayerState,
    appState: AppState,
    navController: NavHostController,
) {
    val queue = playerState.currentQueue
    val currentSong = playerState.currentSong
    val playMode = playerState.currentPlayMode
    // The queue source comes from app state, not player state. Clearing the queue resets it to
    // Unknown together with the controller's queue.
    val queueSource = appState.currentQueueSource
    // Selecting a song sends the given list straight to the controller, not through
    // appState.setPlayList, so the queue source keeps its old value. A song that is not found
    // falls back to index 0.
    PlayQueueScreen(
        playQueue = queue,
        currentSong = currentSong,
        playMode = playMode,
        queueSource = queueSource,
        onBack = { navController.popBackStack() },
        onSelectSong = { song, songsToPlay ->
            // 找到点击歌曲在播放列表中的索引
            val clickedIndex = songsToPlay.indexOfFirst { it.id == song.id }
            appState.playerController.setPlayList(
                songs = songsToPlay,
                startIndex = clickedIndex.coerceAtLeast(0)
            )
        },
        onRemoveFromQueue = { index ->
            appState.playerController.removeFromQueue(index)
        },
        onClearQueue = {
            appState.playerController.clearQueue()
            appState.currentQueueSource = QueueSource.Unknown
        },
        onPlayModeChange = { newPlayMode ->
            appState.setPlayMode(newPlayMode)
        },
    )
}
