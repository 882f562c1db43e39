/*
 * Defines the navigation route string for each screen as a sealed set of singletons.
 * PlaylistDetail is the one class with an argument, and it builds its route from that id: id 7
 * gives "playlist_detail/7", so each detail instance carries its own route.
 */
package com.ellatix.fqmusic.navigation

sealed class Screen(val route: String) {
  data object Settings : Screen("settings")

  data object Menu : Screen("menu")

  data object PlayQueue : Screen("play_queue")

  data object Player : Screen("player")

  data object Timer : Screen("timer")

  data object About : Screen("about")

  data object FullAgreement : Screen("full_agreement")

  // 本地音乐
  data object LocalMusic : Screen("local_music")

  // 网络搜索
  data object OnlineSearch : Screen("online_search")

  // 下载管理
  data object DownloadManager : Screen("download_manager")

  // 扫描音乐
  data object ScanMusic : Screen("scan_music")

  // 播放列表（管理列表）
  data object Playlists : Screen("playlists")

  // 从设置页添加到播放列表（无参数）
  data object AddToPlaylistFromSettings : Screen("add_to_playlist_from_settings")

  // 播放列表详情
  data class PlaylistDetail(val playlistId: Long) : Screen("playlist_detail/$playlistId")
}
