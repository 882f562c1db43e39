/*
 * Passes search-result songs to the repository's play-info preload and does no other work here.
 */
package com.ellatix.fqmusic.ui.screens

import com.ellatix.fqmusic.data.model.OnlineSong
import com.ellatix.fqmusic.data.repository.OnlineMusicRepository

/**
 * 预加载搜索结果的播放信息
 */
internal suspend fun preloadSearchResults(
    repository: OnlineMusicRepository,
    songs: List<OnlineSong>
) {
    repository.preloadPlayInfo(songs)
}
