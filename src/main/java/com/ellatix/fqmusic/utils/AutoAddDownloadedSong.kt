/*
 * Turns a downloaded file into a song with extracted metadata, adds it to the local music library
 * and shows the outcome on the main thread.
 */
package com.ellatix.fqmusic.utils

import android.content.Context
import android.util.Log
import com.ellatix.fqmusic.data.repository.MusicRepository
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 自动添加下载的歌曲到本地音乐库
 */
internal suspend fun autoAddDownloadedSong(
    uniqueFile: File,
    context: Context,
    musicRepository: MusicRepository
) {
    try {
        // A null result ends the function quietly, with nothing added and nothing shown.
        val downloadedSong = AudioMetadataExtractor.createSongFromFile(
            file = uniqueFile,
            context = context,
            isUrl = true,
            extractMetadata = true
        ) ?: return

        val added = musicRepository.addSongToLocalMusic(downloadedSong)
        withContext(Dispatchers.Main) {
            showAutoAddResult(
                success = added,
                context = context,
                downloadedSong = downloadedSong
            )
        }
    } catch (e: Exception) {
        // Failures anywhere above are only logged, so the launching coroutine does not fail.
        Log.e("DownloadManager", "自动添加到本地音乐库失败", e)
    }
}
