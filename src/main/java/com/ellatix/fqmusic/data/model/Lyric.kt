package com.ellatix.fqmusic.data.model

/** 歌词：按时间排序的歌词行 */
data class Lyric(val lines: List<LyricLine>) {
    /** [time] 毫秒, [content] 歌词文本 */
    data class LyricLine(val time: Long, val content: String)
}
