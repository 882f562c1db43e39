/*
 * Loads a song's lyric, either by parsing the local file at its path or by fetching text online by
 * song id through a persistent cache. It publishes the lyric, a loading flag and an error message
 * as state flows. The singleton keeps an in-memory map of parsed lyrics by song id and a set of
 * ids being loaded. loadLyric and preloadLyric both mark ids in that set, so a loadLyric call for
 * an id already in flight polls the map instead of loading again. getCurrentLyricLine reads the
 * published lyric to pick the line for a playback position.
 */
package com.ellatix.fqmusic.utils

import android.util.Log
import com.ellatix.fqmusic.data.cache.LyricCacheManager
import com.ellatix.fqmusic.data.model.Lyric
import com.ellatix.fqmusic.data.model.SongModel
import com.ellatix.fqmusic.data.network.OnlineLyricApi
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext

object LyricService {

    /**
     * Checked only at the start of loadLyric, preloadLyric, reloadLyric and getCurrentLyricLine,
     * so switching it does not stop a load already running.
     */
    private var isAppInBackground = false

    /**
     * Entering background clears the published lyric and error but keeps the memory cache, so
     * cached lyrics are served again without reparsing.
     */
    fun setAppInBackground(inBackground: Boolean) {
        isAppInBackground = inBackground
        if (inBackground) {
            clear()
        }
    }

    private val _currentLyric = MutableStateFlow<Lyric?>(null)
    val currentLyric: StateFlow<Lyric?> = _currentLyric.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    // 歌词内存缓存：避免重复解析
    private val lyricMemoryCache = ConcurrentHashMap<Long, Lyric>()

    // 当前正在加载的歌曲ID，防止重复加载
    private val loadingSongs = ConcurrentHashMap.newKeySet<Long>()

    /**
     * Checks run in a fixed order: the background flag, the song, the memory map, the in-flight
     * wait and then a fresh load. It returns null for background, a null song, no lyric found, a
     * wait timeout or an exception.
     */
    suspend fun loadLyric(song: SongModel?): Lyric? = withContext(Dispatchers.IO) {
        // 如果应用在后台，不加载歌词
        if (isAppInBackground) {
            clear()
            return@withContext null
        }

        if (song == null) {
            clear()
            return@withContext null
        }

        // 检查内存缓存
        val cachedLyric = lyricMemoryCache[song.id]
        if (cachedLyric != null) {
            Log.d("LyricService", "从内存缓存获取歌词: ${song.title}")
            _currentLyric.value = cachedLyric
            return@withContext cachedLyric
        }

        // 检查是否正在加载
        if (loadingSongs.contains(song.id)) {
            Log.d("LyricService", "歌词正在加载中，等待: ${song.title}")
            // 等待加载完成
            var attempts = 0
            // 30 rounds of 100 ms give about 3 seconds. If the other load finds no lyric, nothing
            // reaches the map, so this waits the full time and returns null.
            while (attempts < 30) { // 最多等待3秒
                delay(100)
                val cached = lyricMemoryCache[song.id]
                if (cached != null) {
                    _currentLyric.value = cached
                    return@withContext cached
                }
                attempts++
            }
            // The previous song's lyric is not left on screen for this one.
            _currentLyric.value = null
            return@withContext null
        }

        // Marking the id makes later calls for the same song wait above rather than load in
        // parallel.
        loadingSongs.add(song.id)
        _isLoading.value = true
        _error.value = null

        try {
            Log.d("LyricService", "开始加载歌词: ${song.title}")

            // 判断是本地歌曲还是在线歌曲
            val isOnline = song.uri.startsWith("http://") || song.uri.startsWith("https://") ||
                    song.path.startsWith("http://") || song.path.startsWith("https://")

            val lyric = if (isOnline) {
                loadOnlineLyric(song)
            } else {
                loadLocalLyric(song)
            }

            // 缓存歌词
            if (lyric != null) {
                // Only non-null results are stored, so a song without a lyric is loaded again on
                // every call.
                lyricMemoryCache[song.id] = lyric
            }
            loadingSongs.remove(song.id)

            _currentLyric.value = lyric
            return@withContext lyric

        } catch (e: Exception) {
            e.printStackTrace()
            _error.value = "歌词加载失败: ${e.message}"
            _currentLyric.value = null
            loadingSongs.remove(song.id)
            return@withContext null
        } finally {
            // Runs on every exit from the try. The early returns above it never set the flag to
            // true.
            _isLoading.value = false
        }
    }

    private suspend fun loadLocalLyric(song: SongModel): Lyric? {
        Log.d("LyricService", "加载本地歌词: ${song.title}")

        return withContext(Dispatchers.IO) {
            // An empty parse becomes null, so callers never receive a lyric with no lines.
            val lyric = LyricParser.parseFromSong(song.path)
            if (lyric.lines.isNotEmpty()) {
                lyric
            } else {
                null
            }
        }
    }

    private suspend fun loadOnlineLyric(song: SongModel): Lyric? {
        Log.d("LyricService", "加载在线歌词: ${song.title} (ID: ${song.id})")

        // 1. 检查缓存
        val cachedLyric = LyricCacheManager.getCachedLyric(song.id)
        // The persistent cache is consulted before any network request.
        if (cachedLyric != null) {
            Log.d("LyricService", "从缓存获取在线歌词成功")
            return cachedLyric
        }

        Log.d("LyricService", "缓存未命中，从网络获取歌词")

        // 2. 从网络获取歌词
        val lyricResult = OnlineLyricApi.getLyricBySongId(song.id)

        // The returns inside the lambdas leave loadOnlineLyric itself, which Kotlin allows because
        // fold is inline. The value of fold is unused.
        lyricResult.fold(
            onSuccess = { lyricContent ->
                val lyric = LyricParser.parseLyricText(lyricContent)

                if (lyric.lines.isNotEmpty()) {
                    // 3. 缓存歌词
                    LyricCacheManager.cacheLyric(song.id, lyric)
                    return lyric
                } else {
                    return null
                }
            },
            onFailure = { error ->
                Log.e("LyricService", "网络获取歌词失败", error)
                return null
            }
        )
    }

    /**
     * Relies on lines being in ascending time: the last line whose time is not after position
     * wins. For example, times 0, 5000 and 9000 with position 6000 give the 5000 line, and a
     * position before the first line gives null.
     */
    fun getCurrentLyricLine(position: Long): Lyric.LyricLine? {
        if (isAppInBackground) {
            return null
        }
        val lyric = _currentLyric.value ?: return null

        // 找到对应的歌词行
        var currentLine: Lyric.LyricLine? = null

        for (line in lyric.lines) {
            if (line.time > position) {
                break
            }
            currentLine = line
        }

        return currentLine
    }

    // 预加载歌词
    suspend fun preloadLyric(songId: Long) {
        if (isAppInBackground) {
            return
        }
        // 如果已经在缓存中或正在加载，跳过
        if (lyricMemoryCache.containsKey(songId) || loadingSongs.contains(songId)) {
            return
        }

        // While marked, a concurrent loadLyric for this id waits up to 3 seconds for this
        // preload's map write. Unlike loadLyric, this path never looks at the song's uri or path.
        loadingSongs.add(songId)

        try {
            // 检查缓存
            if (LyricCacheManager.hasCachedLyric(songId)) {
                // Into memory too, where a loadLyric waiting on this preload looks for it.
                LyricCacheManager.getCachedLyric(songId)?.let { lyricMemoryCache[songId] = it }
                return
            }

            // 从网络获取并缓存
            withContext(Dispatchers.IO) {
                val lyricResult = OnlineLyricApi.getLyricBySongId(songId)
                if (lyricResult.isSuccess) {
                    val lyric = LyricParser.parseLyricText(lyricResult.getOrNull()!!)
                    // A failed fetch or an empty parse leaves both caches untouched.
                    if (lyric.lines.isNotEmpty()) {
                        LyricCacheManager.cacheLyric(songId, lyric)
                        lyricMemoryCache[songId] = lyric
                    }
                }
            }
        } finally {
            // Runs on every exit, including the early return after a persistent-cache hit.
            loadingSongs.remove(songId)
        }
    }

    // 强制重新加载
    suspend fun reloadLyric(song: SongModel?): Lyric? {
        if (isAppInBackground) {
            return null
        }
        if (song == null) return null

        // 从内存缓存中移除
        lyricMemoryCache.remove(song.id)

        // Only the memory entry was dropped, so an online song is still served from the persistent
        // cache and is reparsed but not refetched.
        return loadLyric(song)
    }

    fun clear() {
        _currentLyric.value = null
        _error.value = null
    }

    fun clearAllCache() {
        lyricMemoryCache.clear()
        // Emptying the set lets a load that is still running be started again for the same id.
        loadingSongs.clear()
        _currentLyric.value = null
        _error.value = null
    }

    fun clearCache(songId: Long) {
        // Only the memory map is touched. The persistent cache keeps the lyric.
        lyricMemoryCache.remove(songId)
    }

    // 获取缓存数量
    fun getCacheSize(): Int {
        return lyricMemoryCache.size
    }
}
