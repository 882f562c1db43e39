/*
 * Shows the main menu screen with the app state. Its menu button only pops the back stack, which
 * returns to the previous destination.
 */
package com.ellatix.fqmusic.navigation

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.ellatix.fqmusic.AppState
import com.ellatix.fqmusic.ui.screens.MainMenuScreen

@Composable
internal fun MainMenuDestination(
    appState: AppState,
    navController: NavHostController
){
    MainMenuScreen(
        onMenuClick = {
            navController.popBackStack()
        },
        appState=appState,
    )
}
