/*
 * Two UI tests of the online-mode gate. With the flag stored off, turning on the "自定义接口" switch
 * asks LicenceStub, which refuses, so the switch, the stored flag and the menu all stay offline.
 * With the flag stored on, the online search and download entries are reachable.
 */
package com.ellatix.fqmusic.online

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.ellatix.fqmusic.data.repository.SettingsRepository
import com.ellatix.fqmusic.utils.DeviceInfoHelper
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Test

class OnlineModeCheckTest : OnlineTestBase() {
    @Test
    fun turningOnlineModeOnAsksTheLicenceServerAndItsRefusalKeepsTheSwitchOff() {
        storeOnlineMode(false)
        launch().use {
            openFromMenu("应用设置")
            waitForText("自定义接口")
            switch("自定义接口").performClick()
            // The refusal toast carries this device's id as DeviceInfoHelper computes it, so the
            // expected text is built with the same helper.
            waitForToast("该设备(${DeviceInfoHelper.getDeviceId(app)})未开通在线音乐")
            waitForText("接入自定义音源API")
            switch("自定义接口").assertIsOff()
            compose.onNodeWithText("外部路径").assertDoesNotExist()
            // Reads the stored flag itself, so a switch that only looked off while the setting was
            // still saved would fail here.
            assertFalse(runBlocking { SettingsRepository(app).isMusicOnline.first() })
            click("设置")
            waitForText("功能菜单")
            compose.onNodeWithText("在线搜索").assertDoesNotExist()
        }
    }

    @Test
    fun theStatePassStoresShowsOnlineSearchAndDownloadsInTheMenu() {
        storeOnlineMode(true)
        launch().use {
            openFromMenu("在线搜索")
            waitForText("点击输入搜索关键词")
            click("在线搜索")
            click("下载管理")
            waitForText("暂无下载任务")
        }
    }
}
