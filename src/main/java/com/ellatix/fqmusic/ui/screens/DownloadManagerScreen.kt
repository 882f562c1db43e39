/*
 * Shows a download manager screen that polls DownloadManager for all tasks and groups them into
 * downloading, completed and other sections. Two effects feed the shared downloadTasks list: a
 * polling loop that rebuilds it and caches parsed song metadata for finished files, and per-task
 * flow collectors that patch single entries with progress updates. Each recomposition turns the
 * current list and the songModelCache into ListItem rows through buildListItems and renders them
 * with UnifiedList. Row actions (cancel, delete, retry, play) call into DownloadManager or the
 * caller's callbacks, then bump refreshTrigger so the polling effect restarts and picks up the
 * change at once.
 */
package com.ellatix.fqmusic.ui.screens

import android.content.Context
import android.util.Log
import android.widget.Toast
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.ellatix.fqmusic.data.model.SongModel
import com.ellatix.fqmusic.data.repository.MusicRepository
import com.ellatix.fqmusic.ui.components.ListBuilder
import com.ellatix.fqmusic.ui.components.ListItem
import com.ellatix.fqmusic.ui.components.MenuItem
import com.ellatix.fqmusic.ui.components.UnifiedList
import com.ellatix.fqmusic.utils.AudioMetadataExtractor
import com.ellatix.fqmusic.utils.DownloadManager
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 下载管理页面
 * 使用统一列表组件
 * 
 * @param onBack 返回回调
 * @param repository 数据仓库（可选，用于删除时移除本地音乐库记录）
 * @param onPlay 播放回调
 */
@Composable
fun DownloadManagerScreen(
    onBack: () -> Unit,
    repository: MusicRepository? = null,
    onPlay: ((SongModel, List<SongModel>) -> Unit)? = null
) {
    // Captured once and reused by the effects, the delete coroutine and every row callback for
    // toasts and metadata extraction.
    val context = LocalContext.current
    // Tied to the composition, so delete coroutines launched from it are cancelled when the screen
    // leaves composition.
    val coroutineScope = rememberCoroutineScope()
    
    // 下载任务列表状态
    val downloadTasks = remember { mutableStateListOf<DownloadManager.DownloadTask>() }
    
    // 刷新触发器
    val refreshTrigger = remember { mutableStateOf(0) }
    
    // 缓存已解析的 SongModel
    val songModelCache = remember { mutableStateMapOf<Long, SongModel?>() }
    
    // 监听下载管理器状态变化
    LaunchedEffect(refreshTrigger.value) {
        // The effect is keyed on refreshTrigger, so each refreshList call cancels this loop and
        // starts a new one that polls immediately, instead of waiting out the current delay.
        while (isActive) {
            val currentTasks = DownloadManager.getAllTasks()
            
            // Each poll replaces the whole list, which also overwrites any entries the progress
            // collectors patched since the last poll.
            downloadTasks.clear()
            downloadTasks.addAll(currentTasks)
            
            if (downloadTasks.size > 1) {
                // Newest tasks come first, and the later filters in buildListItems keep this order
                // inside each section.
                downloadTasks.sortByDescending { it.createTime }
            }
            
            val completedTasks = currentTasks.filter { it.state == DownloadManager.DownloadState.COMPLETED }
            for (task in completedTasks) {
                val taskFile = File(task.filePath)
                // The map stores nullable values, so a file whose metadata could not be parsed is
                // cached as null and is not parsed again on later polls.
                if (taskFile.exists() && !songModelCache.containsKey(task.id)) {
                    val songModel = AudioMetadataExtractor.createSongFromFile(taskFile, context)
                    songModelCache[task.id] = songModel
                }
            }
            
            val hasDownloading = currentTasks.any { it.state == DownloadManager.DownloadState.DOWNLOADING }
            // Polls every 800 ms while any task is downloading and every 2000 ms otherwise.
            delay(if (hasDownloading) 800L else 2000L)
        }
    }
    
    // 监听下载进度
    LaunchedEffect(downloadTasks.size) {
        // Keyed on the task count, so collectors restart only when tasks are added or removed.
        // Restarting cancels the previous collectors, which are children of this effect. A task
        // that starts downloading without changing the count gets no collector until the count
        // changes.
        downloadTasks.forEach { task ->
            if (task.state == DownloadManager.DownloadState.DOWNLOADING) {
                launch {
                    // A task without a flow gets no live updates and depends on the polling loop
                    // alone.
                    val taskFlow = DownloadManager.getTaskFlow(task.id)
                    if (taskFlow != null) {
                        taskFlow.collect { updatedTask ->
                            val index = downloadTasks.indexOfFirst { it.id == updatedTask.id }
                            if (index != -1) {
                                downloadTasks[index] = updatedTask
                            }
                            // Caches the same metadata the polling loop would, so a finished
                            // download can show its title before the next poll.
                            if (updatedTask.state == DownloadManager.DownloadState.COMPLETED) {
                                val taskFile = File(updatedTask.filePath)
                                if (taskFile.exists() && !songModelCache.containsKey(updatedTask.id)) {
                                    val songModel = AudioMetadataExtractor.createSongFromFile(taskFile, context)
                                    songModelCache[updatedTask.id] = songModel
                                }
                            }
                        }
                    }
                }
            }
        }
    }
    
    // Changes with every refresh, so UnifiedList receives a new listId after each refreshList
    // call.
    val listKey = "download_manager_${refreshTrigger.value}"
    
    val refreshList: () -> Unit = { refreshTrigger.value++ }
    // Removes the local-library record first, then the task. Both run on the IO dispatcher, and
    // only the refresh and toast switch back to Main.
    val deleteTask: (DownloadManager.DownloadTask) -> Unit = { task: DownloadManager.DownloadTask -> 
        coroutineScope.launch(Dispatchers.IO) {
            try {
                // 1. 如果有 repository，先从本地音乐库中删除记录
                repository?.deleteSongByPath(task.filePath)
                
                // 2. 从下载管理器中删除任务
                DownloadManager.deleteTask(task.id)
                
                // 3. 回到主线程刷新 UI
                withContext(Dispatchers.Main) {
                    refreshList()
                    Toast.makeText(
                        context, 
                        if (repository != null) "已删除并移除本地音乐库记录" else "已删除", 
                        Toast.LENGTH_SHORT
                    ).show()
                }
            } catch (e: Exception) {
                // An exception from either step ends up here. If the repository deletion succeeded
                // and DownloadManager.deleteTask then threw, the record is gone but the task
                // remains.
                withContext(Dispatchers.Main) {
                    Toast.makeText(context, "删除失败: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
    
    // Rebuilt on every recomposition from the current list and cache, so state changes appear
    // without any extra bookkeeping.
    val listItems = buildListItems(
        downloadTasks, songModelCache, context, repository, onBack, onPlay, refreshList, deleteTask
    )
    
    UnifiedList(
        items = listItems,
        contentPadding = PaddingValues(vertical = 8.dp),
        listId = listKey
    )
}

/**
 * Builds the screen's rows in a fixed order: a title row whose click calls onBack, a divider, then
 * either a disabled empty placeholder or up to three sections. A section header appears only when
 * its group is non-empty.
 */
@Composable
private fun buildListItems(
    downloadTasks: List<DownloadManager.DownloadTask>,
    songModelCache: Map<Long, SongModel?>,
    context: Context,
    repository: MusicRepository?,
    onBack: () -> Unit,
    onPlay: ((SongModel, List<SongModel>) -> Unit)?,
    refreshList: () -> Unit,
    deleteTask: (DownloadManager.DownloadTask) -> Unit
): List<ListItem> {
    return ListBuilder.build {
        // 标题
        add(
            ListItem.Title(
                id = "download_title",
                primaryText = "下载管理",
                subtitle = "共 ${downloadTasks.size} 个任务",
                onClick = onBack
            )
        )
        
        add(ListItem.Divider())
        
        if (downloadTasks.isEmpty()) {
            add(
                ListItem.Text(
                    id = "download_empty",
                    primaryText = "暂无下载任务",
                    secondaryText = "在在线搜索中找到歌曲后开始下载",
                    enabled = false,
                    onClick = { }
                )
            )
        } else {
            // The three filters cover every state exactly once, so each task lands in a single
            // section.
            val downloadingTasks = downloadTasks.filter { 
                it.state == DownloadManager.DownloadState.DOWNLOADING 
            }
            val completedTasks = downloadTasks.filter { 
                it.state == DownloadManager.DownloadState.COMPLETED 
            }
            val otherTasks = downloadTasks.filter { 
                it.state != DownloadManager.DownloadState.DOWNLOADING && 
                it.state != DownloadManager.DownloadState.COMPLETED 
            }
            
            // 下载中任务
            if (downloadingTasks.isNotEmpty()) {
                add(
                    ListItem.Header(
                        id = "downloading_header",
                        title = "下载中 (${downloadingTasks.size})"
                    )
                )
                
                // Example: progress 0.456, downloadedBytes 1572864 and totalBytes 5242880 give
                // "45% · 1.5 MB/5.0 MB". The percentage comes from toInt, which truncates. Cancel
                // calls DownloadManager.cancelDownload and then refreshes.
                downloadingTasks.forEach { task ->
                    add(
                        ListItem.WithProgress(
                            id = "downloading_${task.id}",
                            primaryText = task.fileName,
                            secondaryText = "${(task.progress * 100).toInt()}% · ${formatFileSize(task.downloadedBytes)}/${formatFileSize(task.totalBytes)}",
                            progress = task.progress,
                            onClick = { },
                            onCancel = { 
                                DownloadManager.cancelDownload(task.id)
                                refreshList()
                            }
                        )
                    )
                }
            }
            
            // 已完成任务
            if (completedTasks.isNotEmpty()) {
                add(
                    ListItem.Header(
                        id = "completed_header",
                        title = "已完成 (${completedTasks.size})"
                    )
                )
                
                completedTasks.forEach { task ->
                    val taskFile = File(task.filePath)
                    
                    // Existence is checked when the rows are built. For a missing file, both the
                    // tap and the menu action delete only the DownloadManager task and never touch
                    // the repository.
                    if (!taskFile.exists()) {
                        add(
                            ListItem.WithMenu(
                                id = "completed_missing_${task.id}",
                                primaryText = task.fileName,
                                secondaryText = "文件已丢失，点击删除记录",
                                onClick = { 
                                    DownloadManager.deleteTask(task.id)
                                    refreshList()
                                    Toast.makeText(context, "已删除丢失的文件记录", Toast.LENGTH_SHORT).show()
                                },
                                menuItems = listOf(
                                    MenuItem(
                                        id = "delete_missing_${task.id}",
                                        title = "删除记录",
                                        onClick = { 
                                            DownloadManager.deleteTask(task.id)
                                            refreshList()
                                            Toast.makeText(context, "已删除记录", Toast.LENGTH_SHORT).show()
                                        }
                                    )
                                )
                            )
                        )
                    } else {
                        // If the cache has no entry or a null one, the title falls back to the
                        // file name without extension. A blank or missing artist shows "未知歌手".
                        val songModel = songModelCache[task.id]
                        add(
                            ListItem.WithMenu(
                                id = "completed_${task.id}",
                                primaryText = songModel?.title ?: taskFile.nameWithoutExtension,
                                secondaryText = "${songModel?.artist?.takeIf { it.isNotBlank() } ?: "未知歌手"} · ${formatFileSize(taskFile.length())}",
                                onClick = {
                                    try {
                                        // Does nothing if onPlay is null or the file vanished
                                        // after the row was built. The songModel was captured when
                                        // the row was built; if it is null, extraction is tried
                                        // again here, and if that also gives null, a fallback
                                        // model is built. The queue always holds only the chosen
                                        // song.
                                        if (taskFile.exists() && onPlay != null) {
                                            val songToPlay = songModel ?: AudioMetadataExtractor.createSongFromFile(taskFile, context)
                                            if (songToPlay != null) {
                                                onPlay(songToPlay, listOf(songToPlay))
                                            } else {
                                                val fallbackSong = createFallbackSongModel(taskFile, task)
                                                onPlay(fallbackSong, listOf(fallbackSong))
                                            }
                                        }
                                    } catch (e: Exception) {
                                        // Any exception from extraction or onPlay is logged and
                                        // reported in a toast, so a tap never crashes the screen.
                                        Log.e("DownloadManagerScreen", "播放失败", e)
                                        Toast.makeText(context, "无法播放: ${e.message}", Toast.LENGTH_SHORT).show()
                                    }
                                },
                                menuItems = listOf(
                                    MenuItem(
                                        id = "delete_${task.id}",
                                        title = "删除",
                                        onClick = { deleteTask(task) }
                                    )
                                )
                            )
                        )
                    }
                }
            }
            
            // 其他状态的任务
            if (otherTasks.isNotEmpty()) {
                add(
                    ListItem.Header(
                        id = "others_header",
                        title = "其他"
                    )
                )
                
                otherTasks.forEach { task ->
                    val subtitle = when (task.state) {
                        DownloadManager.DownloadState.FAILED -> "失败: ${task.error ?: "未知错误"}"
                        DownloadManager.DownloadState.PAUSED -> "已暂停"
                        else -> task.state.name
                    }
                    
                    add(
                        ListItem.WithMenu(
                            id = "other_${task.id}",
                            primaryText = task.fileName,
                            secondaryText = subtitle,
                            onClick = { },
                            menuItems = listOf(
                                MenuItem(
                                    id = "delete_${task.id}",
                                    title = "删除",
                                    onClick = { deleteTask(task) }
                                ),
                                MenuItem(
                                    id = "retry_${task.id}",
                                    title = "重试",
                                    onClick = {
                                        if (task.state == DownloadManager.DownloadState.FAILED || 
                                            task.state == DownloadManager.DownloadState.PAUSED) {
                                            // Retry does not resume the task by id. It calls
                                            // startDownload with the task's url and fileName, and
                                            // only for FAILED or PAUSED tasks. For any other state
                                            // the menu entry is shown but does nothing.
                                            DownloadManager.startDownload(
                                                context = context,
                                                url = task.url,
                                                fileName = task.fileName
                                            )
                                            refreshList()
                                        }
                                    }
                                )
                            )
                        )
                    )
                }
            }
        }
    }
}

/**
 * 创建后备的 SongModel
 */
private fun createFallbackSongModel(file: File, task: DownloadManager.DownloadTask): SongModel {
    // Fills SongModel positionally from the file and the task: the task id, the file name without
    // extension as title, the placeholder artist, the duration read by AudioMetadataExtractor, the
    // absolute path twice, the file name, the file size and createTime divided by 1000. The
    // remaining fields get empty, zero, null or false values.
    return SongModel(
        task.id,
        file.nameWithoutExtension,
        "未知歌手",
        "",
        0L,
        "",
        AudioMetadataExtractor.getAudioDuration(file.absolutePath),
        file.absolutePath,
        file.absolutePath,
        file.name,
        file.length(),
        task.createTime / 1000,
        0,
        null,
        false
    )
}

/**
 * 格式化文件大小
 */
private fun formatFileSize(size: Long): String {
    // Zero or negative sizes give "0 B", and 512 gives "512 B". KB uses integer division, so 1536
    // gives "1 KB". 1572864 gives "1.5 MB", and the GB branch shows two decimals. String.format
    // uses the default locale, so the decimal separator can differ by device.
    return when {
        size <= 0 -> "0 B"
        size < 1024 -> "$size B"
        size < 1024 * 1024 -> "${size / 1024} KB"
        size < 1024 * 1024 * 1024 -> String.format("%.1f MB", size / (1024.0 * 1024))
        else -> String.format("%.2f GB", size / (1024.0 * 1024 * 1024))
    }
}
