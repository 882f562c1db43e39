/*
 * Wires the local music screen to app state and navigation. Tapping a song, or choosing play all,
 * loads the shown list as the queue with the local music source, then pops back to the existing
 * "player" route.
 */
package com.ellatix.fqmusic.navigation

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.ellatix.fqmusic.AppState
import com.ellatix.fqmusic.ui.screens.LocalMusicScreen
import com.ellatix.fqmusic.ui.screens.QueueSource

@Composable
internal fun LocalMusicDestination(
    appState: AppState,
    requestMultiplePermissions: (Array<String>, (Boolean) -> Unit) -> Unit,
    navController: NavHostController,
) {
    // If the song is not found, the index is -1, and coerceAtLeast turns it into 0, so playback
    // starts at the first song. The pop is not inclusive, so the player entry stays on top.
    LocalMusicScreen(
        repository = appState.repository,
        requestMultiplePermissions = requestMultiplePermissions,
        onBack = { navController.popBackStack() },
        onSongClick = { song, songs ->
            val index = songs.indexOfFirst { it.id == song.id }
            appState.setPlayList(songs, index.coerceAtLeast(0), QueueSource.LocalMusic)
            navController.popBackStack("player", false)
        },
        onPlayAll = { songs ->
            appState.setPlayList(songs, 0, QueueSource.LocalMusic)
            navController.popBackStack("player", false)
        },
    )
}
