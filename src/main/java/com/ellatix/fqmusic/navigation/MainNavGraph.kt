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
    appViewModel: AppState,
    playerState: PlayerState,
    settingsState: SettingsState,
    playerViewModel: PlayerViewModel,
    requestMultiplePermissions: (Array<String>, (Boolean) -> Unit) -> Unit,
    onShowVolumePanelChange: () -> Unit,
) {
    NavHost(navController = navController, startDestination = Routes.PLAYER) {
        composable(Routes.PLAYER) { entry ->
            MainNavGraphPlayer(appViewModel, playerState, settingsState, playerViewModel, onShowVolumePanelChange)(this, entry)
        }
        composable(Routes.MENU) { MainMenuDestination(appViewModel, navController) }
        composable(Routes.PLAY_QUEUE) { PlayQueueDestination(playerState, appViewModel, navController) }
        composable(Routes.ADD_TO_PLAYLIST_FROM_SETTINGS) { entry ->
            AddToPlaylistRouteContent(playerState, appViewModel, navController, this, entry)
        }
        composable(Routes.ONLINE_SEARCH) { entry -> OnlineSearchRouteContent(appViewModel, navController, this, entry) }
        composable(Routes.DOWNLOAD_MANAGER) { entry -> DownloadManagerRouteContent(appViewModel, navController, this, entry) }
        composable(Routes.LOCAL_MUSIC) { LocalMusicDestination(appViewModel, requestMultiplePermissions, navController) }
        composable(Routes.PLAYLISTS) { PlaylistDestination(appViewModel, navController) }
        composable(Routes.PLAYLIST_DETAIL) { entry -> MainNavGraphPlaylistDetail(appViewModel, navController)(this, entry) }
        composable(Routes.TIMER) { entry -> MainNavGraphTimer(appViewModel, navController)(this, entry) }
        composable(Routes.SETTINGS) { entry -> MainNavGraphSettings(appViewModel, navController, playerState)(this, entry) }
        composable(Routes.SCAN_MUSIC) { entry -> ScanMusicRouteContent(appViewModel, navController, this, entry) }
        composable(Routes.ABOUT) { entry -> MainNavGraphAbout(appViewModel, navController)(this, entry) }
        composable(Routes.FULL_AGREEMENT) { entry -> FullAgreementRouteContent(navController, this, entry) }
    }
}
