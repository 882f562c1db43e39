/*
 * Checks that adding a playing online song to a new playlist first downloads it and then adds the
 * downloaded file, even when the user goes back to the menu mid-download. After the toast, the
 * menu must still be showing. The playlist 路上 must then hold exactly the file under the app's
 * Downloads/FQMusic folder, matched by canonical path.
 */
package com.ellatix.fqmusic.online

import android.os.Environment
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import com.ellatix.fqmusic.Host
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import stubs.MusicApiStub

class AddOnlineSongToPlaylistTest : OnlineTestBase() {
    @Test
    fun theOnlineSongIsDownloadedFirstThenAddedToTheNewPlaylist() {
        storeOnlineMode(true)
        launch().use { scenario ->
            openFromMenu("在线搜索")
            search("雨后")
            click("雨后")
            waitForDescription("暂停")
            openFromMenu("加入歌单")
            click("新建歌单")
            waitFor { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
            compose.onNode(hasSetTextAction()).performTextInput("路上")
            // Set just before 创建, so only the download started by that tap runs under it.
            MusicApiStub.pace = 100
            click("创建")
            // The user goes back to the menu while the song is still coming; its end leaves the menu
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            waitForText("功能菜单")
            waitForToast("已下载并添加: 雨后", 30_000)
            compose.waitForIdle()
            compose.onNodeWithText("功能菜单").assertExists()

            val repository = Host.appState(activityOf(scenario)).repository
            val playlist = runBlocking { repository.getAllPlaylists().first() }.single { it.name == "路上" }
            val file = File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "FQMusic/雨后 - 林间小队.mp3")
            // The one entry must be the downloaded file, named "title - artist.mp3".
            assertEquals(listOf(file.canonicalPath), runBlocking { repository.getPlaylistSongs(playlist.id).first() }.map { it.path })
        }
    }
}
