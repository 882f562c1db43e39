/*
 * Settings destination: passes both repositories through from appState, maps back to a pop and the
 * scan action to a push of the "scan_music" route. It also gives the screen the song that
 * playerState reports when this route composes.
 */
package com.ellatix.fqmusic.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.ellatix.fqmusic.AppState
import com.ellatix.fqmusic.PlayerState
import com.ellatix.fqmusic.ui.screens.SettingsScreen

class MainNavGraphSettings(
    private val appState: AppState,
    private val navController: NavHostController,
    private val playerState: PlayerState
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // The scope and back stack entry are unused because this route takes no arguments.
        SettingsScreen(
            repository = appState.repository,
            settingsRepository = appState.settingsRepository,
            onBack = { navController.popBackStack() },
            onNavigateToScanMusic = { navController.navigate("scan_music") },
            currentSong = playerState.currentSong,
        )
    }
}
