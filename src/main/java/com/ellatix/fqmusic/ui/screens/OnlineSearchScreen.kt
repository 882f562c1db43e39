/*
 * Shows online search as one scrolling list whose rows are rebuilt from the query and from the
 * search state that OnlineMusicRepository exposes as flows, with a full-screen query dialog and a
 * download confirmation dialog on top. Row and dialog callbacks call the private helpers below,
 * which launch coroutines on the screen's scope and go through onlineRepository for searching,
 * paging, song details and SongModel conversion. Playing a result converts the whole result list
 * into SongModels, keeps them in cachedSongModels until the result ids change, and hands them to
 * playSongAndPopToPlayer. Downloading gets the song detail, starts DownloadManager and finishes
 * lyric handling in GlobalScope, so that part outlives the screen.
 */
package com.ellatix.fqmusic.ui.screens

import android.content.Context
import android.util.Log
import android.widget.Toast
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.navigation.NavHostController
import com.ellatix.fqmusic.AppState
import com.ellatix.fqmusic.data.model.OnlineSong
import com.ellatix.fqmusic.data.model.SongModel
import com.ellatix.fqmusic.data.repository.MusicRepository
import com.ellatix.fqmusic.data.repository.OnlineMusicRepository
import com.ellatix.fqmusic.ui.components.ListBuilder
import com.ellatix.fqmusic.ui.components.ListItem
import com.ellatix.fqmusic.ui.components.MenuItem
import com.ellatix.fqmusic.ui.components.UnifiedList
import com.ellatix.fqmusic.utils.DownloadManager
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * onBack is used only as the title row's click; navController is used only when a song is played.
 */
@Composable
fun OnlineSearchScreen(
    appState: AppState,
    navController: NavHostController,
    onBack: () -> Unit
) {
    // The context is passed into the helpers for their Toasts and for
    // DownloadManager.startDownload.
    val context = LocalContext.current
    // This scope is cancelled when the screen leaves composition, and so is any search, paging,
    // play or detail request launched on it. Work that has to survive leaving the screen is
    // launched in GlobalScope instead.
    val coroutineScope = rememberCoroutineScope()
    // remember keeps a single repository across recompositions. A new instance on each
    // recomposition would mean collecting a different object's flows and losing the results
    // already shown.
    remember { OnlineMusicRepository() }.let { onlineRepository ->
        val musicRepository = appState.repository
        
        // 搜索相关状态
        var searchQuery by remember { mutableStateOf("") }
        // Set by the search input row and cleared by dismissing the dialog or submitting a query.
        var showSearchDialog by remember { mutableStateOf(false) }
        
        // 搜索结果状态
        val searchResults by onlineRepository.searchResults.collectAsState()
        // Each collected value is also a key of the listItems remember below, so any emission from
        // these flows rebuilds the rows.
        val isSearching by onlineRepository.isSearching.collectAsState()
        val searchError by onlineRepository.searchError.collectAsState()
        // currentPage decides whether a previous-page row appears (only when it is above 1). It is
        // also the base the paging helpers add 1 to or subtract 1 from.
        val currentPage by onlineRepository.currentPage.collectAsState()
        val hasMore by onlineRepository.hasMore.collectAsState()
        
        // 缓存的SongModel列表
        val cachedSongModels = remember { mutableStateOf<List<SongModel>?>(null) }
        
        // 下载相关状态
        var selectedSong by remember { mutableStateOf<OnlineSong?>(null) }
        // The download dialog needs this flag and a non-null selectedSong. Dismissing clears only
        // the flag, so selectedSong keeps the last song chosen.
        var showDownloadDialog by remember { mutableStateOf(false) }
        // Holds the id returned by the most recent DownloadManager.startDownload call from
        // downloadSong.
        val currentDownloadId = remember { mutableStateOf<Long?>(null) }
        
        // 构建统一列表数据
        val listItems = remember(
            searchQuery,
            searchResults,
            isSearching,
            searchError,
            currentPage,
            hasMore
        ) {
            // The click lambdas built here capture searchQuery, currentPage, hasMore, isSearching
            // and searchResults as they were when this block ran. Listing those values as remember
            // keys keeps the captured copies current.
            ListBuilder.build {
                // 标题区域
                add(ListItem.Title(
                    id = "search_title",
                    primaryText = "在线搜索",
                    onClick = onBack
                ))
                // Divider rows separate the title, the search row and the state section below.
                add(ListItem.Divider())
                
                // 搜索栏
                val searchHint = if (searchQuery.isBlank()) {
                    "点击输入搜索关键词"
                } else {
                    "搜索: $searchQuery"
                }
                
                val searchSubtitle = if (searchQuery.isBlank()) {
                    "请输入歌曲名或歌手"
                } else {
                    "点击修改搜索"
                }
                
                // The text of this row tells a blank query apart from an entered one, for example
                // "搜索: abc". A click only opens the dialog and starts no search.
                add(ListItem.Text(
                    id = "search_input",
                    primaryText = searchHint,
                    secondaryText = searchSubtitle,
                    onClick = {
                        showSearchDialog = true
                    }
                ))
                add(ListItem.Divider())
                
                // 搜索结果状态
                when {
                    // The branches are checked in order: loading, then error, then empty, then
                    // results. If isSearching is true while searchError is still non-null, only
                    // the loading row is shown.
                    isSearching -> {
                        add(ListItem.Text(
                            id = "search_loading",
                            primaryText = "搜索中...",
                            onClick = {}
                        ))
                    }
                    
                    // The error message from the repository becomes the row's second line. The
                    // row's click does nothing.
                    searchError != null -> {
                        add(ListItem.Text(
                            id = "search_error",
                            primaryText = "搜索失败",
                            secondaryText = searchError,
                            onClick = {}
                        ))
                    }
                    
                    // An empty result list shows hot searches when the query is blank, and a
                    // not-found row otherwise.
                    searchResults.isEmpty() -> {
                        if (searchQuery.isBlank()) {
                            add(ListItem.Header(
                                id = "search_hint_header",
                                title = "热门搜索"
                            ))
                            // A click on a hot search sets the query first, so the search row
                            // shows it, then searches page 1 through performSearch's default page.
                            listOf("周杰伦", "林俊杰", "邓紫棋").forEach { hotSearch ->
                                add(ListItem.Text(
                                    id = "hot_$hotSearch",
                                    primaryText = hotSearch,
                                    onClick = {
                                        searchQuery = hotSearch
                                        performSearch(coroutineScope, onlineRepository, cachedSongModels, context, hotSearch)
                                    }
                                ))
                            }
                        } else {
                            // Reached only with a non-blank query, no search running, no error and
                            // no results.
                            add(ListItem.Text(
                                id = "search_empty",
                                primaryText = "未找到相关歌曲",
                                secondaryText = "尝试其他关键词",
                                onClick = {}
                            ))
                        }
                    }
                    
                    else -> {
                        // The count is searchResults.size, the rows now loaded; for example, 20
                        // results give "搜索结果 (20)".
                        val resultHeader = "搜索结果 (${searchResults.size})"
                        add(ListItem.Header(
                            id = "search_result_header",
                            title = resultHeader
                        ))
                        add(ListItem.Divider())
                        
                        // Row ids are built from song.id. The row click and the "立即播放" menu item
                        // make the same playSong call. The download item only selects the song and
                        // opens the confirmation dialog.
                        searchResults.forEach { song ->
                            add(ListItem.WithMenu(
                                id = "song_${song.id}",
                                primaryText = song.song,
                                secondaryText = "${song.singer} · ${song.interval}",
                                onClick = {
                                    playSong(
                                        coroutineScope,
                                        context,
                                        onlineRepository,
                                        cachedSongModels,
                                        appState,
                                        navController,
                                        song,
                                        searchResults
                                    )
                                },
                                menuItems = listOf(
                                    MenuItem(
                                        id = "play_${song.id}",
                                        title = "立即播放",
                                        onClick = {
                                            playSong(
                                                coroutineScope,
                                                context,
                                                onlineRepository,
                                                cachedSongModels,
                                                appState,
                                                navController,
                                                song,
                                                searchResults
                                            )
                                        }
                                    ),
                                    MenuItem(
                                        id = "download_${song.id}",
                                        title = "下载",
                                        onClick = {
                                            selectedSong = song
                                            showDownloadDialog = true
                                        }
                                    )
                                )
                            ))
                            // A divider follows every song row, including the last one before the
                            // paging rows.
                            add(ListItem.Divider())
                        }
                        
                        // 分页控制
                        if (currentPage > 1) {
                            // Shown only above page 1. loadPreviousPage checks the page again,
                            // together with the search state and the query, before it requests
                            // anything.
                            add(ListItem.Text(
                                id = "previous_page",
                                primaryText = "上一页",
                                onClick = {
                                    loadPreviousPage(coroutineScope, isSearching, currentPage, searchQuery, onlineRepository)
                                }
                            ))
                        }
                        // Shown while the repository reports more pages. loadNextPage checks the
                        // same flag again before it requests anything.
                        if (hasMore) {
                            add(ListItem.Text(
                                id = "next_page",
                                primaryText = "下一页",
                                onClick = {
                                    loadNextPage(coroutineScope, isSearching, hasMore, searchQuery, onlineRepository, currentPage)
                                }
                            ))
                        }
                    }
                }
            }
        }
        
        // 显示统一列表
        UnifiedList(
            items = listItems,
            contentPadding = PaddingValues(vertical = 8.dp),
            listId = "online_search"
        )
        
        // 搜索输入弹窗
        if (showSearchDialog) {
            // The dialog starts from the current query. Its onSearch sets the query, starts a
            // page-1 search and then closes the dialog. A blank input never reaches onSearch,
            // because SearchInputDialog filters it out.
            SearchInputDialog(
                initialValue = searchQuery,
                onDismiss = { showSearchDialog = false },
                onSearch = { query ->
                    searchQuery = query
                    performSearch(coroutineScope, onlineRepository, cachedSongModels, context, query)
                    showSearchDialog = false
                }
            )
        }
        
        // 下载确认弹窗
        selectedSong?.let { song ->
            if (showDownloadDialog) {
                // Confirming starts the download and closes the dialog right away. Progress and
                // the result are shown later through Toasts.
                DownloadConfirmDialog(
                    song = song,
                    onDismiss = { showDownloadDialog = false },
                    onConfirm = {
                        downloadSong(coroutineScope, context, onlineRepository, musicRepository, currentDownloadId, song)
                        showDownloadDialog = false
                    }
                )
            }
        }
    }
}

// 辅助函数：加载下一页
private fun loadNextPage(
    coroutineScope: CoroutineScope,
    isSearching: Boolean,
    hasMore: Boolean,
    searchQuery: String,
    onlineRepository: OnlineMusicRepository,
    currentPage: Int
) {
    // No request is made while a search is running, when no more pages are reported, or for a
    // blank query. For example, on page 2 this searches page 3. cachedSongModels is not cleared
    // here; getSongModels rebuilds it when the result ids differ.
    if (!isSearching && hasMore && searchQuery.isNotBlank()) {
        coroutineScope.launch {
            onlineRepository.search(searchQuery, currentPage + 1)
        }
    }
}

// 辅助函数：加载上一页
private fun loadPreviousPage(
    coroutineScope: CoroutineScope,
    isSearching: Boolean,
    currentPage: Int,
    searchQuery: String,
    onlineRepository: OnlineMusicRepository
) {
    // The same guards apply, plus currentPage > 1, so page 1 never requests page 0. For example,
    // page 3 searches page 2.
    if (!isSearching && currentPage > 1 && searchQuery.isNotBlank()) {
        coroutineScope.launch {
            onlineRepository.search(searchQuery, currentPage - 1)
        }
    }
}

// 辅助函数：执行搜索
private fun performSearch(
    coroutineScope: CoroutineScope,
    onlineRepository: OnlineMusicRepository,
    cachedSongModels: MutableState<List<SongModel>?>,
    context: Context,
    query: String,
    page: Int = 1
) {
    // A blank query returns before launching anything and leaves the cache as it is.
    if (query.isBlank()) return
    
    // The cache is cleared first, so the next getSongModels call rebuilds from searchResults even
    // when the new results happen to have the same ids.
    coroutineScope.launch {
        // 重置缓存
        cachedSongModels.value = null
        
        // search returns a Result. A failure shows its message in a Toast. A success with no songs
        // does nothing more here.
        onlineRepository.search(query, page)
            .onFailure { e ->
                Toast.makeText(context, "搜索失败: ${e.message}", Toast.LENGTH_SHORT).show()
            }
            .onSuccess { songs ->
                // 后台处理搜索结果
                if (songs.isNotEmpty()) {
                    // Preloading runs in its own coroutine on IO, so a non-empty result is shown
                    // without waiting for it.
                    coroutineScope.launch(Dispatchers.IO) {
                        // This runs on the screen's scope, so preloading stops if the screen
                        // leaves composition.
                        preloadSearchResults(onlineRepository, songs)
                    }
                }
            }
    }
}

// 辅助函数：获取或创建SongModel列表
private suspend fun getSongModels(
    cachedSongModels: MutableState<List<SongModel>?>,
    onlineRepository: OnlineMusicRepository,
    searchResults: List<OnlineSong>
): List<SongModel> {
    // A cache holding the same songs is returned as is; other songs (such as another page of the
    // same size), or null, rebuild it from searchResults.
    return if (cachedSongModels.value == null || cachedSongModels.value!!.map { it.id } != searchResults.map { it.id }) {
        // The whole result list is converted, not just the tapped song, so the player gets every
        // result. Playing two songs from the same results converts them only once.
        val songModels = onlineRepository.toSongModels(searchResults)
        cachedSongModels.value = songModels
        songModels
    } else {
        // Reached only when the cached ids match searchResults' ids in the same order.
        cachedSongModels.value!!
    }
}

// 辅助函数：播放歌曲
private fun playSong(
    coroutineScope: CoroutineScope,
    context: Context,
    onlineRepository: OnlineMusicRepository,
    cachedSongModels: MutableState<List<SongModel>?>,
    appState: AppState,
    navController: NavHostController,
    song: OnlineSong,
    searchResults: List<OnlineSong>
) {
    // The Toast runs before any dispatcher switch, on the scope's own context. Only the play-info
    // fetch is moved to IO.
    coroutineScope.launch {
        // 显示加载提示
        Toast.makeText(context, "获取播放链接: ${song.song}", Toast.LENGTH_SHORT).show()
        
        try {
            // 获取播放信息
            val result = withContext(Dispatchers.IO) {
                // The fetch runs on IO. Its result is checked only for null or a missing playUrl
                // before playback goes on.
                fetchPlayInfoWithRetry(onlineRepository, song)
            }

            // A null result or a null or empty playUrl ends playback here with a long Toast.
            if (result == null || result.playUrl.isNullOrEmpty()) {
                Toast.makeText(context, "获取播放链接失败，请稍后重试", Toast.LENGTH_LONG).show()
                // return@launch leaves the coroutine, so no models are built and no navigation
                // happens.
                return@launch
            }
            
            // 异步执行
            // GlobalScope: opening the player below takes this screen, and its scope, away.
            GlobalScope.launch(Dispatchers.IO) {
                // preloadSongLyric runs beside the rest of playback, which does not wait for it.
                preloadSongLyric(song)
            }
            
            // 获取SongModel列表
            val allSongModels = getSongModels(cachedSongModels, onlineRepository, searchResults)
            
            // 找到当前歌曲在列表中的位置
            val index = allSongModels.indexOfFirst { it.id == song.id }.coerceAtLeast(0)
            
            // 在主线程导航到播放器
            withContext(Dispatchers.Main) {
                // Runs on Main because it works with appState and navController. If song.id is not
                // among the models, indexOfFirst gives -1, which is raised to 0, so the first song
                // plays; a song at position 4 gives index 4.
                playSongAndPopToPlayer(appState, allSongModels, index, navController)
            }
            
        } catch (e: Exception) {
            // Any exception from fetching, converting or navigating ends up here: it is logged
            // with its stack trace and shown in a Toast.
            Log.e("OnlineSearchScreen", "播放失败", e)
            Toast.makeText(context, "播放失败: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }
}

// 辅助函数：下载歌曲
private fun downloadSong(
    coroutineScope: CoroutineScope,
    context: Context,
    onlineRepository: OnlineMusicRepository,
    musicRepository: MusicRepository,
    currentDownloadId: MutableState<Long?>,
    song: OnlineSong
) {
    // The whole sequence runs on the screen's scope, apart from the lyric work launched in
    // GlobalScope.
    coroutineScope.launch {
        Toast.makeText(context, "获取下载链接...", Toast.LENGTH_SHORT).show()
        
        // 1. 并行获取歌词
        val lyricContentRef = AtomicReference<String?>()
        // Lyrics are fetched while the detail request runs, and their text is written into
        // lyricContentRef. The job is handed to processDownloadedFile so the lyric step can be
        // matched to it; like processDownloadedFile, it runs in GlobalScope, so leaving this screen
        // doesn't drop the lyric.
        val lyricJob = GlobalScope.launch(Dispatchers.IO) {
            // fetchLyric gets the shared reference. The lyric job keeps running even when the
            // detail request below fails or returns no URL.
            fetchLyric(song, lyricContentRef)
        }

        // 2. 获取歌曲播放链接
        val detailResult = onlineRepository.getSongDetail(song.id, 6)
        // A success with a null or empty url shows a failure Toast. A failed request shows its
        // message instead.
        detailResult.onSuccess { response ->
            val data = response.data
            // The URL is checked before DownloadManager is called, so startDownload always gets a
            // non-empty url.
            if (!data.url.isNullOrEmpty()) {
                // 3. 开始下载
                val filename = "${song.song} - ${song.singer}.mp3"
                // The file is named "<song> - <singer>.mp3", for example "Song - Singer.mp3".
                // Progress is ignored. Errors become a Toast, and completion goes on in
                // GlobalScope.
                val downloadId = DownloadManager.startDownload(
                    context = context,
                    url = data.url,
                    fileName = filename,
                    onProgress = { downloadedBytes, totalBytes, progress -> 
                        // 下载进度回调，不做处理
                    },
                    onComplete = { uri ->
                        // 4. 下载成功后保存歌词（GlobalScope：离开本页面后仍要完成）
                        GlobalScope.launch(Dispatchers.IO) {
                            // The URI passed in is the one DownloadManager gave to onComplete.
                            // lyricJob and lyricContentRef come from before the detail request.
                            processDownloadedFile(lyricJob, uri, song, lyricContentRef, context, musicRepository)
                        }
                    },
                    onError = { error ->
                        Toast.makeText(context, "下载失败: $error", Toast.LENGTH_SHORT).show()
                    }
                )
                // Stored as soon as startDownload returns, before any progress or completion
                // callback fires.
                currentDownloadId.value = downloadId
                // This Toast confirms only that the download started; finishing is handled in
                // onComplete.
                Toast.makeText(context, "开始下载: ${song.song}", Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(context, "获取下载链接失败", Toast.LENGTH_SHORT).show()
            }
        }.onFailure { e ->
            Toast.makeText(context, "获取歌曲信息失败: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }
}

/**
 * Shows SearchInputDialogContent full screen and passes its submit on to onSearch only when the
 * text isn't blank.
 */
@Composable
fun SearchInputDialog(
    initialValue: String,
    onDismiss: () -> Unit,
    onSearch: (String) -> Unit
) {
    // The dialog composable leaves composition whenever it is hidden. So on each opening the text
    // starts again from initialValue, the current query.
    var inputValue by remember { mutableStateOf(initialValue) }
    
    // Turning off usePlatformDefaultWidth lets the surface fill the whole window instead of the
    // platform's dialog width.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false
        )
    ) {
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = Color(0xFF1E1E1E)
        ) {
            // The typed text lives in inputValue here, and the content only reports changes to it.
            // Submitting blank text does nothing, and the dialog stays open.
            SearchInputDialogContent(
                inputValue = inputValue,
                onInputChange = { inputValue = it },
                onSearch = {
                    if (inputValue.isNotBlank()) {
                        // The trimmed-or-not text is passed unchanged; only blank input is held
                        // back.
                        onSearch(inputValue)
                    }
                },
                onDismiss = onDismiss
            )
        }
    }
}

/**
 * Uses the same full-screen dialog shell as SearchInputDialog and passes the song and both
 * callbacks to DownloadConfirmDialogContent.
 */
@Composable
fun DownloadConfirmDialog(
    song: OnlineSong,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit
) {
    // Dismissing from outside or with back calls the same onDismiss as the content's own dismiss.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false
        )
    ) {
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = Color(0xFF1E1E1E)
        ) {
            // Confirming calls onConfirm as given; the caller then starts the download and closes
            // the dialog.
            DownloadConfirmDialogContent(
                song = song,
                onDismiss = onDismiss,
                onConfirm = onConfirm
            )
        }
    }
}
