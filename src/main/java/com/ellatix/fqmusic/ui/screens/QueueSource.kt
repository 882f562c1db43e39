/*
 * Lists where a play queue came from. Only Playlist carries data, and its name is shown in the
 * queue subtitle.
 */
package com.ellatix.fqmusic.ui.screens

// 播放列表来源类型
sealed class QueueSource {
    data object LocalMusic : QueueSource()
    data object OnlineSearch : QueueSource()
    data object Downloaded : QueueSource()
    data class Playlist(val playlistName: String, val playlistId: Long) : QueueSource()
    data object Unknown : QueueSource()
}
