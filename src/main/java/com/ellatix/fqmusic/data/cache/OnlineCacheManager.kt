/*
 * Caches OnlinePlayInfo and SongModel objects per song id in two concurrent maps, mirrored to
 * SharedPreferences as two Gson JSON strings. init must run before any write, since it assigns the
 * lateinit prefs and loads both maps from disk, while reads consult only memory. Each write
 * updates one map and then reserializes both whole maps.
 */
package com.ellatix.fqmusic.data.cache

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.ellatix.fqmusic.data.model.OnlinePlayInfo
import com.ellatix.fqmusic.data.model.SongModel
import java.util.concurrent.ConcurrentHashMap

/**
 * 基于 SharedPreferences 的在线歌曲播放信息缓存
 * 优化内容：
 * 1. 内存缓存 + SharedPreferences 双层缓存
 * 2. 支持 SongModel 列表缓存
 */
object OnlineCacheManager {
    private const val PREFS_NAME = "online_cache"
    private const val KEY_PLAY_INFO = "play_info_cache"
    private const val KEY_SONG_MODEL = "song_model_cache"
    private const val CACHE_EXPIRY_MS = 24 * 60 * 60 * 1000L

    private lateinit var prefs: SharedPreferences
    private val gson = Gson()

    private val playInfoMemoryCache = ConcurrentHashMap<Long, OnlinePlayInfo>()
    private val songModelMemoryCache = ConcurrentHashMap<Long, SongModel>()

    fun init(context: Context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        loadFromDisk()
    }

    /**
     * The TypeToken lets Gson turn the string JSON keys back into Long keys; one try covers both
     * maps, so a failure parsing play info also skips loading song models.
     */
    private fun loadFromDisk() {
        try {
            val playInfoJson = prefs.getString(KEY_PLAY_INFO, null)
            if (!playInfoJson.isNullOrBlank()) {
                val type = object : TypeToken<Map<Long, OnlinePlayInfo>>() {}.type
                val cache: Map<Long, OnlinePlayInfo> = gson.fromJson(playInfoJson, type)
                playInfoMemoryCache.putAll(cache)
            }

            val songModelJson = prefs.getString(KEY_SONG_MODEL, null)
            if (!songModelJson.isNullOrBlank()) {
                val type = object : TypeToken<Map<Long, SongModel>>() {}.type
                val cache: Map<Long, SongModel> = gson.fromJson(songModelJson, type)
                songModelMemoryCache.putAll(cache)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Each map is written as a full toMap snapshot through its own apply call.
     */
    private fun saveToDisk() {
        try {
            val playInfoMap = playInfoMemoryCache.toMap()
            val playInfoJson = gson.toJson(playInfoMap)
            prefs.edit().putString(KEY_PLAY_INFO, playInfoJson).apply()

            val songModelMap = songModelMemoryCache.toMap()
            val songModelJson = gson.toJson(songModelMap)
            prefs.edit().putString(KEY_SONG_MODEL, songModelJson).apply()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun cachePlayInfo(songId: Long, playInfo: OnlinePlayInfo) {
        playInfoMemoryCache[songId] = playInfo
        saveToDisk()
    }

    fun getCachedPlayInfo(songId: Long): OnlinePlayInfo? {
        return playInfoMemoryCache[songId]
    }

    fun cacheSongModel(songId: Long, songModel: SongModel) {
        songModelMemoryCache[songId] = songModel
        saveToDisk()
    }

    fun getCachedSongModel(songId: Long): SongModel? {
        return songModelMemoryCache[songId]
    }

    /**
     * Keys by song.id, so a later duplicate overwrites an earlier one, and the disk save runs once
     * after the loop, even for an empty list.
     */
    fun cacheSongModels(songs: List<SongModel>) {
        songs.forEach { song ->
            songModelMemoryCache[song.id] = song
        }
        saveToDisk()
    }

    /**
     * After saveToDisk stores the empty maps, both keys are removed outright.
     */
    fun clearCache() {
        playInfoMemoryCache.clear()
        songModelMemoryCache.clear()
        saveToDisk()
        prefs.edit().remove(KEY_PLAY_INFO).remove(KEY_SONG_MODEL).apply()
    }

    /**
     * A song held in both maps is counted twice.
     */
    fun getCacheSize(): Int {
        return playInfoMemoryCache.size + songModelMemoryCache.size
    }
}
