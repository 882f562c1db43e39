/*
 * Preloads lyrics for one online song, keyed only by its id.
 */
package com.ellatix.fqmusic.ui.screens

import com.ellatix.fqmusic.data.model.OnlineSong
import com.ellatix.fqmusic.utils.LyricService

/**
 * 预加载歌词
 */
internal suspend fun preloadSongLyric(song: OnlineSong) {
    LyricService.preloadLyric(song.id)
}
