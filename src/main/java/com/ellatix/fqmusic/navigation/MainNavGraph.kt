/*
 * Maps each Routes constant to its screen composable and starts on the player route. Each
 * destination gets only the states and callbacks it uses: the player alone receives the view model
 * and the volume-panel callback, local music alone receives the permission requester, and most
 * routes receive navController for moving on or going back.
 */
package com.ellatix.fqmusic.navigation

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import com.ellatix.fqmusic.AppState
import com.ellatix.fqmusic.PlayerState
import com.ellatix.fqmusic.SettingsState
import com.ellatix.fqmusic.ui.viewmodels.PlayerViewModel

/**
 * 应用导航图：从播放页开始，所有播放操作都弹回 "player"
 * The class-style destinations capture the states in their constructors, so they are built anew on
 * every composition of their route.
 */
@Composable
fun MainNavGraph(
    navController: NavHostController,
    appState: AppState,
    playerState: PlayerState,
    settingsState: SettingsState,
    playerViewModel: PlayerViewModel,
    requestMultiplePermissions: (Array<String>, (Boolean) -> Unit) -> Unit,
    onShowVolumePanelChange: () -> Unit,
) {
    NavHost(navController = navController, startDestination = Routes.PLAYER) {
        // MainNavGraphPlayer returns a function that is called at once with the
        // AnimatedContentScope receiver and the back stack entry.
        composable(Routes.PLAYER) { entry ->
            MainNavGraphPlayer(appState, playerState, settingsState, playerViewModel, onShowVolumePanelChange)(this, entry)
        }
        // Menu, queue, local music and playlists take no entry or scope, only state and the
        // controller.
        composable(Routes.MENU) { MainMenuDestination(appState, navController) }
        composable(Routes.PLAY_QUEUE) { PlayQueueDestination(playerState, appState, navController) }
        composable(Routes.ADD_TO_PLAYLIST_FROM_SETTINGS) { entry ->
            AddToPlaylistRouteContent(playerState, appState, navController, this, entry)
        }
        composable(Routes.ONLINE_SEARCH) { entry -> OnlineSearchRouteContent(appState, navController, this, entry) }
        composable(Routes.DOWNLOAD_MANAGER) { entry -> DownloadManagerRouteContent(appState, navController, this, entry) }
        // requestMultiplePermissions takes the permission array and a callback with one Boolean
        // result.
        composable(Routes.LOCAL_MUSIC) { LocalMusicDestination(appState, requestMultiplePermissions, navController) }
        composable(Routes.PLAYLISTS) { PlaylistDestination(appState, navController) }
        composable(Routes.PLAYLIST_DETAIL) { entry -> MainNavGraphPlaylistDetail(appState, navController)(this, entry) }
        composable(Routes.TIMER) { entry -> MainNavGraphTimer(appState, navController)(this, entry) }
        // Settings also gets playerState, as do the player, queue and add-to-playlist routes.
        composable(Routes.SETTINGS) { entry -> MainNavGraphSettings(appState, navController, playerState)(this, entry) }
        composable(Routes.SCAN_MUSIC) { entry -> ScanMusicRouteContent(appState, navController, this, entry) }
        composable(Routes.ABOUT) { entry -> MainNavGraphAbout(appState, navController)(this, entry) }
        // The agreement route needs no app state, only navigation.
        composable(Routes.FULL_AGREEMENT) { entry -> FullAgreementRouteContent(navController, this, entry) }
    }
}
