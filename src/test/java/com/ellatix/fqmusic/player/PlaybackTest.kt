/*
 * Runs the player end to end under Robolectric. Each test seeds the library, starts the playback
 * service through Host and launches MainActivity. It then drives the UI while checking both the
 * app's AppState and the service's media3 player. ShadowSpeaker advances the audio track's play
 * head with the clock, so songs take time to end. waitFor moves the main looper on, so buffering,
 * delays and timers progress. The activity-bound fields are set by start, and app must be read
 * again whenever the activity is recreated.
 */
package com.ellatix.fqmusic.player

import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Color
import android.media.AudioManager
import android.os.Looper
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performRotaryScrollInput
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.compose.ui.unit.dp
import androidx.media3.common.Player
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.ellatix.fqmusic.AppStart
import com.ellatix.fqmusic.AppState
import com.ellatix.fqmusic.Host
import com.ellatix.fqmusic.MainActivity
import com.ellatix.fqmusic.data.model.SongModel
import com.ellatix.fqmusic.data.repository.MusicRepository
import com.ellatix.fqmusic.data.repository.SettingsRepository
import com.ellatix.fqmusic.ui.screens.QueueSource
import java.io.File
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/** Each playback feature of the player, the queue, the timer and the volume panel, run from MainActivity. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowSpeaker::class])
class PlaybackTest {
    /**
     * An empty rule: start launches the activity through ActivityScenario, and the rule only finds
     * nodes and waits for idle.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val settings = SettingsRepository(context)
    private val audio = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private lateinit var service: PlaybackService
    private lateinit var scenario: ActivityScenario<MainActivity>
    private lateinit var app: AppState
    /**
     * Asserted non-null; every test reads it inside start, after the app's controller has
     * connected.
     */
    private val controller get() = PlayerController.getInstanceOrNull()!!
    /**
     * single() requires exactly one media session on the service; any other count makes every
     * player read throw.
     */
    private val player get() = service.sessions.single().player

    /** Three 3 s WAV songs made with sox and one MP3 with a cover made with lame, in the app's library. */
    @Before
    fun host() {
        Host.agree()
        // Options that change what the player draws or how volume input works start off; the
        // volume and album tests turn theirs back on.
        runBlocking {
            settings.setUseSystemVolumePanel(false)
            settings.setRotaryScrollEnabled(false)
            settings.setAlbumArtBackground(false)
        }
        val repository = MusicRepository(context)
        runBlocking {
            // Each resource is copied into filesDir so the song's path names a real file. The
            // SongModel gets a 3000 ms duration and the copy's byte length.
            for ((file, title) in listOf("song1.wav" to "晴天", "song2.wav" to "雨天", "song3.wav" to "雪天", "cover.mp3" to "封面")) {
                val copy = File(context.filesDir, file)
                javaClass.getResourceAsStream("/audio/$file")!!.use { input -> copy.outputStream().use { input.copyTo(it) } }
                repository.addSongToLocalMusic(
                    SongModel(0, title, "$title 歌手", "专辑", 0, "", 3000, copy.path, copy.path, file, copy.length(), 0, 0, null, false)
                )
            }
        }
        // Seeding ends here; the tests read songs through the activity's app.repository instead.
        repository.onCleared()
        // Stored because the player getter reads this service's session; the restore test
        // reassigns it after a second start.
        service = Host.startPlaybackService()
    }

    @After
    fun stopHost() = Host.stop()

    /** Starts MainActivity and waits for its player to connect to the service (it then sets the player's repeat mode). */
    private fun start(block: () -> Unit) = ActivityScenario.launch(MainActivity::class.java).use {
        scenario = it
        seeDesc("菜单")
        // Any mode but OFF shows that the connect step has run, so buttons and repeat-mode
        // assertions act on a connected player.
        waitFor { assertNotEquals(Player.REPEAT_MODE_OFF, player.repeatMode) }
        // Captures this activity's AppState; after a recreate it must be read again, as the
        // rotation test does.
        it.onActivity { activity -> app = Host.appState(activity) }
        block()
    }

    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    private fun see(text: String) = waitFor { compose.onNodeWithText(text).assertIsDisplayed() }
    private fun seeDesc(desc: String) = waitFor { compose.onNodeWithContentDescription(desc).assertIsDisplayed() }
    /** Waits for [check] to pass while the host's clock runs on, so the player buffers and plays and the app's delays end. */
    private fun waitFor(check: () -> Unit) = compose.waitUntil(20_000) {
        // Each failed try moves the main looper 10 ms, so the time-driven work behind the check
        // only advances while it is still false; the wait ends after 20 000 ms.
        runCatching(check).isSuccess.also { if (!it) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)) }
    }
    /**
     * Waiting for idle after the click lets the next line, often a direct title() assertion, see
     * the state the click produced.
     */
    private fun click(desc: String) = compose.onNodeWithContentDescription(desc).performClick().also { compose.waitForIdle() }
    private fun menu(entry: String) {
        click("菜单")
        compose.onNodeWithText(entry).performClick()
        compose.waitForIdle()
    }
    private fun back() {
        // Goes through the activity's back dispatcher, so the screens' own back handlers run as on
        // a back key.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.waitForIdle()
    }
    private fun title() = controller.currentSong.value?.title
    /** Presses a transport button and gives the song that then plays, once it plays. */
    private fun press(button: String): String? {
        click(button)
        // Waits for the player before the pause icon, so the returned title is the song actually
        // playing after the press, not the one before it.
        waitFor { assertTrue(player.isPlaying) }
        compose.waitForIdle()
        seeDesc("暂停")
        return title()
    }
    /**
     * Keeps only the three WAV songs, ordered by path: song1, song2, song3, which are 晴天, 雨天, 雪天;
     * cover.mp3 is left out.
     */
    private fun songs() = runBlocking { app.repository.getCachedSongs().first() }.filter { it.path.endsWith(".wav") }.sortedBy { it.path }

    /** Plays the three songs from [index] as the local-music screen does, and waits for the Playing state. */
    private fun play(index: Int, source: QueueSource = QueueSource.LocalMusic) {
        app.setPlayList(songs(), index, source)
        seeDesc("暂停")
    }

    /** Removes the queue screen's row [index] through its "更多" menu. */
    private fun removeQueued(index: Int) {
        // The row is scrolled into view before its menu button is clicked; index counts the "更多"
        // buttons in list order.
        compose.onAllNodesWithContentDescription("更多")[index].performScrollTo().performClick()
        compose.onNodeWithText("从列表移除").performClick()
    }

    @Test
    fun aSongTappedInLocalMusicPlaysAndThePlayerShowsIt() = start {
        menu("本地音乐")
        compose.onNodeWithText("雨天").performScrollTo().performClick()
        seeDesc("暂停")
        see("雨天")
        see("雨天 歌手")
        // Checks three layers at once: the UI state, the recorded queue source, and the service's
        // player being ready and playing.
        assertEquals(PlayState.Playing, app.player.value.playState)
        assertEquals(QueueSource.LocalMusic, app.currentQueueSource)
        assertEquals(Player.STATE_READY, player.playbackState)
        assertTrue(player.isPlaying)
    }

    @Test
    fun playPausePreviousAndNextFollowTheMode() = start {
        play(0)
        // From 晴天 in list loop, next gives 雨天 and 雪天, then wraps to 晴天. Previous from 晴天 wraps
        // back to 雪天.
        val loop = listOf("下一首", "下一首", "下一首", "上一首").map { press(it) }
        assertEquals(listOf("雨天", "雪天", "晴天", "雪天"), loop)
        see("雪天")
        // The player moves on by itself (here by the media session's next, as a notification
        // button does): the queue follows, and next goes on from there
        player.seekToNextMediaItem()
        waitFor { assertTrue(player.isPlaying) }
        compose.waitForIdle()
        // From 雪天 the session's next wraps to 晴天, so the app's own next must then give 雨天, proving
        // the controller followed the change.
        assertEquals("晴天", title())
        assertEquals("雨天", press("下一首"))

        click("暂停")
        seeDesc("播放")
        // Checks playWhenReady, not isPlaying, since a pause clears the intent to play.
        waitFor { assertFalse(player.playWhenReady) }
        click("播放")
        seeDesc("暂停")
        waitFor { assertTrue(player.isPlaying) }

        app.setPlayMode(PlayMode.Single)
        // The position is moved past 2 s first, so the drop below 1.5 s after next shows a
        // restart. In Single mode, next replays the current song, 雨天, from the start.
        controller.seekTo(2_000)
        waitFor { assertTrue(player.currentPosition >= 2_000) }
        click("下一首")
        assertEquals("雨天", title())
        waitFor { assertTrue(player.currentPosition < 1_500) }

        app.setPlayMode(PlayMode.Shuffle)
        // Three nexts in Shuffle must give three different titles, which together are all three
        // songs; the set ignores their order.
        val shuffled = List(3) { click("下一首"); title() }
        assertEquals(setOf("晴天", "雨天", "雪天"), shuffled.toSet())
    }

    @Test
    fun theModeIconAndTheQueueRowCycleLoopSingleShuffle() = start {
        play(0)
        assertEquals(Player.REPEAT_MODE_ALL, player.repeatMode)
        // The icon moves Loop to Single (REPEAT_MODE_ONE). The queue screen's mode row then moves
        // Single to Shuffle (shuffle on) and Shuffle back to Loop (REPEAT_MODE_ALL, shuffle off).
        click("播放模式")
        assertEquals(PlayMode.Single, controller.playMode.value)
        waitFor { assertEquals(Player.REPEAT_MODE_ONE, player.repeatMode) }
        menu("播放列表")
        compose.onNodeWithText("单曲循环").performClick()
        compose.waitForIdle()
        assertEquals(PlayMode.Shuffle, app.player.value.currentPlayMode)
        waitFor { assertTrue(player.shuffleModeEnabled) }
        compose.onNodeWithText("随机播放").performClick()
        compose.waitForIdle()
        see("列表循环")
        waitFor { assertEquals(Player.REPEAT_MODE_ALL, player.repeatMode) }
        assertFalse(player.shuffleModeEnabled)
    }

    @Test
    fun theQueueScreenShowsItsSourcePlaysATappedSongRemovesAndClears() = start {
        // The queue header must name the playlist and count its songs, as in "跑步 · 3首".
        play(0, QueueSource.Playlist("跑步", 9))
        menu("播放列表")
        see("歌单: 跑步 · 3首")
        see("▶ 晴天")
        compose.onNodeWithText("2. 雨天").performScrollTo().performClick()
        see("▶ 雨天")
        assertEquals("雨天", title())
        // Removing the song that plays moves on to the one after it
        removeQueued(1)
        see("▶ 雪天")
        assertEquals("雪天", title())
        see("歌单: 跑步 · 2首")
        // The header count and the player's item count both follow the removal.
        waitFor { assertEquals(2, player.mediaItemCount) }
        compose.onNodeWithText("清空列表").performClick()
        see("播放列表为空")
        // Clearing empties both the app state, which has no current song, and the player's items.
        assertEquals(null, app.player.value.currentSong)
        waitFor { assertEquals(0, player.mediaItemCount) }
    }

    @Test
    fun removingTheLastSongOfTheQueueLeavesNothingPlaying() = start {
        // A one-song queue, so removing its only row has no next song to move to.
        app.setPlayList(songs().take(1), 0, QueueSource.LocalMusic)
        seeDesc("暂停")
        menu("播放列表")
        removeQueued(0)
        see("播放列表为空")
        assertEquals(null, app.player.value.currentSong)
        waitFor { assertEquals(0, player.mediaItemCount) }
    }

    @Test
    fun previousAfterARemovalFromTheQueueGoesBackToTheSongPlayedBefore() = start {
        // 封面, 晴天, 雨天, 雪天: previous from the first goes round to the last
        app.setPlayList(runBlocking { app.repository.getCachedSongs().first() }.sortedBy { it.path }, 0, QueueSource.LocalMusic)
        seeDesc("暂停")
        // The queue by path is 封面 (cover.mp3 sorts before song1.wav), 晴天, 雨天, 雪天.
        assertEquals("雪天", press("上一首"))
        menu("播放列表")
        // Removes 晴天, leaving 封面, 雨天, 雪天 with 雪天 playing. Previous must then give 封面, the song
        // played before, not 雨天, which now sits before 雪天 in the list.
        removeQueued(1)
        see("本地音乐 · 3首")
        // Two back presses lead from the queue screen to where the transport buttons show again,
        // which seeDesc waits for.
        back()
        back()
        seeDesc("上一首")
        assertEquals("封面", press("上一首"))
    }

    @Test
    fun theQueueIndexAndModeAreRestoredOnTheNextConnect() {
        start {
            play(1)
            click("播放模式")
            // Waits until the player_state preferences hold Single's ordinal and a queue_ids
            // entry, so the state is saved before the activity closes.
            val prefs = context.getSharedPreferences("player_state", Context.MODE_PRIVATE)
            waitFor { assertTrue(prefs.getInt("play_mode", 0) == PlayMode.Single.ordinal && prefs.contains("queue_ids")) }
        }
        // Starts the service again through Host. The second start must then restore three items,
        // index 1 (雨天) and Single, paused until play is pressed.
        service = Host.startPlaybackService()
        start {
            see("雨天")
            seeDesc("播放")
            assertEquals(PlayMode.Single, controller.playMode.value)
            waitFor { assertEquals(3, player.mediaItemCount) }
            assertEquals(1, player.currentMediaItemIndex)
            click("播放")
            seeDesc("暂停")
            menu("播放列表")
            see("单曲循环")
            see("▶ 雨天")
        }
    }

    @Test
    fun aPlayedSongComesFirstInRecentPlaysWithItsCountRaisedAlsoAfterARotation() = start {
        // A rotation recreates the activity, which builds its own library
        scenario.recreate()
        seeDesc("菜单")
        scenario.onActivity { app = Host.appState(it) }
        play(1)
        click("下一首")
        // Looks up "最近播放" by name among all playlists; its song list is read on each call of list.
        val recent = runBlocking { app.repository.getAllPlaylists().first() }.single { it.name == "最近播放" }
        val list = { runBlocking { app.repository.getPlaylistSongs(recent.id).first() } }
        // Playing 雨天 and then pressing next to 雪天 must list 雪天 first, then 雨天, each with a play
        // count of 1. waitFor allows for the list updating some time after the song changes.
        waitFor { assertEquals(listOf("雪天", "雨天"), list().map { it.title }) }
        assertEquals(listOf(1, 1), list().map { it.playCount })
    }

    @Test
    fun theSleepTimerIsSetAndCancelledAndPausesWhenTimeIsUp() = start {
        play(0)
        menu("定时关闭")
        compose.onNodeWithText("15 分钟").performClick()
        compose.waitForIdle()
        // Choosing "15 分钟" sets timerMinutes. Reopening the dialog shows the current timer, whose
        // "关闭定时" sets it back to 0.
        assertEquals(15, app.timerMinutes)
        compose.onNodeWithText("定时关闭").performClick()
        see("当前定时")
        compose.onNodeWithText("关闭定时").performScrollTo().performClick()
        compose.waitForIdle()
        assertEquals(0, app.timerMinutes)
        compose.onNodeWithText("定时关闭").performClick()
        assertFalse(shown("当前定时"))
        compose.onNodeWithText("15 分钟").performClick()
        compose.waitForIdle()

        // As if the timer had been set 15 minutes less 3 seconds ago: the time is up once those pass
        app.timerStartTime -= 15 * 60_000L - 3_000L
        compose.waitForIdle()
        // Sleeps in real time until timerStartTime plus 15 minutes has passed, with 100 ms to
        // spare. It then moves the compose clock 3.1 s so delay-driven checks run as well.
        Thread.sleep(maxOf(0, app.timerStartTime + 15 * 60_000L - System.currentTimeMillis()) + 100)
        compose.mainClock.advanceTimeBy(3_100)
        // The toast shows the timer fired. The pause and the reset of timerMinutes to 0 are
        // checked after leaving the dialog.
        waitFor { assertEquals("定时关闭已触发", ShadowToast.getTextOfLatestToast()) }
        back()
        seeDesc("播放")
        waitFor { assertFalse(player.playWhenReady) }
        assertEquals(0, app.timerMinutes)
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun theVolumePanelSetsTheMusicVolumeMutesAndHandsOverToTheSystemPanel() {
        // A watch feature with rotary scrolling on, since the panel's rotary step is checked
        // below; the volume starts at 5 so each change shows.
        shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_WATCH, true)
        runBlocking { settings.setRotaryScrollEnabled(true) }
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0)
        start {
            click("音量")
            seeDesc("静音")
            compose.onRoot().performTouchInput {
                val pad = 30.dp.toPx()
                // The track is taken as the width less 30 dp on each side. The swipe ends at 0.83
                // of it, which the test expects to give volume 12.
                swipe(Offset(width / 2f, height / 2f), Offset(pad + (width - 2 * pad) * 0.83f, height / 2f))
            }
            compose.waitForIdle()
            assertEquals(12, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
            // A rotary scroll of -50 raises the volume one step, 12 to 13.
            compose.onRoot().performRotaryScrollInput { rotateToScrollVertically(-50f) }
            compose.waitForIdle()
            assertEquals(13, audio.getStreamVolume(AudioManager.STREAM_MUSIC))

            // Muting sets the stream to 0 and marks the mute as manual. Unmuting must restore the
            // earlier 13 and clear that mark.
            click("静音")
            assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
            assertTrue(app.volumeUI.value.isManuallyMuted)
            click("取消静音")
            assertEquals(13, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
            assertFalse(app.volumeUI.value.isManuallyMuted)
            click("关闭")
            assertFalse(app.showVolumePanel)

            runBlocking { settings.setUseSystemVolumePanel(true) }
            waitFor { assertTrue(app.settings.value.useSystemVolumePanel) }
            // With the system panel chosen, "音量" must not open the app's panel (no "静音" button).
            // After 400 ms of compose time, showVolumePanel must be false.
            click("音量")
            assertTrue(compose.onAllNodesWithContentDescription("静音").fetchSemanticsNodes().isEmpty())
            compose.mainClock.advanceTimeBy(400)
            waitFor { assertFalse(app.showVolumePanel) }
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun withAlbumBackgroundOnThePlayerDrawsTheSongsCover() {
        runBlocking { settings.setAlbumArtBackground(true) }
        start {
            val cover = runBlocking { app.repository.getCachedSongs().first() }.single { it.title == "封面" }
            app.setPlayList(listOf(cover), 0, QueueSource.LocalMusic)
            see("封面 歌手")
            waitFor {
                // Native graphics gives a real screenshot. The pixel at (5, 150) must have red
                // above twice its blue plus 20 before the test accepts the cover as drawn.
                val pixel = AppStart.screenshot().getPixel(5, 150)
                assertTrue(Color.red(pixel) > 2 * Color.blue(pixel) + 20)
            }
        }
    }
}
