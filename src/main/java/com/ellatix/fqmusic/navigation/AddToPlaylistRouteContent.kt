package com.ellatix.fqmusic.navigation

import android.widget.Toast
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.ellatix.fqmusic.AppState
import com.ellatix.fqmusic.PlayerState
import com.ellatix.fqmusic.ui.components.AddToPlaylistDialog

/**
 * The song to add is read from the player, not from route arguments, so this route only works
 * while something is playing.
 */
@Composable
internal fun AddToPlaylistRouteContent(
    playerState: PlayerState,
    appState: AppState,
    navController: NavHostController,
    animatedContentScope: AnimatedContentScope,
    backStackEntry: NavBackStackEntry,
) {
    val song = playerState.currentSong

    if (song != null) {
        // Dismissing and adding both leave the dialog with one pop; adding first shows a short
        // toast naming the chosen playlist.
        AddToPlaylistDialog(
            song = song,
            repository = appState.repository,
            onDismiss = remember(navController) {
                {
                    // An online song's download can end after the user has left this route, so
                    // only this route is popped, if it is still there.
                    navController.popBackStack(backStackEntry.destination.id, inclusive = true)
                    Unit
                }
            },
            onAdded = remember(appState, navController) {
                { playlistName: String ->
                    Toast.makeText(
                        appState.context,
                        "已添加到《$playlistName》",
                        Toast.LENGTH_SHORT,
                    ).show()
                    // The dialog calls onDismiss right after, which makes the one pop, so the
                    // toast is shown while this route is still on the stack.
                    Unit
                }
            },
        )
    } else {
        // Nothing is playing, so there is no song to add; leave this route, once. Popping up to and
        // including this route's destination takes no screen below it, and nothing when the route
        // is already leaving.
        LaunchedEffect(Unit) { navController.popBackStack(backStackEntry.destination.id, inclusive = true) }
    }
}
