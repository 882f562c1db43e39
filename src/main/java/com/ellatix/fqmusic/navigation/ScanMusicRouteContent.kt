/*
 * Shows the music scan screen with the library repository and the settings repository taken from
 * the shared app state, and with a back action that pops one entry.
 */
package com.ellatix.fqmusic.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.ellatix.fqmusic.AppState
import com.ellatix.fqmusic.ui.screens.ScanMusicScreen

@Composable
internal fun ScanMusicRouteContent(
    appState: AppState,
    navController: NavHostController,
    animatedContentScope: AnimatedContentScope,
    backStackEntry: NavBackStackEntry,
) {
    ScanMusicScreen(
        repository = appState.repository,
        settingsRepository = appState.settingsRepository,
        onBack = remember(navController) {
            {
                navController.popBackStack()
                // Unit keeps the lambda's type as () -> Unit, since popBackStack returns a
                // Boolean.
                Unit
            }
        },
    )
}
