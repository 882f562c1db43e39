/*
 * Suspends while forwarding the song, target playlist, repository and both callbacks unchanged to
 * downloadAndAddToPlaylist.
 */
package com.ellatix.fqmusic.ui.components

import com.ellatix.fqmusic.data.model.Playlist
import com.ellatix.fqmusic.data.model.SongModel
import com.ellatix.fqmusic.data.repository.MusicRepository

// 下载歌曲并添加到播放列表的协程函数
suspend fun addSongToPlaylistAfterDownload(
    song: SongModel,
    playlist: Playlist,
    repository: MusicRepository,
    onAdded: (String) -> Unit,
    onDismiss: () -> Unit
) {
    // The callbacks are passed through untouched, so when onAdded and onDismiss fire is decided
    // entirely by downloadAndAddToPlaylist.
    downloadAndAddToPlaylist(
        song = song,
        playlist = playlist,
        repository = repository,
        onAdded = onAdded,
        onDismiss = onDismiss
    )
}
