/*
 * Checks the two switches 屏幕常亮 and 表冠滚动. For each one, flipping it must store the new value
 * through SettingsRepository, and the activity must act on that value. For 屏幕常亮 the check is the
 * window's keep-screen-on flag; for 表冠滚动 it is rotary scrolling on a watch. Each test first stores
 * its switch as off, then launches through settingsScreen, which opens 应用设置 from the menu and
 * hands the activity to the test body. Host stores the agreement and creates the service before
 * each test, and stops it after.
 */
package com.ellatix.fqmusic.about

import android.app.Application
import android.content.pm.PackageManager
import android.view.WindowManager
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performRotaryScrollInput
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.ellatix.fqmusic.Host
import com.ellatix.fqmusic.MainActivity
import com.ellatix.fqmusic.data.repository.SettingsRepository
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Settings "屏幕常亮" and "表冠滚动": each saved and in effect. */
@RunWith(RobolectricTestRunner::class)
class SettingsSwitchesTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * A second repository over the app's stored settings. It sets values before launch and reads
     * back what the switches saved.
     */
    private val settings = SettingsRepository(app)

    @Before
    fun host() {
        Host.agree()
        Host.startPlaybackService()
    }

    @After
    fun stopHost() = Host.stop()

    /**
     * Waits up to 5000 ms for the menu button, opens 应用设置, then reads the activity through
     * onActivity for block. use closes the activity once block returns.
     */
    private fun settingsScreen(block: (MainActivity) -> Unit) =
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.waitUntil(5_000) { compose.onAllNodesWithContentDescription("菜单").fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithContentDescription("菜单").performClick()
            compose.onNodeWithText("应用设置").performScrollTo().performClick()
            var activity: MainActivity? = null
            scenario.onActivity { activity = it }
            block(activity!!)
        }

    /** The switch on the row of [label]: the toggleable node level with the label's foot (the row's middle). */
    private fun switchOf(label: String): SemanticsNodeInteraction {
        // Scrolls the label's row into view first, because its bounds are read on the next line.
        compose.onNode(hasScrollAction()).performScrollToNode(hasText(label))
        val y = compose.onNodeWithText(label).fetchSemanticsNode().boundsInRoot.bottom
        // Picks the switch by position: the label's bottom edge must fall within the toggleable's
        // top-to-bottom span. For example, a label bottom at 200 matches a switch spanning 180 to
        // 220. No match, or more than one, makes onNode fail.
        return compose.onNode(isToggleable() and SemanticsMatcher("level with $label") { y in it.boundsInRoot.top..it.boundsInRoot.bottom })
    }

    private fun flip(label: String, setting: Flow<Boolean>, to: Boolean) {
        switchOf(label).performClick()
        // A flip counts only once the stored flow emits the expected value. waitForIdle then lets
        // the screen recompose from it.
        compose.waitUntil(5_000) { runBlocking { setting.first() } == to }
        compose.waitForIdle()
    }

    @Test
    fun screenAlwaysOnKeepsTheWindowOnWhileOn() {
        // Stored as off first, so the first flip always turns it on, whatever an earlier test
        // stored.
        runBlocking { settings.setScreenAlwaysOn(false) }
        settingsScreen { activity ->
            fun keptOn() = activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0
            // keptOn tests the FLAG_KEEP_SCREEN_ON bit of the window flags. waitUntil gives the
            // change time to reach the window.
            flip("屏幕常亮", settings.isScreenAlwaysOn, true)
            compose.waitUntil(5_000) { keptOn() }
            flip("屏幕常亮", settings.isScreenAlwaysOn, false)
            compose.waitUntil(5_000) { !keptOn() }
        }
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun rotaryScrollingMovesTheListOnAWatchOnlyWhileOn() {
        // Marks the device as a watch. The test expects rotary input to scroll the list only while
        // the setting is on.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_WATCH, true)
        runBlocking { settings.setRotaryScrollEnabled(false) }
        fun rotaryMoves(): Boolean {
            // The list counts as moved when the 表冠滚动 label's top differs after a vertical rotary
            // input of -100 on the scrollable node.
            val before = compose.onNodeWithText("表冠滚动").fetchSemanticsNode().boundsInRoot.top
            compose.onNode(hasScrollAction()).performRotaryScrollInput { rotateToScrollVertically(-100f) }
            compose.waitForIdle()
            return compose.onNodeWithText("表冠滚动").fetchSemanticsNode().boundsInRoot.top != before
        }
        settingsScreen {
            flip("表冠滚动", settings.isRotaryScrollEnabled, true)
            // While the setting is on, the rotary input is retried until it moves the list. After
            // it is turned off, a single try must leave the list in place.
            compose.waitUntil(5_000) { rotaryMoves() }
            flip("表冠滚动", settings.isRotaryScrollEnabled, false)
            assertFalse(rotaryMoves())
        }
    }
}
