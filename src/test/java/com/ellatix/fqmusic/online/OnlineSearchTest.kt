/*
 * Drives the online search screen against MusicApiStub. It taps a hot-word row, then uses the
 * keyword dialog with its blank-input guard and moves between result pages. A tapped result must
 * then play from the stub's file URL, with the shown results as the queue and the online-search
 * source recorded.
 */
package com.ellatix.fqmusic.online

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.ellatix.fqmusic.Host
import com.ellatix.fqmusic.player.PlayState
import com.ellatix.fqmusic.ui.screens.QueueSource
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.MusicApiStub

class OnlineSearchTest : OnlineTestBase() {
    @Test
    fun hotRowsTheDialogAndThePageButtonsSearchTheMusicApi() {
        storeOnlineMode(true)
        launch().use {
            openFromMenu("在线搜索")
            click("林俊杰")
            waitForText("搜索: 林俊杰")
            waitForText("没有更多数据")
            // Looks in the stub's recorded requests, so the screen is shown to have asked the API
            // for page 1 rather than only changed its title.
            assertTrue(MusicApiStub.requests.any { it.startsWith("/api?word=%E6%9E%97%E4%BF%8A%E6%9D%B0&page=1") })

            click("搜索: 林俊杰")
            // Input of spaces only must leave the dialog's search button disabled.
            compose.onNode(hasSetTextAction()).performTextReplacement("  ")
            compose.onNodeWithText("搜索").assertIsNotEnabled()
            compose.onNode(hasSetTextAction()).performTextReplacement("测试专辑")
            click("搜索")
            // This word gives 10 results on page 1 and 2 on page 2, where the next-page button is
            // gone and previous leads back.
            waitForText("搜索结果 (10)")
            click("下一页")
            waitForText("搜索结果 (2)")
            waitForText("归途")
            compose.onNodeWithText("下一页").assertDoesNotExist()
            click("上一页")
            waitForText("晨光")
        }
    }

    @Test
    fun aTappedResultPlaysFromItsStreamUrlWithTheResultsAsTheQueue() {
        storeOnlineMode(true)
        launch().use { scenario ->
            openFromMenu("在线搜索")
            search("海风")
            click("星河")
            waitForDescription("暂停")
            val appState = Host.appState(activityOf(scenario))
            val player = appState.player.value
            assertEquals("星河", player.currentSong?.title)
            assertEquals(PlayState.Playing, player.playState)
            // The song's uri is the stub's base without the /api suffix plus the file path, so the
            // player streams from the stub's file route.
            assertEquals("${baseUrl.removeSuffix("/api")}/files/b.mp3", player.currentSong?.uri)
            assertEquals(listOf("潮汐", "海岸", "月台", "旧信", "星河"), player.currentQueue.map { it.title })
            assertEquals(QueueSource.OnlineSearch, appState.currentQueueSource)
            waitForText("星河")
            waitForText("海风")
        }
    }
}
