/*
 * Builds the main menu as a list of title, text and divider items and hands it to UnifiedList.
 * Settings and player state are read from flows, and their musicOnline flag and current song
 * decide which entries appear and whether adding to a playlist is enabled. Every text entry except
 * exit navigates by passing a route string to appState.
 */
package com.ellatix.fqmusic.ui.screens

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import com.ellatix.fqmusic.AppState
import com.ellatix.fqmusic.ui.components.ListBuilder
import com.ellatix.fqmusic.ui.components.ListItem
import com.ellatix.fqmusic.ui.components.UnifiedList

@Composable
fun MainMenuScreen(
    appState: AppState,
    onMenuClick: () -> Unit
) {
    // Collecting both flows makes this composable recompose whenever either one emits, but only
    // the two fields read below feed the list.
    val settings by appState.settings.collectAsState()
    val playerState by appState.player.collectAsState()
    val musicOnline = settings.musicOnline
    val currentSong = playerState.currentSong
    
    // The list is rebuilt only when musicOnline or currentSong changes. Other captured values,
    // such as onMenuClick, keep whatever they held at the last rebuild.
    val items = remember(musicOnline, currentSong) {
        ListBuilder.build {
            add(ListItem.Title("menu_title", "功能菜单", onClick = onMenuClick))
            add(ListItem.Divider("menu_divider_1"))
            add(ListItem.Text("menu_playlist", "播放列表") { appState.navigateTo("play_queue") })
            // Disabled when no song is loaded. The click handler checks the same captured song
            // again, so it navigates only while a song is present.
            add(ListItem.Text("menu_add_to_playlist", "加入歌单", enabled = currentSong != null) {
                currentSong?.let {
                    appState.navigateTo("add_to_playlist_from_settings")
                }
            })
            // Search and download entries appear only in online mode, so toggling musicOnline
            // changes how many items the list holds.
            if (musicOnline) {
                add(ListItem.Text("menu_online_search", "在线搜索") { appState.navigateTo("online_search") })
                add(ListItem.Text("menu_download_manager", "下载管理") { appState.navigateTo("download_manager") })
            }
            add(ListItem.Text("menu_local", "本地音乐") { appState.navigateTo("local_music") })
            add(ListItem.Text("menu_playlists", "音乐歌单") { appState.navigateTo("playlists") })
            add(ListItem.Text("menu_timer", "定时关闭") { appState.navigateTo("timer") })
            add(ListItem.Text("menu_settings", "应用设置") { appState.navigateTo("settings") })
            add(ListItem.Text("menu_about", "关于风轻") { appState.navigateTo("about") })
            add(ListItem.Divider("menu_divider_2"))
            // Exit calls appState directly instead of navigating to a route.
            add(ListItem.Text("menu_exit", "退出应用") { appState.exitApp() })
        }
    }
    
    UnifiedList(
        items = items,
        contentPadding = PaddingValues(vertical = 8.dp),
        listId = "main_menu"
    )
}
