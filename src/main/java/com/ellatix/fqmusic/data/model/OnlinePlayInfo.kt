/*
 * Playback details of one online song, where url and fileSize may be null.
 */
package com.ellatix.fqmusic.data.model

/** 在线歌曲播放信息 */
data class OnlinePlayInfo(
    val songId: Long,
    val mid: String,
    val title: String,
    val artist: String,
    val album: String,
    val cover: String,
    val url: String?,
    val duration: Long,
    val quality: String,
    val fileSize: Long?
) {
    /**
     * Declared in the body, so it copies url when the object is built and is left out of equals,
     * hashCode and toString.
     */
    val playUrl: String? = url
}
