/*
 * Tests the download manager screen against the stub server. One test watches a running download's
 * text and drawn bar and then cancels it. The other retries a failed download, plays the finished
 * file and deletes it. Downloads are started directly through DownloadManager and then observed
 * both on screen and in DownloadManager.getAllTasks.
 */
package com.ellatix.fqmusic.online

import android.os.Environment
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import com.ellatix.fqmusic.AppStart
import com.ellatix.fqmusic.Host
import com.ellatix.fqmusic.ui.screens.QueueSource
import com.ellatix.fqmusic.utils.DownloadManager
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.GraphicsMode
import stubs.MusicApiStub

class DownloadManagerScreenTest : OnlineTestBase() {
    /**
     * Swaps the API path for the stub's file path: a baseUrl ending in /api becomes one ending in
     * /files/b.mp3.
     */
    private val audioUrl get() = baseUrl.replace("/api", "/files/b.mp3")

    /**
     * Native graphics mode makes Robolectric draw real pixels, which the screenshot check needs.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aRunningDownloadShowsItsProgressAndCancelEndsIt() {
        storeOnlineMode(true)
        MusicApiStub.pace = 40
        launch().use {
            DownloadManager.startDownload(app, audioUrl, "晚风 - 林间小队.mp3")
            openFromMenu("下载管理")
            waitForText("下载中 (1)")
            // Matches text that starts with a non-zero percent followed by " · ", such as "37% ·
            // ", so a row still at 0% does not count.
            val someProgress = SemanticsMatcher("progress above 0%") { node ->
                node.config.getOrNull(SemanticsProperties.Text)?.any { Regex("^[1-9]\\d*% · ").containsMatchIn(it.text) } == true
            }
            waitFor { compose.onAllNodes(someProgress).fetchSemanticsNodes().isNotEmpty() }
            // The row's bar is drawn: its green shows inside the progress indicator's bounds
            val bar = compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo))
                .fetchSemanticsNode().boundsInWindow
            val shot = AppStart.screenshot()
            assertTrue((bar.left.toInt() until bar.right.toInt()).any { x ->
                (bar.top.toInt() until bar.bottom.toInt()).any { y -> shot.getPixel(x, y) == 0xFF4CAF50.toInt() }
            })
            compose.onNodeWithContentDescription("取消").performClick()
            waitForText("暂无下载任务")
            // Cancelling leaves no task behind, not even a cancelled one.
            assertTrue(DownloadManager.getAllTasks().isEmpty())
        }
    }

    @Test
    fun aFailedDownloadIsRetriedAndTheFinishedOnePlaysThenDeleteRemovesIt() {
        storeOnlineMode(true)
        // While failFiles is set, the file request fails and shows as "失败: HTTP 503". Clearing the
        // flag before 重试 lets the retry finish.
        MusicApiStub.failFiles = true
        launch().use { scenario ->
            DownloadManager.startDownload(app, audioUrl, "晚风 - 林间小队.mp3")
            waitFor { DownloadManager.getAllTasks().single().state == DownloadManager.DownloadState.FAILED }
            MusicApiStub.failFiles = false
            openFromMenu("下载管理")
            waitForText("失败: HTTP 503")
            rowMenu("重试")
            waitForText("已完成 (1)")
            click("晚风 - 林间小队")
            waitForDescription("暂停")
            val file = File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "FQMusic/晚风 - 林间小队.mp3")
            val appState = Host.appState(activityOf(scenario))
            assertEquals(file.canonicalPath, appState.player.value.currentSong?.path)
            // Playing from the downloads list records QueueSource.Downloaded.
            assertEquals(QueueSource.Downloaded, appState.currentQueueSource)

            openFromMenu("下载管理")
            rowMenu("删除")
            waitForToast("已删除并移除本地音乐库记录")
            assertFalse(file.exists())
            // After deletion one task is still listed, and the test expects its state to read
            // FAILED.
            assertEquals(listOf(DownloadManager.DownloadState.FAILED), DownloadManager.getAllTasks().map { it.state })
        }
    }
}
