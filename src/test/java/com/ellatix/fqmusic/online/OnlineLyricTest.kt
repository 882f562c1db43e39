/*
 * Checks that an online song's lyric is fetched, shown on the lyric page, and then served from
 * LyricCacheManager once LyricService's memory has been cleared. Fetches are counted from the stub
 * server's request log, so the test shows that the second showing made no new request.
 */
package com.ellatix.fqmusic.online

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.swipeRight
import com.ellatix.fqmusic.data.cache.LyricCacheManager
import com.ellatix.fqmusic.data.repository.SettingsRepository
import com.ellatix.fqmusic.utils.LyricService
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.MusicApiStub

class OnlineLyricTest : OnlineTestBase() {
    /**
     * Counts requests for id 1009, the same id the cache check below uses.
     */
    private fun lyricRequests() = MusicApiStub.requests.count { it == "/api/lyric?id=1009" }

    @Test
    fun anOnlineSongsLyricIsFetchedShownOnTheLyricPageAndReadFromTheCacheNextTime() {
        storeOnlineMode(true)
        runBlocking { SettingsRepository(app).setLyricPageEnabled(true) }
        LyricService.clearAllCache()
        launch().use {
            LyricCacheManager.clearAll()
            // The count is taken as a baseline and compared against later, rather than assumed to
            // start at 0.
            val before = lyricRequests()
            openFromMenu("在线搜索")
            search("海风")
            click("月台")
            waitForDescription("暂停")
            compose.onRoot().performTouchInput { swipeLeft() }
            waitForText("雨后的街道很安静")
            val fetched = lyricRequests()
            assertTrue(fetched > before)
            assertTrue(runBlocking { LyricCacheManager.hasCachedLyric(1009) })

            // Back to the song with the service's memory empty, as after a new start: from the lyric cache
            compose.onRoot().performTouchInput { swipeRight() }
            compose.onNodeWithContentDescription("下一首").performClick()
            waitForText("旧信")
            // Clearing the memory cache while another song plays leaves only the lyric cache to
            // answer when 月台 comes back.
            LyricService.clearAllCache()
            compose.onNodeWithContentDescription("上一首").performClick()
            waitForText("月台")
            compose.onRoot().performTouchInput { swipeLeft() }
            waitForText("雨后的街道很安静")
            assertEquals(fetched, lyricRequests())
        }
    }
}
