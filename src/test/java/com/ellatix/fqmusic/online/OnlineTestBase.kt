package com.ellatix.fqmusic.online

import android.app.Application
import android.os.Looper
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.platform.InfiniteAnimationPolicy
import androidx.compose.ui.platform.WindowRecomposerFactory
import androidx.compose.ui.platform.createLifecycleAwareWindowRecomposer
import androidx.compose.ui.platform.WindowRecomposerPolicy
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.ellatix.fqmusic.Host
import com.ellatix.fqmusic.MainActivity
import com.ellatix.fqmusic.data.repository.SettingsRepository
import com.ellatix.fqmusic.utils.DownloadManager
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.LicenceStub
import stubs.MusicApiStub
import java.time.Duration

/**
 * The online features start behind the online-mode check: the licence stand-in refuses every device, so a
 * test stores what the URL dialog stores after a pass (music_online and the music API stand-in's URL).
 */
@OptIn(InternalComposeUiApi::class, ExperimentalComposeUiApi::class)
@RunWith(RobolectricTestRunner::class)
abstract class OnlineTestBase {
    @get:Rule
    val compose = createEmptyComposeRule()
    private var ruleRecomposer: WindowRecomposerFactory? = null

    val app: Application get() = ApplicationProvider.getApplicationContext()
    lateinit var baseUrl: String

    @Before
    fun startHostAndStandIns() {
        Host.agree()
        LicenceStub.start()
        baseUrl = MusicApiStub.start()
        MusicApiStub.pace = 0
        MusicApiStub.failFiles = false
        Host.startPlaybackService()
        DownloadManager.clearAllTasks()
        // The app composes with the platform's recomposer (the main looper's dispatcher), not the rule's:
        // the rule's coroutine interceptor does not give way to a `+ Dispatchers.IO` or
        // withContext(Dispatchers.Main) of the screens (compose ui-test 1.7), so their code after such
        // a switch would run on the wrong thread (and a toast there fails). pump() moves its frames;
        // endless animations (a menu popup's position polling, spinners) stop at once, as under the rule.
        ruleRecomposer = WindowRecomposerPolicy.getAndSetFactory { view ->
            view.createLifecycleAwareWindowRecomposer(object : InfiniteAnimationPolicy {
                override suspend fun <R> onInfiniteOperation(block: suspend () -> R): R =
                    throw CancellationException("no endless animations in tests")
            })
        }
    }

    @After
    fun stopHost() {
        Host.stop()
        ruleRecomposer?.let { WindowRecomposerPolicy.setFactory(it) }
    }

    fun storeOnlineMode(on: Boolean) = runBlocking {
        SettingsRepository(app).run {
            setMusicApiBaseUrl(if (on) baseUrl else "")
            setMusicOnline(on)
        }
    }

    fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java).also {
        waitFor { compose.onAllNodesWithContentDescription("菜单").fetchSemanticsNodes().isNotEmpty() }
    }

    fun openFromMenu(entry: String) {
        waitFor { compose.onAllNodesWithContentDescription("菜单").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("菜单").performClick()
        click(entry)
    }

    fun activityOf(scenario: ActivityScenario<MainActivity>): MainActivity {
        var activity: MainActivity? = null
        scenario.onActivity { activity = it }
        return activity!!
    }

    fun waitForDescription(description: String) =
        waitFor { compose.onAllNodesWithContentDescription(description).fetchSemanticsNodes().isNotEmpty() }

    /** The switch of the settings row with this title: the first switch after the title. */
    fun switch(row: String): SemanticsNodeInteraction {
        waitForText(row)
        val nodes = compose.onAllNodes(hasText(row) or isToggleable()).fetchSemanticsNodes()
        val title = nodes.indexOfFirst { SemanticsProperties.ToggleableState !in it.config }
        return compose.onAllNodes(isToggleable())[nodes.take(title).count { SemanticsProperties.ToggleableState in it.config }]
    }

    /** Searches the music API from the online search screen's input dialog. */
    fun search(word: String) {
        click("点击输入搜索关键词")
        compose.onNode(hasSetTextAction()).performTextReplacement(word)
        click("搜索")
    }

    /** Opens the menu of the first row that has one and picks [entry]. */
    fun rowMenu(entry: String) {
        waitForDescription("更多")
        compose.onAllNodesWithContentDescription("更多")[0].performClick()
        click(entry)
    }

    /** Clicks the first node with this text, scrolled into view when it sits in a list. */
    fun click(text: String) = waitForText(text).performClick()

    fun waitFor(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            pump()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "not reached within $timeoutMs ms" }
            Thread.sleep(20)
        }
    }

    private val verticalList = SemanticsMatcher("vertical list") {
        SemanticsActions.ScrollToIndex in it.config && it.config.getOrNull(SemanticsProperties.CollectionInfo)?.columnCount == 1
    }

    /** Whether the node's middle lies inside the list (or screen) it sits in. */
    private fun SemanticsNode.inView(): Boolean {
        val area = generateSequence(parent) { it.parent }.firstOrNull { verticalList.matches(it) }?.boundsInRoot
            ?: generateSequence(this) { it.parent }.last().boundsInRoot
        return boundsInRoot.center.y in area.top..area.bottom
    }

    /**
     * Waits until a node with this text is in view and returns it, stepping the lists through their
     * rows meanwhile (they compose only the rows in view).
     */
    fun waitForText(text: String, timeoutMs: Long = 10_000): SemanticsNodeInteraction {
        fun inView() = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().indexOfFirst { it.inView() }
        var row = 0
        waitFor(timeoutMs) {
            if (inView() < 0) {
                val lists = compose.onAllNodes(verticalList)
                val scrolled = (0 until lists.fetchSemanticsNodes().size).count { runCatching { lists[it].performScrollToIndex(row) }.isSuccess }
                row = if (scrolled > 0) row + 1 else 0
            }
            inView() >= 0
        }
        return compose.onAllNodes(hasText(text))[inView()]
    }

    /** Lets the main looper's clock run one frame. */
    fun pump() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
        compose.waitForIdle()
    }

    /** Waits for a toast with this text, or for the latest toast to contain it. */
    fun waitForToast(text: String, timeoutMs: Long = 10_000) =
        waitFor(timeoutMs) { ShadowToast.showedToast(text) || ShadowToast.getTextOfLatestToast()?.contains(text) == true }
}
