/*
 * Downloads files over HTTP into an app-specific or a public Download/FQMusic folder, and keeps a
 * record of each tracked download that survives restarts. startDownload registers a task in the
 * in-memory map and its StateFlow and saves the list as JSON in SharedPreferences. It then streams
 * the response body on an IO coroutine, reporting byte counts through updateTaskProgress and
 * updateTaskState and invoking the caller's callbacks on the main thread. init must run before any
 * tracked download so that prefs exists and saved tasks are reloaded. The APK variants reuse the
 * same streaming, then record the last path and hand off to the installer; the silent one keeps
 * only a cancellable job and no task record.
 */
package com.ellatix.fqmusic.utils

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Environment
import android.provider.Settings
import android.util.Log
import android.widget.Toast
import androidx.annotation.Keep
import androidx.core.content.FileProvider
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.ellatix.fqmusic.data.repository.MusicRepository
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 下载管理器
 * 支持进度跟踪、应用内下载、下载后自动添加到音乐库
 */
object DownloadManager {
    
    private const val TAG = "DownloadManager"
    /**
     * SharedPreferences file holding both the serialized task list and the external-path switch,
     * so the switch can be read before init has run.
     */
    private const val PREFS_NAME = "download_manager"
    private const val KEY_TASKS = "download_tasks"
    private const val KEY_USE_EXTERNAL_PATH = "use_external_path"
    
    // 内部存储路径（默认）
    private const val INTERNAL_SUB_DIR = "FQMusic"
    // 外部存储路径（可选）
    private const val EXTERNAL_SUB_DIR = "FQMusic"
    
    /**
     * One shared Gson instance serializes and parses the whole List<DownloadTask> in loadTasks and
     * saveTasks.
     */
    private val gson = Gson()
    /**
     * Assigned only by init. If init has not run, the first saveTasks call hits an uninitialized
     * property; that exception is caught and logged there, so tasks live only in memory.
     */
    private lateinit var prefs: SharedPreferences
    
    // 内存中的任务映射：taskId -> DownloadTask
    private val tasks = ConcurrentHashMap<Long, DownloadTask>()
    // 内存中的任务 Flow：taskId -> StateFlow<DownloadTask>
    private val taskFlows = ConcurrentHashMap<Long, MutableStateFlow<DownloadTask>>()
    // 内存中的下载作业：taskId -> Job
    internal val activeJobs = ConcurrentHashMap<Long, kotlinx.coroutines.Job>()
    // 任务ID生成器
    private val nextId = AtomicLong(System.currentTimeMillis())
    
    // 协程作用域
    internal val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    
    // 下载状态枚举
    enum class DownloadState {
        IDLE,           // 空闲
        DOWNLOADING,    // 下载中
        PAUSED,         // 已暂停
        COMPLETED,      // 已完成
        FAILED          // 失败
    }
    
    // 下载任务数据模型
    @Keep
    data class DownloadTask(
        val id: Long,
        val url: String,
        val fileName: String,           // 最终文件名
        val filePath: String,           // 最终文件路径
        val totalBytes: Long = 0,
        val downloadedBytes: Long = 0,
        val state: DownloadState = DownloadState.IDLE,
        val progress: Float = 0f,
        val error: String? = null,
        val createTime: Long = System.currentTimeMillis()
    )
    
    // 初始化
    fun init(context: Context) {
        /**
         * Loads before any download starts, so restored tasks and new ones share the same maps and
         * id counter.
         */
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        loadTasks()
    }
    
    // 是否使用外部路径
    fun isUsingExternalPath(context: Context): Boolean {
        // Reads straight from the context rather than prefs, so it works even before init.
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getBoolean(KEY_USE_EXTERNAL_PATH, false)
    }
    
    // 设置是否使用外部路径
    fun setUseExternalPath(context: Context, useExternal: Boolean) {
        // apply writes asynchronously; getCurrentDownloadDir reads the in-memory value, so later
        // downloads switch folders at once.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_USE_EXTERNAL_PATH, useExternal)
            .apply()
    }
    
    // 根据开关状态获取当前下载目录
    fun getCurrentDownloadDir(context: Context): File {
        // Only new downloads follow the switch. Tasks already recorded keep the absolute filePath
        // they were created with.
        return if (isUsingExternalPath(context)) {
            getExternalDownloadDir(context)
        } else {
            getInternalDownloadDir(context)
        }
    }
    
    // 内部存储路径 Android/data/<包名>/files/Download/FQMusic
    private fun getInternalDownloadDir(context: Context): File {
        // Creating the folder here is a side effect of every lookup, including getPathDescription
        // and getCurrentPathDisplay.
        val dir = File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), INTERNAL_SUB_DIR)
        if (!dir.exists()) {
            dir.mkdirs()
        }
        return dir
    }
    
    // 外部存储路径 /storage/emulated/0/Download/FQMusic
    private fun getExternalDownloadDir(context: Context): File {
        // The shared public Download folder; isExternalPathAvailable reports whether the app holds
        // all-files access on Android 11 and later.
        val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), EXTERNAL_SUB_DIR)
        if (!dir.exists()) {
            dir.mkdirs()
        }
        return dir
    }
    
    // 获取当前路径（用于显示）
    fun getCurrentPathDisplay(context: Context): String {
        return getCurrentDownloadDir(context).absolutePath
    }
    
    // 检查外部存储是否可用
    fun isExternalPathAvailable(): Boolean {
        // On API 30 (R) and above this checks all-files access. Below it returns true without any
        // check.
        return if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            Environment.isExternalStorageManager()
        } else {
            true // Android 10 及以下版本假设有权限
        }
    }
    
    // 获取路径说明文本
    fun getPathDescription(context: Context): String {
        // Both lookups create their folders if missing, so showing the description also creates
        // both directories.
        val internalPath = getInternalDownloadDir(context).absolutePath
        val externalPath = getExternalDownloadDir(context).absolutePath
        return "内部路径：${internalPath}\n外部路径：${externalPath}"
    }
    
    // 加载保存的任务
    private fun loadTasks() {
        try {
            // A missing or blank value leaves the maps empty; a parse error is logged by the catch
            // below, and nothing is loaded.
            val json = prefs.getString(KEY_TASKS, null)
            if (!json.isNullOrBlank()) {
                val type = object : TypeToken<List<DownloadTask>>() {}.type
                val loadedTasks: List<DownloadTask> = gson.fromJson(json, type)
                // Each restored task keeps its saved state; no job is relaunched for it, so
                // activeJobs has no entry for these ids.
                for (task in loadedTasks) {
                    tasks[task.id] = task
                    taskFlows[task.id] = MutableStateFlow(task)
                }
                Log.d(TAG, "加载下载任务: ${tasks.size}个")
                // 更新任务ID生成器，避免冲突
                val maxId = tasks.keys.maxOrNull() ?: 0L
                // Example: the counter was seeded at 1000 and a saved task has id 1500, so the
                // next id becomes 1501. If the saved maximum is lower, the time-based seed is
                // kept.
                if (maxId > nextId.get()) {
                    nextId.set(maxId + 1)
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "加载下载任务失败", e)
        }
    }
    
    // 保存任务到本地
    internal fun saveTasks() {
        try {
            // Rewrites the whole list each time. updateTaskProgress calls this after every chunk,
            // so a large download rewrites the JSON many times.
            val list = tasks.values.toList()
            val json = gson.toJson(list)
            prefs.edit().putString(KEY_TASKS, json).apply()
            Log.d(TAG, "保存下载任务: ${list.size}个")
        } catch (e: Exception) {
            Log.e(TAG, "保存下载任务失败", e)
        }
    }
    
    // 从 URL 中提取文件名（去掉查询参数和锚点）
    private fun getFileNameFromUrl(url: String): String {
        return try {
            val uri = Uri.parse(url)
            // A null path (for example, an opaque URI) gives a time-stamped fallback name.
            val path = uri.path ?: return "download_${System.currentTimeMillis()}.file"
            // Takes the text after the last "/", since Uri.path already excludes the query and
            // fragment. "/a/song.mp3" gives "song.mp3"; a path ending in "/" gives "" and falls
            // through to the fallback.
            val fileName = path.substring(path.lastIndexOf('/') + 1)
            if (fileName.isNotBlank()) fileName else "download_${System.currentTimeMillis()}.file"
        } catch (e: Exception) {
            "download_${System.currentTimeMillis()}.file"
        }
    }
    
    // 在目录中解析文件名，文件必须直接位于该目录下
    private fun resolveFileInDir(dir: File, name: String): File {
        val file = File(dir, name)
        // Comparing canonical parents rejects names such as "../x" or "a/b" that would land
        // outside the folder. The IllegalArgumentException propagates to the caller of
        // startDownload before any task is recorded.
        if (file.canonicalFile.parentFile != dir.canonicalFile) {
            throw IllegalArgumentException("Invalid file name: $name")
        }
        return file
    }
    
    // 获取文件的唯一名称（如果已存在自动添加序号）
    private fun getUniqueFile(file: File): File {
        // The name is kept as-is when nothing exists at that path.
        if (!file.exists()) return file
        
        val parentDir = file.parentFile ?: return file
        val nameWithoutExt = file.nameWithoutExtension
        val ext = file.extension
        
        var index = 1
        var uniqueFile: File
        do {
            // Example: if "song.mp3" exists, it tries "song_1.mp3", then "song_2.mp3", and so on;
            // a name with no extension gets only the "_n" suffix.
            uniqueFile = File(parentDir, if (ext.isEmpty()) "${nameWithoutExt}_$index" else "${nameWithoutExt}_$index.$ext")
            index++
        } while (uniqueFile.exists() && index < 1000)
        
        return uniqueFile
    }

    /**
     * @param url 下载链接
     * @param fileName 可选的文件名（不传则从 URL 提取）
     * @param autoAddToLibrary 是否自动添加到音乐库（默认 true）
     * @param musicRepository 音乐仓库（用于添加到音乐库，可选）
     * @param onProgress 进度回调 (downloadedBytes, totalBytes, progress)
     * @param onComplete 完成回调 (filePath)
     * @param onError 错误回调 (error)
     * @return 任务ID
     */
    fun startDownload(
        context: Context,
        url: String,
        fileName: String? = null,
        autoAddToLibrary: Boolean = true,
        musicRepository: MusicRepository? = null,
        onProgress: ((downloadedBytes: Long, totalBytes: Long, progress: Float) -> Unit)? = null,
        onComplete: ((filePath: String) -> Unit)? = null,
        onError: ((error: String) -> Unit)? = null
    ): Long {
        // Taken before any file check, so an id is consumed even if resolveFileInDir throws.
        val taskId = nextId.getAndIncrement()
        val targetDir = getCurrentDownloadDir(context)
        
        // 确定最终文件名
        // A "/" in a title or singer (such as "24/7") would name a subfolder, so it becomes "_".
        val finalFileName = (fileName ?: getFileNameFromUrl(url)).replace('/', '_')
        // Throws for names that still escape the folder after the slash replacement, such as "..".
        val targetFile = resolveFileInDir(targetDir, finalFileName)
        
        // 如果文件已存在，生成唯一文件名
        val uniqueFile = getUniqueFile(targetFile)
        
        // The task stores the de-duplicated name and path, not the requested one, so deleteTask
        // removes the file that was actually written.
        val task = DownloadTask(
            id = taskId,
            url = url,
            fileName = uniqueFile.name,
            filePath = uniqueFile.absolutePath,
            state = DownloadState.DOWNLOADING
        )
        
        // The record and flow exist, and are saved, before the coroutine starts, so getTaskFlow
        // works for the returned id right away.
        tasks[taskId] = task
        taskFlows[taskId] = MutableStateFlow(task)
        saveTasks()
        
        val job = scope.launch {
            var connection: HttpURLConnection? = null
            try {
                // A non-HTTP URL makes this cast fail. The ClassCastException is caught below like
                // any other failure and marks the task FAILED.
                connection = URL(url).openConnection() as HttpURLConnection
                connection.connect()
                // Non-2xx responses are turned into failures, so error pages are never written to
                // the file.
                if (connection.responseCode !in 200..299) {
                    throw IOException("HTTP ${connection.responseCode}")
                }
                // -1 when the server sends no length; progress then stays 0 while bytes are still
                // counted.
                val total = connection.contentLengthLong
                var downloaded = 0L
                // use closes both streams even when the loop throws or is cancelled, so the
                // partial file is released.
                connection.inputStream.use { input ->
                    uniqueFile.outputStream().use { output ->
                        val buffer = ByteArray(8192)
                        var read = input.read(buffer)
                        while (read != -1) {
                            // Cancellation is checked once per 8192-byte chunk; a blocked read is
                            // not interrupted by it.
                            ensureActive()
                            output.write(buffer, 0, read)
                            downloaded += read
                            // Example: 4096 of 16384 bytes gives 0.25. With an unknown total it
                            // stays 0.
                            val progress = if (total > 0) downloaded.toFloat() / total else 0f
                            // The record and flow are updated before the callback, so observers
                            // and the callback see the same counts.
                            updateTaskProgress(taskId, downloaded, total, progress)
                            // The loop suspends until the main thread has run the callback, so
                            // each chunk waits on the UI thread.
                            withContext(Dispatchers.Main) {
                                onProgress?.invoke(downloaded, total, progress)
                            }
                            read = input.read(buffer)
                        }
                    }
                }
                // COMPLETED is set before the media scan and onComplete, so a flow collector can
                // see completion before the caller's callback runs.
                updateTaskState(taskId, DownloadState.COMPLETED)
                if (autoAddToLibrary) {
                    // 通知媒体库扫描新文件，使其出现在音乐库中
                    MediaScannerConnection.scanFile(context, arrayOf(uniqueFile.absolutePath), null, null)
                }
                withContext(Dispatchers.Main) {
                    onComplete?.invoke(uniqueFile.absolutePath)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.e(TAG, "下载失败", e)
                updateTaskState(taskId, DownloadState.FAILED, e.message)
                withContext(Dispatchers.Main) {
                    onError?.invoke(e.message ?: "下载失败")
                }
            } finally {
                // Runs on success, failure and cancellation alike.
                connection?.disconnect()
            }
        }
        
        // Registered after launch returns; the entry is not removed when the job ends, so
        // cancelDownload on a finished task just cancels a completed job.
        activeJobs[taskId] = job
        
        return taskId
    }
    
    /**
     * 启动下载并自动添加到音乐库（简化版）
     */
    fun downloadAndAddToLibrary(
        context: Context,
        url: String,
        fileName: String? = null,
        musicRepository: MusicRepository,
        onProgress: ((downloadedBytes: Long, totalBytes: Long, progress: Float) -> Unit)? = null,
        onComplete: ((filePath: String) -> Unit)? = null,
        onError: ((error: String) -> Unit)? = null
    ): Long {
        // Identical to startDownload with autoAddToLibrary forced to true.
        return startDownload(
            context = context,
            url = url,
            fileName = fileName,
            autoAddToLibrary = true,
            musicRepository = musicRepository,
            onProgress = onProgress,
            onComplete = onComplete,
            onError = onError
        )
    }
    
    /**
     * 启动下载并自动安装 APK
     * @param context 上下文
     * @param url 下载链接
     * @param version 版本号（用于生成文件名）
     * @param onProgress 进度回调
     * @param onComplete 完成回调
     * @param onError 错误回调
     * @return 任务ID
     */
    fun downloadAndInstallApk(
        context: Context,
        url: String,
        version: String,
        onProgress: ((progress: Float) -> Unit)? = null,
        onComplete: ((filePath: String) -> Unit)? = null,
        onError: ((error: String) -> Unit)? = null
    ): Long {
        // Example: version "2.1" gives "FQMusic_v2.1.apk", or "FQMusic_v2.1_1.apk" if that file
        // already exists.
        val fileName = "FQMusic_v${version}.apk"
        // Goes through the current download folder and creates a normal tracked task, unlike the
        // silent variant.
        return startDownload(
            context = context,
            url = url,
            fileName = fileName,
            autoAddToLibrary = false,
            musicRepository = null,
            onProgress = { _, _, progress ->
                onProgress?.invoke(progress)
            },
            onComplete = { filePath ->
                // 保存下载路径
                saveDownloadPath(context, filePath)
                onComplete?.invoke(filePath)
                
                // 检查权限并安装
                if (canInstallUnknownApps(context)) {
                    // Runs inside onComplete, which startDownload invokes on the main thread, so
                    // the settings screen or installer is started from there.
                    installApk(context, filePath)
                } else openInstallUnknownAppsSettings(context)
            },
            onError = onError
        )
    }
    
    /**
     * 静默下载 APK（仅下载到内部文件夹，不显示通知）
     * @param context 上下文
     * @param url 下载链接
     * @param version 版本号（用于生成文件名）
     * @param onProgress 进度回调
     * @param onComplete 完成回调
     * @param onError 错误回调
     * @return 任务ID
     */
    fun downloadAndInstallApkSilent(
        context: Context,
        url: String,
        version: String,
        onProgress: ((progress: Float) -> Unit)? = null,
        onComplete: (() -> Unit)? = null,
        onError: ((error: String) -> Unit)? = null
    ): Long {
        // The same naming rule as downloadAndInstallApk, but always in the app-specific folder
        // regardless of the path switch.
        val fileName = "FQMusic_v${version}.apk"
        val targetDir = getInternalDownloadDir(context)
        val targetFile = resolveFileInDir(targetDir, fileName)
        val uniqueFile = getUniqueFile(targetFile)
        
        // 静默下载不创建任务记录，任务ID仅用于取消作业
        val taskId = nextId.getAndIncrement()
        
        // The same streaming loop as startDownload without updateTaskProgress or updateTaskState,
        // since no record exists for this id.
        val job = scope.launch {
            var connection: HttpURLConnection? = null
            try {
                connection = URL(url).openConnection() as HttpURLConnection
                connection.connect()
                if (connection.responseCode !in 200..299) {
                    throw IOException("HTTP ${connection.responseCode}")
                }
                val total = connection.contentLengthLong
                var downloaded = 0L
                connection.inputStream.use { input ->
                    uniqueFile.outputStream().use { output ->
                        val buffer = ByteArray(8192)
                        var read = input.read(buffer)
                        while (read != -1) {
                            ensureActive()
                            output.write(buffer, 0, read)
                            downloaded += read
                            val progress = if (total > 0) downloaded.toFloat() / total else 0f
                            withContext(Dispatchers.Main) {
                                onProgress?.invoke(progress)
                            }
                            read = input.read(buffer)
                        }
                    }
                }
                // Saved before the main-thread hand-off; apply updates the in-memory prefs at
                // once, so getLastDownloadPath already returns this file there.
                saveDownloadPath(context, uniqueFile.absolutePath)
                withContext(Dispatchers.Main) {
                    // Receives the optional callback, the context and the written file on the main
                    // thread.
                    DownloadCompletionInstaller(onComplete, context, uniqueFile).dispatch()
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.e(TAG, "下载失败", e)
                withContext(Dispatchers.Main) {
                    onError?.invoke(e.message ?: "下载失败")
                }
            } finally {
                connection?.disconnect()
            }
        }
        // Tracked only here, so cancelDownload and clearAllTasks can stop it even though it has no
        // task record.
        activeJobs[taskId] = job
        
        return taskId
    }
    
    // 更新任务进度
    internal fun updateTaskProgress(
        taskId: Long,
        downloaded: Long,
        total: Long,
        progress: Float
    ) {
        // Updated in place only while the task is there, so a task cancelled meanwhile stays removed.
        val updatedTask = tasks.computeIfPresent(taskId) { _, task -> task.copy(
            downloadedBytes = downloaded,
            totalBytes = total,
            progress = progress
        ) } ?: return
        // The flow's value is the same copy just stored in the map, so getTask and getTaskFlow
        // agree.
        taskFlows[taskId]?.value = updatedTask
        saveTasks()
    }
    
    // 更新任务状态
    internal fun updateTaskState(taskId: Long, state: DownloadState, error: String? = null) {
        // The error is replaced on every call, so moving to COMPLETED passes null and clears any
        // earlier message.
        val updatedTask = tasks.computeIfPresent(taskId) { _, task -> task.copy(state = state, error = error) } ?: return
        taskFlows[taskId]?.value = updatedTask
        saveTasks()
    }
    
    /**
     * 获取任务 Flow
     */
    fun getTaskFlow(taskId: Long): StateFlow<DownloadTask>? {
        // A read-only view. Returns null for silent APK downloads and for removed tasks.
        return taskFlows[taskId]?.asStateFlow()
    }
    
    /**
     * 获取任务信息
     */
    fun getTask(taskId: Long): DownloadTask? {
        // Returns null for unknown or removed ids, and for ids from downloadAndInstallApkSilent.
        return tasks[taskId]
    }
    
    /**
     * 获取所有任务
     */
    fun getAllTasks(): List<DownloadTask> {
        // A snapshot copy; later updates do not change the returned list.
        return tasks.values.toList()
    }
    
    /**
     * 取消下载
     */
    fun cancelDownload(taskId: Long): Boolean {
        // Always returns true, even for an unknown id. The partial file stays on disk; deleteTask
        // is the variant that removes it.
        activeJobs[taskId]?.cancel()
        // Removing the record before the coroutine stops means its later computeIfPresent updates
        // find nothing and return early.
        tasks.remove(taskId)
        taskFlows.remove(taskId)
        saveTasks()
        return true
    }
    
    /**
     * 删除任务并删除文件
     */
    fun deleteTask(taskId: Long): Boolean {
        // Returns false only when no record exists, which includes silent APK downloads.
        val task = tasks[taskId] ?: return false
        // A download still running is stopped first, so it writes no more into the deleted file.
        activeJobs[taskId]?.cancel()
        try {
            val file = File(task.filePath)
            // The result of delete is ignored, so a file that could not be removed is still logged
            // as deleted and its record dropped.
            file.delete()
            Log.d(TAG, "删除文件: ${task.filePath}")
        } catch (e: Exception) {
            Log.e(TAG, "删除文件失败", e)
        }
        
        tasks.remove(taskId)
        taskFlows.remove(taskId)
        saveTasks()
        return true
    }
    
    /**
     * 清理所有任务和文件（危险操作）
     */
    fun clearAllTasks() {
        // This also stops silent APK downloads, which are present only in activeJobs.
        activeJobs.values.forEach { it.cancel() }
        activeJobs.clear()
        
        // Only files of recorded tasks are deleted; files from silent downloads stay on disk.
        for (task in tasks.values) {
            try {
                File(task.filePath).delete()
            } catch (e: Exception) {
                // 忽略
            }
        }
        
        tasks.clear()
        taskFlows.clear()
        saveTasks()
        Log.d(TAG, "清理所有任务")
    }
    
    /**
     * 保存下载路径到 SharedPreferences
     */
    private fun saveDownloadPath(context: Context, filePath: String) {
        // A separate preferences file from PREFS_NAME, holding only the most recent APK path.
        context.getSharedPreferences("download_prefs", Context.MODE_PRIVATE)
            .edit()
            .putString("last_download_path", filePath)
            .apply()
    }
    
    /**
     * 获取上次下载的文件路径
     */
    fun getLastDownloadPath(context: Context): String? {
        // Null until an APK download has completed at least once.
        return context.getSharedPreferences("download_prefs", Context.MODE_PRIVATE)
            .getString("last_download_path", null)
    }
    
    /**
     * 检查是否可以安装未知来源应用
     */
    fun canInstallUnknownApps(context: Context): Boolean {
        return context.packageManager.canRequestPackageInstalls()
    }
    
    /**
     * 打开安装权限设置页面
     */
    fun openInstallUnknownAppsSettings(context: Context) {
        // The package URI opens the setting for this app rather than the global list.
        val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).apply {
            data = Uri.parse("package:${context.packageName}")
        }
        context.startActivity(intent)
    }
    
    /**
     * 安装 APK 文件
     */
    fun installApk(
        context: Context,
        filePath: String
    ) {
        try {
            val file = File(filePath)
            // Checked first so a missing file shows a short message instead of reaching
            // FileProvider.
            if (!file.exists()) {
                Toast.makeText(context, "安装包不存在", Toast.LENGTH_SHORT).show()
                return
            }
            
            Log.d(TAG, "安装APK: $filePath")
            
            val intent = Intent(Intent.ACTION_VIEW).apply {
                // The read grant lets the installer open the content URI that FileProvider creates
                // for this private file.
                setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                // The authority must match a provider declared as "<package>.fileprovider"; if the
                // file lies outside its configured paths, getUriForFile throws and the catch below
                // shows the error.
                setDataAndType(
                    FileProvider.getUriForFile(
                        context,
                        "${context.packageName}.fileprovider",
                        file
                    ),
                    "application/vnd.android.package-archive"
                )
            }
            context.startActivity(intent)
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e(TAG, "安装APK失败", e)
            Toast.makeText(context, "安装失败: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }
    
    /**
     * 根据文件名获取下载后的文件 URI
     */
    fun getDownloadFileUri(context: Context, fileName: String): Uri? {
        // Looks only in the folder chosen by the current switch, so a file downloaded before the
        // switch changed returns null.
        val targetDir = getCurrentDownloadDir(context)
        val file = File(targetDir, fileName)
        return if (file.exists()) {
            // Uses the same authority as installApk, so both rely on one provider declaration.
            FileProvider.getUriForFile(
                context,
                "${context.packageName}.fileprovider",
                file
            )
        } else {
            null
        }
    }
    
    /**
     * 统计信息
     */
    data class Statistics(
        val total: Int,
        val completed: Int,
        val downloading: Int,
        val failed: Int,
        val paused: Int,
        val totalBytes: Long,
        val downloadedBytes: Long
    )
    
    /**
     * 获取下载统计信息
     */
    fun getStatistics(): Statistics {
        /**
         * A live view of the concurrent map, so counts taken during active downloads may each
         * reflect a slightly different moment.
         */
        val allTasks = tasks.values
        return Statistics(
            total = allTasks.size,
            completed = allTasks.count { it.state == DownloadState.COMPLETED },
            downloading = allTasks.count { it.state == DownloadState.DOWNLOADING },
            failed = allTasks.count { it.state == DownloadState.FAILED },
            paused = allTasks.count { it.state == DownloadState.PAUSED },
            totalBytes = allTasks.sumOf { it.totalBytes },
            downloadedBytes = allTasks.sumOf { it.downloadedBytes }
        )
    }
}
