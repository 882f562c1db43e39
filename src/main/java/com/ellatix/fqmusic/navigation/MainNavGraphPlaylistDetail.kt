/*
 * Opens one playlist named by the "playlistId" route argument and turns the screen's play and
 * remove actions into queue changes and repository writes. Both play callbacks replace the queue
 * through appState.setPlayList, tagged with the playlist's name and id. They then pop back to the
 * "player" entry without removing it.
 */
package com.ellatix.fqmusic.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.ellatix.fqmusic.AppState
import com.ellatix.fqmusic.ui.screens.PlaylistDetailScreen
import com.ellatix.fqmusic.ui.screens.QueueSource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MainNavGraphPlaylistDetail(
    private val appState: AppState,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // If the argument is missing or is not a whole number, such as "abc", this route composes
        // nothing.
        val playlistId = backStackEntry.arguments?.getString("playlistId") ?: return
        val id = playlistId.toLongOrNull() ?: return
        PlaylistDetailScreen(
            playlistId = id,
            musicRepository = appState.repository,
            onBack = { navController.popBackStack() },
            onPlaySongs = { songs, playlistName ->
                if (songs.isNotEmpty()) {
                    // An empty list is ignored, so the queue stays as it was and no navigation
                    // happens.
                    appState.setPlayList(songs, 0, QueueSource.Playlist(playlistName, id))
                    // With inclusive false, every entry above "player" is popped and the player
                    // ends up on top. If "player" is not on the back stack, nothing is popped.
                    navController.popBackStack("player", false)
                }
            },
            onPlaySongFromList = { song, songs, playlistName ->
                // Start at the tapped song, or at the first one if it is not in the list
                val index = songs.indexOfFirst { it.id == song.id }
                appState.setPlayList(songs, index.coerceAtLeast(0), QueueSource.Playlist(playlistName, id))
                navController.popBackStack("player", false)
            },
            onRemoveSong = { songId ->
                appState.coroutineScope.launch(Dispatchers.IO) {
                    // This runs on the IO dispatcher so the repository write stays off the main
                    // thread. Nothing here refreshes the screen afterwards.
                    appState.repository.removeSongFromPlaylist(id, songId)
                }
            },
            false,
        )
    }
}
