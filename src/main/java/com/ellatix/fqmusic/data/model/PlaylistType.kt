package com.ellatix.fqmusic.data.model

/**
 * Playlist uses CUSTOM as its type when none is passed.
 */
enum class PlaylistType {
    LOCAL_MUSIC,      // 本地音乐
    RECENT_PLAYS,     // 最近播放
    FAVORITES,        // 我喜欢
    CUSTOM            // 自定义歌单
}
