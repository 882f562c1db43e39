/*
 * Tests the lyric page that sits beside the player page, each on a full MainActivity launch, with
 * the app's host set up before and stopped after each test. startAndSwipe stores the lyric-page
 * setting, launches the activity, waits for the menu button, queues an optional song paused and
 * swipes left before running the checks. song makes the audio with sox in a temporary folder,
 * where a .lrc with the same base name can sit beside it. waitUntilMarked polls for the bold line
 * while moving the main looper's clock forward.
 */
package com.ellatix.fqmusic.lyrics

import android.app.Application
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.isOff
import androidx.compose.ui.test.swipeRight
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.font.FontWeight
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.ellatix.fqmusic.Host
import com.ellatix.fqmusic.MainActivity
import com.ellatix.fqmusic.data.model.SongModel
import com.ellatix.fqmusic.data.repository.SettingsRepository
import com.ellatix.fqmusic.player.PlayerController
import java.io.File
import java.nio.charset.Charset
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LyricPageTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @get:Rule
    val tmp = TemporaryFolder()

    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    @Before
    fun host() {
        Host.agree()
        Host.startPlaybackService()
    }

    @After
    fun stopHost() {
        Host.stop()
        // The setting is stored, so it is switched off again for the tests that follow.
        runBlocking { SettingsRepository(app).setLyricPageEnabled(false) }
    }

    /** Starts the app with "歌词页面" set as given, queues the song paused and swipes past the player page. */
    private fun startAndSwipe(lyricPage: Boolean, song: SongModel? = null, block: () -> Unit) {
        runBlocking { SettingsRepository(app).setLyricPageEnabled(lyricPage) }
        ActivityScenario.launch(MainActivity::class.java).use {
            // The menu button's description shows that the main screen is composed before anything
            // is queued or swiped.
            compose.waitUntil(5_000) { compose.onAllNodesWithContentDescription("菜单").fetchSemanticsNodes().isNotEmpty() }
            // The song is queued on the idle main thread with autoPlay off, so its position stays
            // wherever the test sets it.
            song?.let { compose.runOnIdle { PlayerController.getInstance(app).setPlayList(listOf(it), 0, autoPlay = false) } }
            compose.onRoot().performTouchInput { swipeLeft() }
            compose.waitForIdle()
            block()
        }
    }

    /** The page marks the current line in bold; the main looper's clock moves only when idled for a time. */
    private fun waitUntilMarked(text: String) = compose.waitUntil(5_000) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        val layout = mutableListOf<TextLayoutResult>()
        // The layout is read through the GetTextLayoutResult action of the first node with this
        // text. If there is no node, or no layout, the line counts as not yet marked.
        compose.onAllNodesWithText(text).fetchSemanticsNodes().firstOrNull()?.config?.get(SemanticsActions.GetTextLayoutResult)?.action?.invoke(layout)
        layout.firstOrNull()?.layoutInput?.style?.fontWeight == FontWeight.Bold
    }

    /** A song of [seconds] s of sine made with sox in the test's folder. */
    private fun song(id: Long, name: String, seconds: Int): SongModel {
        val audio = File(tmp.root, "$name.wav")
        // A non-zero sox exit fails the test at once.
        assertEquals(0, ProcessBuilder("sox", "-n", "-r", "4000", "-c", "1", audio.path, "synth", "$seconds", "sine", "440").start().waitFor())
        return SongModel(id, name, "歌手", "专辑", 0, "", seconds * 1000L, audio.path, Uri.fromFile(audio).toString(),
            audio.name, audio.length(), 0, 0, null, false)
    }

    @Test
    fun lyricPageShowsTheGbkLrcBesideTheSongMarksTheLineAtThePositionAndSeeksOnTap() {
        val song = song(60601, "晚风", 20)
        // Line n is stamped at n - 1 s plus 500 ms: 第1句 at 0.5 s, 第2句 at 1.5 s and 第20句 at 19.5 s.
        val lrc = (1..20).joinToString("\n") { "[00:%02d.50]第${it}句".format(it - 1) }
        // The file is written in GBK, so the page has to decode that charset to find 第1句.
        File(tmp.root, "晚风.lrc").writeBytes(lrc.toByteArray(Charset.forName("GBK")))
        val controller = PlayerController.getInstance(app)

        startAndSwipe(lyricPage = true, song = song) {
            compose.waitUntil(5_000) { compose.onAllNodesWithText("第1句").fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("第2句").performClick()
            // Tapping a line seeks to its stamp, so 第2句 gives 1,500 ms.
            assertEquals(1_500L, controller.currentPosition)
            waitUntilMarked("第2句")

            // 18,700 ms lies between 第19句 at 18.5 s and 第20句 at 19.5 s, so 第19句 is the line
            // marked.
            compose.runOnIdle { controller.seekTo(18_700) }
            waitUntilMarked("第19句")
            compose.onNodeWithText("第19句").assertIsDisplayed()
        }
    }

    @Test
    fun aSongWithoutLyricsShowsTheEmptyTextAndTurningTheSettingOffLeavesOnlyThePlayerPage() {
        startAndSwipe(lyricPage = true, song = song(60602, "无词", 1)) {
            compose.onNodeWithText("暂无歌词").assertIsDisplayed()
            compose.onRoot().performTouchInput { swipeRight() }
            compose.onNodeWithContentDescription("菜单").performClick()
            compose.onNodeWithText("应用设置").performClick()
            compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("歌词页面"))
            val row = compose.onNodeWithText("歌词页面").fetchSemanticsNode().boundsInRoot
            // A toggle counts as this row's switch when its centre falls between the label's top
            // and one label height below the label's bottom.
            val rowSwitch = isToggleable() and SemanticsMatcher("on the 歌词页面 row") { it.boundsInRoot.center.y in row.top..row.bottom + row.height }
            compose.onNode(rowSwitch).performClick()
            // Waits until that switch shows as off.
            compose.waitUntil(5_000) { compose.onAllNodes(rowSwitch and isOff()).fetchSemanticsNodes().isNotEmpty() }
            compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("设置"))
            compose.onNodeWithText("设置").performClick()
            compose.onNodeWithText("功能菜单").performClick()
            // With the setting off, a left swipe stays on the player page: there is no empty-lyric
            // text and the menu button is still shown.
            compose.onRoot().performTouchInput { swipeLeft() }
            compose.onNodeWithText("暂无歌词").assertDoesNotExist()
            compose.onNodeWithContentDescription("菜单").assertIsDisplayed()
        }
    }
}
