/*
 * Sends a device ID and feature name as a JSON POST to a fixed verification endpoint on the IO
 * dispatcher and parses the JSON reply into a Result wrapping AuthResult. checkMusicOnlineAuth
 * makes the network call and parses the reply. isMusicOnlineAllowed calls it with the default
 * feature and reduces the outcome to a Boolean. Each call opens its own connection, and no state
 * is kept between calls.
 */
package com.ellatix.fqmusic.utils

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

object OnlineAuthService {
    private const val TAG = "OnlineAuthService"
    // 服务器地址
    private const val API_URL = "https://auth.example/api/verify.php"
    
    /**
     * 检查音乐在线授权
     * @param context Android上下文
     * @param deviceId 设备ID
     * @param feature 功能名称，默认为 "music_online"
     * @return AuthResult 授权结果
     */
    suspend fun checkMusicOnlineAuth(
        context: Context,
        deviceId: String,
        feature: String = "music_online"
    ): Result<AuthResult> = withContext(Dispatchers.IO) {
        // Any exception thrown while connecting, writing, reading or parsing is caught here and
        // returned as Result.failure instead of being thrown to the caller.
        try {
            android.util.Log.d(TAG, "检查授权: deviceId=$deviceId, feature=$feature")
            
            val url = URL(API_URL)
            val connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            // Both timeouts are 10000 ms, so a stalled connect or read throws and ends in the
            // catch below.
            connection.connectTimeout = 10000
            connection.readTimeout = 10000
            connection.setRequestProperty("Content-Type", "application/json")
            // The package name, device ID and version name are sent as headers, and the JSON body
            // repeats the device ID.
            connection.setRequestProperty("X-App-Id", context.packageName)
            connection.setRequestProperty("X-Device-Id", deviceId)
            connection.setRequestProperty("X-App-Version", com.ellatix.fqmusic.utils.VersionHelper.getVersionName(context))
            connection.doOutput = true
            
            val jsonBody = JSONObject().apply {
                put("device_id", deviceId)
                put("feature", feature)
            }
            
            // The body is encoded as UTF-8, the Kotlin default for toByteArray(), and must be
            // written before responseCode is read.
            connection.outputStream.use { it.write(jsonBody.toString().toByteArray()); it.flush() }
            
            val responseCode = connection.responseCode
            android.util.Log.d(TAG, "响应码: $responseCode")
            
            // Only HTTP 200 is parsed; any other code, including other 2xx codes, becomes a
            // failure whose message carries the numeric code.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                val response = connection.inputStream.bufferedReader().use { it.readText() }
                android.util.Log.d(TAG, "响应: $response")
                
                val json = JSONObject(response)
                // Missing keys fall back to defaults, so a reply of {} gives success=false, an
                // empty message and null data, still wrapped in Result.success.
                val success = json.optBoolean("success", false)
                val message = json.optString("message", "")
                
                // data is built only when success is true and "data" is a JSON object. In it,
                // missing booleans default to false, a missing feature array becomes an empty list
                // and a missing deny_reason becomes null.
                val data = if (success) {
                    json.optJSONObject("data")?.let { dataObj ->
                        AuthData(
                            dataObj.optString("device_id", ""),
                            dataObj.optBoolean("music_online", false),
                            dataObj.optBoolean("is_authorized", false),
                            dataObj.optBoolean("auth_result", false),
                            dataObj.optBoolean("welfare_mode", false),
                            dataObj.optBoolean("feature_allowed", false),
                            dataObj.optJSONArray("available_features")?.let { array ->
                                (0 until array.length()).map { i -> array.optString(i) }
                            } ?: emptyList(),
                            dataObj.optString("deny_reason", null)
                        )
                    }
                } else null
                
                // A denied authorization still returns Result.success, so callers must inspect the
                // AuthResult fields rather than the Result.
                Result.success(AuthResult(success, message, data))
            } else {
                Result.failure(Exception("服务器错误: $responseCode"))
            }
        } catch (e: Exception) {
            android.util.Log.e(TAG, "检查授权失败", e)
            Result.failure(e)
        }
    }
    
    /**
     * 快速检查音乐在线是否可用
     * @param context Android上下文
     * @param deviceId 设备ID
     * @return Boolean 是否可用
     */
    suspend fun isMusicOnlineAllowed(context: Context, deviceId: String): Boolean {
        return try {
            val result = checkMusicOnlineAuth(context, deviceId)
            // The result is true only when the call succeeded, data exists and featureAllowed is
            // true. A failure, null data or a false flag all give false.
            result.getOrNull()?.data?.let { it.featureAllowed } ?: false
        } catch (e: Exception) {
            // checkMusicOnlineAuth already returns its errors as a Result, so this catch only
            // covers exceptions that still escape that call.
            false
        }
    }
}
