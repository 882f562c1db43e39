/*
 * Shows the full agreement screen for its route, with a back action that pops one entry from the
 * back stack.
 */
package com.ellatix.fqmusic.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.ellatix.fqmusic.ui.screens.FullAgreementScreen

@Composable
internal fun FullAgreementRouteContent(
    navController: NavHostController,
    animatedContentScope: AnimatedContentScope,
    backStackEntry: NavBackStackEntry,
) {
    FullAgreementScreen(
        onBack = remember(navController) {
            {
                // remember keeps one lambda per navController, so recomposition does not hand the
                // screen a new callback.
                navController.popBackStack()
                Unit
            }
        },
    )
}
