/*
 * Shows one playlist's title and songs as a list, with play, clear and remove actions. One effect
 * loads the playlist record once per id. A second effect collects the playlist's songs and
 * restarts whenever `version` changes. Nothing is drawn until the record arrives. The rows are
 * then built by `ListBuilder` inside a remembered derived state and passed to `UnifiedList`.
 */
package com.ellatix.fqmusic.ui.screens

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import com.ellatix.fqmusic.data.model.Playlist
import com.ellatix.fqmusic.data.model.PlaylistType
import com.ellatix.fqmusic.data.model.SongModel
import com.ellatix.fqmusic.data.repository.MusicRepository
import com.ellatix.fqmusic.ui.components.ListBuilder
import com.ellatix.fqmusic.ui.components.ListItem
import com.ellatix.fqmusic.ui.components.MenuItem
import com.ellatix.fqmusic.ui.components.UnifiedList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * `isSystemPlaylist` switches song rows from menu rows to plain rows, hiding removal. It also
 * allows the clear row, which shows only when `onClearHistory` is non-null too.
 */
@Composable
fun PlaylistDetailScreen(
    playlistId: Long,
    musicRepository: MusicRepository,
    onBack: () -> Unit,
    onPlaySongs: (List<SongModel>, String) -> Unit,
    onPlaySongFromList: (SongModel, List<SongModel>, String) -> Unit,
    onRemoveSong: (Long) -> Unit,
    isSystemPlaylist: Boolean = false,
    onClearHistory: (() -> Unit)? = null
) {
    // Stays null until the first effect sets it, and the early return below keys off it.
    val playlist = remember { mutableStateOf<Playlist?>(null) }
    val songs = remember { mutableStateOf<List<SongModel>>(emptyList()) }
    // Starts true and is only ever set false, so restarts after a removal keep showing the
    // previous songs rather than the loading row.
    val isLoading = remember { mutableStateOf(true) }
    // Incremented after a song is removed so the songs are collected again
    val version = remember { mutableStateOf(0) }

    LaunchedEffect(playlistId) {
        withContext(Dispatchers.IO) {
            // The effect is cancelled and relaunched only when `playlistId` changes, so a re-fetch
            // never happens for the same id.
            playlist.value = musicRepository.getPlaylistById(playlistId)
        }
    }

    LaunchedEffect(playlistId, version.value) {
        withContext(Dispatchers.IO) {
            // The collection runs until the effect is cancelled by a key change, and each emission
            // replaces the whole song list.
            musicRepository.getPlaylistSongs(playlistId).collect {
                songs.value = it
                isLoading.value = false
            }
        }
    }

    // If the record is null, the screen composes nothing, not even the loading row, so a missing
    // playlist leaves it blank.
    val pl = playlist.value ?: return
    // The keys match the states read inside, so the derived block is recreated whenever any of
    // them changes.
    val listItems by remember(songs.value, isLoading.value, pl, version.value) {
        derivedStateOf {
            val s = songs.value
            val loading = isLoading.value
            ListBuilder.build {
                // Subtitle is the song count plus a system tag, e.g. 12 songs in a system playlist
                // give "12首 · 系统歌单". Clicking the title navigates back.
                add(ListItem.Title(
                    id = "detail_title_${pl.id}",
                    primaryText = pl.name,
                    subtitle = "${s.size}首" + if (isSystemPlaylist) " · 系统歌单" else "",
                    onClick = onBack
                ))
                add(ListItem.Divider(id = "detail_divider_1_${pl.id}"))

                // Loading is checked first, so the empty message appears only after the first
                // emission delivers an empty list.
                when {
                    loading -> {
                        add(ListItem.Text(id = "detail_loading_${pl.id}", primaryText = "加载中...", onClick = {}))
                    }
                    s.isEmpty() -> {
                        // The secondary hint is added only for LOCAL_MUSIC playlists; others show
                        // the bare empty text.
                        add(ListItem.Text(
                            id = "detail_empty_${pl.id}",
                            primaryText = "歌单为空",
                            secondaryText = if (pl.type == PlaylistType.LOCAL_MUSIC) "请前往设置扫描音乐" else null,
                            onClick = {}
                        ))
                    }
                    else -> {
                        // The click reads `songs.value` at click time, not the snapshot `s`, so it
                        // plays whatever list is current then.
                        add(ListItem.Text(
                            id = "detail_play_all_${pl.id}",
                            primaryText = "▶ 播放全部",
                            secondaryText = "${s.size}首歌曲",
                            onClick = { onPlaySongs(songs.value, pl.name) }
                        ))
                        if (isSystemPlaylist && onClearHistory != null) {
                            add(ListItem.Text(
                                id = "detail_clear_${pl.id}",
                                primaryText = "清空列表",
                                secondaryText = "删除所有最近播放记录",
                                onClick = { onClearHistory() }
                            ))
                        }
                        add(ListItem.Divider(id = "detail_divider_2_${pl.id}"))

                        // Row ids combine playlist id and song id.
                        s.forEach { song ->
                            if (isSystemPlaylist) {
                                add(ListItem.Text(
                                    id = "detail_song_${pl.id}_${song.id}",
                                    primaryText = song.title,
                                    secondaryText = song.artist,
                                    onClick = { onPlaySongFromList(song, songs.value, pl.name) }
                                ))
                            } else {
                                // Each user-playlist row carries a single menu entry that removes
                                // that song.
                                add(ListItem.WithMenu(
                                    id = "detail_song_${pl.id}_${song.id}",
                                    primaryText = song.title,
                                    secondaryText = song.artist,
                                    onClick = { onPlaySongFromList(song, songs.value, pl.name) },
                                    menuItems = listOf(MenuItem(
                                        "detail_remove_${pl.id}_${song.id}", "从歌单移除"
                                    ) {
                                        // The removal itself is delegated to the caller; this
                                        // screen only triggers a reload afterwards.
                                        onRemoveSong(song.id)
                                        // Bumping version restarts the song collection above and
                                        // changes listId below, so the list is rebuilt after
                                        // the removal.
                                        version.value += 1
                                    })
                                ))
                            }
                        }
                    }
                }
            }
        }
    }

    // listId carries version, so each removal yields a new key for the list content.
    UnifiedList(
        items = listItems,
        contentPadding = PaddingValues(vertical = 8.dp),
        listId = "playlist_detail_${pl.id}_${version.value}"
    )
}
