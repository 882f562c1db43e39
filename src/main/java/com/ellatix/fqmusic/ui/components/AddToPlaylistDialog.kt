/*
 * Puts one song into an existing or newly created playlist from a wide custom dialog. The
 * composable loads playlists into state and shows a spinner until loading ends, then renders rows
 * from buildPlaylistItems. Both a playlist row and the create dialog's confirm button lead to
 * addToPlaylist. Local songs are linked on an IO coroutine, while http/https songs go through
 * downloadAndAddToPlaylist, which gets a play URL, downloads the audio and lyrics, saves the song
 * and only then links it. onAdded and onDismiss are called on the main thread after a successful
 * link.
 */
package com.ellatix.fqmusic.ui.components

import android.content.Context
import android.util.Log
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.ellatix.fqmusic.data.model.OnlinePlayInfo
import com.ellatix.fqmusic.data.model.OnlineSong
import com.ellatix.fqmusic.data.model.Playlist
import com.ellatix.fqmusic.data.model.SongModel
import com.ellatix.fqmusic.data.repository.MusicRepository
import com.ellatix.fqmusic.data.repository.OnlineMusicRepository
import com.ellatix.fqmusic.utils.DownloadManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * "添加到歌单"对话框组件。
 */
@Composable
fun AddToPlaylistDialog(
    song: SongModel,
    repository: MusicRepository,
    onDismiss: () -> Unit,
    onAdded: (playlistName: String) -> Unit = {}
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Both holders are passed whole to collectPlaylists so it can update them; the dialog body
    // stays on the spinner until isLoading turns false.
    val playlists = remember { mutableStateOf<List<Playlist>>(emptyList()) }
    val isLoading = remember { mutableStateOf(true) }
    var showCreateDialog by remember { mutableStateOf(false) }
    var newPlaylistName by remember { mutableStateOf("") }

    // 判断是否为在线音乐（http/https URI）
    val isHttp = remember(song) { song.uri.startsWith("http://") || song.uri.startsWith("https://") }

    // 加载歌单列表
    LaunchedEffect(Unit) {
        // The Unit key runs this once per entry into composition, and it is not restarted when
        // repository changes.
        collectPlaylists(repository, playlists, isLoading)
    }

    // With the platform default width off, the Box's fillMaxWidth(0.9f) sets the dialog to 90% of
    // the available width.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(
        usePlatformDefaultWidth = false,
        decorFitsSystemWindows = false,
    )) {
        Box(
            modifier = Modifier
                .fillMaxWidth(0.9f)
                .background(Color(0xFF1E1E1E), RoundedCornerShape(16.dp))
        ) {
            if (isLoading.value) {
                CircularProgressIndicator(
                    modifier = Modifier.align(Alignment.Center).padding(32.dp)
                )
            } else {
                OptimizedList(
                    items = buildPlaylistItems(
                        song = song,
                        playlists = playlists.value,
                        onNewPlaylistClick = { showCreateDialog = true },
                        onPlaylistClick = { playlist -> addToPlaylist(isHttp, song, repository, onAdded, onDismiss, scope, playlist) }
                    )
                )
            }
        }
    }

    // 新建歌单 Dialog
    if (showCreateDialog) {
        AlertDialog(
            onDismissRequest = { showCreateDialog = false },
            title = {
                Text("新建歌单", color = Color.White, fontWeight = FontWeight.Bold)
            },
            text = {
                TextField(
                    value = newPlaylistName,
                    onValueChange = { newPlaylistName = it },
                    placeholder = { Text("输入歌单名称") },
                    singleLine = true,
                    colors = TextFieldDefaults.colors(
                        focusedContainerColor = Color(0xFF2A2A2A),
                        unfocusedContainerColor = Color(0xFF2A2A2A),
                        focusedTextColor = Color.White,
                        unfocusedTextColor = Color.White,
                        cursorColor = Color.White,
                        focusedIndicatorColor = Color(0xFF4CAF50),
                        unfocusedIndicatorColor = Color.DarkGray
                    )
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    val name = newPlaylistName.trim()
                    if (name.isNotEmpty()) {
                        // createPlaylist returns the id that is read back here, so the full
                        // Playlist with its id and name reaches addToPlaylist.
                        scope.launch(Dispatchers.IO) {
                            val playlist = repository.getPlaylistById(repository.createPlaylist(name))!!
                            // State is reset and addToPlaylist is called on Main because the
                            // download path shows a Toast right away on the calling thread.
                            withContext(Dispatchers.Main) {
                                showCreateDialog = false
                                newPlaylistName = ""
                                addToPlaylist(isHttp, song, repository, onAdded, onDismiss, scope, playlist)
                            }
                        }
                    }
                }) {
                    Text("创建", color = Color(0xFF4CAF50))
                }
            },
            dismissButton = {
                TextButton(onClick = { showCreateDialog = false }) {
                    Text("取消", color = Color.Gray)
                }
            },
            containerColor = Color(0xFF1E1E1E)
        )
    }
}

/** 添加到歌单的逻辑 */
internal fun addToPlaylist(
    isOnlineSong: Boolean,
    song: SongModel,
    repository: MusicRepository,
    onAdded: (playlistName: String) -> Unit,
    onDismiss: () -> Unit,
    scope: CoroutineScope,
    playlist: Playlist
) {
    // The online branch does not use scope; it starts its work in GlobalScope, so the download
    // continues even if this composable's scope is cancelled when the dialog leaves composition.
    if (isOnlineSong) {
        downloadAndAddToPlaylist(song, playlist, repository, onAdded, onDismiss)
    } else {
        scope.launch(Dispatchers.IO) {
            // A local song is stored as the SongModel it already is, while the download path links
            // the value returned by saveDownloadedSong.
            repository.addSongsToPlaylist(playlist.id, listOf(song))
            withContext(Dispatchers.Main) {
                onAdded(playlist.name)
                onDismiss()
            }
        }
    }
}

/**
 * 下载在线歌曲并在完成后自动添加到歌单。
 */
internal fun downloadAndAddToPlaylist(
    song: SongModel,
    playlist: Playlist,
    repository: MusicRepository,
    onAdded: (playlistName: String) -> Unit,
    onDismiss: () -> Unit
) {
    // Every Toast and DownloadManager call in this function uses this context, not the Compose
    // LocalContext.
    val context = repository.context
    Toast.makeText(context, "开始下载: ${song.title}", Toast.LENGTH_SHORT).show()

    // 构造简要的 OnlineSong，下载完成后用于保存
    val onlineSong = OnlineSong(
        id = song.id,
        song = song.title,
        singer = song.artist,
        album = song.album,
        cover = song.albumCover,
        interval = formatDuration(song.duration)
    )

    // 用于获取播放地址
    val onlineRepo = OnlineMusicRepository()

    GlobalScope.launch(Dispatchers.IO) {
        try {
            // 并发获取歌词（不阻塞下载主流程）
            var localLyricPath: String? = null
            // This child of the outer coroutine writes localLyricPath; onComplete joins it before
            // reading the path.
            val lyricJob = launch(Dispatchers.IO) {
                localLyricPath = OnlineMusicRepository().downloadLyric(song)
            }

            // 获取播放 URL 并执行下载
            val playInfo: OnlinePlayInfo? = withContext(Dispatchers.IO) {
                onlineRepo.getPlayInfo(song)
            }
            // This covers both a null playInfo and an empty URL; either one stops the flow after a
            // message, before anything is downloaded or saved.
            if (playInfo?.playUrl.isNullOrEmpty()) {
                withContext(Dispatchers.Main) {
                    Toast.makeText(context, "无法获取播放地址", Toast.LENGTH_SHORT).show()
                }
                return@launch
            }

            // Progress is ignored. Each callback starts its own coroutine with an explicit
            // dispatcher, so it does not rely on the thread DownloadManager calls it on, and it
            // runs outside the surrounding try.
            DownloadManager.startDownload(
                context = context,
                url = playInfo!!.playUrl,
                fileName = "${song.title} - ${song.artist}.mp3",
                onProgress = { _, _, _ -> },
                onComplete = { filePath ->
                    GlobalScope.launch(Dispatchers.IO) {
                        // 等待歌词下载结束后再保存
                        lyricJob.join()

                        // 保存到数据库
                        val saved = withContext(Dispatchers.IO) {
                            repository.saveDownloadedSong(onlineSong, filePath, localLyricPath)
                        }

                        // When saving returns null, the dialog is only dismissed: the song is not
                        // linked, and onAdded is not called.
                        if (saved != null) {
                            // 关联歌单
                            repository.addSongsToPlaylist(playlist.id, listOf(saved))
                            withContext(Dispatchers.Main) {
                                Toast.makeText(context, "已下载并添加: ${onlineSong.song}", Toast.LENGTH_SHORT).show()
                                onAdded(playlist.name)
                                onDismiss()
                            }
                        } else {
                            withContext(Dispatchers.Main) { onDismiss() }
                        }
                    }
                },
                onError = { msg ->
                    GlobalScope.launch(Dispatchers.Main) {
                        Toast.makeText(context, "下载失败: $msg", Toast.LENGTH_SHORT).show()
                    }
                }
            )
        } catch (e: Exception) {
            // This catches only failures thrown while getting the play URL or starting the
            // download.
            Log.e("AddToPlaylistDialog", "下载失败", e)
            withContext(Dispatchers.Main) {
                Toast.makeText(context, "下载失败: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }
}

/** 格式化时长（毫秒转可读文本）。 */
private fun formatDuration(durationMs: Long): String {
    // For example, 185000 ms gives secs = 185 and mins = 3, so the result is "3分5秒"; an hour is
    // "60分0秒". Under a minute, only seconds are shown.
    val secs = durationMs / 1000
    val mins = durationMs / 60000
    return if (mins > 0) "${mins}分${secs % 60}秒" else "${secs % 60}秒"
}

/** 获取 MusicRepository 的 Context。 */
val MusicRepository.context: Context
    get() = this.context

/** 构建对话框中的列表项：标题、歌曲信息、新建入口及歌单列表。 */
internal fun buildPlaylistItems(
    song: SongModel,
    playlists: List<Playlist>,
    onNewPlaylistClick: () -> Unit,
    onPlaylistClick: (Playlist) -> Unit
): List<ListItem> = ListBuilder.build {
    // Rows always come in this order: title, song info, the new-playlist entry, then the
    // playlists. Dividers separate the first rows, and each key is a fixed string or "playlist_"
    // plus the id.
    add(ListItem.Title("dialog_title", "添加到歌单", null) {})
    add(ListItem.Divider())
    add(ListItem.Text("song_info", song.title, song.artist, true) {})
    add(ListItem.Divider())
    add(ListItem.Text("new_playlist", "新建歌单", null, onClick = onNewPlaylistClick))
    add(ListItem.Divider())
    // The header and the empty placeholder cannot both appear. Two playlists give 9 items (6
    // fixed, 1 header, 2 rows), and none gives 7.
    if (playlists.isNotEmpty()) {
        add(ListItem.Header("playlist_header", "选择歌单"))
    }
    for (playlist in playlists) {
        add(
            ListItem.Text(
                "playlist_${playlist.id}",
                playlist.name,
                "${playlist.songCount} 首歌曲",
                onClick = { onPlaylistClick(playlist) }
            )
        )
    }
    if (playlists.isEmpty()) {
        add(ListItem.Text("empty_playlist", "暂无歌单", "点击上方「新建歌单」创建", false) {})
    }
}
