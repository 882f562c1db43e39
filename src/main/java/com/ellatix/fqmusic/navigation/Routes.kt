/*
 * Holds the route strings that name the navigation destinations; INFO and PLAYLIST_DETAIL carry a
 * placeholder in braces that an argument fills.
 */
package com.ellatix.fqmusic.navigation

object Routes {
    const val MENU = "menu"
    const val LOCAL_MUSIC = "local_music"
    const val INFO = "info/{config}"
    const val PLAY_QUEUE = "play_queue"
    /**
     * The download route pops back to the same literal "player", so changing this value breaks
     * that return.
     */
    const val PLAYER = "player"
    const val SETTINGS = "settings"
    const val ABOUT = "about"
    const val PLAYLISTS = "playlists"
    const val PLAYLIST_DETAIL = "playlist_detail/{playlistId}"
    const val ADD_TO_PLAYLIST_FROM_SETTINGS = "add_to_playlist_from_settings"
    const val SCAN_MUSIC = "scan_music"
    const val FULL_AGREEMENT = "full_agreement"
    const val ONLINE_SEARCH = "online_search"
    const val DOWNLOAD_MANAGER = "download_manager"
    const val TIMER = "timer"
}
