/*
 * Client for a user-configured music source. setBaseUrl stores one shared base address, and every
 * request method appends a GET query to it: word, page and num for search, or id or mid plus
 * quality for details. Each request runs on the IO dispatcher with 10-second timeouts and parses
 * the JSON body with Gson into the model classes. Success needs both HTTP 200 and a JSON code
 * field of 200; other outcomes come back as Result.failure instead of being thrown. getPlayInfo
 * and getPlayUrl build on getSongDetail, retrying a fixed list of quality values until one returns
 * a non-empty url.
 */
package com.ellatix.fqmusic.data.network

import android.util.Log
import com.google.gson.GsonBuilder
import com.ellatix.fqmusic.data.model.OnlinePlayInfo
import com.ellatix.fqmusic.data.model.OnlineSearchResult
import com.ellatix.fqmusic.data.model.OnlineSongDetail
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 在线音乐API接口
 * 通过音源进行搜索和获取播放链接
 */
object OnlineMusicApi {
    
    // 默认音源地址（示例）
    const val DEFAULT_EXAMPLE_URL = "https://"
    
    // 音源基础地址（可自定义）
    private var customBaseUrl: String = ""
    
    /**
     * Lenient mode lets Gson accept slightly malformed JSON from the source. serializeNulls only
     * affects writing JSON, not the fromJson calls used here.
     */
    private val gson = GsonBuilder()
        .setLenient()
        .serializeNulls()
        .create()
    
    /**
     * 设置自定义音源地址
     */
    fun setBaseUrl(url: String) {
        customBaseUrl = url.trim().removeSuffix("/")
        Log.d("OnlineMusicApi", "音源地址已设置: $customBaseUrl")
    }
    
    /**
     * 获取当前音源地址
     */
    fun getBaseUrl(): String = customBaseUrl
    
    /**
     * 检查是否已配置音源
     */
    fun isConfigured(): Boolean = customBaseUrl.isNotBlank()
    
    /**
     * 构建API URL
     */
    private fun buildUrl(endpoint: String = ""): String {
        // Every caller here passes no endpoint, so query strings are appended directly to the
        // stored base address.
        return if (endpoint.isEmpty()) {
            customBaseUrl
        } else {
            "$customBaseUrl/$endpoint"
        }
    }
    
    /**
     * 搜索歌曲
     * @param keyword 搜索关键词
     * @param page 页码
     * @param num 每页数量
     * @return 搜索结果
     */
    suspend fun searchSongs(
        keyword: String,
        page: Int = 1,
        num: Int = 10
    ): Result<OnlineSearchResult> = withContext(Dispatchers.IO) {
        try {
            // Until setBaseUrl has stored a non-blank address, each request fails here without
            // touching the network.
            if (!isConfigured()) {
                return@withContext Result.failure(Exception("音源地址未配置"))
            }
            
            // Only the keyword needs encoding, because page and num are integers.
            val encodedKeyword = encodeKeyword(keyword)
            val url = "${buildUrl()}?word=$encodedKeyword&page=$page&num=$num"
            
            Log.d("OnlineMusicApi", "搜索URL: $url")
            
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            connection.connectTimeout = 10000
            connection.readTimeout = 10000
            connection.setRequestProperty("User-Agent", "FQMusic-Android")
            connection.setRequestProperty("Accept", "application/json")
            
            // Reading responseCode is what actually sends the request. Timeouts, unknown hosts and
            // similar I/O errors are thrown here and end up in the outer catch.
            val responseCode = connection.responseCode
            Log.d("OnlineMusicApi", "搜索响应码: $responseCode")
            
            if (responseCode == HttpURLConnection.HTTP_OK) {
                val response = connection.inputStream.bufferedReader().use { it.readText() }
                Log.d("OnlineMusicApi", "搜索响应内容: $response")
                
                // 检查响应是否为空
                if (response.isBlank()) {
                    return@withContext Result.failure(Exception("服务器返回空数据"))
                }
                
                try {
                    // The JSON code field is a separate status from the HTTP one. A 200 HTTP reply
                    // can still fail when the body reports another code.
                    val result = gson.fromJson(response, OnlineSearchResult::class.java)
                    // 检查业务状态码
                    if (result.code == 200) {
                        Result.success(result)
                    } else {
                        // The server's message becomes the failure text, with a fixed fallback
                        // when the message is null.
                        Result.failure(Exception(result.message ?: "未知错误"))
                    }
                } catch (e: Exception) {
                    Log.e("OnlineMusicApi", "Gson解析失败", e)
                    // Rethrowing passes the parse error to the outer catch, which logs it a second
                    // time and wraps it in Result.failure. A malformed body therefore never
                    // escapes this method as an exception.
                    throw e
                }
            } else {
                Result.failure(Exception("服务器错误: $responseCode"))
            }
        } catch (e: Exception) {
            Log.e("OnlineMusicApi", "搜索请求失败", e)
            Result.failure(e)
        }
    }
    
    /**
     * 获取歌曲详情和播放链接
     * @param songId 歌曲ID
     * @param quality 音质
     * @return 歌曲详情
     */
    suspend fun getSongDetail(
        songId: Long,
        quality: Int = 6
    ): Result<OnlineSongDetail> = withContext(Dispatchers.IO) {
        try {
            if (!isConfigured()) {
                return@withContext Result.failure(Exception("音源地址未配置"))
            }
            
            // songId and quality are numbers, so they go into the query without encoding.
            val url = "${buildUrl()}?id=$songId&quality=$quality"
            Log.d("OnlineMusicApi", "获取详情URL: $url")
            
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            connection.connectTimeout = 10000
            connection.readTimeout = 10000
            connection.setRequestProperty("User-Agent", "FQMusic-Android")
            connection.setRequestProperty("Accept", "application/json")
            
            val responseCode = connection.responseCode
            Log.d("OnlineMusicApi", "详情响应码: $responseCode")
            
            if (responseCode == HttpURLConnection.HTTP_OK) {
                val response = connection.inputStream.bufferedReader().use { it.readText() }
                Log.d("OnlineMusicApi", "详情响应: $response")
                
                try {
                    val result = gson.fromJson(response, OnlineSongDetail::class.java)
                    if (result.code == 200) {
                        Result.success(result)
                    } else {
                        Result.failure(Exception(result.message ?: "获取详情失败"))
                    }
                } catch (e: Exception) {
                    Log.e("OnlineMusicApi", "详情解析失败", e)
                    throw e
                }
            } else {
                Result.failure(Exception("服务器错误: $responseCode"))
            }
        } catch (e: Exception) {
            Log.e("OnlineMusicApi", "获取详情请求失败", e)
            Result.failure(e)
        }
    }
    
    /**
     * 通过MID获取歌曲详情
     * @param mid 歌曲MID
     * @param quality 音质
     * @return 歌曲详情
     */
    suspend fun getSongDetailByMid(
        mid: String,
        quality: Int = 6
    ): Result<OnlineSongDetail> = withContext(Dispatchers.IO) {
        try {
            if (!isConfigured()) {
                return@withContext Result.failure(Exception("音源地址未配置"))
            }
            
            val url = "${buildUrl()}?mid=$mid&quality=$quality"
            Log.d("OnlineMusicApi", "通过MID获取详情URL: $url")
            
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            connection.connectTimeout = 10000
            connection.readTimeout = 10000
            connection.setRequestProperty("User-Agent", "FQMusic-Android")
            connection.setRequestProperty("Accept", "application/json")
            
            val responseCode = connection.responseCode
            
            // This variant parses without its own try block or logging. A parse error is still
            // turned into Result.failure by the outer catch.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                val response = connection.inputStream.bufferedReader().use { it.readText() }
                val result = gson.fromJson(response, OnlineSongDetail::class.java)
                if (result.code == 200) {
                    Result.success(result)
                } else {
                    Result.failure(Exception(result.message ?: "获取详情失败"))
                }
            } else {
                Result.failure(Exception("服务器错误: $responseCode"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
    
    /**
     * 获取播放链接
     * 依次尝试多个音质，返回第一个可用的链接
     */
    suspend fun getPlayInfo(songId: Long): Result<OnlinePlayInfo> = withContext(Dispatchers.IO) {
        // 尝试不同音质
        val qualities = listOf(6, 8, 14)
        
        // Qualities are tried in the order 6, 8, 14. The first response that carries a non-empty
        // url is returned, and later qualities are not requested.
        for (quality in qualities) {
            try {
                // getSongDetail already reports network and parse errors as a failed Result, so
                // those cases skip to the next quality without reaching the catch below.
                val result = getSongDetail(songId, quality)
                if (result.isSuccess) {
                    val detail = result.getOrNull()
                    if (detail?.data?.url != null && detail.data.url.isNotEmpty()) {
                        Log.d("OnlineMusicApi", "成功获取播放链接，音质: $quality, URL: ${detail.data.url}")
                        // The interval string is converted to milliseconds and the size string to
                        // bytes. The quality field is passed on as the server reports it, which
                        // may differ from the value that was requested.
                        return@withContext Result.success(
                            OnlinePlayInfo(
                                songId = detail.data.id,
                                mid = detail.data.mid,
                                title = detail.data.song,
                                artist = detail.data.singer,
                                album = detail.data.album,
                                cover = detail.data.cover,
                                url = detail.data.url,
                                duration = parseDuration(detail.data.interval),
                                quality = detail.data.quality,
                                fileSize = parseFileSize(detail.data.size)
                            )
                        )
                    }
                }
            } catch (e: Exception) {
                Log.e("OnlineMusicApi", "获取音质 $quality 失败", e)
            }
        }
        
        // This is reached only after all three qualities have failed or returned an empty url.
        Result.failure(Exception("无法获取可用的播放链接"))
    }
    
    /**
     * 仅获取播放URL（简化版）
     */
    suspend fun getPlayUrl(songId: Long): String? {
        // 尝试不同音质
        val qualities = listOf(6, 8, 10)
        
        // This variant tries 6, 8, 10 and returns null instead of a failure Result. It does not
        // switch dispatchers itself, because each getSongDetail call moves to IO on its own.
        for (quality in qualities) {
            try {
                val result = getSongDetail(songId, quality)
                if (result.isSuccess) {
                    val url = result.getOrNull()?.data?.url
                    if (!url.isNullOrEmpty()) {
                        Log.d("OnlineMusicApi", "成功获取播放URL，音质: $quality")
                        return url
                    }
                }
            } catch (e: Exception) {
                continue
            }
        }
        return null
    }
    
    /**
     * URL编码关键词
     */
    private fun encodeKeyword(keyword: String): String {
        // Form encoding in UTF-8 turns spaces into "+" and non-ASCII characters into
        // percent-escaped bytes.
        return URLEncoder.encode(keyword, "UTF-8")
    }
    
    /**
     * 解析时长字符串（如 "04:16"）为毫秒
     */
    private fun parseDuration(interval: String): Long {
        return try {
            // Both "04:16" and "4分16秒" become two parts, 4 and 16, giving (4*60+16)*1000 = 256000
            // ms. Any other shape returns 0, and so does a non-numeric part, through the catch.
            val parts = interval.replace("分", ":").replace("秒", "").split(":")
            if (parts.size == 2) {
                val min = parts[0].toLong()
                val sec = parts[1].toLong()
                (min * 60 + sec) * 1000
            } else {
                0
            }
        } catch (e: Exception) {
            0
        }
    }
    
    /**
     * 解析文件大小字符串（如 "6.08MB"）为字节
     */
    private fun parseFileSize(sizeStr: String?): Long? {
        // A missing or blank size yields null, so the caller gets no file size instead of a zero.
        if (sizeStr.isNullOrBlank()) return null
        return try {
            val numStr = sizeStr.replace("MB", "").trim()
            val num = numStr.toDouble() * 1024 * 1024
            num.toLong()
        } catch (e: Exception) {
            null
        }
    }
}
