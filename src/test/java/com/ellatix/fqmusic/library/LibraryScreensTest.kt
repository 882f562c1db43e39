/*
 * Compose UI tests of the local music and playlist screens, driven through AppTest's helpers. Each
 * test builds a library of songs, starts the app, moves between screens by tapping labels, and
 * checks both what is shown and what the player holds. assertPlaying reads the PlayerController
 * singleton and the AppState queue source right after a tap, and rowMenu reaches one row's
 * overflow menu. start has to come before anything reads player, whose getter fails while no
 * controller exists.
 */
package com.ellatix.fqmusic.library

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.ellatix.fqmusic.Host
import com.ellatix.fqmusic.player.PlayerController
import com.ellatix.fqmusic.ui.screens.QueueSource
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LibraryScreensTest : AppTest() {
    private val player get() = PlayerController.getInstanceOrNull()!!

    /** Opens the "更多" menu of a list row and picks an entry. */
    private fun rowMenu(row: String, entry: String) {
        // The row is shown first. Its "更多" button is then the one whose parent carries the row's
        // text, which tells it apart from every other row's button.
        show(row)
        compose.onNode(hasContentDescription("更多") and hasParent(hasText(row))).performClick()
        compose.onNodeWithText(entry).performClick()
    }

    /**
     * Right after the tap: the queue handed to the player, its current song and the source AppState
     * recorded (the test songs end soon under the host, so later the player has moved on).
     */
    private fun assertPlaying(titles: List<String>, current: String, source: QueueSource) {
        // Titles are sorted by code point before comparing, so callers pass them already sorted: 丙
        // (U+4E19) < 乙 (U+4E59) < 甲 (U+7532).
        assertEquals(titles, player.currentQueue.value.map { it.title }.sorted())
        assertEquals(current, player.currentSong.value?.title)
        assertEquals(source, Host.appState(activity).currentQueueSource)
    }

    @Test
    fun localMusicPlaysAddsRemovesAndDeletesFiles() {
        val (first, _, third) = library("甲歌", "乙歌", "丙歌", playlist = "跑步")
        start()
        menu("本地音乐")
        tap("▶ 播放全部")
        val all = listOf("丙歌", "乙歌", "甲歌")
        // This only checks that play-all starts at the head of whatever queue it built, not which
        // song comes first.
        assertPlaying(all, player.currentQueue.value.first().title, QueueSource.LocalMusic)
        menu("本地音乐")
        tap("乙歌")
        assertPlaying(all, "乙歌", QueueSource.LocalMusic)

        menu("本地音乐")
        rowMenu("乙歌", "添加到歌单")
        tap("我的最爱")
        // The dialog closes once the repository has added the song, off the main thread
        waitUntil { compose.onAllNodes(hasText("新建歌单")).fetchSemanticsNodes().isEmpty() }
        rowMenu("甲歌", "从列表移除")
        waitForToast("已从列表移除: 甲歌")
        rowMenu("丙歌", "删除文件")
        compose.onNodeWithText("删除").performClick()
        waitForToast("已从列表移除并删除文件: 丙歌")
        compose.onNode(hasText("甲歌")).assertDoesNotExist()
        compose.onNode(hasText("丙歌")).assertDoesNotExist()
        // 从列表移除 leaves the file on disk, while 删除文件 removes it.
        assertTrue(first.exists())
        assertFalse(third.exists())

        tap("本地音乐")
        tap("音乐歌单")
        tap("我的最爱")
        compose.onNode(hasText("乙歌")).assertIsDisplayed()
        tap("我的最爱")
        // The 跑步 playlist no longer shows the songs that were removed or deleted from the local
        // list.
        tap("跑步")
        compose.onNode(hasText("乙歌")).assertIsDisplayed()
        compose.onNode(hasText("甲歌")).assertDoesNotExist()
        compose.onNode(hasText("丙歌")).assertDoesNotExist()
    }

    @Test
    fun playlistsAreCreatedDeletedOpenedPlayedAndEdited() {
        library("甲歌", "乙歌", playlist = "跑步")
        start()
        menu("音乐歌单")
        show("最近播放").assertIsDisplayed()
        show("我的最爱").assertIsDisplayed()
        tap("+ 新建歌单")
        compose.onNode(hasSetTextAction()).performTextInput("跑步")
        compose.onNodeWithText("创建").performClick()
        // A second "跑步" is named 跑步(1), so the count goes from 1 to 2, and back to 1 once that
        // copy is deleted.
        waitFor(hasText("我的歌单 (2)"))
        rowMenu("跑步(1)", "删除歌单")
        compose.onNodeWithText("删除").performClick()
        waitFor(hasText("我的歌单 (1)"))
        compose.onNode(hasText("跑步(1)")).assertDoesNotExist()

        tap("跑步")
        tap("▶ 播放全部")
        assertPlaying(listOf("乙歌", "甲歌"), "甲歌", QueueSource.Playlist("跑步", playlistId))
        menu("音乐歌单")
        tap("跑步")
        tap("乙歌")
        assertPlaying(listOf("乙歌", "甲歌"), "乙歌", QueueSource.Playlist("跑步", playlistId))

        menu("音乐歌单")
        tap("跑步")
        rowMenu("甲歌", "从歌单移除")
        waitUntil { compose.onAllNodes(hasText("甲歌")).fetchSemanticsNodes().isEmpty() }
        show("乙歌").assertIsDisplayed()
    }

    @Test
    fun thePlayingSongIsAddedToAPickedOrANewPlaylist() {
        library("甲歌")
        start()
        menu("本地音乐")
        tap("甲歌")

        menu("加入歌单")
        show("我的最爱")
        // The picker offers the user's playlists but not 最近播放.
        assertTrue(compose.onAllNodes(hasText("最近播放")).fetchSemanticsNodes().isEmpty())
        tap("我的最爱")
        waitForToast("已添加到《我的最爱》")
        // Creating 夜跑 twice gives 夜跑 and then 夜跑(1). Each round starts from 功能菜单, the screen shown
        // again after the song is added.
        for (name in listOf("夜跑", "夜跑(1)")) {
            waitFor(hasText("功能菜单"))
            tap("加入歌单")
            tap("新建歌单")
            compose.onNode(hasSetTextAction()).performTextInput("夜跑")
            compose.onNodeWithText("创建").performClick()
            waitForToast("已添加到《$name》")
        }

        tap("音乐歌单")
        // Each name is tapped twice: once to open its playlist, and again after 甲歌 is seen, before
        // the next name is tapped.
        for (playlist in listOf("我的最爱", "夜跑", "夜跑(1)")) {
            tap(playlist)
            compose.onNode(hasText("甲歌")).assertIsDisplayed()
            tap(playlist)
        }
    }
}
