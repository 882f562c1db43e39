/*
 * Fetches a song's lyric by id and stores it in the shared AtomicReference, which
 * processDownloadedFile reads only after joining its lyric job.
 */
package com.ellatix.fqmusic.ui.screens

import android.util.Log

import com.ellatix.fqmusic.data.model.OnlineSong
import com.ellatix.fqmusic.data.network.OnlineLyricApi

import java.util.concurrent.atomic.AtomicReference

/**
 * 获取歌词并保存到Ref中
 */
internal suspend fun fetchLyric(
    song: OnlineSong,
    lyricText: AtomicReference<String?>
) {
    val lyricResult = OnlineLyricApi.getLyricBySongId(song.id)
    // On failure, lyricText is left unchanged and only the error is logged.
    if (lyricResult.isSuccess) {
        // AtomicReference.set makes the lyric visible to a reader on another thread without extra
        // locking.
        lyricText.set(lyricResult.getOrNull())
        Log.d("OnlineSearchScreen", "歌词获取成功: ${song.song}")
    }
    lyricResult.onFailure { error ->
        Log.e("OnlineSearchScreen", "歌词获取失败", error)
    }
}
