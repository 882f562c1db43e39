/*
 * Streams an HTTP GET response into a file, reporting progress no more than about every 100 ms to
 * DownloadManager and, on the main dispatcher, to onProgress. On success it marks the task
 * COMPLETED and passes the file to DownloadManager.completeDownload. On cancellation or any other
 * exception it marks the task FAILED and deletes the partial file; onError is reached only for
 * non-cancellation errors. The finally block closes the streams and connection, removes the id
 * from activeJobs and saves tasks.
 */
package com.ellatix.fqmusic.utils

import android.content.Context
import android.os.Build
import android.util.Log
import com.ellatix.fqmusic.data.repository.MusicRepository
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

internal suspend fun CoroutineScope.startDownloadJob(
    id: Long,
    url: String,
    uniqueFile: File,
    onProgress: (Long, Long, Float) -> Unit,
    context: Context,
    autoAddToLibrary: Boolean,
    musicRepository: MusicRepository,
    onComplete: (String) -> Unit,
    onError: (String) -> Unit
) {
    // These are declared outside the try so that finally can close whatever was opened before a
    // failure.
    var inputStream: InputStream? = null
    var outputStream: FileOutputStream? = null
    var connection: HttpURLConnection? = null

    try {
        Log.d("DownloadManager", "开始下载: $id, URL: $url, 保存到: ${uniqueFile.absolutePath}")

        // 创建连接
        connection = URL(url).openConnection() as HttpURLConnection
        connection.connectTimeout = 15000
        connection.readTimeout = 15000
        connection.requestMethod = "GET"
        connection.setRequestProperty("User-Agent", "FQMusic-Android/${Build.VERSION.RELEASE}")

        // 检查连接状态
        connection.connect()
        val responseCode = connection.responseCode
        // Only 200 counts as success, so any other code, including a redirect or a 206, goes to
        // the generic catch as a failure.
        if (responseCode != HttpURLConnection.HTTP_OK) {
            throw Exception("服务器返回错误: $responseCode")
        }

        // 获取文件大小
        val fileSize = connection.contentLength.toLong()
        Log.d("DownloadManager", "文件大小: $fileSize bytes")

        // 创建输入流
        inputStream = connection.inputStream

        // 创建输出流
        outputStream = FileOutputStream(uniqueFile)

        // 下载并更新进度
        val buffer = ByteArray(8192)
        var bytesRead: Int
        var totalBytesRead: Long = 0
        // Starting at 0 means the first chunk always passes the 100 ms test.
        var lastProgressUpdate = 0L

        while (true) {
            bytesRead = inputStream.read(buffer)
            if (bytesRead == -1) break

            // 检查是否被取消
            if (!isActive) {
                throw CancellationException("下载被取消")
            }

            outputStream.write(buffer, 0, bytesRead)
            totalBytesRead += bytesRead

            // 更新进度（超过100ms或已读完时更新）
            val currentTime = System.currentTimeMillis()
            if (currentTime - lastProgressUpdate > 100 || totalBytesRead >= fileSize) {
                // For example, 8192 of 16384 bytes gives a progress of 0.5f.
                val progress = if (fileSize > 0) totalBytesRead.toFloat() / fileSize else 0f

                // 更新任务进度
                DownloadManager.updateTaskProgress(id, totalBytesRead, fileSize, progress)

                // 回调进度
                withContext(Dispatchers.Main) {
                    onProgress(totalBytesRead, fileSize, progress)
                }
                lastProgressUpdate = currentTime
            }
        }

        // The flush happens before the task is marked COMPLETED, so completeDownload sees the full
        // written file.
        outputStream.flush()

        // 更新状态为完成
        DownloadManager.updateTaskState(id, DownloadManager.DownloadState.COMPLETED)

        Log.d("DownloadManager", "下载完成: $id, 文件: ${uniqueFile.absolutePath}")

        // 在主线程中执行完成操作
        withContext(Dispatchers.Main) {
            DownloadManager.completeDownload(context, uniqueFile, autoAddToLibrary, musicRepository, onComplete)
        }

    } catch (e: CancellationException) {
        // 下载被取消
        Log.d("DownloadManager", "下载被取消: $id")
        // Cancellation is recorded as FAILED with a message, and onError is not invoked on this
        // path.
        DownloadManager.updateTaskState(id, DownloadManager.DownloadState.FAILED, "已取消")

        if (uniqueFile.exists()) {
            uniqueFile.delete()
        }
    } catch (e: Exception) {
        // 其他错误
        e.printStackTrace()
        Log.e("DownloadManager", "下载失败: $id", e)
        DownloadManager.updateTaskState(id, DownloadManager.DownloadState.FAILED, e.message)

        // 在主线程中回调错误
        withContext(Dispatchers.Main) {
            // The task state is set before the main-thread error report, and the partial file is
            // deleted only after it.
            DownloadManager.reportError(context, e, onError)
        }

        // 删除部分下载的文件
        if (uniqueFile.exists()) {
            uniqueFile.delete()
        }
    } finally {
        try {
            inputStream?.close()
        } catch (e: Exception) {
            // 忽略关闭异常
        }

        try {
            outputStream?.close()
        } catch (e: Exception) {
            // 忽略关闭异常
        }

        try {
            connection?.disconnect()
        } catch (e: Exception) {
            // 忽略断开连接异常
        }

        // 清理任务
        DownloadManager.activeJobs.remove(id)
        // This runs on every exit path, so the job entry is cleared and the task list persisted
        // even after a failure.
        DownloadManager.saveTasks()
    }
}
