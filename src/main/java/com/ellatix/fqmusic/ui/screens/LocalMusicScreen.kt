/*
 * Shows the repository's song flow as a searchable list with play-all, per-song play,
 * add-to-playlist, remove-from-list and delete-file actions. Collected songs land in local state,
 * a derived filter narrows them by the query over title, artist and album, and a second derived
 * value turns the result into rows through ListBuilder for UnifiedList. Both removal actions go
 * through deleteSong, which does its work on the IO dispatcher and then, on Main, bumps
 * refreshTrigger through a callback and shows a toast. Deleting the file first asks for
 * confirmation in a full-screen dialog, while removing from the list does not.
 */
package com.ellatix.fqmusic.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.ellatix.fqmusic.data.model.SongModel
import com.ellatix.fqmusic.data.repository.MusicRepository
import com.ellatix.fqmusic.ui.components.AddToPlaylistDialog
import com.ellatix.fqmusic.ui.components.ListBuilder
import com.ellatix.fqmusic.ui.components.ListItem
import com.ellatix.fqmusic.ui.components.MenuItem
import com.ellatix.fqmusic.ui.components.UnifiedList
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 本地音乐页面
 * 
 * 展示本地已扫描的音乐列表，支持播放所有歌曲
 */
@Composable
fun LocalMusicScreen(
    repository: MusicRepository,
    requestMultiplePermissions: (Array<String>, (Boolean) -> Unit) -> Unit,
    onBack: () -> Unit,
    onSongClick: (SongModel, List<SongModel>) -> Unit,
    onPlayAll: (List<SongModel>) -> Unit
) {
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    
    // 状态保存
    var searchQuery by rememberSaveable { mutableStateOf("") }
    // Dialog flags and the chosen songs use rememberSaveable so they survive configuration
    // changes, while the song cache below uses plain remember and is refilled from the flow.
    var showAddToPlaylistDialog by rememberSaveable { mutableStateOf(false) }
    var selectedSongForPlaylist by rememberSaveable { mutableStateOf<SongModel?>(null) }
    var showDeleteConfirmDialog by rememberSaveable { mutableStateOf(false) }
    var songToDelete by rememberSaveable { mutableStateOf<SongModel?>(null) }
    
    // 本地音乐缓存
    var localSongs by remember { mutableStateOf<List<SongModel>>(emptyList()) }
    // Starts true so the first frames show the loading row until the flow emits for the first
    // time.
    var isScanning by remember { mutableStateOf(true) }
    // Only the onRefresh callback passed to deleteSong increments this, and its value is used only
    // as a key.
    var refreshTrigger by remember { mutableStateOf(0) }
    
    // 监听本地音乐缓存
    LaunchedEffect(refreshTrigger) {
        // Restarts on every refreshTrigger change, which cancels the previous collection and
        // subscribes again. isScanning only ever becomes false, so after a delete the old list
        // stays visible rather than the loading row. If songsFlow never emits, the loading row
        // stays forever.
        repository.songsFlow.collectLatest { songs ->
            localSongs = songs
            isScanning = false
        }
    }
    
    // 过滤搜索
    val filteredSongs by remember(localSongs, searchQuery) {
        // Keyed on both inputs, so the filter runs again when the cached list or the query
        // changes. A whitespace-only query such as "  " counts as blank and returns the whole
        // list.
        derivedStateOf {
            if (searchQuery.isBlank()) {
                localSongs
            } else {
                // Matching is a case-insensitive substring test on an untrimmed query, so "jay"
                // matches an artist "JAY", but " jay" with a leading space does not match a title
                // that starts with "Jay".
                localSongs.filter {
                    it.title.contains(searchQuery, ignoreCase = true) ||
                    it.artist.contains(searchQuery, ignoreCase = true) ||
                    it.album.contains(searchQuery, ignoreCase = true)
                }
            }
        }
    }
    
    // 构建列表项
    val items by remember(filteredSongs, isScanning, localSongs.size, searchQuery, refreshTrigger) {
        // The remember keys decide when rows and their click lambdas are rebuilt, and those
        // lambdas capture filteredSongs, so a stale key would leave Play All pointing at an old
        // list.
        derivedStateOf {
            ListBuilder.build {
                // The subtitle counts all local songs, not the filtered ones. With 120 songs and 3
                // matches, the title shows 120首 while the header shows 3.
                add(ListItem.Title(
                    id = "local_music_title",
                    primaryText = "本地音乐",
                    subtitle = if (!isScanning) "${localSongs.size}首" else null,
                    onClick = onBack
                ))
                
                add(ListItem.Divider(id = "local_music_divider_1"))
                
                // Rows always start with the title and a divider, followed by exactly one of the
                // loading row, the empty or no-match row, or the song section.
                if (isScanning) {
                    // The empty click lambda together with enabled = false makes this a passive
                    // row.
                    add(ListItem.Text(
                        id = "local_music_loading",
                        primaryText = "加载中...",
                        enabled = false
                    ) {})
                } else if (filteredSongs.isEmpty()) {
                    // The id differs between "no songs" and "no match" so the list treats them as
                    // distinct items.
                    add(ListItem.Text(
                        id = if (searchQuery.isBlank()) "local_music_empty" else "local_music_no_match",
                        primaryText = if (searchQuery.isBlank()) "暂无本地音乐" else "未找到匹配歌曲",
                        secondaryText = if (searchQuery.isBlank()) "请前往设置扫描音乐" else null,
                        enabled = false
                    ) {})
                } else {
                    // 播放全部按钮
                    add(ListItem.Text(
                        id = "local_music_play_all",
                        primaryText = "▶ 播放全部",
                        secondaryText = "${filteredSongs.size}首歌曲"
                    ) { onPlayAll(filteredSongs) })
                    
                    // Play All passes filteredSongs, so during a search only the matching songs
                    // are queued.
                    add(ListItem.Divider(id = "local_music_divider_2"))
                    
                    // 歌曲列表标题
                    add(ListItem.Header(
                        id = "local_music_header",
                        title = "全部歌曲 (${filteredSongs.size}首)"
                    ))
                    
                    // 歌曲列表
                    filteredSongs.forEach { song ->
                        add(ListItem.WithMenu(
                            id = "song_${song.id}",
                            primaryText = song.title,
                            secondaryText = song.artist,
                            onClick = { onSongClick(song, filteredSongs) },
                            menuItems = listOf(
                                MenuItem("add_${song.id}", "添加到歌单") {
                                    // The dialog below appears only when both this song and the
                                    // flag are set.
                                    selectedSongForPlaylist = song
                                    showAddToPlaylistDialog = true
                                },
                                MenuItem("remove_${song.id}", "从列表移除") {
                                    // Removing from the list runs at once with deleteFile = false
                                    // and no confirmation, so the file on disk is left in place.
                                    deleteSong(coroutineScope, repository, context, 
                                        { refreshTrigger++ }, song, false)
                                },
                                MenuItem("delete_${song.id}", "删除文件") {
                                    songToDelete = song
                                    showDeleteConfirmDialog = true
                                }
                            )
                        ))
                    }
                }
            }
        }
    }
    
    // listId changes after every delete because it embeds refreshTrigger.
    UnifiedList(
        items = items,
        contentPadding = PaddingValues(vertical = 8.dp),
        listId = "local_music_$refreshTrigger"
    )
    
    // 添加到歌单对话框
    if (showAddToPlaylistDialog && selectedSongForPlaylist != null) {
        // Both callbacks reset the same two values, so closing the dialog and finishing an add
        // behave the same here.
        AddToPlaylistDialog(
            song = selectedSongForPlaylist!!,
            repository = repository,
            onDismiss = {
                showAddToPlaylistDialog = false
                selectedSongForPlaylist = null
            },
            onAdded = {
                showAddToPlaylistDialog = false
                selectedSongForPlaylist = null
            }
        )
    }
    
    // 删除确认对话框
    if (showDeleteConfirmDialog && songToDelete != null) {
        // Dismissing clears only the flag. songToDelete keeps its old value until another delete
        // choice overwrites it.
        Dialog(
            onDismissRequest = { showDeleteConfirmDialog = false },
            properties = DialogProperties(
                usePlatformDefaultWidth = false,
                decorFitsSystemWindows = false
            )
        ) {
            // usePlatformDefaultWidth = false lets the dialog fill the screen.
            // decorFitsSystemWindows = false draws it under the system bars, which is why the
            // content below adds status and navigation bar padding.
            Surface(
                modifier = Modifier.fillMaxSize(),
                color = Color(0xFF1E1E1E)
            ) {
                // onConfirm passes songToDelete to deleteSong before clearing it, so the coroutine
                // already holds the song when the state becomes null.
                FullScreenDialogContent(
                    title = "删除文件",
                    confirmText = "删除",
                    confirmColor = Color(0xFFE91E63),
                    onDismiss = { showDeleteConfirmDialog = false },
                    onConfirm = {
                        deleteSong(coroutineScope, repository, context, 
                            { refreshTrigger++ }, songToDelete!!, true)
                        showDeleteConfirmDialog = false
                        songToDelete = null
                    }
                ) {
                    // The !! relies on the enclosing check that songToDelete is not null.
                    ConfirmMessage("确定要删除文件吗？", songToDelete!!.title, "此操作将从列表中移除并删除实际文件，不可恢复")
                }
            }
        }
    }
}

/**
 * 删除歌曲的辅助方法
 */
private fun deleteSong(
    scope: CoroutineScope,
    musicRepository: MusicRepository,
    context: Context,
    onRefresh: () -> Unit,
    song: SongModel,
    deleteFile: Boolean
) {
    // The scope comes from rememberCoroutineScope, so leaving the screen cancels this job, even
    // partway through.
    scope.launch(Dispatchers.IO) {
        try {
            // The list entry is removed before any file work, so the song leaves the list even
            // when the file deletion fails.
            musicRepository.deleteSongByPath(song.path)
            var fileKept = false
            if (deleteFile) {
                // A path whose file is already gone is skipped, and the success message is still
                // shown; a file that cannot be removed is named in the message.
                val file = File(song.path)
                if (file.exists()) {
                    // File.delete returns false when it cannot remove the file, and that result is
                    // what marks the file as kept.
                    fileKept = !file.delete()
                }
            }
            // The refresh callback writes Compose state and the toast is shown, so both happen
            // back on the main dispatcher.
            withContext(Dispatchers.Main) {
                onRefresh()
                // A failed file delete is checked first, then a successful file delete, then the
                // remove-only case. Each message includes the song title.
                val msg = if (fileKept) "已从列表移除，文件删除失败: ${song.title}"
                          else if (deleteFile) "已从列表移除并删除文件: ${song.title}" 
                          else "已从列表移除: ${song.title}"
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            // This branch catches an exception from deleteSongByPath or from the file calls;
            // onRefresh is skipped here, so the trigger is not bumped.
            withContext(Dispatchers.Main) {
                Toast.makeText(context, "删除失败: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
