/*
 * Downloads search results from the stub server and reads the saved MP3 back. The first test
 * leaves the search screen mid-download, then checks the file's tag fields, lyric and cover
 * against the stub's source files, and checks that the song joins the cached library. The second
 * test checks a title that contains a slash.
 */
package com.ellatix.fqmusic.online

import android.os.Environment
import com.ellatix.fqmusic.Host
import com.ellatix.fqmusic.utils.DownloadManager
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.jaudiotagger.audio.AudioFileIO
import org.jaudiotagger.tag.FieldKey
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.MusicApiStub

class OnlineDownloadTest : OnlineTestBase() {
    @Test
    fun aResultDownloadedAfterLeavingTheSearchIsTaggedWithItsLyricAndCoverAndJoinsTheLibrary() {
        storeOnlineMode(true)
        MusicApiStub.pace = 100
        launch().use { scenario ->
            openFromMenu("在线搜索")
            search("晨光")
            waitForText("搜索结果 (1)")
            rowMenu("下载")
            waitForText("确定要下载这首歌曲吗？")
            click("下载")
            waitForToast("开始下载: 晨光")
            // The user leaves the search screen while the file is still coming.
            click("在线搜索")
            waitForText("功能菜单")
            // The task is still running after the screen is gone, so the download carries on
            // without it.
            assertEquals(DownloadManager.DownloadState.DOWNLOADING, DownloadManager.getAllTasks().single().state)
            waitForToast("下载完成，已写入元数据: 晨光", 30_000)

            val file = File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "FQMusic/晨光 - 林间小队.mp3")
            val tag = AudioFileIO.read(file).tag
            assertEquals(
                listOf("晨光", "林间小队", "测试专辑一", "2020"),
                listOf(FieldKey.TITLE, FieldKey.ARTIST, FieldKey.ALBUM, FieldKey.YEAR).map { tag.getFirst(it) }
            )
            // Both sides are trimmed, so whitespace around the lyric does not matter.
            assertEquals(File("stubs/music/a.lrc").readText().trim(), tag.getFirst(FieldKey.LYRICS).trim())
            assertArrayEquals(File("stubs/music/cover1.jpg").readBytes(), tag.firstArtwork.binaryData)
            val library = runBlocking { Host.appState(activityOf(scenario)).repository.getCachedSongs().first() }
            // The song is matched by canonical path, together with the title and artist of the
            // search result.
            assertTrue(library.any { it.path == file.canonicalPath && it.title == "晨光" && it.artist == "林间小队" })
        }
    }

    @Test
    fun aTitleWithASlashIsDownloadedIntoTheDownloadFolder() {
        storeOnlineMode(true)
        launch().use {
            openFromMenu("在线搜索")
            search("24/7")
            rowMenu("下载")
            waitForText("确定要下载这首歌曲吗？")
            click("下载")
            waitForToast("下载完成，已写入元数据: 24/7", 30_000)
            // The slash in 24/7 becomes an underscore, so the file lands directly in FQMusic
            // rather than in a subfolder named 24.
            assertTrue(File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "FQMusic/24_7 - 北辰.mp3").isFile)
        }
    }
}
