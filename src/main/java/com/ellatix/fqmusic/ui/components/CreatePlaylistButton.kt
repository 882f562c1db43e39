/*
 * Renders a text button that creates a playlist named by the current text in newPlaylistName and
 * adds the given song to it. The click starts work on the IO dispatcher. There, the repository
 * creates the playlist and returns its id. A local song is then added directly, while an online
 * song is passed to addSongToPlaylistAfterDownload together with a Playlist built from that id.
 * Callbacks and state changes happen only after switching to Dispatchers.Main.
 */
package com.ellatix.fqmusic.ui.components

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

import com.ellatix.fqmusic.data.model.Playlist
import com.ellatix.fqmusic.data.model.PlaylistType
import com.ellatix.fqmusic.data.model.SongModel
import com.ellatix.fqmusic.data.repository.MusicRepository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 创建歌单按钮
 *
 * @param scope 协程作用域
 * @param repository 音乐仓库
 * @param isOnlineSong 是否为在线歌曲
 * @param song 歌曲实体
 * @param onAdded 添加成功回调
 * @param onDismiss 关闭菜单回调
 * @param newPlaylistName 新歌单名称状态
 * @param showCreateDialog 是否显示创建对话框状态
 */
@Composable
fun CreatePlaylistButton(
    scope: CoroutineScope,
    repository: MusicRepository,
    isOnlineSong: Boolean,
    song: SongModel,
    onAdded: (String) -> Unit,
    onDismiss: () -> Unit,
    newPlaylistName: MutableState<String>,
    showCreateDialog: MutableState<Boolean>
) {
    // The enabled flag and the text colour both depend on whether the name is blank, so a name
    // made only of spaces gives a grey, disabled button.
    TextButton(
        onClick = {
            if (newPlaylistName.value.isNotBlank()) {
                // Playlist creation and song insertion go through the repository off the main
                // thread; the surrounding blank check repeats the enabled rule at click time.
                scope.launch(Dispatchers.IO) {
                    val createdPlaylistId = repository.createPlaylist(newPlaylistName.value)

                    if (isOnlineSong) {
                        // 为在线歌曲创建一个临时的Playlist对象
                        val createdPlaylist = Playlist(createdPlaylistId, newPlaylistName.value, PlaylistType.CUSTOM)
                        withContext(Dispatchers.Main) {
                            addSongToPlaylistAfterDownload(song, createdPlaylist, repository, onAdded, onDismiss)
                        }
                    } else {
                        // 处理本地歌曲
                        repository.addSongsToPlaylist(createdPlaylistId, listOf(song))
                        // Callbacks and the dialog flag are Compose UI state, so they are changed
                        // on the main thread, with the dialog closed before onDismiss runs.
                        withContext(Dispatchers.Main) {
                            onAdded(newPlaylistName.value)
                            showCreateDialog.value = false
                            onDismiss()
                        }
                    }
                }
            }
        },
        enabled = newPlaylistName.value.isNotBlank()
    ) {
        Text(
            text = "创建并添加",
            color = if (newPlaylistName.value.isNotBlank()) Color.White else Color.Gray
        )
    }
}
