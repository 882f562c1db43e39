/*
 * Shows the player page for its route by handing the held app, player and settings state, the view
 * model and the volume-panel callback straight to PlayerViewPager. The scope and back stack entry
 * go unused because this route reads no arguments.
 */
package com.ellatix.fqmusic.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.ellatix.fqmusic.AppState
import com.ellatix.fqmusic.PlayerState
import com.ellatix.fqmusic.SettingsState
import com.ellatix.fqmusic.ui.components.PlayerViewPager
import com.ellatix.fqmusic.ui.viewmodels.PlayerViewModel

class MainNavGraphPlayer(
    private val appState: AppState,
    private val playerState: PlayerState,
    private val settingsState: SettingsState,
    private val playerViewModel: PlayerViewModel,
    private val onShowVolumePanel: () -> Unit
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // The arguments are positional, so their order must match PlayerViewPager's parameter
        // order.
        PlayerViewPager(
            appState,
            playerState,
            settingsState,
            playerViewModel,
            onShowVolumePanel,
        )
    }
}
