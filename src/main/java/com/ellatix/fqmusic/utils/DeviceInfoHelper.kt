/*
 * Derives a short hexadecimal device ID from the Android secure ID and formats it for display.
 * Both display helpers call getDeviceId again, so the setting is read on every call.
 */
package com.ellatix.fqmusic.utils

import android.content.Context
import android.provider.Settings
import java.util.UUID

object DeviceInfoHelper {

    /**
     * 获取设备唯一ID（基于ANDROID_ID的MD5哈希）
     */
    fun getDeviceId(context: Context): String {
        return getStableDeviceId(context)
    }

    /**
     * 使用ANDROID_ID生成稳定设备ID（MD5哈希）
     */
    private fun getStableDeviceId(context: Context): String {
        // A missing ANDROID_ID falls back to the literal "unknown", so every such device gets the
        // same ID.
        val androidId = Settings.Secure.getString(
            context.contentResolver,
            Settings.Secure.ANDROID_ID
        ) ?: "unknown"

        // 对ANDROID_ID进行MD5哈希，生成稳定的ID
        val md5 = UUID.nameUUIDFromBytes(androidId.toByteArray()).toString()
        return md5.replace("-", "").take(15) // 去掉连字符后取前15个字符
    }


    /**
     * 获取设备ID的显示文本
     */
    fun getDeviceIdDisplayText(context: Context): String {
        val deviceId = getDeviceId(context)
        return "设备ID: $deviceId"
    }

    /**
     * 获取简短设备ID（用于显示）
     */
    fun getShortDeviceId(context: Context): String {
        val deviceId = getDeviceId(context)
        // IDs here are always 15 characters, so 0123456789abcde becomes 0123...bcde.
        return if (deviceId.length > 8) {
            "${deviceId.substring(0, 4)}...${deviceId.substring(deviceId.length - 4)}"
        } else {
            deviceId
        }
    }
}
