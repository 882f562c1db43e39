/*
 * Fetches LRC lyric text from a "lyric" endpoint appended to the base URL held by OnlineMusicApi,
 * by numeric song ID or by string MID. Each public call switches to the IO dispatcher, builds a
 * GET URL through buildLyricUrl, opens an HttpURLConnection and parses the JSON body with the
 * shared Gson into OnlineLyricResponse. Success carries the non-blank lrc string. A blank base
 * URL, a non-200 HTTP status, a body code other than 200 or a blank lrc each become a failure, and
 * thrown exceptions are logged and wrapped rather than rethrown.
 */
package com.ellatix.fqmusic.data.network

import android.util.Log
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.ellatix.fqmusic.data.model.OnlineLyricResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * Online lyric API service.
 * Same base URL as OnlineMusicApi, different endpoint: /lyric
 */
object OnlineLyricApi {

    private const val LYRIC_ENDPOINT = "lyric"

    /**
     * Lenient parsing tolerates slightly malformed JSON; serializeNulls only affects
     * serialization, so parsing here does not depend on it.
     */
    internal val gson: Gson = GsonBuilder()
        .setLenient()
        .serializeNulls()
        .create()

    internal fun buildLyricUrl(): String {
        val baseUrl = OnlineMusicApi.getBaseUrl()
        if (baseUrl.isBlank()) return ""
        return "$baseUrl/$LYRIC_ENDPOINT"
    }

    /**
     * Get lyric by song ID.
     * GET lyric?id={songId}
     */
    suspend fun getLyricBySongId(songId: Long): Result<String> =
        withContext(Dispatchers.IO) {
        try {
            // The base URL is checked here as well as in buildLyricUrl, so a missing base URL
            // fails with a message instead of producing a bare "?id=5" URL.
            val baseUrl = OnlineMusicApi.getBaseUrl()
            if (baseUrl.isBlank()) {
                return@withContext Result.failure(Exception("音源地址未配置"))
            }

            // A Long needs no encoding; for example, songId 123 yields ".../lyric?id=123".
            val urlString = "${buildLyricUrl()}?id=$songId"
            Log.d("OnlineLyricApi", "获取歌词URL: $urlString")

            val url = URL(urlString)
            val connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            // Both timeouts are in milliseconds, so a stalled connect or read throws after 10
            // seconds, and the catch below turns that into a failure.
            connection.connectTimeout = 10000
            connection.readTimeout = 10000
            connection.setRequestProperty("User-Agent", "FQMusic-Android")
            connection.setRequestProperty("Accept", "application/json")

            val responseCode = connection.responseCode
            if (responseCode == HttpURLConnection.HTTP_OK) {
                // use closes the reader after the whole body has been read into one string.
                val response = connection.inputStream.bufferedReader().use { it.readText() }

                if (response.isNotBlank()) {
                    Log.d("OnlineLyricApi", "歌词原始响应: $response")
                    val lyricResponse = gson.fromJson(response, OnlineLyricResponse::class.java)

                    // The body's own code field decides success separately from the HTTP status,
                    // and only 200 is accepted.
                    if (lyricResponse.code == 200) {
                        val lrc = lyricResponse.data.lrc
                        if (lrc.isNotBlank()) {
                            Result.success(lrc)
                        } else {
                            Result.failure(Exception("歌词内容为空"))
                        }
                    } else {
                        // The server's message is used when it is present; otherwise a generic
                        // text is used.
                        Result.failure(Exception(lyricResponse.message ?: "获取歌词失败"))
                    }
                } else {
                    Result.failure(Exception("服务器返回空数据"))
                }
            } else {
                Result.failure(Exception("服务器错误: $responseCode"))
            }
        } catch (e: Exception) {
            Log.e("OnlineLyricApi", "获取歌词请求失败", e)
            // Any exception, including URL, IO or JSON syntax errors, is returned as the failure
            // instead of propagating to the caller's coroutine.
            Result.failure(e)
        }
    }

    /**
     * Get lyric by MID.
     * GET lyric?mid={mid}
     */
    suspend fun getLyricByMid(mid: String): Result<String> =
        withContext(Dispatchers.IO) {
        try {
            val baseUrl = OnlineMusicApi.getBaseUrl()
            if (baseUrl.isBlank()) {
                return@withContext Result.failure(Exception("音源地址未配置"))
            }

            // The MID is form-encoded as UTF-8 so that spaces or "&" cannot break the query; for
            // example, "a b" becomes "a+b".
            val urlString = "${buildLyricUrl()}?mid=${URLEncoder.encode(mid, "UTF-8")}"
            Log.d("OnlineLyricApi", "通过MID获取歌词URL: $urlString")

            val url = URL(urlString)
            val connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            connection.connectTimeout = 10000
            connection.readTimeout = 10000
            connection.setRequestProperty("User-Agent", "FQMusic-Android")
            connection.setRequestProperty("Accept", "application/json")

            // Reading responseCode sends the request and blocks until the status line arrives.
            val responseCode = connection.responseCode
            if (responseCode == HttpURLConnection.HTTP_OK) {
                val response = connection.inputStream.bufferedReader().use { it.readText() }
                val lyricResponse = gson.fromJson(response, OnlineLyricResponse::class.java)

                if (lyricResponse.code == 200) {
                    val lrc = lyricResponse.data.lrc
                    if (lrc.isNotBlank()) {
                        Result.success(lrc)
                    } else {
                        Result.failure(Exception("歌词内容为空"))
                    }
                } else {
                    Result.failure(Exception(lyricResponse.message ?: "获取歌词失败"))
                }
            } else {
                Result.failure(Exception("服务器错误: $responseCode"))
            }
        } catch (e: Exception) {
            Log.e("OnlineLyricApi", "通过MID获取歌词失败", e)
            Result.failure(e)
        }
    }
}
