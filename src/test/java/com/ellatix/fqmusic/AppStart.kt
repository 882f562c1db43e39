package com.ellatix.fqmusic

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.ellatix.fqmusic.data.repository.SettingsRepository
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import stubs.LicenceStub
import stubs.MusicApiStub
import stubs.UpdateStub

/**
 * The README's start: Robolectric is the host here. It starts MainActivity, lets the app build its
 * own classes, prints what the screen shows and saves a PNG of it under target/; on the agreement
 * dialog it ticks "我已阅读并同意" and presses "同意" as a user would, then shows the player screen.
 * Run with `mvn -B test -Dtest=AppStart` (left out of the test run).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        // The stand-ins of the outside servers (stubs/). The licence server refuses every device; with
        // -Dstart.online the start stores what the URL dialog stores after a pass, as the tests do.
        LicenceStub.start()
        UpdateStub.start()
        val musicApi = MusicApiStub.start()
        println("music API stand-in: $musicApi")
        if (System.getProperty("start.online") != null) runBlocking {
            SettingsRepository(ApplicationProvider.getApplicationContext()).run { setMusicApiBaseUrl(musicApi); setMusicOnline(true) }
        }
        Host.startPlaybackService()
        ActivityScenario.launch(MainActivity::class.java).use {
            show("start-1")
            if (compose.onAllNodesWithText("同意").fetchSemanticsNodes().isNotEmpty()) {
                compose.onNode(isToggleable()).performScrollTo().performClick()
                compose.onAllNodesWithText("同意")[0].performClick()
                show("start-2")
            }
            if (System.getProperty("start.online") != null) {
                compose.onNodeWithContentDescription("菜单").performClick()
                show("start-3")
            }
        }
    }

    private fun show(name: String) {
        // The app shows its main screen 100 ms after the start
        Thread.sleep(500)
        compose.waitForIdle()
        println(compose.onAllNodes(isRoot()).printToString(maxDepth = Int.MAX_VALUE))
        val file = File("target/$name.png")
        screenshot().compress(Bitmap.CompressFormat.PNG, 100, file.outputStream())
        println("screenshot: ${file.absolutePath}")
    }

    companion object {
        /** Draws every window (activity and dialogs) at its place on screen. */
        fun screenshot(): Bitmap {
            val global = Class.forName("android.view.WindowManagerGlobal")
            val instance = global.getMethod("getInstance").invoke(null)
            val names = global.getMethod("getViewRootNames").invoke(instance) as Array<*>
            val views = names.map { global.getMethod("getRootView", String::class.java).invoke(instance, it) as View }
            val base = views.first()
            val bitmap = Bitmap.createBitmap(base.width, base.height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            for (view in views) {
                val at = IntArray(2).also { view.getLocationOnScreen(it) }
                canvas.save()
                canvas.translate(at[0].toFloat(), at[1].toFloat())
                view.draw(canvas)
                canvas.restore()
            }
            return bitmap
        }
    }
}
