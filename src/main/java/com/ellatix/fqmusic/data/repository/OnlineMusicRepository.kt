/*
 * Searches online songs, fetches play info and lyrics through OnlineMusicApi and OnlineLyricApi,
 * and turns results into playable SongModel objects. Search state is published as read-only
 * StateFlows that only search and clearSearch write. getPlayInfo and preloadPlayInfo share
 * playInfoCache and store only results whose playUrl is not blank. toSongModel calls the API
 * itself and fills its own songModelCache. The background flag set by setAppInBackground is read
 * only by preloadPlayInfo, and clearCache empties both caches without touching search state.
 */
package com.ellatix.fqmusic.data.repository

import android.util.Log
import com.ellatix.fqmusic.data.model.OnlinePlayInfo
import com.ellatix.fqmusic.data.model.OnlineSong
import com.ellatix.fqmusic.data.model.OnlineSongDetail
import com.ellatix.fqmusic.data.model.SongModel
import com.ellatix.fqmusic.data.network.OnlineLyricApi
import com.ellatix.fqmusic.data.network.OnlineMusicApi
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext

/**
 * 在线音乐仓库
 * 负责在线音乐的数据获取和缓存
 */
class OnlineMusicRepository {

    // 是否应用在后台
    private var isAppInBackground = false

    // 前台时预加载的限制
    private val PRELOAD_LIMIT_FOREGROUND = 10
    // 后台时预加载的限制
    private val PRELOAD_LIMIT_BACKGROUND = 3
    
    // 设置后台状态
    fun setAppInBackground(inBackground: Boolean) {
        // Read only by preloadPlayInfo, which skips all preloading while this is true.
        isAppInBackground = inBackground
        Log.d("OnlineMusicRepository", "后台状态: $inBackground")
    }
    
    // 搜索结果
    private val _searchResults = MutableStateFlow<List<OnlineSong>>(emptyList())
    val searchResults: StateFlow<List<OnlineSong>> = _searchResults.asStateFlow()

    // 搜索状态
    private val _isSearching = MutableStateFlow(false)
    val isSearching: StateFlow<Boolean> = _isSearching.asStateFlow()

    // 错误信息
    private val _searchError = MutableStateFlow<String?>(null)
    val searchError: StateFlow<String?> = _searchError.asStateFlow()
    
    // 当前页
    private val _currentPage = MutableStateFlow(1)
    val currentPage: StateFlow<Int> = _currentPage.asStateFlow()
    
    // 总结果数
    private val _totalResults = MutableStateFlow(0)
    val totalResults: StateFlow<Int> = _totalResults.asStateFlow()
    
    // 是否还有更多数据
    private val _hasMore = MutableStateFlow(false)
    val hasMore: StateFlow<Boolean> = _hasMore.asStateFlow()

    // 播放信息缓存
    private val playInfoCache = ConcurrentHashMap<Long, OnlinePlayInfo>()

    // 歌曲模型缓存
    private val songModelCache = ConcurrentHashMap<Long, SongModel>()

    // 当前搜索关键词
    private var currentKeyword = ""
    
    // 当前每页数量
    private var currentPageSize = 10

    /**
     * 搜索在线音乐
     * @param keyword 关键词
     * @param page 页码
     * @param num 每页数量
     */
    suspend fun search(
        keyword: String,
        page: Int = 1,
        num: Int = 10
    ): Result<List<OnlineSong>> {
        // A blank keyword returns an empty success without touching any flow, so earlier results,
        // page and error stay visible.
        if (keyword.isBlank()) {
            return Result.success(emptyList())
        }

        _isSearching.value = true
        _searchError.value = null
        
        // 第一页时记录关键词和每页数量
        if (page == 1) {
            // Only page 1 records these, so getCurrentKeyword keeps reporting the first page's
            // keyword while later pages load.
            currentKeyword = keyword
            currentPageSize = num
        }

        try {
            val result = OnlineMusicApi.searchSongs(keyword, page, num)

            result
                .onSuccess { searchResult ->
                    when (searchResult.code) {
                        // Each page replaces the previous results instead of appending to them,
                        // and totalResults counts only this page.
                        200 -> {
                            val songs = searchResult.data
                            _searchResults.value = songs
                            _currentPage.value = page
                            _totalResults.value = songs.size
                            // hasMore is true when the page came back full. With num=10, 10 songs
                            // gives true and 7 gives false.
                            _hasMore.value = songs.size >= num
                            // With a positive num an empty page already gives false. This matters
                            // when num is 0, where 0 >= 0 would otherwise leave hasMore true.
                            if (songs.isEmpty()) {
                                _hasMore.value = false
                            }
                            Log.d("OnlineMusicRepository", "搜索成功: 关键词=$keyword, 页数=$page, 获取到${songs.size}首, 还有更多=${_hasMore.value}")
                        }
                        // Code 500 ends paging. Results are cleared, but currentPage keeps the
                        // last page that loaded.
                        500 -> {
                            // 没有更多数据
                            _searchResults.value = emptyList()
                            _hasMore.value = false
                            _searchError.value = searchResult.message ?: "没有更多数据"
                        }
                        else -> {
                            // Other codes only set the error, so the previous results and paging
                            // flags remain.
                            _searchError.value = searchResult.message ?: "搜索失败"
                        }
                    }
                }
                .onFailure { error ->
                    _searchError.value = error.message ?: "网络错误"
                    Log.e("OnlineMusicRepository", "搜索失败", error)
                }

            // A success still comes back for non-200 codes, so callers must read searchError to
            // tell those cases apart.
            return result.map { it.data }
        } finally {
            // In finally, so the flag clears even when searchSongs throws.
            _isSearching.value = false
        }
    }

    /**
     * 获取当前搜索关键词
     */
    fun getCurrentKeyword(): String = currentKeyword
    
    /**
     * 获取当前页
     */
    fun getCurrentPage(): Int = _currentPage.value

    /**
     * 获取歌曲播放信息
     */
    suspend fun getPlayInfo(songId: Long): Result<OnlinePlayInfo> {
        // 先检查缓存
        playInfoCache[songId]?.let {
            // Cached entries never expire. Only clearCache removes them.
            return Result.success(it)
        }

        // 没有缓存，从网络获取
        var retry = 0
        val maxRetry = 2
        // At most three calls, with retry at 0, 1 and 2, and 500 ms between them. A success with a
        // blank playUrl is retried like a failure.
        while (retry <= maxRetry) {
            try {
                val result = OnlineMusicApi.getPlayInfo(songId)
                if (result.isSuccess && !result.getOrNull()?.playUrl.isNullOrBlank()) {
                    playInfoCache[songId] = result.getOrThrow()
                    return result
                }
                if (retry < maxRetry) {
                    retry++
                    Log.d("OnlineMusicRepository", "重试获取播放信息 ($retry/$maxRetry)")
                    delay(500) // 延迟500ms再重试
                } else {
                    // The third result is returned as it is and not cached, so it can be a success
                    // whose playUrl is blank.
                    return result
                }
            } catch (e: Exception) {
                // Exceptions use up retries the same way, and the third one is returned wrapped in
                // a failure.
                if (retry < maxRetry) {
                    retry++
                    Log.d("OnlineMusicRepository", "重试获取播放信息 ($retry/$maxRetry): ${e.message}")
                    delay(500)
                } else {
                    return Result.failure(e)
                }
            }
        }
        return Result.failure(Exception("获取播放信息失败"))
    }

    /** 在线歌曲（SongModel）的播放信息，失败时为 null */
    suspend fun getPlayInfo(song: SongModel): OnlinePlayInfo? = getPlayInfo(song.id).getOrNull()

    /** 下载在线歌曲的歌词到 .lrc 临时文件，返回其路径；没有歌词时为 null */
    suspend fun downloadLyric(song: SongModel): String? = withContext(Dispatchers.IO) {
        // Failed or blank lyrics give null. Otherwise a new temp file named with the song id is
        // written on the IO dispatcher and is not deleted here.
        OnlineLyricApi.getLyricBySongId(song.id).getOrNull()?.takeIf { it.isNotBlank() }?.let { lrc ->
            File.createTempFile("lyric_${song.id}_", ".lrc").apply { writeText(lrc) }.path
        }
    }

    /**
     * 获取歌曲详情
     */
    suspend fun getSongDetail(songId: Long, quality: Int = 6): Result<OnlineSongDetail> {
        // Passes straight to the API with no caching or retry.
        return OnlineMusicApi.getSongDetail(songId, quality)
    }

    /**
     * 预加载播放信息
     * 提前获取前几首歌的播放信息
     */
    suspend fun preloadPlayInfo(songs: List<OnlineSong>) {
        // 在后台时不预加载
        if (isAppInBackground) {
            Log.d("OnlineMusicRepository", "应用在后台，跳过预加载")
            return
        }
        
        withContext(Dispatchers.IO) {
            // The early return above means the flag is false here unless it changes meanwhile, so
            // the limit is normally 10.
            val limit = if (isAppInBackground) PRELOAD_LIMIT_BACKGROUND else PRELOAD_LIMIT_FOREGROUND
            // take returns the whole list when it has fewer songs than the limit.
            for (song in songs.take(limit)) {
                // Songs already cached are skipped, and only successful results with a play URL are
                // stored, as in getPlayInfo.
                if (!playInfoCache.containsKey(song.id)) {
                    // Each song gets one try. Errors are swallowed so that one failure does not
                    // stop the rest.
                    try {
                        val result = OnlineMusicApi.getPlayInfo(song.id)
                        result.onSuccess {
                            if (!it.playUrl.isNullOrBlank()) playInfoCache[song.id] = it
                        }
                    } catch (_: Exception) {
                        // 预加载失败不影响主流程
                    }
                }
            }
        }
    }

    /**
     * 将在线歌曲转换为SongModel (用于播放)
     * 包含重试机制
     */
    suspend fun toSongModel(onlineSong: OnlineSong): Result<SongModel> {
        // 先检查缓存
        songModelCache[onlineSong.id]?.let {
            return Result.success(it)
        }

        return try {
            // 获取播放信息，带重试
            val playInfo = withContext(Dispatchers.IO) {
                // Makes up to three API calls without using or filling playInfoCache. The delay
                // also runs after the third failed call, so three failures wait about 900 ms in
                // total.
                var attempts = 0
                var lastInfo: OnlinePlayInfo? = null
                
                while (attempts < 3) {
                    val result = OnlineMusicApi.getPlayInfo(onlineSong.id)
                    val info = result.getOrNull()
                    if (info != null && !info.playUrl.isNullOrEmpty()) {
                        lastInfo = info
                        break
                    }
                    attempts++
                    delay(300) // 重试前等待300ms
                }
                lastInfo
            }
            
            if (playInfo != null && !playInfo.playUrl.isNullOrEmpty()) {
                // Long.hashCode folds the high and low 32 bits, so an id below 2^31, such as
                // 12345, gives albumId 12345. path and uri both hold the play URL, dateAdded is in
                // seconds, and size falls back to 0.
                val songModel = SongModel(
                    id = onlineSong.id,
                    title = onlineSong.song,
                    artist = onlineSong.singer,
                    album = onlineSong.album,
                    albumId = onlineSong.id.hashCode().toLong(), // 使用hashCode作为albumId
                    albumCover = onlineSong.cover,
                    duration = parseDuration(onlineSong.interval),
                    path = playInfo.playUrl,
                    uri = playInfo.playUrl,
                    displayName = "${onlineSong.song} - ${onlineSong.singer}.mp3",
                    size = playInfo.fileSize ?: 0,
                    dateAdded = System.currentTimeMillis() / 1000,
                    playCount = 0,
                    lastPlayTime = null,
                    isFavorite = false
                )

                // 缓存
                songModelCache[onlineSong.id] = songModel
                Result.success(songModel)
            } else {
                Log.e("OnlineMusicRepository", "获取播放链接失败: ${onlineSong.id}")
                Result.failure(Exception("获取播放链接失败"))
            }
        } catch (e: Exception) {
            // Any exception from the API calls turns into a failure here instead of reaching the
            // caller.
            Log.e("OnlineMusicRepository", "转换SongModel失败", e)
            Result.failure(e)
        }
    }

    /**
     * 批量转换在线歌曲为SongModel
     */
    suspend fun toSongModels(onlineSongs: List<OnlineSong>): List<SongModel> {
        // Converts songs one after another. Songs that fail are dropped, so the output can be
        // shorter than the input and its indices may not line up.
        return onlineSongs.mapNotNull { song ->
            toSongModel(song).getOrNull()
        }
    }

    /**
     * 获取在线歌曲播放链接
     */
    suspend fun getPlayUrl(songId: Long): String? {
        // Goes through the cached, retrying getPlayInfo and gives null on failure or when the URL
        // is null.
        return getPlayInfo(songId).getOrNull()?.playUrl
    }

    /**
     * 清除缓存
     */
    fun clearCache() {
        // Search flows are left untouched. Use clearSearch for those.
        playInfoCache.clear()
        songModelCache.clear()
    }

    /**
     * 清除搜索结果
     */
    fun clearSearch() {
        // totalResults and isSearching are not reset here.
        _searchResults.value = emptyList()
        _searchError.value = null
        currentKeyword = ""
        _currentPage.value = 1
        _hasMore.value = false
    }

    /**
     * 解析时长字符串 (如 "4分56秒" -> 296000毫秒)
     */
    private fun parseDuration(interval: String): Long {
        return try {
            // "4分56秒" becomes "4:56", which splits into [4, 56] and gives 296000. "3:20" also
            // works and gives 200000. "56秒" gives one part and returns 0, and non-numeric parts
            // throw, which also yields 0.
            val parts = interval.replace("分", ":").replace("秒", "").split(":")
            if (parts.size == 2) {
                val minutes = parts[0].toLong()
                val seconds = parts[1].toLong()
                (minutes * 60 + seconds) * 1000
            } else 0L
        } catch (_: Exception) {
            0L
        }
    }
}
