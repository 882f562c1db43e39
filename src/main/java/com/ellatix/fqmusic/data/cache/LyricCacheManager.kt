/*
 * Caches Lyric objects per song id in two tiers: a concurrent in-memory map, and one Gson JSON
 * file per song in a lyrics_v2 folder under the app cache directory. init must run first, because
 * it assigns the lateinit prefs and folder that every other method reads. Each write fills the map
 * and the file, then rebuilds a SharedPreferences index that maps song id to file modification
 * time. Reads try memory first and then the file, judging the file's age by its modification time.
 */
package com.ellatix.fqmusic.data.cache

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.ellatix.fqmusic.data.model.Lyric
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 基于 SharedPreferences + 文件缓存的歌词缓存
 * 优化内容：
 * 1. 内存缓存
 * 2. 文件缓存持久化
 * 3. 缓存过期机制（7天）
 */
object LyricCacheManager {
    private const val PREFS_NAME = "lyric_cache_v2"
    private const val KEY_LYRIC_INDEX = "lyric_index"
    /**
     * Seven days is 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms, and a file older than this counts as
     * expired on read.
     */
    private const val CACHE_EXPIRY_MS = 7 * 24 * 60 * 60 * 1000L

    private lateinit var prefs: SharedPreferences
    private lateinit var lyricCacheDir: File
    private val gson = Gson()

    /**
     * Entries here carry no age, so once a lyric is in memory it is served until a clear call,
     * whatever its file's age.
     */
    private val lyricMemoryCache = ConcurrentHashMap<Long, Lyric>()

    fun init(context: Context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        lyricCacheDir = File(context.cacheDir, "lyrics_v2")
        if (!lyricCacheDir.exists()) {
            lyricCacheDir.mkdirs()
        }
        loadIndex()
    }

    /**
     * A parse failure is caught and printed, so init still finishes.
     */
    private fun loadIndex() {
        try {
            val indexJson = prefs.getString(KEY_LYRIC_INDEX, null)
            if (!indexJson.isNullOrBlank()) {
                val type = object : TypeToken<Map<Long, Long>>() {}.type
                val index: Map<Long, Long> = gson.fromJson(indexJson, type)
                Log.d("LyricCacheManager", "加载歌词索引，共 ${index.size} 条")
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Rebuilds the whole index from the folder listing instead of updating one entry, and leaves
     * out names that don't parse to an id.
     */
    private fun saveIndex() {
        try {
            val index = mutableMapOf<Long, Long>()
            lyricCacheDir.listFiles()?.forEach { file ->
                extractSongIdFromFileName(file.name)?.let { songId ->
                    index[songId] = file.lastModified()
                }
            }
            val json = gson.toJson(index)
            prefs.edit().putString(KEY_LYRIC_INDEX, json).apply()
            Log.d("LyricCacheManager", "保存歌词索引，共 ${index.size} 条")
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * For example, "lyric_42.json" gives 42, while "notes.txt" makes toLongOrNull return null.
     */
    private fun extractSongIdFromFileName(fileName: String): Long? {
        return try {
            fileName.removePrefix("lyric_").removeSuffix(".json").toLongOrNull()
        } catch (e: Exception) {
            null
        }
    }

    private fun getLyricFileName(songId: Long): String = "lyric_$songId.json"

    suspend fun cacheLyric(songId: Long, lyric: Lyric) {
        withContext(Dispatchers.IO) {
            try {
                // The memory entry is set before the file write, so it stays even if the write
                // then fails.
                lyricMemoryCache[songId] = lyric
                val cacheFile = File(lyricCacheDir, getLyricFileName(songId))
                cacheFile.writeText(gson.toJson(lyric))
                saveIndex()
                Log.d("LyricCacheManager", "歌词缓存成功: songId=$songId")
            } catch (e: Exception) {
                Log.e("LyricCacheManager", "缓存歌词失败 songId=$songId", e)
            }
        }
    }

    suspend fun getCachedLyric(songId: Long): Lyric? {
        return withContext(Dispatchers.IO) {
            lyricMemoryCache[songId]?.let {
                Log.d("LyricCacheManager", "从内存缓存获取歌词: $songId")
                return@withContext it
            }

            try {
                val cacheFile = File(lyricCacheDir, getLyricFileName(songId))
                if (cacheFile.exists()) {
                    // cacheLyric refreshes lastModified on every rewrite, which restarts the age;
                    // a file exactly 604,800,000 ms old still counts as valid here and in
                    // hasCachedLyric.
                    val age = System.currentTimeMillis() - cacheFile.lastModified()
                    if (age > CACHE_EXPIRY_MS) {
                        // The expired file is deleted, but the index is not rebuilt here.
                        cacheFile.delete()
                        Log.d("LyricCacheManager", "歌词缓存已过期: $songId")
                        return@withContext null
                    }

                    val lyric = gson.fromJson(cacheFile.readText(), Lyric::class.java)
                    // Puts the parsed lyric in memory so later calls skip the disk.
                    lyricMemoryCache[songId] = lyric
                    Log.d("LyricCacheManager", "从文件缓存获取歌词: $songId")
                    return@withContext lyric
                }
            } catch (e: Exception) {
                Log.e("LyricCacheManager", "读取缓存歌词失败 songId=$songId", e)
            }

            null
        }
    }

    /**
     * Applies the same memory-then-age test as getCachedLyric but never parses or deletes the
     * file, so an unreadable file still reports true.
     */
    suspend fun hasCachedLyric(songId: Long): Boolean {
        return withContext(Dispatchers.IO) {
            if (lyricMemoryCache.containsKey(songId)) return@withContext true
            val cacheFile = File(lyricCacheDir, getLyricFileName(songId))
            cacheFile.exists() && System.currentTimeMillis() - cacheFile.lastModified() <= CACHE_EXPIRY_MS
        }
    }

    /**
     * Deletes only the folder's direct entries, whereas clearAll removes the folder recursively
     * and recreates it.
     */
    fun clearCache() {
        try {
            lyricCacheDir.listFiles()?.forEach { file ->
                file.delete()
            }
            lyricMemoryCache.clear()
            prefs.edit().remove(KEY_LYRIC_INDEX).apply()
            Log.d("LyricCacheManager", "所有歌词缓存已清除")
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun clearAll() {
        try {
            lyricCacheDir.deleteRecursively()
            lyricCacheDir.mkdirs()
            lyricMemoryCache.clear()
            prefs.edit().remove(KEY_LYRIC_INDEX).apply()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Counts every entry in the folder, including expired files that have not been read yet.
     */
    fun getCacheSize(): Int {
        return try {
            lyricCacheDir.listFiles()?.size ?: 0
        } catch (e: Exception) {
            0
        }
    }
}
