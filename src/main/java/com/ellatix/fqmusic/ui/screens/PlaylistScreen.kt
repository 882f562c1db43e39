/*
 * Shows the user's playlists in two groups, system and custom, and opens full-screen dialogs to
 * create or delete one. A one-time effect collects the repository's playlist flow into local
 * state. Two filters split that state into the groups, and a third derived value turns the groups
 * into list rows for UnifiedList. Row clicks either call back to the caller or set dialog state. A
 * non-null selectedPlaylist or a true showCreateDialog brings up the matching dialog. Creation is
 * handed to onCreatePlaylist, while deletion runs through removePlaylist on an IO coroutine.
 */
package com.ellatix.fqmusic.ui.screens

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.ellatix.fqmusic.data.model.Playlist
import com.ellatix.fqmusic.data.model.PlaylistType
import com.ellatix.fqmusic.data.repository.MusicRepository
import com.ellatix.fqmusic.ui.components.ListBuilder
import com.ellatix.fqmusic.ui.components.ListItem
import com.ellatix.fqmusic.ui.components.MenuItem
import com.ellatix.fqmusic.ui.components.UnifiedList

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.flowOn

/**
 * Suspends until the repository's delete returns; the screen calls it only after the user confirms
 * in the delete dialog.
 */
suspend fun removePlaylist(repository: MusicRepository, playlist: Playlist) {
    repository.deletePlaylist(playlist)
}

/**
 * 歌单管理屏幕
 */
@Composable
fun PlaylistScreen(
    repository: MusicRepository,
    onBack: () -> Unit,
    onPlaylistClick: (Playlist) -> Unit,
    onCreatePlaylist: (String) -> Unit
) {
    val scope = rememberCoroutineScope()
    // Dialog state survives recreation; a non-null selectedPlaylist means the delete confirmation
    // is showing for that playlist.
    var showCreateDialog by rememberSaveable { mutableStateOf(false) }
    var selectedPlaylist by rememberSaveable { mutableStateOf<Playlist?>(null) }
    
    // Not saved, because it is refilled from the repository flow; isLoading stays true until the
    // first emission arrives.
    var playlistList by remember { mutableStateOf<List<Playlist>>(emptyList()) }
    var isLoading by remember { mutableStateOf(true) }
    
    LaunchedEffect(Unit) {
        // Waits 150 ms before subscribing, and the effect runs once per entry into composition
        // since its key never changes.
        delay(150)
        // flowOn moves only the upstream work to IO, so collect and the state writes stay on the
        // composition's dispatcher, and each later emission replaces the whole list.
        repository.getAllPlaylists()
            .flowOn(Dispatchers.IO)
            .collect { playlists ->
                playlistList = playlists
                isLoading = false
            }
    }

    // System playlists of type LOCAL_MUSIC are left out here and never appear in either group; for
    // example, a system LOCAL_MUSIC list, another system list and one custom list yield one row in
    // each group.
    val systemPlaylists by remember(playlistList) { 
        derivedStateOf { playlistList.filter { it.isSystem && it.type != PlaylistType.LOCAL_MUSIC } }
    }
    val customPlaylists by remember(playlistList) { 
        derivedStateOf { playlistList.filter { !it.isSystem } }
    }
    
    // Keyed on both groups and the loading flag, so the rows are rebuilt whenever any of them
    // changes.
    val listItems = remember(systemPlaylists, customPlaylists, isLoading) {
        derivedStateOf {
            ListBuilder.build {
                add(ListItem.Title(
                    id = "playlist_title",
                    primaryText = "歌单",
                    onClick = onBack
                ))
                add(ListItem.Divider(id = "playlist_divider_1"))
                
                // While loading, only the title, the first divider and a non-clickable loading row
                // are shown.
                if (isLoading) {
                    add(ListItem.Text(
                        id = "playlist_loading",
                        primaryText = "加载中...",
                        onClick = {}
                    ))
                } else {
                    // The whole system section, including its header and closing divider, is
                    // skipped when the group is empty.
                    if (systemPlaylists.isNotEmpty()) {
                        add(ListItem.Header(id = "playlist_system_header", title = "系统歌单"))
                        systemPlaylists.forEach { playlist ->
                            add(ListItem.Text(
                                id = "sys_${playlist.id}",
                                primaryText = playlist.name,
                                secondaryText = "${playlist.songCount}首",
                                onClick = { onPlaylistClick(playlist) }
                            ))
                        }
                        add(ListItem.Divider(id = "playlist_divider_2"))
                    }
                    
                    // The header carries the custom count, so with no custom playlists it reads
                    // "(0)" and the placeholder row follows the create row.
                    add(ListItem.Header(id = "playlist_custom_header", title = "我的歌单 (${customPlaylists.size})"))
                    add(ListItem.Text(
                        id = "playlist_create_new",
                        primaryText = "+ 新建歌单",
                        secondaryText = "创建新的自定义歌单",
                        onClick = { showCreateDialog = true }
                    ))
                    
                    if (customPlaylists.isEmpty()) {
                        add(ListItem.Text(
                            id = "playlist_empty",
                            primaryText = "暂无自定义歌单",
                            secondaryText = "点击上方按钮创建",
                            onClick = {}
                        ))
                    } else {
                        // Row ids use the "custom_" prefix, unlike the "sys_" prefix above; the
                        // delete menu item only selects the playlist, and deletion waits for
                        // confirmation.
                        customPlaylists.forEach { playlist ->
                            add(ListItem.WithMenu(
                                id = "custom_${playlist.id}",
                                primaryText = playlist.name,
                                secondaryText = "${playlist.songCount}首",
                                onClick = { onPlaylistClick(playlist) },
                                menuItems = listOf(
                                    MenuItem(
                                        id = "delete_${playlist.id}",
                                        title = "删除歌单",
                                        onClick = { selectedPlaylist = playlist }
                                    )
                                )
                            ))
                        }
                    }
                }
            }
        }
    }

    UnifiedList(
        items = listItems.value,
        contentPadding = PaddingValues(vertical = 8.dp),
        listId = "playlists"
    )
    
    if (showCreateDialog) {
        // The screen does not create the playlist itself; it passes the name to the caller and
        // then closes the dialog.
        FullScreenCreatePlaylistDialog(
            onDismiss = { showCreateDialog = false },
            onConfirm = { name ->
                onCreatePlaylist(name)
                showCreateDialog = false
            }
        )
    }
    
    selectedPlaylist?.let { playlist ->
        FullScreenDeleteConfirmDialog(
            playlistName = playlist.name,
            onDismiss = { selectedPlaylist = null },
            onConfirm = {
                scope.launch(Dispatchers.IO) {
                    // Runs in a coroutine tied to this composition, and the dialog closes at once
                    // without waiting; the shown list changes only if the repository flow emits
                    // again.
                    removePlaylist(repository, playlist)
                }
                selectedPlaylist = null
            }
        )
    }
}

/**
 * 全屏创建歌单对话框
 */
@Composable
private fun FullScreenCreatePlaylistDialog(
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit
) {
    // Starts empty each time the dialog enters composition and is passed as MutableState so
    // CreatePlaylistContent can both read and edit the name.
    val playlistName = rememberSaveable { mutableStateOf("") }
    
    // Turning off the platform width and system-window fitting, together with a fillMaxSize
    // Surface, makes the dialog cover the whole screen on a dark background.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false
        )
    ) {
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = Color(0xFF1E1E1E)
        ) {
            CreatePlaylistContent(
                playlistName = playlistName,
                onDismiss = onDismiss,
                onConfirm = onConfirm
            )
        }
    }
}

/**
 * 全屏删除确认对话框
 */
@Composable
private fun FullScreenDeleteConfirmDialog(
    playlistName: String,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit
) {
    // Uses the same full-screen setup as the create dialog and forwards confirm and dismiss
    // unchanged to DeleteConfirmContent.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false
        )
    ) {
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = Color(0xFF1E1E1E)
        ) {
            DeleteConfirmContent(
                playlistName = playlistName,
                onDismiss = onDismiss,
                onConfirm = onConfirm
            )
        }
    }
}
