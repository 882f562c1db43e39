/*
 * Tests what MusicRepository and SettingsRepository store. Each test writes through one
 * repository, then builds a new one on the same context and checks what it reads back. song writes
 * a 16-byte file under filesDir and wraps it in a SongModel with id 0. The cases cover the three
 * system playlists, a clashing playlist name, a duplicate song, removal from a playlist, playlist
 * deletion, and an unreadable music_data.json being set aside as a .bak file.
 */
package com.ellatix.fqmusic.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.ellatix.fqmusic.data.model.PlaylistType
import com.ellatix.fqmusic.data.model.SongModel
import com.ellatix.fqmusic.data.repository.MusicRepository
import com.ellatix.fqmusic.data.repository.SettingsRepository
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LibraryStoreTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    private fun song(name: String): SongModel {
        // Calling this twice with the same name rewrites one file, so both SongModels share the
        // same path and file name.
        val file = File(context.filesDir, "$name.mp3").apply { writeBytes(ByteArray(16)) }
        return SongModel(0, name, "歌手", "专辑", 0, "", 1000, file.path, file.path, file.name, 16, 0, 0, null, false)
    }

    @Test
    fun playlistsAndSongsAreStoredAndReadBack() = runBlocking {
        val repository = MusicRepository(context)
        val system = repository.getAllPlaylists().first().filter { it.isSystem }
        assertEquals(
            setOf(PlaylistType.LOCAL_MUSIC to "本地音乐", PlaylistType.RECENT_PLAYS to "最近播放", PlaylistType.FAVORITES to "我的最爱"),
            system.map { it.type to it.name }.toSet()
        )

        // The 2 ms pauses keep the three creations at least that far apart in time.
        val runId = repository.createPlaylist("跑步")
        Thread.sleep(2)
        val takenId = repository.createPlaylist(" 跑步 ")
        Thread.sleep(2)
        val goneId = repository.createPlaylist("旧歌单")
        // " 跑步 " is stored as 跑步(1), because after trimming it would clash with the playlist made
        // above.
        assertEquals("跑步(1)", repository.getPlaylistById(takenId)!!.name)

        assertTrue(repository.addSongToLocalMusic(song("a")))
        assertTrue(repository.addSongToLocalMusic(song("b")))
        // The second add of a returns false, leaving two songs in the library.
        assertFalse(repository.addSongToLocalMusic(song("a")))
        val songs = repository.getCachedSongs().first().sortedBy { it.title }
        repository.addSongsToPlaylist(runId, songs)
        // The second add of the same songs must not duplicate them. After a is removed, only b
        // remains, with songCount 1.
        repository.addSongsToPlaylist(runId, songs)
        repository.removeSongFromPlaylist(runId, songs[0].id)
        repository.deletePlaylist(repository.getPlaylistById(goneId)!!)
        // The first repository is cleared before a second one is built over the same files.
        repository.onCleared()

        val reread = MusicRepository(context)
        assertEquals(listOf("b"), reread.getPlaylistSongs(runId).first().map { it.title })
        assertEquals(1, reread.getPlaylistById(runId)!!.songCount)
        assertEquals("跑步(1)", reread.getPlaylistById(takenId)!!.name)
        assertNull(reread.getPlaylistById(goneId))
        assertEquals(listOf("a", "b"), reread.getCachedSongs().first().map { it.title }.sorted())
    }

    @Test
    fun aStoredLibraryThatCannotBeReadIsKeptAsideNotOverwritten() = runBlocking {
        MusicRepository(context).run {
            assertTrue(addSongToLocalMusic(song("c")))
            onCleared()
        }
        val stored = File(context.filesDir, "music_data.json")
        // Keeps only the first half of the stored text, which can no longer be read back as a
        // whole library.
        val partlyWritten = stored.readText().let { it.take(it.length / 2) }
        stored.writeText(partlyWritten)

        val repository = MusicRepository(context)
        // The new repository starts with no songs but with the three system playlists. The
        // unreadable file survives as exactly one music_data.json.*.bak holding the half text.
        assertTrue(repository.getCachedSongs().first().isEmpty())
        assertEquals(3, repository.getAllPlaylists().first().count { it.isSystem })
        val kept = context.filesDir.listFiles()!!.single { it.name.startsWith("music_data.json.") && it.name.endsWith(".bak") }
        assertEquals(partlyWritten, kept.readText())
    }

    @Test
    fun settingsAreReadBackByANewRepository() = runBlocking {
        SettingsRepository(context).apply {
            setLyricPageEnabled(true)
            setTitleCorrectionMode(false)
            setMusicApiBaseUrl("http://127.0.0.1:8080/")
        }
        val reread = SettingsRepository(context)
        assertTrue(reread.isLyricPageEnabled.first())
        assertFalse(reread.titleCorrectionMode.first())
        // Never set in this test, so it must read its default of false.
        assertFalse(reread.isScreenAlwaysOn.first())
        assertEquals("http://127.0.0.1:8080/", reread.getMusicApiBaseUrl())
    }
}
