package com.ellatix.fqmusic.online

import androidx.compose.ui.test.hasText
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
    private fun lyricRequests() = MusicApiStub.requests.count { it == "/api/lyric?id=1009" }

    @Test
    fun anOnlineSongsLyricIsFetchedShownOnTheLyricPageAndReadFromTheCacheNextTime() {
        storeOnlineMode(true)
        runBlocking { SettingsRepository(app).setLyricPageEnabled(true) }
        LyricService.clearAllCache()
        launch().use {
            LyricCacheManager.clearAll()
            val before = lyricRequests()
            openFromMenu("在线搜索")
            search("月台")
            click("月台")
            waitForDescription("暂停")
            compose.onRoot().performTouchInput { swipeLeft() }
            waitForText("雨后的街道很安静")
            val fetched = lyricRequests()
            assertTrue(fetched > before)
            assertTrue(runBlocking { LyricCacheManager.hasCachedLyric(1009) })

            // Loaded again with the service's memory empty, as after a new start: from the lyric cache
            compose.onRoot().performTouchInput { swipeRight() }
            waitFor { compose.onAllNodes(hasText("雨后的街道很安静")).fetchSemanticsNodes().isEmpty() }
            LyricService.clearAllCache()
            runBlocking { SettingsRepository(app).setLyricPageEnabled(false) }
            waitFor { LyricService.currentLyric.value == null }
            runBlocking { SettingsRepository(app).setLyricPageEnabled(true) }
            compose.onRoot().performTouchInput { swipeLeft() }
            waitForText("雨后的街道很安静")
            assertEquals(fetched, lyricRequests())
        }
    }
}
