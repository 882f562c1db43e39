/*
 * Loads the songs into the shared queue, tagged as online-search, starting at startIndex, then
 * returns to the player screen already on the back stack.
 */
package com.ellatix.fqmusic.ui.screens

import androidx.navigation.NavHostController

import com.ellatix.fqmusic.AppState
import com.ellatix.fqmusic.data.model.SongModel

internal suspend fun playSongAndPopToPlayer(
    appState: AppState,
    songModels: List<SongModel>,
    startIndex: Int,
    navController: NavHostController
): Boolean {
    appState.setPlayList(songModels, startIndex, QueueSource.OnlineSearch)
    // Returns false if no "player" entry is on the back stack; inclusive = false keeps the player
    // as the visible screen.
    return navController.popBackStack("player", inclusive = false)
}
