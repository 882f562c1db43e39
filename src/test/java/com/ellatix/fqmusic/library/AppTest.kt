/*
 * Base class for UI tests that run MainActivity as a returning user. A subclass fills the library
 * with library, calls start, then drives the screens with menu, show and tap, waiting through
 * waitUntil, waitFor or waitForToast. library stores songs through a repository that is cleared
 * before the app starts, and start stores the agreement and launches. Before each test, the
 * agreement is reset and PlaybackService is created. After it, the scenario is closed and Host
 * stops.
 */
package com.ellatix.fqmusic.library

import android.app.Application
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.ellatix.fqmusic.Host
import com.ellatix.fqmusic.MainActivity
import com.ellatix.fqmusic.data.model.SongModel
import com.ellatix.fqmusic.data.repository.MusicRepository
import com.ellatix.fqmusic.utils.UserAgreementManager
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.robolectric.shadows.ShadowToast

/** Starts MainActivity after the agreement, as a returning user sees it, and walks its menu. */
abstract class AppTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    val context: Application = ApplicationProvider.getApplicationContext()
    /**
     * Stays null until start launches, so stopHost only closes a scenario that exists.
     */
    private var scenario: ActivityScenario<MainActivity>? = null
    lateinit var activity: MainActivity
    /** The playlist [library] made, 0 when it made none. */
    var playlistId = 0L

    @Before
    fun host() {
        UserAgreementManager.resetForTesting()
        Host.startPlaybackService()
    }

    @After
    fun stopHost() {
        scenario?.close()
        Host.stop()
    }

    /** Songs made with sox and stored in the library (and in [playlist]) before the app starts. */
    fun library(vararg titles: String, playlist: String? = null): List<File> = runBlocking {
        val repository = MusicRepository(context)
        // Each title becomes a .wav under filesDir/music, stored with duration 30_000 and the
        // file's real length.
        val files = titles.map { title ->
            Audio.wav(File(context.filesDir, "music"), "$title.wav", 30).also { file ->
                repository.addSongToLocalMusic(
                    SongModel(0, title, "歌手", "", 0, "", 30_000, file.path, file.path, file.name, file.length(), 0, 0, null, false)
                )
            }
        }
        // playlistId keeps its old value, 0 by default, when no playlist name is given.
        playlist?.let { playlistId = repository.createPlaylist(it) }
        // The songs come from the repository's current songsFlow value after the adds, not from
        // the files list.
        repository.addSongsToPlaylist(playlistId, repository.songsFlow.value)
        repository.onCleared()
        files
    }

    /**
     * The agreement is stored here, after library, so the launch skips the dialog. The method
     * returns only once the 菜单 button is in the tree.
     */
    fun start(): MainActivity {
        UserAgreementManager.init(context)
        UserAgreementManager.setUserAgreed()
        scenario = ActivityScenario.launch(MainActivity::class.java)
        scenario!!.onActivity { activity = it }
        waitFor(hasContentDescription("菜单"))
        return activity
    }

    /** Opens an entry of the player's menu. */
    fun menu(entry: String) {
        compose.onNode(hasContentDescription("菜单")).performClick()
        tap(entry)
    }

    /** Scrolls the screen's list (or the open dialog's) to a row showing [text]. */
    fun show(text: String): SemanticsNodeInteraction {
        // onLast takes the last scrollable node, and performScrollToNode fails when no row in it
        // matches.
        compose.onAllNodes(hasScrollToNodeAction()).onLast().performScrollToNode(hasText(text))
        return compose.onNode(hasText(text))
    }

    fun tap(text: String): SemanticsNodeInteraction = show(text).performClick()

    /** Waits for work the app hands to other threads and back to the main looper. */
    fun waitUntil(condition: () -> Boolean) {
        // The limit is wall time, and each round advances one frame, idles and checks. On timeout,
        // the message carries the latest toast and the whole semantics tree.
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            compose.mainClock.advanceTimeByFrame()
            compose.waitForIdle()
            if (condition()) return
            check(System.currentTimeMillis() < end) {
                "not reached in 10 s; last toast: ${ShadowToast.getTextOfLatestToast()}\n" +
                    compose.onAllNodes(isRoot()).printToString(Int.MAX_VALUE)
            }
            Thread.sleep(20)
        }
    }

    fun waitFor(matcher: SemanticsMatcher) = waitUntil { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Only the latest toast is compared, so a later toast hides an earlier one that matched.
     */
    fun waitForToast(text: String) = waitUntil { ShadowToast.getTextOfLatestToast() == text }
}
