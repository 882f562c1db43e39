/*
 * Turns an audio file into a SongModel using jaudiotagger tags, falling back to the file name when
 * the title tag is blank. It also reads track length and embedded cover art. Each function catches
 * its own failures and returns null, 0 or a blank bitmap, so callers such as AlbumArtBackground
 * get no exception.
 */
package com.ellatix.fqmusic.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Log
import com.ellatix.fqmusic.data.model.SongModel
import com.ellatix.fqmusic.data.repository.parseFileNameQuick
import org.jaudiotagger.audio.AudioFileIO
import org.jaudiotagger.tag.FieldKey
import java.io.File

/**
 * 音频元数据提取：读取标签（jaudiotagger）生成 SongModel，读取时长和内嵌封面
 */
object AudioMetadataExtractor {
    private const val TAG = "AudioMetadataExtractor"

    /**
     * 由音频文件生成 SongModel；文件不存在或无法读取时返回 null
     * id 为规范路径的 hashCode，与目录扫描和 addSongToLocalMusic 一致
     */
    fun createSongFromFile(
        file: File,
        context: Context,
        titleCorrectionEnabled: Boolean = false,
        titleFirst: Boolean = true,
        isUrl: Boolean = false,
        extractMetadata: Boolean = true
    ): SongModel? {
        // Directories and missing paths return null before any tag reading.
        if (!file.isFile) return null
        return try {
            val path = file.canonicalPath
            var title = ""
            var artist = ""
            var album = ""
            var duration = 0L
            // With extractMetadata false, title, artist, album and duration stay empty or 0, so
            // the file name supplies the title. A failed tag read is logged and likewise keeps
            // these defaults.
            if (extractMetadata) {
                runCatching {
                    val audioFile = AudioFileIO.read(file)
                    // preciseTrackLength is in seconds, so 215.37 becomes 215370 ms.
                    duration = (audioFile.audioHeader.preciseTrackLength * 1000).toLong()
                    audioFile.tag?.let { tag ->
                        title = tag.getFirst(FieldKey.TITLE).orEmpty().trim()
                        artist = tag.getFirst(FieldKey.ARTIST).orEmpty().trim()
                        album = tag.getFirst(FieldKey.ALBUM).orEmpty().trim()
                    }
                }.onFailure { Log.w(TAG, "读取标签失败: $path", it) }
            }
            // Only a blank title triggers the fallback. Without correction, "Song.mp3" becomes
            // title "Song" and any tag artist is kept.
            if (title.isBlank()) {
                val (parsedTitle, parsedArtist) = if (titleCorrectionEnabled) {
                    parseFileNameQuick(file.nameWithoutExtension, titleFirst)
                } else {
                    file.nameWithoutExtension to ""
                }
                title = parsedTitle
                if (artist.isBlank()) artist = parsedArtist
            }
            // albumId 0 and an empty albumCover leave the cover to embedded art later; dateAdded
            // divides lastModified milliseconds down to seconds.
            SongModel(
                path.hashCode().toLong(),
                title,
                artist,
                album,
                0L,
                "",
                duration,
                path,
                if (isUrl) Uri.fromFile(File(path)).toString() else path,
                file.name,
                file.length(),
                file.lastModified() / 1000,
                0,
                null,
                false
            )
        } catch (e: Exception) {
            // Errors outside the tag read, such as resolving the canonical path, land here.
            Log.e(TAG, "解析音频文件失败: ${file.path}", e)
            null
        }
    }

    /** 音频时长（毫秒），无法读取时为 0 */
    fun getAudioDuration(path: String): Long = runCatching {
        (AudioFileIO.read(File(path)).audioHeader.preciseTrackLength * 1000).toLong()
    }.getOrDefault(0L)

    /** 内嵌专辑封面，缩放到 width x height；没有封面时为同尺寸的空白位图 */
    fun loadAlbumArtBitmap(albumId: Long, songPath: String?, context: Context, width: Int, height: Int): Bitmap {
        val art = songPath?.let { path ->
            runCatching {
                AudioFileIO.read(File(path)).tag?.firstArtwork?.binaryData?.let { data ->
                    BitmapFactory.decodeByteArray(data, 0, data.size)
                }
            }.getOrNull()
        }
        // createScaledBitmap stretches to exactly width x height without keeping aspect ratio.
        // Missing or undecodable art yields a transparent ARGB_8888 bitmap.
        return art?.let { Bitmap.createScaledBitmap(it, width, height, true) }
            ?: Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    }
}
