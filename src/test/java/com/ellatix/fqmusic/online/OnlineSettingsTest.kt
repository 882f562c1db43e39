/*
 * One flow through the settings screen's storage rows. Playing an online song leaves one lyric
 * cache entry. The external download path is refused while all-files access is denied and taken
 * once it is allowed. Finally, the cache row empties the cache.
 */
package com.ellatix.fqmusic.online

import android.app.AppOpsManager
import android.os.Environment
import androidx.compose.ui.test.performClick
import com.ellatix.fqmusic.data.cache.LyricCacheManager
import com.ellatix.fqmusic.utils.DownloadManager
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment

class OnlineSettingsTest : OnlineTestBase() {
    @Test
    fun theDownloadPathAsksForAllFilesAccessAndTheCacheCountIsCleaned() {
        storeOnlineMode(true)
        launch().use {
            // Cleared first so the count starts at 0 and the one played song gives exactly one
            // entry.
            LyricCacheManager.clearAll()
            openFromMenu("在线搜索")
            search("灯火")
            click("灯火")
            waitFor { LyricCacheManager.getCacheSize() == 1 }

            // The host's shared storage, without all-files access for the app yet
            ShadowEnvironment.addExternalDir("sdcard")
            val appOps = shadowOf(app.getSystemService(AppOpsManager::class.java))
            // MODE_ERRORED makes the app see no all-files access, so the switch must open the
            // permission dialog, and cancelling must keep the internal path.
            appOps.setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.applicationInfo.uid, app.packageName, AppOpsManager.MODE_ERRORED)
            openFromMenu("应用设置")
            waitForText("当前：内部路径")
            switch("外部路径").performClick()
            waitForText("需要「所有文件访问权限」")
            click("取消")
            waitForText("当前：内部路径")
            appOps.setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.applicationInfo.uid, app.packageName, AppOpsManager.MODE_ALLOWED)
            switch("外部路径").performClick()
            waitForToast("已切换到外部路径")
            waitForText("/Download/FQMusic")
            assertEquals(
                File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "FQMusic"),
                DownloadManager.getCurrentDownloadDir(app)
            )

            click("当前缓存：1项")
            waitForText("当前缓存：0项")
            assertEquals(0, LyricCacheManager.getCacheSize())
        }
    }
}
