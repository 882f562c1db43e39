/*
 * Reads lyrics for a song, either from the audio file's tags or from a matching .lrc file in the
 * same folder, and turns timed lines into a Lyric sorted by time. It then publishes the result
 * through StateFlows held by this singleton. loadLyric drives the flow: it sets the loading and
 * error states, runs parseFromSong on the IO dispatcher, and stores the result in currentLyric.
 * getCurrentLyricLine and getNextLyricLine only read that stored value, so they return null until
 * a lyric has been loaded, and again after clear.
 */
package com.ellatix.fqmusic.utils

import com.ellatix.fqmusic.data.model.Lyric
import com.ellatix.fqmusic.data.model.SongModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import org.jaudiotagger.audio.AudioFileIO
import org.jaudiotagger.tag.FieldKey
import org.jaudiotagger.tag.Tag
import org.jaudiotagger.tag.id3.AbstractID3v2Frame
import org.jaudiotagger.tag.id3.AbstractID3v2Tag
import org.jaudiotagger.tag.id3.framebody.FrameBodyUSLT
import java.io.File
import java.nio.ByteBuffer
import java.nio.charset.Charset
import java.util.regex.Pattern

/**
 * 歌词解析工具类
 * 支持从音频文件的标签中读取歌词，以及从同目录的 .lrc 文件读取歌词
 */
object LyricParser {

    // 时间戳正则表达式: [mm:ss]、[mm:ss.xx] 或 [mm:ss.xxx]
    private val timePattern = Pattern.compile("\\[(\\d{2}):(\\d{2})(?:\\.(\\d{2,3}))?\\]")

    // 当前歌词 StateFlow
    private val _currentLyric = MutableStateFlow<Lyric?>(null)
    /**
     * Only loadLyric and clear write this value; the two line-lookup methods read it on every
     * call.
     */
    val currentLyric: StateFlow<Lyric?> = _currentLyric.asStateFlow()

    // 歌词加载状态
    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    // 错误信息
    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    /**
     * 为指定歌曲加载歌词
     */
    suspend fun loadLyric(song: SongModel?): Lyric? = withContext(Dispatchers.IO) {
        // A null song clears the lyric but leaves isLoading and error as they were.
        if (song == null) {
            _currentLyric.value = null
            return@withContext null
        }

        _isLoading.value = true
        _error.value = null

        // parseFromSong catches its own exceptions and returns an empty Lyric. So a missing or
        // unreadable file usually ends up stored as an empty lyric with no error message set.
        return@withContext try {
            val lyric = parseFromSong(song.path)
            _currentLyric.value = lyric
            lyric
        } catch (e: Exception) {
            e.printStackTrace()
            _error.value = "歌词加载失败: ${e.message}"
            _currentLyric.value = null
            null
        } finally {
            // Runs on both the success and failure paths, so isLoading cannot stay true after a
            // call finishes.
            _isLoading.value = false
        }
    }

    /**
     * 从音频文件标签或同目录 .lrc 文件解析歌词
     */
    fun parseFromSong(filePath: String): Lyric {
        // A file whose tags cannot be read (AudioFileIO.read fails) still tries the .lrc file; any
        // other exception yields an empty Lyric.
        return try {
            val file = File(filePath)
            if (!file.exists()) {
                Lyric(emptyList())
            } else {
                // runCatching turns an unreadable or unsupported audio format into a null tag,
                // which sends the code straight to the .lrc lookup.
                val tag = runCatching { AudioFileIO.read(file).tag }.getOrNull()

                // 优先尝试读取标签/元数据中的歌词
                if (tag != null) {
                    val lrc = extractLyricsFromTag(tag)
                    if (lrc.isNotEmpty()) {
                        // This return leaves parseFromSong directly, so a timed tag lyric wins over
                        // a .lrc file; one without time tags gives no lines and the .lrc is read.
                        parseLyricText(lrc).takeIf { it.lines.isNotEmpty() }?.let { return it }
                    }
                }

                // 如果标签中没有，尝试读取同目录同名的 .lrc 文件
                val lrcFile = findLrcInSameDirectory(file)
                lrcFile?.let { parseLrcFile(it) } ?: Lyric(emptyList())
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Lyric(emptyList())
        }
    }

    /**
     * 获取当前进度对应的歌词行
     */
    fun getCurrentLyricLine(position: Long): Lyric.LyricLine? {
        // Relies on lines being sorted by time, as parseLyricText does. For lines at 1000 and
        // 5000, position 3000 returns the 1000 line and position 500 returns null.
        val lyric = _currentLyric.value ?: return null
        var currentLine: Lyric.LyricLine? = null

        for (line in lyric.lines) {
            if (line.time <= position) {
                currentLine = line
            } else {
                break
            }
        }

        return currentLine
    }

    /**
     * 获取当前进度对应的下一行歌词
     */
    fun getNextLyricLine(position: Long): Lyric.LyricLine? {
        // The comparison is strict, so for lines at 1000 and 5000, position 1000 returns the 5000
        // line, and a position past the last line returns null.
        val lyric = _currentLyric.value ?: return null
        for (line in lyric.lines) {
            if (line.time > position) return line
        }
        return null
    }

    /**
     * 清除歌词
     */
    fun clear() {
        // isLoading is not touched here.
        _currentLyric.value = null
        _error.value = null
    }

    /**
     * 在音频文件同目录查找同名的 .lrc 文件
     */
    private fun findLrcInSameDirectory(audioFile: File): File? {
        val dir = audioFile.parentFile ?: return null
        
        // 尝试同名 .lrc
        val sameNameLrc = File(dir, "${audioFile.nameWithoutExtension}.lrc")
        // The lookup order is an exact ".lrc" name, then ".LRC", then a directory scan that
        // ignores case in both the name and the extension.
        if (sameNameLrc.exists()) return sameNameLrc
        
        // 尝试大写 .LRC
        val sameNameUpperLrc = File(dir, "${audioFile.nameWithoutExtension}.LRC")
        if (sameNameUpperLrc.exists()) return sameNameUpperLrc
        
        // 在文件夹中查找扩展名和文件名均忽略大小写匹配的 .lrc 文件
        val allLrcFiles = dir.listFiles { file ->
            file.isFile && file.extension.equals("lrc", ignoreCase = true) &&
            file.nameWithoutExtension.equals(audioFile.nameWithoutExtension, ignoreCase = true)
        }
        // listFiles returns null when the folder cannot be listed, which gives null here. If
        // several files match, the one chosen depends on listing order.
        return allLrcFiles?.firstOrNull()
    }

    /**
     * 解析 .lrc 文件
     */
    private fun parseLrcFile(file: File): Lyric {
        // 尝试不同的编码
        val encodings = listOf("UTF-8", "GBK", "GB2312", "ISO-8859-1")
        
        // The first charset that decodes without error is used even if the text has no time tags,
        // because the parsed result is not checked before returning.
        for (encoding in encodings) {
            try {
                val charset = Charset.forName(encoding)
                // A decoder reports malformed bytes (readText would replace them), so GBK text moves on to GBK.
                val text = charset.newDecoder().decode(ByteBuffer.wrap(file.readBytes())).toString()
                return parseLyricText(text)
            } catch (e: Exception) {
                // 尝试下一个编码
            }
        }
        
        // 如果所有编码都失败，使用默认编码
        return try {
            // Kotlin's readText decodes as UTF-8 and replaces malformed bytes instead of failing.
            val text = file.readText()
            parseLyricText(text)
        } catch (e: Exception) {
            e.printStackTrace()
            Lyric(emptyList())
        }
    }

    /**
     * 通过反射获取 FieldKey.UNSYNCED_LYRICS（如存在）
     */
    private fun getUnsyncedLyricsFieldKey(): FieldKey? {
        try {
            // The static field is looked up by name with a null receiver. If the constant does not
            // exist, the thrown exception is swallowed and the method returns null, so the caller
            // skips this source.
            val v = FieldKey::class.java.getField("UNSYNCED_LYRICS").get(null)
            return if (v is FieldKey) v else null
        } catch (_: Exception) {
        }
        return null
    }

    /**
     * 从音频标签中提取歌词
     */
    private fun extractLyricsFromTag(tag: Tag): String {
        // FieldKey.LYRICS
        try {
            // Sources are tried in order: LYRICS, then UNSYNCED_LYRICS, then USLT frames. The
            // first non-blank text wins, even if it has no time tags; parseFromSong then falls
            // back to the .lrc file.
            val f = tag.getFirst(FieldKey.LYRICS)
            if (f.isNotBlank()) return f
        } catch (_: Exception) { }

        // FieldKey.UNSYNCED_LYRICS (如存在)
        try {
            val key = getUnsyncedLyricsFieldKey()
            if (key != null) {
                val v = tag.getFirst(key)
                if (v.isNotBlank()) return v
            }
        } catch (_: Exception) { }

        // ID3v2 USLT 帧
        try {
            if (tag is AbstractID3v2Tag) {
                val fields = tag.getFields("USLT")
                if (fields.isNotEmpty()) {
                    for (f in fields) {
                        // getFields gives frames; the lyric is in the frame's body.
                        val uslt = (f as? AbstractID3v2Frame)?.body
                        if (uslt is FrameBodyUSLT) {
                            val body = uslt.lyric
                            if (body.isNotBlank()) return body
                        }
                    }
                }
            }
        } catch (_: Exception) { }

        return ""
    }

    /**
     * 解析歌词文本为 Lyric 对象（支持 [mm:ss.xx] 格式）
     */
    fun parseLyricText(lyricText: String): Lyric {
        val lines = mutableListOf<Lyric.LyricLine>()
        // A "\r\n" ending is removed as one separator. A lone "\r" does not split lines but is
        // trimmed from the text later.
        val lyricLines = lyricText.split("\n", "\r\n")

        for (line in lyricLines) {
            if (line.isNotBlank()) {
                // 收集行中的全部时间标签，为每个时间添加同一句歌词
                val timeMatcher = timePattern.matcher(line)
                val timeTagPositions = mutableListOf<Long>()
                var lastEndIndex = 0
                // Each tag on a line adds one time. For example, "[00:12.50][01:05]Hello" gives
                // 12500 and 65000, both with "Hello". The text is whatever follows the last tag
                // matched. Header lines such as "[ar:...]" never match and are skipped.
                while (timeMatcher.find()) {
                    val minutes = timeMatcher.group(1).toInt()
                    val seconds = timeMatcher.group(2).toInt()
                    // A two-digit fraction counts as hundredths (".50" becomes 500 ms), while a
                    // three-digit fraction is used as milliseconds.
                    val millis = timeMatcher.group(3)?.let { m ->
                        if (m.length == 2) m.toInt() * 10 else m.toInt()
                    } ?: 0
                    // For example, "[01:05.50]" gives (1*60+5)*1000 + 500 = 65500. The regex
                    // allows only two-digit minutes, so the highest time is 99:59.999.
                    val totalMillis = (minutes * 60 + seconds) * 1000L + millis
                    timeTagPositions.add(totalMillis)
                    lastEndIndex = timeMatcher.end()
                }
                if (timeTagPositions.isNotEmpty()) {
                    val text = line.substring(lastEndIndex).trim()
                    // A tag followed by no text, such as "[00:30.00]", adds no line, so blank
                    // pauses are dropped.
                    if (text.isNotBlank()) {
                        timeTagPositions.forEach { time ->
                            lines.add(Lyric.LyricLine(time, text))
                        }
                    }
                }
            }
        }

        // 按时间排序
        lines.sortBy { it.time }
        return Lyric(lines)
    }
}
