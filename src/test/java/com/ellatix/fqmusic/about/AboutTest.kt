/*
 * Tests the About screen, opened through the player menu, with UpdateStub serving update data,
 * announcements and the APK. The compose rule runs on a StandardTestDispatcher, so screen
 * coroutines only move when until advances frames. For that reason, every wait goes through until,
 * shown, row or gone, each capped at 10 s of wall time. Before each test, Host stores the
 * agreement and creates PlaybackService. After each test, UpdateStub and Host are stopped. A test
 * that starts no UpdateStub therefore gets a refused connection.
 */
package com.ellatix.fqmusic.about

import android.app.Application
import android.content.ClipboardManager
import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.ellatix.fqmusic.Host
import com.ellatix.fqmusic.MainActivity
import com.ellatix.fqmusic.utils.DeviceInfoHelper
import com.ellatix.fqmusic.utils.UserAgreementManager
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.UpdateStub

/** About ("关于风轻") against the update-server stand-in, each feature from MainActivity. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class AboutTest {
    // The screen's coroutines come back from Dispatchers.IO to the test's (main) thread as on a
    // device; the default unconfined dispatcher would toast on the IO thread.
    @get:Rule
    val compose = createEmptyComposeRule(StandardTestDispatcher())
    /**
     * The application context, used for its package manager and clipboard and for the Robolectric
     * shadow that records started activities.
     */
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Before
    fun host() {
        Host.agree()
        Host.startPlaybackService()
    }

    @After
    fun stopHost() {
        UpdateStub.stop()
        Host.stop()
    }

    /** Runs frames until [condition] holds: the screens' coroutines run on the test dispatcher. */
    private fun until(condition: () -> Boolean) {
        // The deadline is wall time, while the compose clock moves one frame per round. A
        // condition that never holds fails after about 10 s instead of hanging.
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            compose.mainClock.advanceTimeByFrame()
            compose.waitForIdle()
            // A condition that throws, such as a lookup of a node not yet built, counts as false
            // for that round. Its exception goes into the failure message.
            val result = runCatching(condition)
            if (result.getOrDefault(false)) return
            check(System.currentTimeMillis() < end) { "not reached within 10 s: ${result.exceptionOrNull()}" }
            // The pause gives work outside the test dispatcher, such as the IO calls, time to run
            // between frames.
            Thread.sleep(20)
        }
    }

    /**
     * True when one or more nodes match. Several matches do not fail here, as they would with
     * onNodeWithText.
     */
    private fun exists(text: String, substring: Boolean = false) =
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

    /** The node with this text once it shows. */
    private fun shown(text: String, substring: Boolean = false): SemanticsNodeInteraction {
        until { exists(text, substring) }
        return compose.onNodeWithText(text, substring)
    }

    /** A row of the list on screen, scrolled down until it is wholly in view. */
    private fun row(text: String): SemanticsNodeInteraction {
        // Each round compares the bottom of each matching node with the list's bottom. When none
        // fits, the list scrolls by 100 px and the round repeats. For example, a row whose bottom
        // is at 520 under a list ending at 470 needs one scroll to reach 420.
        until {
            val list = compose.onNode(hasScrollToNodeAction())
            val bottom = list.fetchSemanticsNode().boundsInRoot.bottom
            val inView = compose.onAllNodesWithText(text).fetchSemanticsNodes().any { it.boundsInRoot.bottom <= bottom }
            if (!inView) list.performSemanticsAction(SemanticsActions.ScrollBy) { it(0f, 100f) }
            inView
        }
        // This fails if the text shows on more than one node.
        return compose.onNodeWithText(text)
    }

    private fun gone(text: String) = until { !exists(text) }

    /**
     * Waits for the menu button, opens the menu, scrolls to 关于风轻, waits for the 关于 title and only
     * then runs block. Closing the scenario with use ends the activity afterwards.
     */
    private fun about(block: (ActivityScenario<MainActivity>) -> Unit) =
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            until { compose.onAllNodesWithContentDescription("菜单").fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithContentDescription("菜单").performClick()
            row("关于风轻").performClick()
            shown("关于")
            block(scenario)
        }

    /**
     * peek leaves the intent queued, so it can be read again after until returns. Intents other
     * than ACTION_VIEW count as none.
     */
    private fun startedView(): Intent? = shadowOf(app).peekNextStartedActivity()?.takeIf { it.action == Intent.ACTION_VIEW }

    @Test
    fun newerVersionShowsUpdateDialogAndUpdateDownloadsWithProgressThenInstalls() {
        // With the install right granted, the finished download must start a view intent for the
        // APK instead of opening the settings screen.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        UpdateStub.start()
        // The latch is counted down only after 下载中 50% has shown. This lets the test see the
        // download at that point before it completes.
        UpdateStub.apkGate = CountDownLatch(1)
        about {
            row("发现新版本").performClick()
            shown("发现新版本 v1.1.0")
            shown("修复若干问题")
            shown("以后")
            shown("更新").performClick()
            shown("下载中 50%")
            UpdateStub.apkGate!!.countDown()
            until { startedView() != null }
            val install = startedView()!!
            // The install intent must carry a content URI from the app's fileprovider authority
            // and the APK MIME type.
            assertEquals("content", install.data!!.scheme)
            assertEquals("com.ellatix.fqmusic.fileprovider", install.data!!.authority)
            assertEquals("application/vnd.android.package-archive", install.type)
            gone("正在下载更新")

            // Without the right to install unknown apps, the finished download opens that setting
            shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
            // Cleared so that the settings intent is the first started activity the following
            // until sees.
            shadowOf(app).clearNextStartedActivities()
            row("发现新版本").performClick()
            shown("更新").performClick()
            until { shadowOf(app).peekNextStartedActivity()?.action == Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES }
        }
    }

    @Test
    fun forcedUpdateOffersNoLater() {
        // Turns showNegativeButton off in the served JSON, so the dialog must offer 立即更新 and no
        // 以后.
        UpdateStub.start(UpdateStub.data.readText().replace("\"showNegativeButton\": true", "\"showNegativeButton\": false"))
        about {
            row("发现新版本").performClick()
            shown("立即更新")
            compose.onNodeWithText("以后").assertDoesNotExist()
        }
    }

    @Test
    fun sameVersionShowsUpToDateMessage() {
        // Serves 1.0.0 instead of 1.1.0, so the check ends in the up-to-date toast and no update
        // dialog.
        UpdateStub.start(UpdateStub.data.readText().replace("\"1.1.0\"", "\"1.0.0\""))
        about {
            row("检查更新").performClick()
            until { ShadowToast.getTextOfLatestToast() == "当前已是最新版本" }
            compose.onNodeWithText("发现新版本").assertDoesNotExist()
        }
    }

    @Test
    fun unreachableServerShowsCheckFailure() {
        about {
            // No UpdateStub runs in this test, so the row already reads 上次检查失败, and a new check
            // reports the refused connection.
            row("上次检查失败")
            row("检查更新").performClick()
            shown("检查失败")
            shown("检查更新失败: Connection refused")
        }
    }

    @Test
    fun announcementRowShowsItAndUrlButtonOpensTheLink() {
        UpdateStub.start()
        about {
            // The announcement text stays hidden until its row is clicked.
            row("查看公告")
            compose.onNodeWithText("新版本 1.1.0 已发布").assertDoesNotExist()
            row("公告").performClick()
            shown("新版本 1.1.0 已发布")
            shown("查看").performClick()
            until { startedView() != null }
            assertEquals("https://update-server.example/tools/notes.html", startedView()!!.dataString)
        }
    }

    @Test
    fun announcementPopsUpWhenShowAndForceShow() {
        // With forceShow true, the announcement appears on opening About without any click.
        UpdateStub.start(UpdateStub.data.readText().replace("\"forceShow\": false", "\"forceShow\": true"))
        about { shown("新版本 1.1.0 已发布") }
    }

    @Test
    fun donateShowsTheImageFullScreenAndATapClosesIt() {
        about {
            row("捐赠").performClick()
            until { compose.onAllNodesWithContentDescription("捐赠二维码").fetchSemanticsNodes().isNotEmpty() }
            val image = compose.onNodeWithContentDescription("捐赠二维码").assertIsDisplayed()
            val bounds = image.fetchSemanticsNode().boundsInRoot
            // Full screen here means bounds of 320 by 470, the screen size these tests run at.
            assertEquals(320f, bounds.width)
            assertEquals(470f, bounds.height)
            image.performClick()
            until { compose.onAllNodesWithContentDescription("捐赠二维码").fetchSemanticsNodes().isEmpty() }
        }
    }

    @Test
    fun deviceIdIsShownAndCopiedToTheClipboard() {
        // Read from the same helper before launch, so both the shown text and the copied text can
        // be compared with it.
        val text = DeviceInfoHelper.getDeviceIdDisplayText(app)
        about {
            row("设备标识").performClick()
            shown(text)
            shown("复制").performClick()
            // The id dialog must close after copying, before the clipboard is read.
            gone(text)
            val clipboard = app.getSystemService(ClipboardManager::class.java)
            assertEquals(text, clipboard!!.primaryClip!!.getItemAt(0).text.toString())
        }
    }

    @Test
    fun userAgreementOpensTheFullTextAndBackReturnsToAbout() {
        // The first non-blank line marks the full-text screen. Substring matching is used because
        // the node holds more text than that line.
        val firstLine = UserAgreementManager.getFullAgreementText().lines().first { it.isNotBlank() }
        about { scenario ->
            row("用户协议").performClick()
            shown(firstLine, substring = true)
            // Back goes through the activity's dispatcher. The About row 查看完整协议内容 showing again
            // confirms the return to About.
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            row("查看完整协议内容")
            until { !exists(firstLine, substring = true) }
        }
    }
}
