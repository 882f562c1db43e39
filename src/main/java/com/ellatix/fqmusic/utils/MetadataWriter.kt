/*
 * Writes song tags, lyrics and downloaded cover art into an audio file with jaudiotagger. Each
 * entry point reads the file, reuses its existing tag or attaches a new ID3v2.4 tag, sets fields
 * on that tag, then saves the file with AudioFileIO.write. writeMetadata passes the shared tag to
 * the private helpers in turn, and each helper catches its own exceptions, so one failed step does
 * not stop the later ones. writeSimpleMetadata does the same work inline and never goes to the
 * network.
 */
package com.ellatix.fqmusic.utils

import android.content.Context
import android.util.Log

import com.ellatix.fqmusic.data.model.OnlineSong

import java.io.File
import java.net.URL

import org.jaudiotagger.audio.AudioFileIO
import org.jaudiotagger.tag.FieldKey
import org.jaudiotagger.tag.id3.ID3v24Frame
import org.jaudiotagger.tag.id3.ID3v24Tag
import org.jaudiotagger.tag.id3.framebody.FrameBodyUSLT
import org.jaudiotagger.tag.images.ArtworkFactory

/**
 * 音频文件元数据写入工具类
 * 将OnlineSong数据和歌词写入音频文件，包括专辑封面
 */
object MetadataWriter {
    private const val TAG = "MetadataWriter"

    /**
     * 为音频文件写入完整的元数据（包括封面和专辑信息）
     * @param filePath 音频文件路径
     * @param song 在线歌曲数据
     * @param lyricText 歌词文本（可选）
     * @param coverUrl 封面图片URL
     * @return 是否写入成功
     */
    suspend fun writeMetadata(
        filePath: String,
        song: OnlineSong,
        lyricText: String? = null,
        coverUrl: String? = null,
        context: Context
    ): Boolean {
        // Only a missing file or an exception from reading or saving gives false; errors inside
        // the helpers are logged there and never reach this catch.
        return try {
            val audioFile = File(filePath)
            if (!audioFile.exists()) {
                Log.e(TAG, "文件不存在: $filePath")
                // Returns false directly from inside the try, so no exception is logged for a
                // missing file.
                return false
            }

            // 读取音频文件
            val audioFileObj = AudioFileIO.read(audioFile)
            // The tag is null when the file has no tag yet.
            var tag = audioFileObj.tag

            // 如果文件没有标签，创建一个新的ID3v2.4标签
            if (tag == null) {
                tag = ID3v24Tag()
                // The new tag must be attached to the file object, or AudioFileIO.write would save
                // without it.
                audioFileObj.tag = tag
            }

            // 写入基本信息
            writeBasicInfo(tag, song)

            // 写入歌词
            if (!lyricText.isNullOrBlank()) {
                // Null or blank lyrics are skipped, so any lyrics already in the file stay.
                writeLyrics(tag, lyricText)
            }

            // 写入专辑封面
            if (!coverUrl.isNullOrBlank()) {
                // Needs network access because writeAlbumArt downloads the image from coverUrl.
                writeAlbumArt(tag, coverUrl)
            }

            // 保存文件
            AudioFileIO.write(audioFileObj)

            Log.d(TAG, "元数据写入成功: ${song.song}")
            // This is true even when a helper logged a failure and skipped its fields.
            true

        } catch (e: Exception) {
            Log.e(TAG, "写入元数据失败", e)
            false
        }
    }

    /**
     * 写入基本信息（歌曲名、歌手、专辑等）
     */
    private fun writeBasicInfo(
        tag: org.jaudiotagger.tag.Tag,
        song: OnlineSong
    ) {
        // If one setField throws, the fields already set stay in the tag and the rest are skipped.
        try {
            // 设置标题
            tag.setField(FieldKey.TITLE, song.song)
            Log.d(TAG, "写入标题: ${song.song}")
            
            // 设置艺术家
            tag.setField(FieldKey.ARTIST, song.singer)
            Log.d(TAG, "写入歌手: ${song.singer}")
            
            // 设置专辑
            if (song.album.isNotBlank()) {
                // A blank album leaves the existing ALBUM value alone, while title and artist
                // above are written even when blank.
                tag.setField(FieldKey.ALBUM, song.album)
                Log.d(TAG, "写入专辑: ${song.album}")
            }
            
            // 设置专辑艺术家（使用相同的歌手信息）
            if (song.singer.isNotBlank()) {
                tag.setField(FieldKey.ALBUM_ARTIST, song.singer)
            }
            
            // 设置年份
            if (song.time.isNotBlank()) {
                // Keeps at most the first four characters; a shorter string is used whole.
                val year = song.time.take(4)
                tag.setField(FieldKey.YEAR, year)
                Log.d(TAG, "写入年份: $year")
            }
            
            // 设置流派（使用内容字段）
            if (song.content.isNotBlank()) {
                // The content field is stored as the genre.
                tag.setField(FieldKey.GENRE, song.content)
                Log.d(TAG, "写入流派: ${song.content}")
            }
            
            Log.d(TAG, "基本信息写入完成")
        } catch (e: Exception) {
            Log.e(TAG, "写入基本信息失败", e)
        }
    }

    /**
     * 写入歌词
     */
    private fun writeLyrics(
        tag: org.jaudiotagger.tag.Tag,
        lyricText: String
    ) {
        try {
            // 使用标准的LYRICS字段
            tag.setField(FieldKey.LYRICS, lyricText)
            Log.d(TAG, "标准歌词字段写入成功")
            
            // 对于ID3v2.4标签，尝试写入USLT帧
            if (tag is ID3v24Tag) {
                // The USLT frame is written in addition to the LYRICS field. Its own try means a
                // failure here keeps the LYRICS value set above.
                try {
                    // USLT needs a three-letter language code and a content description, which is
                    // left empty here.
                    val usltBody = FrameBodyUSLT().apply {
                        language = "eng"
                        description = ""
                        lyric = lyricText
                    }
                    
                    val usltFrame = ID3v24Frame("USLT").apply {
                        body = usltBody
                    }
                    
                    // Removing first keeps an older USLT frame from staying next to the new one.
                    tag.removeFrameOfType("USLT")
                    tag.addFrame(usltFrame)
                    
                    Log.d(TAG, "USLT帧写入成功")
                } catch (e: Exception) {
                    Log.e(TAG, "USLT帧写入失败，但标准歌词已写入", e)
                }
            }
            
            Log.d(TAG, "歌词写入完成")
        } catch (e: Exception) {
            Log.e(TAG, "写入歌词失败", e)
        }
    }

    /**
     * 写入专辑封面
     */
    private fun writeAlbumArt(
        tag: org.jaudiotagger.tag.Tag,
        coverUrl: String
    ) {
        try {
            Log.d(TAG, "开始下载封面: $coverUrl")
            
            // 下载封面图片
            val url = URL(coverUrl)
            val connection = url.openConnection()
            connection.connect()
            
            val inputStream = connection.getInputStream()
            // The whole response is read into memory, and use closes the stream even if reading
            // fails.
            val imageBytes = inputStream.use { it.readBytes() }

            // Only a non-empty download replaces the artwork. The old artwork is deleted before
            // the new one is set, so the tag ends up holding just this picture.
            if (imageBytes.isNotEmpty()) {
                Log.d(TAG, "封面下载成功，大小: ${imageBytes.size} bytes")

                // 创建Artwork对象
                val artwork = ArtworkFactory.getNew().apply {
                    binaryData = imageBytes
                    mimeType = "image/jpeg"
                    pictureType = 3  // 前封面（Cover Front）
                }

                // 删除旧的封面（如果存在）
                tag.deleteArtworkField()
                
                // 设置新的封面
                tag.setField(artwork)
                Log.d(TAG, "专辑封面写入完成")
            } else {
                Log.e(TAG, "封面图片数据为空")
            }
        } catch (e: Exception) {
            // A bad URL, a network error or a tag error is only logged, and the other metadata is
            // still saved.
            Log.e(TAG, "写入专辑封面失败", e)
        }
    }

    /**
     * 简化版本：仅写入基本信息和歌词（不下载封面）
     */
    suspend fun writeSimpleMetadata(
        filePath: String,
        title: String,
        artist: String,
        album: String = "",
        lyricText: String? = null
    ): Boolean {
        // Unlike writeMetadata, a missing file returns false without logging anything.
        return try {
            val audioFile = File(filePath)
            if (!audioFile.exists()) {
                return false
            }

            val audioFileObj = AudioFileIO.read(audioFile)
            var tag = audioFileObj.tag

            if (tag == null) {
                tag = ID3v24Tag()
                audioFileObj.tag = tag
            }

            // 写入基本信息
            tag.setField(FieldKey.TITLE, title)
            // Title and artist are always set, even when blank, while album and album artist are
            // set only when they are non-blank.
            tag.setField(FieldKey.ARTIST, artist)
            
            if (album.isNotBlank()) {
                tag.setField(FieldKey.ALBUM, album)
            }
            
            if (artist.isNotBlank()) {
                tag.setField(FieldKey.ALBUM_ARTIST, artist)
            }
            
            // 写入歌词
            if (!lyricText.isNullOrBlank()) {
                // 标准歌词字段
                tag.setField(FieldKey.LYRICS, lyricText)
                
                // ID3v2.4 USLT帧
                if (tag is ID3v24Tag) {
                    // A USLT failure is ignored here, and the LYRICS field set just above still
                    // holds the text.
                    try {
                        val usltBody = FrameBodyUSLT().apply {
                            language = "eng"
                            description = ""
                            lyric = lyricText
                        }
                        val usltFrame = ID3v24Frame("USLT").apply {
                            body = usltBody
                        }
                        tag.removeFrameOfType("USLT")
                        tag.addFrame(usltFrame)
                    } catch (e: Exception) {
                        // 忽略USLT写入失败
                    }
                }
            }

            // The file is changed only here; an exception while saving makes the method return
            // false.
            AudioFileIO.write(audioFileObj)
            Log.d(TAG, "简化元数据写入成功: $title - $artist")
            true

        } catch (e: Exception) {
            Log.e(TAG, "写入简化元数据失败", e)
            false
        }
    }
}
