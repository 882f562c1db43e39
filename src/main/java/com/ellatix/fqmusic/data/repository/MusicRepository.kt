/*
 * Keeps the app's music library in memory: songs by ID, playlists, each playlist's song IDs and a
 * recent-play list. It loads them through JsonStorage when constructed and writes them back after
 * edits through a debounced save. Scanning fills the library from a MediaStore query on phones or
 * from a recursive file walk on Wear OS, deduplicates by canonical path in existingPaths, and
 * merges new songs in while keeping play counts and favorites. The editing methods change
 * musicData, then call scheduleSave and updateFlows so the three StateFlows republish fresh lists.
 * Construction runs storage setup, loading, system-playlist creation and path-set building in that
 * order.
 */
package com.ellatix.fqmusic.data.repository

import android.content.Context
import android.database.Cursor
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.provider.MediaStore
import android.util.Log
import com.ellatix.fqmusic.data.model.OnlineSong
import com.ellatix.fqmusic.data.model.Playlist
import com.ellatix.fqmusic.data.model.PlaylistType
import com.ellatix.fqmusic.data.model.SongModel
import com.ellatix.fqmusic.data.storage.JsonStorage
import com.ellatix.fqmusic.data.storage.MusicData
import com.ellatix.fqmusic.utils.AudioMetadataExtractor
import com.ellatix.fqmusic.utils.MetadataWriter
import com.ellatix.fqmusic.utils.PermissionChecker
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

// 核心仓库类，管理所有音乐数据
// 应用在后台时跳过扫描，并延长保存间隔
class MusicRepository(
    val context: Context
) {

    // 数据容器，存储所有音乐数据
    internal val musicData = MusicData()

    // 内存指纹集合，用于快速去重
    internal val existingPaths = ConcurrentHashMap.newKeySet<String>()

    // StateFlow用于响应式数据通知
    private val _songsFlow = MutableStateFlow<List<SongModel>>(emptyList())
    /**
     * Read-only view of the song list; updateFlows replaces its value with a new list, and
     * StateFlow skips a value equal to the current one.
     */
    val songsFlow: StateFlow<List<SongModel>> = _songsFlow.asStateFlow()

    private val _playlistsFlow = MutableStateFlow<List<Playlist>>(emptyList())
    val playlistsFlow: StateFlow<List<Playlist>> = _playlistsFlow.asStateFlow()

    private val _recentSongsFlow = MutableStateFlow<List<SongModel>>(emptyList())
    val recentSongsFlow: StateFlow<List<SongModel>> = _recentSongsFlow.asStateFlow()

    // 系统歌单ID
    internal var localMusicPlaylistId: Long = 0
    /**
     * Set by ensureSystemPlaylists during construction and stay 0 until then; recent-play and
     * favorite edits go to the playlist with these IDs.
     */
    private var recentPlaysPlaylistId: Long = 0
    private var favoritesPlaylistId: Long = 0

    // 协程作用域
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Holds the latest debounced save so the next scheduleSave or onCleared can cancel it before
     * it writes.
     */
    private var pendingSaveJob: Job? = null

    // 后台状态标志
    private var isAppInBackground: Boolean = false

    /**
     * Read once at construction; scanMusic uses it to choose between the file-walk scan and the
     * MediaStore scan.
     */
    private val isWearOs: Boolean = PermissionChecker.isWearOs(context)

    // 缓存标题纠正设置
    private var cachedTitleSettings: Pair<Boolean, Boolean>? = null
    /**
     * Time of the last settings read; with SETTINGS_CACHE_MS it limits settings reads to one per 5
     * seconds.
     */
    private var settingsCacheTime: Long = 0
    private val SETTINGS_CACHE_MS = 5000L // 5秒缓存
    private val scannedPaths = ConcurrentHashMap.newKeySet<String>()

    // 延迟保存时间：后台5秒，前台1秒
    private val saveDebounceTime: Long
        get() = if (isAppInBackground) 5000L else 1000L

    /**
     * Order matters: storage must be initialized before loadData reads it, system playlists are
     * checked after loading so stored ones are reused, and the path set is built last so it sees
     * every loaded song. Construction blocks the calling thread for the load and the save.
     */
    init {
        JsonStorage.initialize(context)
        loadData()
        ensureSystemPlaylists()
        buildExistingPathsSet()
    }

    // 设置后台状态
    fun setAppInBackground(inBackground: Boolean) {
        // Only affects later calls: scanMusic returns a failure while true, and saves scheduled
        // afterwards wait 5000 ms instead of 1000 ms.
        isAppInBackground = inBackground
        Log.d("MusicRepository", "后台状态: $inBackground")
    }

    // 加载数据，失败时使用空数据
    private fun loadData() {
        // A null result and a thrown exception both fall back to an empty MusicData, so a missing
        // or unreadable store starts an empty library; runBlocking makes the load finish before
        // the constructor goes on.
        val loadedData = runCatching {
            runBlocking {
                JsonStorage.loadDataSync() ?: MusicData()
            }
        }.getOrElse { MusicData() }

        // 合并加载的数据到现有的musicData
        musicData.songs.clear()
        // musicData is a val, so loaded contents are copied into it rather than replacing the
        // object.
        musicData.songs.putAll(loadedData.songs)

        musicData.playlists.clear()
        musicData.playlists.putAll(loadedData.playlists)

        musicData.recentPlays.clear()
        musicData.recentPlays.addAll(loadedData.recentPlays)

        musicData.playlistSongs.clear()
        // Each playlist's ID list is copied into a new mutable list, because later methods add,
        // remove and clear these lists in place.
        loadedData.playlistSongs.forEach { (key, value) ->
            musicData.playlistSongs[key] = value.toMutableList()
        }

        // 更新StateFlow
        updateFlows()
    }

    // 防抖延迟保存
    internal fun scheduleSave() {
        // Debounce: each call cancels the previous pending save, so only the last change in a
        // burst is written. In the foreground, calls at 0 ms and 400 ms give one save at about
        // 1400 ms. The delay is read when the job starts, so a later background switch does not
        // change a pending save. The save writes a copy taken here, right after the change, so
        // edits made on other threads while it is written do not touch what it serializes.
        pendingSaveJob?.cancel()
        // Maps and lists are copied, but the SongModel and Playlist objects are shared; editing
        // methods replace those objects with copy() instead of changing them, so the shared ones
        // stay as they were at snapshot time.
        val snapshot = MusicData(
            LinkedHashMap(musicData.songs),
            LinkedHashMap(musicData.playlists),
            ArrayList(musicData.recentPlays),
            musicData.playlistSongs.mapValuesTo(LinkedHashMap()) { it.value.toMutableList() }
        )
        // The job runs in the IO scope with a SupervisorJob, so a save that throws does not cancel
        // the scope and later saves can still launch; cancelling during delay drops the write
        // entirely.
        pendingSaveJob = scope.launch {
            // 根据后台状态延迟保存
            delay(saveDebounceTime)
            JsonStorage.saveDataSync(snapshot)

            // isAppInBackground is read at write time, which can differ from the state that chose
            // the delay.
            Log.d("MusicRepository", "延迟保存执行，后台状态: $isAppInBackground")
        }
    }

    // 同步保存数据
    private fun saveDataSync() {
        // Writes the live musicData directly on the caller's thread with no debounce; used during
        // construction and by onCleared.
        JsonStorage.saveDataSync(musicData)
    }

    // 更新StateFlow
    internal fun updateFlows() {
        // Each flow gets a new list, so collectors never see the in-place edits made to musicData
        // afterwards; order follows the map's iteration order.
        _songsFlow.value = musicData.songs.values.toList()
        _playlistsFlow.value = musicData.playlists.values.toList()

        // 更新最近播放列表
        val recentSongs = musicData.recentPlays.take(50).mapNotNull {
            musicData.songs[it]
        }
        _recentSongsFlow.value = recentSongs
    }

    // 在初始化时构建内存去重集合
    private fun buildExistingPathsSet() {
        // Rebuilt from scratch; canonical form makes "/x/Music/../Music/a.mp3" and
        // "/x/Music/a.mp3" one entry, and canonicalPath can throw, hence the raw-path fallback.
        existingPaths.clear()
        musicData.songs.values.forEach { song ->
            try {
                // 存储规范化路径用于去重
                val normalizedPath = File(song.path).canonicalPath
                existingPaths.add(normalizedPath)
            } catch (e: Exception) {
                // 出错时使用原始路径
                existingPaths.add(song.path)
            }
        }
        println("初始化去重集合，已有 ${existingPaths.size} 首歌曲")
    }

    // 确保系统歌单存在方法
    private fun ensureSystemPlaylists() {
        // The first stored playlist of each system type is reused with its stored ID; a new one is
        // created only when none of that type exists.
        val localMusic = musicData.playlists.values.find { it.type == PlaylistType.LOCAL_MUSIC }
        localMusicPlaylistId = localMusic?.id ?: createSystemPlaylist(
            "本地音乐",
            PlaylistType.LOCAL_MUSIC
        )

        val recentPlays = musicData.playlists.values.find { it.type == PlaylistType.RECENT_PLAYS }
        recentPlaysPlaylistId = recentPlays?.id ?: createSystemPlaylist(
            "最近播放",
            PlaylistType.RECENT_PLAYS
        )

        val favorites = musicData.playlists.values.find { it.type == PlaylistType.FAVORITES }
        favoritesPlaylistId = favorites?.id ?: createSystemPlaylist(
            "我的最爱",
            PlaylistType.FAVORITES
        )

        // 创建系统歌单后立即保存
        saveDataSync()
        // Runs after the save above, which happens even when all three playlists already existed.
        updateFlows()
    }

    // 创建系统歌单方法
    private fun createSystemPlaylist(name: String, type: PlaylistType): Long {
        // System types get fixed IDs 1, 2 and 3 so they are the same on every run; any other type
        // would get the current time in milliseconds.
        val id = when (type) {
            PlaylistType.LOCAL_MUSIC -> 1L
            PlaylistType.RECENT_PLAYS -> 2L
            PlaylistType.FAVORITES -> 3L
            else -> System.currentTimeMillis()
        }

        val playlist = Playlist(
            id = id,
            name = name,
            type = type,
            isSystem = true
        )

        // Overwrites any playlist already stored under this ID and starts it with an empty song
        // list.
        musicData.playlists[id] = playlist
        musicData.playlistSongs[id] = mutableListOf()
        // Each created playlist is written at once, and ensureSystemPlaylists writes again after
        // all three.
        saveDataSync()
        return id
    }

    // 音乐扫描方法
    suspend fun scanMusic(includeShort: Boolean = false): Result<Int> = withContext(Dispatchers.IO) {
        // 如果应用在后台，跳过扫描
        if (isAppInBackground) {
            // Checked before any work, so the caller gets a failure Result rather than a count of
            // zero.
            Log.d("MusicRepository", "应用在后台，跳过扫描")
            return@withContext Result.failure(Exception("应用在后台，跳过扫描"))
        }

        // Used only to log how long the scan took.
        val startTime = System.currentTimeMillis()

        // 清空扫描路径集合
        scannedPaths.clear()
        // onCleared empties the fingerprint set on every pause, so it is built again from the
        // stored songs; otherwise every known song would count as new and lose its play data.
        buildExistingPathsSet()

        try {
            // With includeShort a track needs at least 1000 ms, otherwise 60000 ms; both need at
            // least 102400 bytes, so a 45-second track passes only with includeShort.
            val minDuration = if (includeShort) 1000L else 60000L
            val minFileSize = 100 * 1024L

            // Both scanners insert unseen songs into musicData.songs and existingPaths as they go
            // and return only those new songs.
            val newSongs = if (isWearOs) {
                scanWearOsMusicOptimized(minDuration, minFileSize)
            } else {
                scanPhoneMusicOptimized(minDuration, minFileSize)
            }

            // 统一处理：更新本地音乐歌单，但保留所有旧数据
            refreshLocalMusicPlaylist(newSongs)

            // The save is scheduled after the merge, so its snapshot holds the merged library; any
            // exception in this block is returned as Result.failure instead of thrown.
            scheduleSave()
            updateFlows()

            val totalTime = System.currentTimeMillis() - startTime
            Log.d("MusicRepository", "扫描完成，耗时: ${totalTime}ms，找到 ${newSongs.size} 首新歌曲")
            // The success value counts only songs new in this scan, not the library size.
            Result.success(newSongs.size)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    // 手机扫描 - 通过 MediaStore 查询
    private suspend fun scanPhoneMusicOptimized(
        minDuration: Long,
        minFileSize: Long
    ): List<SongModel> = withContext(Dispatchers.IO) {
        val newSongs = mutableListOf<SongModel>()
        // first is whether title correction is on, second is whether the part before the separator
        // is the title.
        val settings = getTitleCorrectionSettingsCached()
        val titleCorrectionEnabled = settings.first
        val titleFirst = settings.second

        // createSongFromCursorOptimized reads these columns by name; a column left out gives index
        // -1, which makes it use a default, or return null for _ID and DATA.
        val projection = arrayOf(
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.ALBUM_ID,
            MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.DISPLAY_NAME,
            MediaStore.Audio.Media.SIZE,
            MediaStore.Audio.Media.DURATION,
            MediaStore.Audio.Media.DATE_ADDED
        )

        // 在 MediaStore 层面完成过滤，减少传输数据量
        val selection = buildString {
            // Filtering in the query returns only rows flagged as music that meet both limits,
            // e.g. "IS_MUSIC = 1 AND DURATION >= 60000 AND SIZE >= 102400" without includeShort.
            append("${MediaStore.Audio.Media.IS_MUSIC} = 1")
            append(" AND ${MediaStore.Audio.Media.DURATION} >= $minDuration")
            append(" AND ${MediaStore.Audio.Media.SIZE} >= $minFileSize")
        }

        // 使用游标一次性获取数据，避免多次循环
        val cursor = context.contentResolver.query(
            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
            projection,
            selection,
            null,
            null // 不排序
        ) ?: return@withContext emptyList()

        // use closes the cursor on every exit, including the early empty return below.
        cursor.use { c ->
            val count = c.count
            // An empty result returns before any work.
            if (count == 0) return@withContext emptyList()

            // 分块处理，每500首一组
            val chunks = (0 until count).chunked(500)

            supervisorScope {
                chunks.forEach { chunk ->
                    for (position in chunk) {
                        // Positions the cursor cannot reach are skipped.
                        if (!c.moveToPosition(position)) continue

                        // song.path is canonical here, and existingPaths.add returns true only for
                        // a path not yet present, so one call both checks and records it; a song
                        // whose path is already known keeps its stored entry untouched.
                        val song = createSongFromCursorOptimized(c, context, titleCorrectionEnabled, titleFirst)
                        // 使用内存指纹快速去重
                        if (song != null && existingPaths.add(song.path)) {
                            musicData.songs[song.id] = song
                            newSongs.add(song)
                        }
                    }
                }
            }
        }

        newSongs
    }

    // WearOS扫描优化 - 快速扫描核心目录
    private suspend fun scanWearOsMusicOptimized(
        minDuration: Long,
        minFileSize: Long
    ): List<SongModel> = withContext(Dispatchers.IO) {
        // Title-first order is taken once and passed to every directory walk.
        val newSongs = mutableListOf<SongModel>()
        val settings = getTitleCorrectionSettingsCached()
        val titleFirst = settings.second

        // WearOS 音频扩展名
        val audioExtensions = setOf(
            ".mp3", ".m4a", ".wav", ".aac", ".flac",
            ".ogg", ".wma", ".opus", ".mid", ".midi",
            ".amr", ".awb"
        )

        // 获取WearOS目标目录（规范化并去重）
        val targetPaths = PermissionChecker.getWearOsStoragePaths()
            .mapNotNull { path ->
                try {
                    // Paths are made canonical and then deduplicated so two configured paths that
                    // lead to the same directory are walked once; paths that cannot be resolved
                    // are dropped.
                    File(path).canonicalPath
                } catch (e: Exception) {
                    null
                }
            }
            .distinct()

        // 使用协程并发扫描目标目录
        supervisorScope {
            // One child coroutine per root walks it in parallel; under supervisorScope a failing
            // root does not cancel the others, and its error reaches the await below.
            val deferredResults = targetPaths.map { dirPath ->
                async {
                    scanDirectoryOptimized(
                        dir = File(dirPath),
                        audioExtensions = audioExtensions,
                        minDuration = minDuration,
                        minFileSize = minFileSize,
                        currentDepth = 0,
                        maxDepth = 4, // WearOS设备限制深度
                        titleCorrectionEnabled = settings.first,
                        titleFirst = titleFirst
                    )
                }
            }

            // 收集结果
            deferredResults.forEach {
                // Results are merged in root order; existingPaths.add keeps a file reached from
                // two roots from being added twice.
                try {
                    val scannedSongs = it.await()
                    scannedSongs.forEach { song ->
                        if (existingPaths.add(song.path)) {
                            musicData.songs[song.id] = song
                            newSongs.add(song)
                        }
                    }
                } catch (e: Exception) {
                    // A failed root is logged and skipped, so the scan still returns songs from
                    // the other roots.
                    Log.e("MusicRepository", "WearOS扫描失败: ${e.message}")
                }
            }
        }

        newSongs
    }

    // 目录扫描方法
    internal suspend fun scanDirectoryOptimized(
        dir: File,
        audioExtensions: Set<String>,
        minDuration: Long,
        minFileSize: Long,
        currentDepth: Int,
        maxDepth: Int,
        titleCorrectionEnabled: Boolean,
        titleFirst: Boolean
    ): List<SongModel> = withContext(Dispatchers.IO) {
        // Depth starts at 0 and a call at maxDepth returns empty, so with maxDepth 4 directories
        // at depths 0 to 3 are listed and files up to three levels below a root are found.
        val songs = mutableListOf<SongModel>()

        // 深度限制
        if (currentDepth >= maxDepth) return@withContext songs

        // 文件访问安全检查
        if (!dir.exists() || !dir.canRead()) return@withContext songs

        // listFiles returns null on an I/O error or for a non-directory; both count as an empty
        // directory.
        val files = dir.listFiles() ?: return@withContext songs

        // 使用协程并发处理子目录
        supervisorScope {
            // Each subdirectory is walked in its own child coroutine while this call reads its own
            // files one by one.
            val subDirDeferred = mutableListOf<Deferred<List<SongModel>>>()

            for (file in files) {
                when {
                    file.isDirectory -> {
                        subDirDeferred.add(async {
                            scanDirectoryOptimized(
                                dir = file,
                                audioExtensions = audioExtensions,
                                minDuration = minDuration,
                                minFileSize = minFileSize,
                                currentDepth = currentDepth + 1,
                                maxDepth = maxDepth,
                                titleCorrectionEnabled = titleCorrectionEnabled,
                                titleFirst = titleFirst
                            )
                        })
                    }

                    file.isFile -> {
                        // 快速扩展名检查
                        val fileName = file.name
                        val dotIndex = fileName.lastIndexOf('.')
                        // dotIndex > 0 rejects names like ".mp3" with no base, and the upper bound
                        // rejects a trailing dot such as "song."; "Track.MP3" gives ".mp3" after
                        // lowercasing and matches.
                        if (dotIndex > 0 && dotIndex < fileName.length - 1) {
                            val extension = fileName.substring(dotIndex).lowercase()
                            if (extension in audioExtensions) {
                                // Size is checked before the file is opened for metadata, so small
                                // files are never read.
                                val fileSize = file.length()
                                if (fileSize >= minFileSize) {
                                    // 读取文件元数据创建歌曲
                                    val song = try {
                                        // Any failure while reading tags makes the file yield null
                                        // and be skipped; finally releases the retriever whether
                                        // or not reading succeeded.
                                        val retriever = MediaMetadataRetriever()
                                        try {
                                            retriever.setDataSource(file.absolutePath)
                                            // A missing or non-numeric duration becomes 0, which
                                            // then fails the duration check below, so such files
                                            // are not added.
                                            val duration = retriever
                                                .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                                                ?.toLongOrNull() ?: 0L
                                            var title = retriever
                                                .extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE) ?: ""
                                            var artist = retriever
                                                .extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) ?: ""
                                            val album = retriever
                                                .extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM) ?: ""

                                            // Tags take priority; the file name only fills blank
                                            // fields, so "Singer - Tune.mp3" with an empty artist
                                            // tag and title-first off gets artist "Singer".
                                            if (titleCorrectionEnabled && (title.isBlank() || artist.isBlank())) {
                                                val (parsedTitle, parsedArtist) =
                                                    parseFileNameQuick(file.nameWithoutExtension, titleFirst)
                                                if (title.isBlank()) title = parsedTitle
                                                if (artist.isBlank()) artist = parsedArtist
                                            }

                                            // The ID is the canonical path's hashCode as a Long,
                                            // the same formula addSongToLocalMusic uses, and the
                                            // modification time is turned from milliseconds into
                                            // seconds.
                                            val normalizedPath = file.canonicalPath
                                            SongModel(
                                                normalizedPath.hashCode().toLong(),
                                                title,
                                                artist,
                                                album,
                                                0L,
                                                "",
                                                duration,
                                                normalizedPath,
                                                normalizedPath,
                                                fileName,
                                                fileSize,
                                                file.lastModified() / 1000,
                                                0,
                                                null,
                                                false
                                            )
                                        } finally {
                                            retriever.release()
                                        }
                                    } catch (e: Exception) {
                                        null
                                    }

                                    // Duration is known only after reading tags, so it is filtered
                                    // here rather than before opening the file.
                                    song?.let {
                                        // 时长过滤
                                        if (it.duration >= minDuration) {
                                            songs.add(it)
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // 收集子目录结果
            subDirDeferred.forEach { deferred ->
                try {
                    // A failed subdirectory's songs are dropped; songs from deeper levels are
                    // appended after this directory's own files.
                    songs.addAll(deferred.await())
                } catch (_: Exception) {
                    // 忽略单个子目录错误
                }
            }
        }

        songs
    }

    // 从游标创建歌曲，文件不存在时返回 null
    internal fun createSongFromCursorOptimized(
        cursor: Cursor,
        context: Context,
        titleCorrectionEnabled: Boolean,
        titleFirst: Boolean
    ): SongModel? {
        // getColumnIndex returns -1 for a column the cursor lacks; each field below checks for
        // that.
        val titleCol = cursor.getColumnIndex(MediaStore.Audio.Media.TITLE)
        val artistCol = cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST)
        val albumCol = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM)
        val albumIdCol = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID)
        val idCol = cursor.getColumnIndex(MediaStore.Audio.Media._ID)
        val durationCol = cursor.getColumnIndex(MediaStore.Audio.Media.DURATION)
        val pathCol = cursor.getColumnIndex(MediaStore.Audio.Media.DATA)
        val displayNameCol = cursor.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME)
        val sizeCol = cursor.getColumnIndex(MediaStore.Audio.Media.SIZE)
        val dateCol = cursor.getColumnIndex(MediaStore.Audio.Media.DATE_ADDED)

        // Without an ID or a path no song is built.
        if (idCol < 0 || pathCol < 0) return null

        // 快速获取路径
        val path = if (pathCol >= 0) {
            if (cursor.isNull(pathCol)) null else cursor.getString(pathCol)
        } else {
            null
        }

        if (path == null) return null

        // 规范化路径
        val normalizedPath = try {
            // The canonical form is what existingPaths holds; if it cannot be resolved the raw
            // path is used.
            File(path).canonicalPath
        } catch (e: Exception) {
            path
        }

        // 文件不存在时跳过
        if (!File(path).exists()) {
            return null
        }

        // The ID here is the MediaStore _ID, while the file walk and addSongToLocalMusic use the
        // path hash; deduplication goes by path, not ID.
        val id = cursor.getLong(idCol)

        // 使用默认值安全获取
        val duration = if (durationCol >= 0) cursor.getLong(durationCol) else 0L

        // 快速获取文本字段
        var title = if (titleCol >= 0) {
            // A null or absent title becomes an empty string, which counts as blank for title
            // correction.
            if (cursor.isNull(titleCol)) null else cursor.getString(titleCol)
        } else {
            null
        } ?: ""

        var artist = if (artistCol >= 0) {
            if (cursor.isNull(artistCol)) null else cursor.getString(artistCol)
        } else {
            null
        } ?: ""

        // 快速标题纠正
        if (titleCorrectionEnabled && (title.isBlank() || artist.isBlank())) {
            // 安全获取文件名
            val fileName = if (displayNameCol >= 0 && !cursor.isNull(displayNameCol)) {
                // The display name minus its last extension is parsed, e.g. "Singer - Tune.flac"
                // gives "Singer - Tune"; a null value falls back to the file name from the path.
                cursor.getString(displayNameCol)?.substringBeforeLast(".")
            } else {
                // 如果 displayNameCol 无效，从路径提取
                File(path).nameWithoutExtension
            } ?: File(path).nameWithoutExtension

            // Only blank fields take the parsed values.
            val (parsedTitle, parsedArtist) = parseFileNameQuick(fileName, titleFirst)

            if (title.isBlank()) title = parsedTitle
            if (artist.isBlank()) artist = parsedArtist
        }

        // 初始化空值
        val album = if (albumCol >= 0) {
            if (cursor.isNull(albumCol)) null else cursor.getString(albumCol)
        } else {
            null
        } ?: ""

        // A missing album ID column gives 0.
        val albumId = if (albumIdCol >= 0) cursor.getLong(albumIdCol) else 0L

        // displayName 从 MediaStore 读取
        val displayName = if (displayNameCol >= 0 && !cursor.isNull(displayNameCol)) {
            // A null display name falls back to the last path segment.
            cursor.getString(displayNameCol) ?: File(path).name
        } else {
            // 如果 displayNameCol 无效或为 null，从路径提取
            File(path).name
        }

        val size = if (sizeCol >= 0) cursor.getLong(sizeCol) else 0L
        // DATE_ADDED is in seconds, so the fallback divides the current time in milliseconds by
        // 1000 to match.
        val dateAdded = if (dateCol >= 0) cursor.getLong(dateCol) else System.currentTimeMillis() / 1000

        // Play count starts at 0 and the favorite flag false; refreshLocalMusicPlaylist restores
        // stored values for an ID already in the library.
        return SongModel(
            id,
            title,
            artist,
            album,
            albumId,
            "",
            duration,
            normalizedPath,
            normalizedPath,
            displayName,
            size,
            dateAdded,
            0,
            null,
            false
        )
    }

    // 获取缓存的标题纠正设置
    private suspend fun getTitleCorrectionSettingsCached(): Pair<Boolean, Boolean> {
        // A value read at t=0 is reused at t=4999 ms and read again at t=5000 ms; an empty cache
        // always triggers a read.
        val now = System.currentTimeMillis()
        if (cachedTitleSettings == null || now - settingsCacheTime >= SETTINGS_CACHE_MS) {
            cachedTitleSettings = getTitleCorrectionSettings()
            settingsCacheTime = now
        }
        return cachedTitleSettings!!
    }

    // 优化的歌单刷新
    private fun refreshLocalMusicPlaylist(newSongs: List<SongModel>) {
        // Merges scan results with the stored library; songs not found in this scan stay.
        println("刷新本地音乐歌单，新扫描歌曲: ${newSongs.size}")

        // 1. 保存重要数据（播放次数、收藏等）
        val oldSongsMap = musicData.songs.mapValues {
            // Play count, last play time and favorite flag are captured per ID before the map is
            // rebuilt.
            Triple(it.value.playCount, it.value.lastPlayTime, it.value.isFavorite)
        }

        // 2. 旧歌曲ID集合
        val oldSongIds = musicData.songs.keys.toSet()

        // 3. 合并所有歌曲，保留播放数据
        val allSongsMap = mutableMapOf<Long, SongModel>()
        // Every stored song is copied into the merged map first, so none are lost.
        musicData.songs.values.forEach { song ->
            allSongsMap[song.id] = song
        }

        // 合并新歌曲
        newSongs.forEach { newSong ->
            val oldData = oldSongsMap[newSong.id]
            // When a scanned song has a stored song's ID, the scanned fields replace the stored
            // ones but play count, last play time and favorite flag carry over.
            val updatedSong = if (oldData != null) {
                // 保留播放数据
                newSong.copy(
                    playCount = oldData.first,
                    lastPlayTime = oldData.second,
                    isFavorite = oldData.third
                )
            } else {
                newSong
            }
            allSongsMap[newSong.id] = updatedSong
        }

        // 4. 更新数据
        musicData.songs.clear()
        // existingPaths is rebuilt from the merged map so it matches the library exactly.
        existingPaths.clear()

        allSongsMap.values.forEach { song ->
            musicData.songs[song.id] = song
            try {
                existingPaths.add(File(song.path).canonicalPath)
            } catch (e: Exception) {
                existingPaths.add(song.path)
            }
        }

        // 5. 更新本地音乐歌单
        val validSongIds = allSongsMap.keys.toList()
        // The local-music playlist is set to every song ID in the library, in map order, replacing
        // its previous contents.
        musicData.playlistSongs[localMusicPlaylistId] = validSongIds.toMutableList()

        val localMusicPlaylist = musicData.playlists[localMusicPlaylistId]
        if (localMusicPlaylist != null) {
            // Its song count is set to match the new list.
            musicData.playlists[localMusicPlaylistId] = localMusicPlaylist.copy(
                songCount = validSongIds.size,
                updatedAt = System.currentTimeMillis()
            )
        }

        // 6. 清理其他歌单中失效的引用（但不删除歌曲本身）
        cleanupPlaylistReferences()

        println("刷新完成，总歌曲数: ${musicData.songs.size}, 本地音乐歌单: ${validSongIds.size}首")
    }

    // 清理歌单中的失效引用
    private fun cleanupPlaylistReferences() {
        // 获取当前所有有效的歌曲ID
        val validSongIds = musicData.songs.keys.toSet()

        // 遍历所有歌单
        musicData.playlistSongs.forEach { (playlistId, songIds) ->
            // 跳过本地音乐歌单
            if (playlistId != localMusicPlaylistId) {
                // 过滤掉不在有效歌曲列表中的ID
                val filteredSongIds = songIds.filter { validSongIds.contains(it) }

                // 只有当实际有变化时才更新
                if (filteredSongIds.size != songIds.size) {
                    // Only playlists that lost IDs get a new list and a new song count and time;
                    // the local-music playlist is skipped because it was just rebuilt.
                    musicData.playlistSongs[playlistId] = filteredSongIds.toMutableList()

                    // 更新歌单的歌曲数
                    val playlist = musicData.playlists[playlistId]
                    if (playlist != null) {
                        musicData.playlists[playlistId] = playlist.copy(
                            songCount = filteredSongIds.size,
                            updatedAt = System.currentTimeMillis()
                        )
                    }
                }
            }
        }

        // 清理最近播放歌单
        val recentSongsIds = musicData.recentPlays.filter { validSongIds.contains(it) }
        // Recent plays are rewritten only when an ID was removed, keeping the order of the rest.
        if (recentSongsIds.size != musicData.recentPlays.size) {
            musicData.recentPlays.clear()
            musicData.recentPlays.addAll(recentSongsIds)
        }
    }

    // 基础操作方法

    fun getCachedSongs(): Flow<List<SongModel>> = songsFlow

    /**
     * Returns the same StateFlow as getCachedSongs.
     */
    fun getAllSongs(): Flow<List<SongModel>> = songsFlow

    /**
     * A direct map lookup; null when no song has this ID.
     */
    suspend fun getSongById(songId: Long): SongModel? = musicData.songs[songId]

    fun getAllPlaylists(): Flow<List<Playlist>> = playlistsFlow

    suspend fun getPlaylistById(playlistId: Long): Playlist? = musicData.playlists[playlistId]

    /**
     * Emits one list built when collected and does not update after edits, unlike the StateFlows;
     * an unknown playlist gives an empty list and IDs with no stored song are dropped.
     */
    fun getPlaylistSongs(playlistId: Long): Flow<List<SongModel>> = flow {
        val songIds = musicData.playlistSongs[playlistId] ?: emptyList()
        val songs = songIds.mapNotNull { musicData.songs[it] }
        emit(songs)
    }.flowOn(Dispatchers.IO)

    fun getRecentSongs(): Flow<List<SongModel>> = recentSongsFlow

    // 歌单操作方法
    suspend fun createPlaylist(name: String): Long = withContext(Dispatchers.IO) {
        // Names are trimmed, then suffixed until unique by exact match: with "Mix" and "Mix(1)"
        // present, "Mix" becomes "Mix(2)".
        val trimmedName = name.trim()

        var newName = trimmedName
        var counter = 0
        while (musicData.playlists.values.any { it.name == newName }) {
            counter++
            newName = "$trimmedName($counter)"
        }

        // The ID is the current time in milliseconds, which stays clear of the fixed system IDs 1
        // to 3.
        val id = System.currentTimeMillis()
        val playlist = Playlist(
            id = id,
            name = newName,
            type = PlaylistType.CUSTOM,
            songCount = 0,
            isSystem = false
        )

        musicData.playlists[id] = playlist
        musicData.playlistSongs[id] = mutableListOf()
        scheduleSave()
        updateFlows()

        id
    }

    suspend fun deletePlaylist(playlist: Playlist) {
        // System playlists are ignored without any notice to the caller.
        if (!playlist.isSystem) {
            musicData.playlists.remove(playlist.id)
            musicData.playlistSongs.remove(playlist.id)
            scheduleSave()
            updateFlows()
        }
    }

    // 优化的批量添加歌曲到歌单
    suspend fun addSongsToPlaylist(playlistId: Long, songs: List<SongModel>) {
        // An unknown playlist is ignored; a playlist with no list gets one. With [1, 2] stored,
        // adding songs 2 and 3 gives [1, 2, 3] and a count of 3.
        val playlist = musicData.playlists[playlistId] ?: return
        val currentSongs = musicData.playlistSongs.getOrPut(playlistId) { mutableListOf() }
        val newSongIds = songs.map { it.id }.filter { id ->
            !currentSongs.contains(id)
        }

        // Nothing is saved or republished when every song was already in the playlist.
        if (newSongIds.isNotEmpty()) {
            currentSongs.addAll(newSongIds)
            musicData.playlists[playlistId] = playlist.copy(
                songCount = currentSongs.size,
                updatedAt = System.currentTimeMillis()
            )
            scheduleSave()
            updateFlows()
        }
    }

    suspend fun removeSongFromPlaylist(playlistId: Long, songId: Long) {
        val playlist = musicData.playlists[playlistId] ?: return
        val currentSongs = musicData.playlistSongs[playlistId] ?: return

        // remove returns false when the ID is absent, and then nothing is saved.
        if (currentSongs.remove(songId)) {
            musicData.playlists[playlistId] = playlist.copy(
                songCount = currentSongs.size,
                updatedAt = System.currentTimeMillis()
            )
            scheduleSave()
            updateFlows()
        }
    }

    suspend fun clearPlaylist(playlistId: Long) {
        val playlist = musicData.playlists[playlistId] ?: return
        // The count is set to 0 and saved even when the playlist had no song list.
        musicData.playlistSongs[playlistId]?.clear()

        musicData.playlists[playlistId] = playlist.copy(
            songCount = 0,
            updatedAt = System.currentTimeMillis()
        )
        scheduleSave()
        updateFlows()
    }

    // 记录最近播放
    suspend fun addToRecentPlay(songId: Long) {
        // An unknown song ID is ignored.
        val song = musicData.songs[songId] ?: return

        // 更新歌曲播放信息
        musicData.songs[songId] = song.copy(
            playCount = song.playCount + 1,
            lastPlayTime = System.currentTimeMillis()
        )

        // 更新最近播放列表
        musicData.recentPlays.remove(songId)
        // Removing first and inserting at the front keeps each ID once and moves a replayed song
        // to the top: [5, 3, 8] with 3 played gives [3, 5, 8].
        musicData.recentPlays.add(0, songId)

        // Each call adds at most one ID, so one removal keeps the list at 50.
        if (musicData.recentPlays.size > 50) {
            musicData.recentPlays.removeAt(musicData.recentPlays.lastIndex)
        }

        // 同步到最近播放歌单
        val recentSongs = musicData.playlistSongs.getOrPut(recentPlaysPlaylistId) { mutableListOf() }
        // The recent-plays playlist mirrors recentPlays with the same move-to-front and 50 limit.
        recentSongs.remove(songId)
        recentSongs.add(0, songId)

        if (recentSongs.size > 50) {
            recentSongs.removeAt(recentSongs.lastIndex)
        }

        // 更新最近播放歌单的歌曲数
        val recentPlaylist = musicData.playlists[recentPlaysPlaylistId]
        if (recentPlaylist != null) {
            musicData.playlists[recentPlaysPlaylistId] = recentPlaylist.copy(
                songCount = recentSongs.size,
                updatedAt = System.currentTimeMillis()
            )
        }

        scheduleSave()
        updateFlows()
    }

    suspend fun clearRecent() {
        // Clears both recent lists; play counts and last play times on songs are left as they are.
        musicData.recentPlays.clear()
        musicData.playlistSongs[recentPlaysPlaylistId]?.clear()

        val recentPlaylist = musicData.playlists[recentPlaysPlaylistId]
        if (recentPlaylist != null) {
            musicData.playlists[recentPlaysPlaylistId] = recentPlaylist.copy(
                songCount = 0,
                updatedAt = System.currentTimeMillis()
            )
        }

        scheduleSave()
        updateFlows()
    }

    suspend fun toggleFavorite(songId: Long): Boolean {
        // An unknown song returns false, the same value as "not a favorite".
        val song = musicData.songs[songId] ?: return false
        val newFavoriteState = !song.isFavorite

        musicData.songs[songId] = song.copy(isFavorite = newFavoriteState)

        // 更新我的最爱歌单
        val favoritesSongs = musicData.playlistSongs.getOrPut(favoritesPlaylistId) { mutableListOf() }

        // The contains check keeps the favorites list free of duplicate IDs.
        if (newFavoriteState) {
            if (!favoritesSongs.contains(songId)) {
                favoritesSongs.add(songId)
            }
        } else {
            favoritesSongs.remove(songId)
        }

        // 更新我的最爱歌单的歌曲数
        val favoritesPlaylist = musicData.playlists[favoritesPlaylistId]
        if (favoritesPlaylist != null) {
            musicData.playlists[favoritesPlaylistId] = favoritesPlaylist.copy(
                songCount = favoritesSongs.size,
                updatedAt = System.currentTimeMillis()
            )
        }

        scheduleSave()
        updateFlows()

        return newFavoriteState
    }

    suspend fun isFavorite(songId: Long): Boolean {
        // "== true" turns a missing song into false.
        return musicData.songs[songId]?.isFavorite == true
    }

    // 获取专辑封面位图
    fun loadAlbumArtBitmap(
        albumId: Long,
        songPath: String? = null,
        width: Int = 200,
        height: Int = 200
    ): Bitmap {
        // Delegates to AudioMetadataExtractor with this repository's context.
        return AudioMetadataExtractor.loadAlbumArtBitmap(
            albumId,
            songPath,
            context,
            width,
            height
        )
    }

    // 保存下载的在线歌曲：写入元数据和歌词后加入本地音乐，返回库中的歌曲
    suspend fun saveDownloadedSong(onlineSong: OnlineSong, filePath: String, lyricPath: String?): SongModel? =
        withContext(Dispatchers.IO) {
            // A lyric file that cannot be read gives null lyrics, and the song is still saved.
            val lyricText = lyricPath?.let { runCatching { File(it).readText() }.getOrNull() }
            // Tags are written before the file is read back, so createSongFromFile sees the new
            // metadata.
            MetadataWriter.writeMetadata(filePath, onlineSong, lyricText, onlineSong.cover, context)
            val song = AudioMetadataExtractor.createSongFromFile(File(filePath), context) ?: return@withContext null
            // Returns the stored song with song.id, whether just added or already present, or null
            // if none is stored under that ID.
            addSongToLocalMusic(song)
            musicData.songs[song.id]
        }

    // 添加单首歌曲到本地音乐歌单
    suspend fun addSongToLocalMusic(song: SongModel): Boolean = withContext(Dispatchers.IO) {
        try {
            // 首先检查文件是否存在
            val file = File(song.path)
            // A file that does not exist is not added.
            if (!file.exists()) {
                return@withContext false
            }

            // 检查是否已存在（使用规范化路径）
            val normalizedPath = file.canonicalPath
            // Compares against every stored song's canonical path, so each call resolves one path
            // per song in the library.
            val exists = musicData.songs.values.any { existingSong ->
                // 比较规范化路径
                File(existingSong.path).canonicalPath == normalizedPath
            }

            if (exists) {
                return@withContext false
            }

            // 生成唯一ID（基于规范化路径的哈希）
            val newId = normalizedPath.hashCode().toLong()

            // 创建新的SongModel（确保有唯一ID）
            val newSong = song.copy(
                id = newId,
                // 确保路径是规范化的
                path = normalizedPath
            )

            // 添加到数据中
            musicData.songs[newId] = newSong

            // 添加到本地音乐歌单
            val localMusicSongs = musicData.playlistSongs.getOrPut(localMusicPlaylistId) {
                mutableListOf()
            }

            // 确保没有重复
            if (!localMusicSongs.contains(newId)) {
                localMusicSongs.add(newId)

                // 更新本地音乐歌单的歌曲数
                val localMusicPlaylist = musicData.playlists[localMusicPlaylistId]
                if (localMusicPlaylist != null) {
                    musicData.playlists[localMusicPlaylistId] = localMusicPlaylist.copy(
                        songCount = localMusicSongs.size,
                        updatedAt = System.currentTimeMillis()
                    )
                }
            }

            // 添加到去重集合（使用规范化路径）
            existingPaths.add(normalizedPath)

            // Each added song schedules its own save; in a batch the debounce collapses them into
            // one write.
            scheduleSave()
            updateFlows()

            return@withContext true

        } catch (e: Exception) {
            // Any exception, such as a path that cannot be resolved, reports the song as not
            // added.
            return@withContext false
        }
    }

    // 批量添加歌曲
    suspend fun addSongsToLocalMusic(songs: List<SongModel>): Int = withContext(Dispatchers.IO) {
        var addedCount = 0

        for (song in songs) {
            // Songs are added one at a time; only those that return true are counted.
            if (addSongToLocalMusic(song)) {
                addedCount++
            }
        }

        return@withContext addedCount
    }

    // 资源清理方法
    fun onCleared() {
        // 取消未完成的保存任务
        pendingSaveJob?.cancel()

        // 最后保存一次
        saveDataSync()

        // 清理内存资源
        existingPaths.clear()
        scannedPaths.clear()
    }

    // 读取标题纠正设置
    private suspend fun getTitleCorrectionSettings(): Pair<Boolean, Boolean> {
        // A new SettingsRepository is made per read; the 5-second cache keeps this rare during
        // scans.
        val settingsRepository = SettingsRepository(context)
        return withContext(Dispatchers.IO) {
            // first() takes the current value of each settings flow.
            val titleCorrectionEnabled = settingsRepository.isTitleCorrectionEnabled.first()

            // With correction off the order is fixed to true, so the result is (false, true).
            val titleFirst = if (!titleCorrectionEnabled) {
                true
            } else {
                // Stored as a Boolean: true means the part before the separator is the title.
                settingsRepository.titleCorrectionMode.first()
            }
            titleCorrectionEnabled to titleFirst
        }
    }

    // 根据路径删除歌曲
    suspend fun deleteSongByPath(filePath: String): Boolean = withContext(Dispatchers.IO) {
        try {
            // Either the canonical or the raw path can match a stored song.
            val file = File(filePath)

            // 规范化路径进行比较
            val normalizedPath = try {
                file.canonicalPath
            } catch (e: Exception) {
                filePath
            }

            // 找到要删除的歌曲
            val song = musicData.songs.values.find { song ->
                song.path == normalizedPath || song.path == filePath
            } ?: return@withContext false

            // 从主数据中移除
            musicData.songs.remove(song.id)

            // 从所有歌单中移除并更新歌曲数
            musicData.playlistSongs.forEach { (playlistId, songIds) ->
                if (songIds.remove(song.id)) {
                    // Only playlists that contained the song get a new count and time; remove
                    // takes out the first occurrence of the ID.
                    val playlist = musicData.playlists[playlistId]
                    if (playlist != null) {
                        musicData.playlists[playlistId] = playlist.copy(
                            songCount = songIds.size,
                            updatedAt = System.currentTimeMillis()
                        )
                    }
                }
            }

            // 从最近播放中移除
            musicData.recentPlays.remove(song.id)

            // 从去重集合中移除
            existingPaths.remove(normalizedPath)
            // Both forms are removed because either may be the one stored in existingPaths.
            existingPaths.remove(filePath)

            scheduleSave()
            updateFlows()
            // Only library entries change; the file on disk is left as it is.
            return@withContext true
        } catch (e: Exception) {
            return@withContext false
        }
    }

    // 批量删除方法
    suspend fun deleteSongsByPaths(filePaths: List<String>): Int = withContext(Dispatchers.IO) {
        var deletedCount = 0

        // Paths are handled one at a time; only matched paths are counted.
        filePaths.forEach { filePath ->
            if (deleteSongByPath(filePath)) {
                deletedCount++
            }
        }

        return@withContext deletedCount
    }

    // 清理缺失文件
    suspend fun cleanupMissingFiles(): Int = withContext(Dispatchers.IO) {
        val missingSongs = mutableListOf<Long>()
        val missingSongPaths = mutableListOf<String>()

        // 找出所有不存在的歌曲
        musicData.songs.values.forEach { song ->
            val file = File(song.path)
            // Every stored song's file is checked, so the cost grows with library size.
            if (!file.exists()) {
                missingSongs.add(song.id)
                missingSongPaths.add(song.path)
            }
        }

        // With no missing files nothing is changed or saved.
        if (missingSongs.isNotEmpty()) {
            Log.d("MusicRepository", "发现 ${missingSongs.size} 个缺失文件，开始清理")

            // 从所有数据结构中移除
            missingSongs.forEach { songId ->
                // 从歌单中移除
                musicData.playlistSongs.forEach { (_, songIds) ->
                    songIds.remove(songId)
                }

                // 从最近播放移除
                musicData.recentPlays.remove(songId)

                // 从主数据移除
                musicData.songs.remove(songId)
            }

            // 清理去重集合
            missingSongPaths.forEach { path ->
                try {
                    // The canonical form is tried first to match what existingPaths holds, with
                    // the raw path as fallback.
                    val normalizedPath = File(path).canonicalPath
                    existingPaths.remove(normalizedPath)
                } catch (e: Exception) {
                    existingPaths.remove(path)
                }
            }

            // 更新所有歌单的 songCount
            musicData.playlists.forEach { (playlistId, playlist) ->
                val songIds = musicData.playlistSongs[playlistId] ?: emptyList()
                // Every playlist's count is recomputed and its update time set, including
                // playlists that lost nothing.
                musicData.playlists[playlistId] = playlist.copy(
                    songCount = songIds.size,
                    updatedAt = System.currentTimeMillis()
                )
            }

            scheduleSave()
            updateFlows()
        }

        // Returns how many songs were removed, 0 when none were missing.
        return@withContext missingSongs.size
    }
}

// 快速文件名解析
internal fun parseFileNameQuick(fileName: String, titleFirst: Boolean): Pair<String, String> {
    // Separators are tried in this order and the first one found wins, so "A-B - C" splits at " -
    // " into "A-B" and "C" even though "-" appears earlier.
    val separators = arrayOf(" - ", "-", "–", "·")
    for (sep in separators) {
        val index = fileName.indexOf(sep)
        // index > 0 ignores a separator at the very start and moves on to the next one.
        if (index > 0) {
            val part1 = fileName.substring(0, index).trim()
            val part2 = fileName.substring(index + sep.length).trim()
            // "Artist - Song" gives part1 "Artist" and part2 "Song"; titleFirst true returns
            // ("Artist", "Song"), false returns ("Song", "Artist").
            return if (titleFirst) part1 to part2 else part2 to part1
        }
    }
    // With no usable separator the whole name becomes the title and the artist is empty.
    return fileName to ""
}
