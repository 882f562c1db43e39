/*
 * Scan tests built on sox-made WAV files. On a phone the files sit under the app's Music folder
 * and reach the app through MediaProvider; for a watch they are placed under /sdcard. The first
 * test drives the scan screen, from the permission request and the option switches down to the
 * local list. The other two call MusicRepository.scanMusic directly. Every test first writes its
 * scan options through settings.
 */
package com.ellatix.fqmusic.library

import android.Manifest
import android.content.pm.PackageManager
import android.media.MediaMetadataRetriever
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.ellatix.fqmusic.data.repository.MusicRepository
import com.ellatix.fqmusic.data.repository.SettingsRepository
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever

@RunWith(RobolectricTestRunner::class)
class ScanTest : AppTest() {
    private val music by lazy { File(context.filesDir, "Music") }

    private fun settings(includeShort: Boolean, correction: Boolean, titleFirst: Boolean) = runBlocking {
        SettingsRepository(context).apply {
            setScanIncludeShort(includeShort)
            setTitleCorrectionEnabled(correction)
            setTitleCorrectionMode(titleFirst)
        }
    }

    @Test
    fun scanScreenAsksPermissionSavesOptionsAndListsWhatMediaStoreHolds() {
        settings(includeShort = false, correction = false, titleFirst = true)
        MediaProvider.register(
            Audio.wav(music, "长歌 - 歌手甲.wav", 61),
            Audio.wav(music, "短歌 - 歌手乙.wav", 13),
            Audio.wav(music, "小歌 - 歌手丙.wav", 2)
        )
        // Settings live on in the JVM between tests: both switches start off here
        runBlocking { SettingsRepository(context).apply { setScanIncludeShort(false); setTitleCorrectionEnabled(false) } }
        val activity = start()
        menu("应用设置")
        tap("扫描音乐")

        tap("⚠️ 需要存储权限")
        // Robolectric shows no dialog. The request is read from the shadow activity, the
        // permission is granted on the shadow context, and the result is handed to the activity by
        // hand.
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.READ_MEDIA_AUDIO), request.requestedPermissions.toList())
        shadowOf(context).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        compose.onNodeWithText("确定").performClick()
        compose.onNodeWithText("⚠️ 需要存储权限").assertDoesNotExist()

        // The first two switches are the short-song and title-correction options, as the stored
        // values checked below confirm.
        compose.onAllNodes(isToggleable())[0].performClick()
        compose.onAllNodes(isToggleable())[1].performClick()
        // The row shows once the stored switch comes back through the settings flow
        waitFor(hasText("修正模式"))
        show("修正模式").assertIsDisplayed()
        runBlocking {
            val saved = SettingsRepository(context)
            assertTrue(saved.scanIncludeShort.first() && saved.isTitleCorrectionEnabled.first())
        }

        tap("开始扫描")
        // With short songs included, 2 of the 3 files count. 小歌's 2 s come to about 16,000 bytes,
        // under 100 KiB (102,400 bytes), while 短歌's 13 s come to about 104,000. Only 小歌 stays out,
        // as the checks below show.
        waitForToast("扫描完成，共 2 首")
        tap("扫描音乐")
        tap("设置")
        tap("本地音乐")
        // With the title first, "长歌 - 歌手甲" gives the title 长歌, and 短歌's row shows its artist 歌手乙.
        compose.onNode(hasText("长歌")).assertIsDisplayed()
        compose.onNode(hasText("歌手乙")).assertIsDisplayed()
        compose.onNode(hasText("小歌")).assertDoesNotExist()
    }

    @Test
    fun phoneScanKeeps60SecondsAnd100KiBReadsTheChosenOrderAndARescanKeepsPlayData() = runBlocking {
        // titleFirst = false reads names as artist - title, so "歌手甲 - 长歌" yields the title 长歌 and
        // the artist 歌手甲.
        settings(includeShort = false, correction = true, titleFirst = false)
        MediaProvider.register(Audio.wav(music, "歌手甲 - 长歌.wav", 61), Audio.wav(music, "歌手乙 - 短歌.wav", 13))
        val repository = MusicRepository(context)
        // With short songs left out, the 13 s file is dropped and only the 61 s one is kept.
        assertEquals(1, repository.scanMusic(false).getOrThrow())
        val long = repository.songsFlow.value.single()
        assertEquals("长歌" to "歌手甲", long.title to long.artist)
        repository.toggleFavorite(long.id)
        repository.addToRecentPlay(long.id)
        // The activity's pause comes between the scans
        repository.onCleared()

        // The rescan with true reports 1, yet the library then holds both songs. The kept song's
        // favourite flag and play count survive the rescan.
        assertEquals(1, repository.scanMusic(true).getOrThrow())
        val songs = repository.songsFlow.value.associateBy { it.title }
        assertEquals(setOf("长歌", "短歌"), songs.keys)
        assertEquals(true to 1, songs.getValue("长歌").isFavorite to songs.getValue("长歌").playCount)
        assertEquals(2, repository.getPlaylistSongs(1).first().size)
    }

    // A watch has no MediaStore scan: its storage roots are fixed paths of the device, here made on the host
    private val watchMusic = File("/sdcard/Music/fqmusic-test")
    private val madeRoot = !File("/sdcard").exists()

    @After
    fun removeWatchMusic() {
        (if (madeRoot) File("/sdcard") else watchMusic).deleteRecursively()
    }

    @Test
    fun watchWalksItsStorageRoots() = runBlocking {
        settings(includeShort = false, correction = true, titleFirst = true)
        shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_WATCH, true)
        val song = Audio.wav(watchMusic, "表歌 - 歌手丁.wav", 61)
        // The shadow retriever answers only what is added for a path: here a duration of 61,000 ms
        // for the song's canonical path.
        ShadowMediaMetadataRetriever.addMetadata(
            song.canonicalPath, MediaMetadataRetriever.METADATA_KEY_DURATION, Audio.durationMs(song).toString()
        )
        val repository = MusicRepository(context)
        assertEquals(1, repository.scanMusic(false).getOrThrow())
        assertEquals("表歌" to "歌手丁", repository.songsFlow.value.single().let { it.title to it.artist })
    }
}
