/*
 * Runs MainActivity under Robolectric to check the first-start agreement dialog, the rule that
 * agreeing needs the tick, the disagree path, and the player menu a returning user reaches. Before
 * each test, the online flag is stored as false, the agreement is reset and Host creates
 * PlaybackService. After each test, Host stops the service again. Each test launches its own
 * ActivityScenario inside use, so the activity is closed when the test ends. A test that needs a
 * returning user stores the agreement with agreeBeforeStart before it launches.
 */
package com.ellatix.fqmusic

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.ellatix.fqmusic.data.repository.SettingsRepository
import com.ellatix.fqmusic.utils.UserAgreementManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartAndMenuTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Before
    fun host() {
        // Settings live on in the JVM between tests: the menu is checked without the online mode
        runBlocking { SettingsRepository(ApplicationProvider.getApplicationContext()).setMusicOnline(false) }
        // Clears the stored agreement, so every test is a first start unless agreeBeforeStart runs
        // before launch.
        UserAgreementManager.resetForTesting()
        Host.startPlaybackService()
    }

    @After
    fun stopHost() = Host.stop()

    /**
     * onActivity has run its lambda by the time it returns, so activity is set here. The !! fails
     * if the scenario holds no activity.
     */
    private fun activityOf(scenario: ActivityScenario<MainActivity>): MainActivity {
        var activity: MainActivity? = null
        scenario.onActivity { activity = it }
        return activity!!
    }

    /**
     * Must run before ActivityScenario.launch. Only then does the launch skip the dialog, which
     * the test that calls it asserts.
     */
    private fun agreeBeforeStart() {
        UserAgreementManager.init(ApplicationProvider.getApplicationContext())
        UserAgreementManager.setUserAgreed()
    }

    @Test
    fun firstStartShowsAgreementAndAgreeingOpensPlayer() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("同意").assertIsDisplayed()
            compose.onNodeWithContentDescription("菜单").assertDoesNotExist()
            // The agree button only acts once the tick is set, so the toggleable node is scrolled
            // into view and clicked first.
            compose.onNode(isToggleable()).performScrollTo().performClick()
            compose.onNodeWithText("同意").performClick()
            compose.onNodeWithContentDescription("菜单").assertIsDisplayed()
        }
    }

    @Test
    fun agreeNeedsTheTickAndDisagreeEndsTheActivity() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            val activity = activityOf(scenario)
            // This click has no tick before it, so the dialog must stay up, as the next line
            // asserts.
            compose.onNodeWithText("同意").performClick()
            compose.onNodeWithText("同意").assertIsDisplayed()
            compose.onNodeWithText("不同意").performClick()
            // Lets the click's work finish before isFinishing is read.
            compose.waitForIdle()
            assertTrue(activity.isFinishing)
        }
    }

    @Test
    fun aNewStartSkipsTheAgreementAndEachMenuEntryOpensItsScreen() {
        agreeBeforeStart()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            val activity = activityOf(scenario)
            // Polls for up to 5000 ms, since the menu button appears only after the start settles.
            compose.waitUntil(5_000) { compose.onAllNodesWithContentDescription("菜单").fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("同意").assertDoesNotExist()
            compose.onNodeWithContentDescription("菜单").performClick()
            // Each pair is a menu entry and the title its screen shows. Clicking the title brings
            // back the 功能菜单 list, so every round of the loop starts from the menu.
            val screens = listOf(
                "播放列表" to "播放列表", "本地音乐" to "本地音乐", "音乐歌单" to "歌单",
                "定时关闭" to "定时关闭", "应用设置" to "设置", "关于风轻" to "关于"
            )
            for ((entry, title) in screens) {
                compose.onNodeWithText(entry).performClick()
                compose.onNodeWithText("功能菜单").assertDoesNotExist()
                compose.onNodeWithText(title).assertIsDisplayed().performClick()
                compose.onNodeWithText("功能菜单").assertIsDisplayed()
            }
            // Leaves the menu for the player, whose 菜单 button then reopens it to reach 退出应用.
            compose.onNodeWithText("功能菜单").performClick()
            compose.onNodeWithContentDescription("菜单").assertIsDisplayed().performClick()
            compose.onNodeWithText("退出应用").performClick()
            compose.waitForIdle()
            assertTrue(activity.isFinishing)
        }
    }
}
