/*
 * Shows the online search screen and passes it the app state and the navigation controller so it
 * can navigate by itself, while its back action pops one entry.
 */
package com.ellatix.fqmusic.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.ellatix.fqmusic.AppState
import com.ellatix.fqmusic.ui.screens.OnlineSearchScreen

@Composable
internal fun OnlineSearchRouteContent(
    appState: AppState,
    navController: NavHostController,
    animatedContentScope: AnimatedContentScope,
    backStackEntry: NavBackStackEntry,
) {
    OnlineSearchScreen(
        appState = appState,
        navController = navController,
        onBack = remember(navController) {
            {
                navController.popBackStack()
                // Unit makes the lambda return nothing instead of the Boolean that popBackStack
                // returns.
                Unit
            }
        },
    )
}
