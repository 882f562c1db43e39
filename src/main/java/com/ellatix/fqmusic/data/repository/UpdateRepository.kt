/*
 * Checks for an app update and a popup notice in one request, preferring an in-memory result that
 * is under an hour old unless a refresh is forced. checkUpdate runs on the IO dispatcher and tries
 * each URL in turn through tryFetchFromUrl. tryFetchFromUrl performs the GET and picks the entries
 * that match this package. The last good result, its time and the URL that served it are shared
 * between calls. clearCache empties the result so the next check goes to the network.
 * openDownloadUrl hands a link to whatever app can view it.
 */
package com.ellatix.fqmusic.data.repository

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.util.Log
import com.google.gson.Gson
import com.ellatix.fqmusic.utils.VersionHelper
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 更新仓库 - 支持多线路备用
 * 支持：更新检查 + 弹窗配置（一次请求获取两个数据）
 * 线路：主域名(SSL) → 备用(SSL重试) → 本地缓存
 */
class UpdateRepository(private val context: Context) {

    companion object {
        /**
         * 60 × 60 × 1000 = 3,600,000 ms; a result fetched at time T is reused until T + 3,600,000.
         */
        private const val CACHE_TIME_MS = 60 * 60 * 1000L // 1小时缓存

        private val UPDATE_URLS = listOf(
            "https://update-server.example/tools/updates.json",   // 线路1: SSL主域名
            "https://update-server.example/tools/updates.json"    // 线路2: SSL备用（重试）
        )
    }

    private val gson = Gson()

    @Volatile
    private var cachedResult: UpdateCheckResult? = null

    @Volatile
    private var lastCheckTime: Long = 0

    @Volatile
    private var workingUrl: String? = null // 记录成功连接的URL

    private val appId: String
        get() = VersionHelper.getPackageName(context)

    private val currentVersion: String
        get() = VersionHelper.getVersionName(context)

    /**
     * 检测更新和弹窗
     * 优先使用缓存，缓存过期后才请求网络
     * 自动尝试多条线路
     */
    suspend fun checkUpdate(forceRefresh: Boolean = false): Result<UpdateCheckResult> =
        withContext(Dispatchers.IO) {
            val now = System.currentTimeMillis()
            val id = appId
            val version = currentVersion

            // 缓存有效期内直接返回缓存
            if (!forceRefresh && cachedResult != null && (now - lastCheckTime) < CACHE_TIME_MS) {
                Log.d("UpdateRepository", "使用缓存数据，当前版本: $version")
                return@withContext Result.success(cachedResult!!)
            }

            // 尝试多条线路
            val urlsToTry = if (workingUrl != null) {
                // The filter removes every entry equal to workingUrl, so the last successful URL
                // is tried first and appears only once in the list.
                listOf(workingUrl!!) + UPDATE_URLS.filter { it != workingUrl }
            } else {
                UPDATE_URLS
            }
            var lastError: Exception? = null

            for (url in urlsToTry) {
                try {
                    Log.d("UpdateRepository", "尝试连接: $url")
                    val result = tryFetchFromUrl(url, id, version)
                    workingUrl = url
                    cachedResult = result
                    // The start time captured before the request is stored, not the finish time,
                    // so the hour counts from when the check began.
                    lastCheckTime = now
                    Log.d("UpdateRepository", "成功获取更新数据: hasUpdate=${result.hasUpdate}, hasPopup=${result.popupConfig != null}")
                    return@withContext Result.success(result)
                } catch (e: Exception) {
                    Log.w("UpdateRepository", "URL失败: $url - ${e.message}")
                    lastError = e
                }
            }

            // 所有URL都失败，尝试使用缓存
            Log.e("UpdateRepository", "所有URL都失败", lastError)
            // After every URL fails, an expired cached result is still returned as a success
            // rather than an error.
            if (cachedResult != null) {
                Log.d("UpdateRepository", "网络失败，使用缓存")
                Result.success(cachedResult!!)
            } else {
                // lastError stays null only if there were no URLs to try.
                Result.failure(lastError ?: Exception("无法连接到更新服务器"))
            }
        }

    /**
     * 尝试从指定URL获取数据
     */
    private fun tryFetchFromUrl(urlString: String, appId: String, currentVersion: String): UpdateCheckResult {
        val connection = URL(urlString).openConnection() as HttpURLConnection

        // 设置超时时间
        connection.connectTimeout = 8000  // 8秒
        connection.readTimeout = 8000     // 8秒

        connection.apply {
            requestMethod = "GET"
            setRequestProperty("Accept", "application/json")
            setRequestProperty("User-Agent", "FQMusic-Android/${Build.VERSION.RELEASE}")
            setRequestProperty("X-App-Version", currentVersion)
            setRequestProperty("X-App-Id", appId)
            instanceFollowRedirects = true
        }

        // Reading responseCode sends the request and waits for the status, bounded by the 8-second
        // timeouts.
        val responseCode = connection.responseCode
        Log.d("UpdateRepository", "响应码: $responseCode")

        if (responseCode == HttpURLConnection.HTTP_OK) {
            val jsonString = connection.inputStream.bufferedReader().use { it.readText() }

            // Only the first 200 characters are logged, which keeps large JSON bodies out of the
            // log.
            Log.d("UpdateRepository", "收到响应: ${jsonString.take(200)}...")

            // 一次解析获取两个数据
            val response = try {
                gson.fromJson(jsonString, UpdateResponse::class.java)
            } catch (e: Exception) {
                Log.e("UpdateRepository", "JSON解析失败", e)
                throw e
            }

            // 提取弹窗配置
            val popupConfig = response.popupConfigs.find {
                it.appId == appId && it.show
            }
            if (popupConfig != null) {
                Log.d("UpdateRepository", "找到公告: ${popupConfig.title}")
            }

            // 提取更新信息
            val updateInfo = response.updates.find { it.appId == appId }
            if (updateInfo != null) {
                Log.d("UpdateRepository", "找到更新: v${updateInfo.version}")
            }

            // A matching update entry is still returned when it is not newer, but hasUpdate is
            // then false.
            return UpdateCheckResult(
                hasUpdate = updateInfo != null && VersionHelper.isNewerVersion(updateInfo.version, currentVersion),
                updateInfo = updateInfo,
                popupConfig = popupConfig,
                currentVersion = currentVersion
            )
        } else {
            // HTTP错误
            throw Exception("HTTP错误: $responseCode")
        }
    }

    /**
     * 清除缓存，下次检测时重新请求
     */
    fun clearCache() {
        cachedResult = null
        // Resetting the time along with the result ensures the cache check in checkUpdate fails on
        // the next call.
        lastCheckTime = 0
    }

    /**
     * 打开下载链接
     */
    fun openDownloadUrl(url: String): Boolean {
        return try {
            // Only spaces are percent-encoded; other characters are passed to Uri.parse unchanged.
            val cleanUrl = url.trim().replace(" ", "%20")
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(cleanUrl)).apply {
                // NEW_TASK is required when startActivity is called from a context that is not an
                // Activity.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
            true
        } catch (e: Exception) {
            Log.e("UpdateRepository", "打开下载链接失败", e)
            // Any failure, including no app able to handle the link, is reported as false instead
            // of being thrown.
            false
        }
    }
}
