/*
 * Shows the download manager with a back action that pops one screen, and a play action that makes
 * the shown downloaded songs the queue and then returns to the player route.
 */
package com.ellatix.fqmusic.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.ellatix.fqmusic.AppState
import com.ellatix.fqmusic.data.model.SongModel
import com.ellatix.fqmusic.ui.screens.DownloadManagerScreen
import com.ellatix.fqmusic.ui.screens.QueueSource

@Composable
internal fun DownloadManagerRouteContent(
    appState: AppState,
    navController: NavHostController,
    animatedContentScope: AnimatedContentScope,
    backStackEntry: NavBackStackEntry,
) {
    DownloadManagerScreen(
        onBack = remember(navController) {
            {
                navController.popBackStack()
                Unit
            }
        },
        repository = appState.repository,
        onPlay = remember(appState, navController) {
            { song: SongModel, songs: List<SongModel> ->
                // Start from the selected song, or from the first one if it is not in the list.
                val index = songs.indexOfFirst { it.id == song.id }
                // indexOfFirst gives -1 when the song is not in the list, and coerceAtLeast turns
                // that into 0, so the queue then starts at its first song.
                appState.setPlayList(songs, index.coerceAtLeast(0), QueueSource.Downloaded)
                // inclusive = false pops every screen above the player route but keeps the player
                // itself; if there is no player entry on the stack, nothing is popped.
                navController.popBackStack("player", inclusive = false)
                Unit
            }
        },
    )
}
