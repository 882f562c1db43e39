/*
 * Shows the play queue as one flat list of rows, built with ListBuilder and drawn by UnifiedList.
 * The rows are rebuilt inside a remember block keyed on the queue, the current song, the play mode
 * and the queue source. An empty queue gets only a title, a divider and a disabled notice.
 * Otherwise it also gets a mode toggle, a clear action, a header and one row per song. Rows never
 * change state themselves; every action is passed back through the callbacks.
 */
package com.ellatix.fqmusic.ui.screens

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp

import com.ellatix.fqmusic.data.model.SongModel
import com.ellatix.fqmusic.player.PlayMode
import com.ellatix.fqmusic.ui.components.ListBuilder
import com.ellatix.fqmusic.ui.components.ListItem
import com.ellatix.fqmusic.ui.components.MenuItem
import com.ellatix.fqmusic.ui.components.UnifiedList

@Composable
fun PlayQueueScreen(
    playQueue: List<SongModel>,
    currentSong: SongModel?,
    playMode: PlayMode,
    queueSource: QueueSource,
    onBack: () -> Unit,
    onSelectSong: (SongModel, List<SongModel>) -> Unit,
    onRemoveFromQueue: (Int) -> Unit,
    onClearQueue: () -> Unit,
    onPlayModeChange: (PlayMode) -> Unit
) {
    // The row list is rebuilt only when one of these four keys changes; the callback parameters
    // are not keys.
    val listItems by remember(
        playQueue, 
        currentSong, 
        playMode, 
        queueSource
    ) {
        derivedStateOf {
            ListBuilder.build {
                // 来源说明
                val sourceText = when (queueSource) {
                    is QueueSource.LocalMusic -> "本地音乐 · ${playQueue.size}首"
                    is QueueSource.Playlist -> "歌单: ${queueSource.playlistName} · ${playQueue.size}首"
                    QueueSource.OnlineSearch -> "在线搜索 · ${playQueue.size}首"
                    QueueSource.Downloaded -> "下载的歌单 · ${playQueue.size}首"
                    // With an unknown source the subtitle is just the count, for example "5首" for
                    // five songs.
                    QueueSource.Unknown -> "${playQueue.size}首"
                }

                // Tapping the title row calls onBack, so the header doubles as the way out of the
                // screen.
                add(ListItem.Title(
                    id = "queue_title",
                    primaryText = "播放列表",
                    subtitle = sourceText,
                    onClick = onBack
                ))

                add(ListItem.Divider("queue_divider_1"))

                // The mode and clear rows are only added when the queue has songs, so an empty
                // queue offers neither.
                if (playQueue.isEmpty()) {
                    add(ListItem.Text(
                        id = "queue_empty",
                        primaryText = "播放列表为空",
                        secondaryText = "请从本地音乐或歌单中选择歌曲播放",
                        enabled = false,
                        onClick = {}
                    ))
                } else {
                    // 播放模式
                    val modeText = when (playMode) {
                        PlayMode.Loop -> "列表循环"
                        PlayMode.Single -> "单曲循环"
                        PlayMode.Shuffle -> "随机播放"
                    }

                    add(ListItem.Text(
                        id = "queue_play_mode",
                        primaryText = modeText,
                        secondaryText = "点击切换播放模式",
                        onClick = {
                            val nextMode = when (playMode) {
                                // Taps cycle Loop to Single to Shuffle and back to Loop. The label
                                // only changes once the caller supplies the new playMode.
                                PlayMode.Loop -> PlayMode.Single
                                PlayMode.Single -> PlayMode.Shuffle
                                PlayMode.Shuffle -> PlayMode.Loop
                            }
                            onPlayModeChange(nextMode)
                        }
                    ))

                    // 管理操作按钮
                    add(ListItem.Text(
                        id = "queue_clear",
                        primaryText = "清空列表",
                        secondaryText = "移除所有待播歌曲",
                        onClick = onClearQueue
                    ))

                    add(ListItem.Divider("queue_divider_2"))

                    // 播放列表
                    add(ListItem.Header(
                        id = "queue_header",
                        title = "即将播放 (${playQueue.size}首)"
                    ))

                    // The index is the song's position in playQueue. It is used for the one-based
                    // number shown in the row and for removal.
                    playQueue.forEachIndexed { index, song ->
                        val isCurrentSong = currentSong != null && currentSong.id == song.id
                        // For example, the third song shows "3. title" unless it is current, in
                        // which case a play marker replaces its number.
                        val songText = if (isCurrentSong) "▶ ${song.title}" else "${index + 1}. ${song.title}"

                        val songMenuItems = listOf(
                            MenuItem(
                                id = "queue_remove_${song.id}_$index",
                                title = "从列表移除",
                                onClick = { onRemoveFromQueue(index) }
                            )
                        )

                        add(ListItem.WithMenu(
                            id = "queue_song_${song.id}_$index",
                            primaryText = songText,
                            secondaryText = song.artist,
                            onClick = { onSelectSong(song, playQueue) },
                            menuItems = songMenuItems
                        ))
                    }
                }
            }
        }
    }

    UnifiedList(
        items = listItems,
        contentPadding = PaddingValues(vertical = 8.dp),
        listId = "play_queue"
    )
}
