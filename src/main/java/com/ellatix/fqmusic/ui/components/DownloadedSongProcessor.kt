/*
 * Finishes an added download: waits for the lyric job, writes song metadata, lyrics and cover into
 * the file, builds a song from the file, and stores it in local music and the given playlist.
 * Feedback always runs on the main dispatcher: on success the metadata-write flag goes to
 * finishDownloadedPlaylistAdd, a null song shows the decode toast, and any exception shows the
 * process-failure toast.
 */
package com.ellatix.fqmusic.ui.components

import android.content.Context
import android.util.Log
import com.ellatix.fqmusic.data.model.OnlineSong
import com.ellatix.fqmusic.data.model.Playlist
import com.ellatix.fqmusic.data.repository.MusicRepository
import com.ellatix.fqmusic.utils.AudioMetadataExtractor
import com.ellatix.fqmusic.utils.MetadataWriter
import java.io.File
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext

suspend fun processDownloadedSong(
    lyricJob: Job,
    filePath: String,
    onlineSong: OnlineSong,
    lyricText: AtomicReference<String?>,
    context: Context,
    repository: MusicRepository,
    playlist: Playlist,
    onAdded: (String) -> Unit,
    onDismiss: () -> Unit
) {
    // Joining first means lyricText holds its final value before the metadata write reads it.
    try {
        // 等待歌词任务完成
        lyricJob.join()

        // 写入元数据
        val metadataSuccess = MetadataWriter.writeMetadata(
            filePath = filePath,
            song = onlineSong,
            lyricText = lyricText.get(),
            coverUrl = onlineSong.cover,
            context = context
        )

        // 创建歌曲对象
        val newSong = AudioMetadataExtractor.createSongFromFile(File(filePath), context)

        // A failed metadata write still adds the song; only a file that can't be turned into a
        // song stops the add.
        if (newSong != null) {
            repository.addSongToLocalMusic(newSong)
            repository.addSongsToPlaylist(playlist.id, listOf(newSong))

            withContext(Dispatchers.Main) {
                finishDownloadedPlaylistAdd(metadataSuccess, context, playlist, onAdded, onDismiss)
            }
        } else {
            withContext(Dispatchers.Main) {
                showDecodeFailureToast(context)
            }
        }

    } catch (e: Exception) {
        Log.e("AddToPlaylistDialog", "处理下载文件失败", e)
        withContext(Dispatchers.Main) {
            showProcessFailureToast(context, e)
        }
    }
}
