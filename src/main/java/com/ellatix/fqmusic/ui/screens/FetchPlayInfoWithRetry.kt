package com.ellatix.fqmusic.ui.screens

import com.ellatix.fqmusic.data.model.OnlinePlayInfo
import com.ellatix.fqmusic.data.model.OnlineSong
import com.ellatix.fqmusic.data.repository.OnlineMusicRepository

import kotlinx.coroutines.delay

/**
 * Fetches the play info, retrying up to three times while the play URL is missing or empty.
 */
internal suspend fun fetchPlayInfoWithRetry(repo: OnlineMusicRepository, song: OnlineSong): OnlinePlayInfo? {
    var retries = 0
    while (retries < 3) {
        val info = repo.getPlayInfo(song.id).getOrNull()
        // A failed request and an empty URL both count as one miss.
        if (info?.playUrl.isNullOrEmpty()) {
            retries++
            delay(300)
        } else return info
    }
    // Three misses, each followed by 300 ms, return null after about 900 ms.
    return null
}
