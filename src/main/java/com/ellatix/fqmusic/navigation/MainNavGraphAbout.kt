/*
 * Renders the about destination by wiring AboutScreen's callbacks to the shared NavHostController.
 * Back pops the current entry. The agreement link pushes the "full_agreement" route on top, so
 * backing out of that route returns here.
 */
package com.ellatix.fqmusic.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.ellatix.fqmusic.AppState
import com.ellatix.fqmusic.ui.screens.AboutScreen

class MainNavGraphAbout(
    private val appState: AppState,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        AboutScreen(
            appState = appState,
            onBack = { navController.popBackStack() },
            onNavigateToFullAgreement = { navController.navigate("full_agreement") },
        )
    }
}
