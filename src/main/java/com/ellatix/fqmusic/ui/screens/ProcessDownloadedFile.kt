/*
 * Finishes a download in three steps. It suspends until the lyric job completes, then writes the
 * song's tags, lyric and cover into the file. It then parses the file back into a local song and
 * adds it to the library. The lyric is read only after the join, so the writer sees whatever the
 * lyric job stored. Each outcome ends in a toast posted on the main dispatcher: success, an
 * unparsable file, or an exception.
 */
package com.ellatix.fqmusic.ui.screens

import android.content.Context
import android.util.Log

import com.ellatix.fqmusic.data.model.OnlineSong
import com.ellatix.fqmusic.data.repository.MusicRepository
import com.ellatix.fqmusic.utils.AudioMetadataExtractor
import com.ellatix.fqmusic.utils.MetadataWriter

import java.io.File

import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext

/**
 * 处理下载完成的文件：等待歌词、写入元数据、添加到音乐库
 */
internal suspend fun processDownloadedFile(
    lyricJob: Job,
    filePath: String,
    song: OnlineSong,
    lyricText: AtomicReference<String?>,
    context: Context,
    musicRepository: MusicRepository
) {
    try {
        // 1️⃣ 等待歌词获取完成
        lyricJob.join()

        // 2️⃣ 写入元数据
        val metadataSuccess = MetadataWriter.writeMetadata(
            filePath,
            song,
            lyricText.get(),
            song.cover,
            context
        )

        // 3️⃣ 解析文件并添加到音乐库
        val newSong = AudioMetadataExtractor.createSongFromFile(File(filePath), context)

        // A null parse result skips the library add, and metadataSuccess is then ignored.
        if (newSong != null) {
            val added = musicRepository.addSongToLocalMusic(newSong)

            // Toasts are shown on the main thread, hence the dispatcher switch.
            withContext(Dispatchers.Main) {
                showDownloadResultToast(added, metadataSuccess, context, song)
            }
        } else {
            withContext(Dispatchers.Main) {
                showUnparsableToast(context)
            }
        }
    } catch (e: Exception) {
        Log.e("OnlineSearchScreen", "处理下载文件失败", e)
        withContext(Dispatchers.Main) {
            showProcessingFailedToast(context, e)
        }
    }
}
