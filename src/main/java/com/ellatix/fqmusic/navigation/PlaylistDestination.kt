/*
 * Shows the list of playlists. It opens a playlist's detail route by putting the playlist's id
 * into the route pattern, and it creates new playlists in the background.
 */
package com.ellatix.fqmusic.navigation

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.ellatix.fqmusic.AppState
import com.ellatix.fqmusic.ui.screens.PlaylistScreen
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@Composable
internal fun PlaylistDestination(
    appState: AppState,
    navController: NavHostController,
) {
    PlaylistScreen(
        repository = appState.repository,
        onBack = { navController.popBackStack() },
        onPlaylistClick = { playlist ->
            navController.navigate(
                "playlist_detail/{playlistId}"
                    .replace("{playlistId}", playlist.id.toString())
            )
        },
        onCreatePlaylist = { name ->
            appState.coroutineScope.launch(Dispatchers.IO) {
                // Runs in the app's coroutine scope on the IO dispatcher, so the repository write
                // happens off the main thread. The callback returns before the playlist is
                // created.
                appState.repository.createPlaylist(name)
            }
        },
    )
}
