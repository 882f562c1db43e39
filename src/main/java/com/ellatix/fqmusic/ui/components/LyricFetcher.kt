/*
 * Fetches lyrics by the song's id and stores them in the shared reference on success; failures are
 * only logged, leaving the reference unchanged.
 */
package com.ellatix.fqmusic.ui.components

import android.util.Log
import com.ellatix.fqmusic.data.model.SongModel
import com.ellatix.fqmusic.data.network.OnlineLyricApi
import java.util.concurrent.atomic.AtomicReference

suspend fun fetchLyric(song: SongModel, lyricText: AtomicReference<String?>) {
    val lyricResult = OnlineLyricApi.getLyricBySongId(song.id)

    if (lyricResult.isSuccess) {
        lyricText.set(lyricResult.getOrNull())
        Log.d("AddToPlaylistDialog", "歌词获取成功: ${song.title}")
    }

    lyricResult.exceptionOrNull()?.let {
        Log.e("AddToPlaylistDialog", "歌词获取失败", it)
    }
}
