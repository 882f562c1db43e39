/*
 * Downloads a URL to uniqueFile in 8 KB chunks inside the calling coroutine, checking for
 * cancellation on each chunk. It reports progress, completion, cancellation or failure on the main
 * thread through small notifier wrappers. On cancellation or error the partial file is deleted,
 * and the finally block closes the streams and connection in every case.
 */
package com.ellatix.fqmusic.utils

import android.content.Context
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

/**
 * As a CoroutineScope extension, isActive below reads the cancellation state of that scope's job;
 * taskId appears only in log messages.
 */
private suspend fun CoroutineScope.downloadAndInstallApkSilentJob(
    taskId: Long,
    url: String,
    uniqueFile: File,
    onProgress: (Float) -> Unit,
    onComplete: () -> Unit,
    context: Context,
    onError: (String) -> Unit
) {
    var connection: HttpURLConnection? = null
    var inputStream: InputStream? = null
    var outputStream: FileOutputStream? = null

    try {
        Log.d("DownloadManager", "开始静默下载: $taskId, URL: $url")

        connection = URL(url).openConnection() as HttpURLConnection
        // 15 seconds to connect and 15 seconds for each read call.
        connection.connectTimeout = 15000
        connection.readTimeout = 15000
        connection.requestMethod = "GET"
        connection.connect()

        // Any code other than 200, including other 2xx codes, goes to the general catch, which
        // deletes any file already at uniqueFile.
        if (connection.responseCode != HttpURLConnection.HTTP_OK) {
            throw Exception("服务器返回错误: ${connection.responseCode}")
        }

        // contentLength is -1 when the server sends no length, which turns progress reporting off.
        val fileLength = connection.contentLength.toLong()
        inputStream = connection.inputStream
        outputStream = FileOutputStream(uniqueFile)

        val data = ByteArray(8192)
        var total = 0L
        var count: Int

        while (inputStream.read(data).also { count = it } != -1) {
            if (!isActive) {
                throw CancellationException("下载被取消")
            }

            outputStream.write(data, 0, count)
            total += count

            if (fileLength > 0) {
                // For example, 1,048,576 of 4,194,304 bytes gives 0.25.
                val progress = total.toFloat() / fileLength
                // This switches to Main once per chunk. If the job was cancelled, it throws
                // CancellationException, which the first catch handles.
                withContext(Dispatchers.Main) {
                    reportProgress(onProgress, progress)
                }
            }
        }

        outputStream.flush()

        // 通知主线程完成
        withContext(Dispatchers.Main) {
            completeDownload(onComplete, context, uniqueFile)
        }

    } catch (e: CancellationException) {
        Log.d("DownloadManager", "静默下载被取消: $taskId")
        // NonCancellable: the job is cancelled, and a plain switch to Main would throw at once.
        withContext(Dispatchers.Main + NonCancellable) {
            reportCancelled(onError)
        }
        // Deletion happens after the cancel notice is dispatched.
        if (uniqueFile.exists()) {
            uniqueFile.delete()
        }
    } catch (e: Exception) {
        e.printStackTrace()
        Log.e("DownloadManager", "静默下载失败: $taskId", e)
        withContext(Dispatchers.Main) {
            reportError(onError, e)
        }
        if (uniqueFile.exists()) {
            uniqueFile.delete()
        }
    } finally {
        // Each close has its own try, so a failing close does not stop the later ones.
        try {
            inputStream?.close()
        } catch (_: Exception) {
        }
        try {
            outputStream?.close()
        } catch (_: Exception) {
        }
        try {
            connection?.disconnect()
        } catch (_: Exception) {
        }
    }
}

/**
 * Each helper wraps its callback and arguments in a notifier object and calls dispatch on it.
 */
private fun reportProgress(onProgress: ((Float) -> Unit)?, progress: Float) =
    DownloadProgressNotifier(onProgress, progress).dispatch()

private fun completeDownload(onComplete: (() -> Unit)?, context: Context, uniqueFile: File) =
    DownloadCompletionInstaller(onComplete, context, uniqueFile).dispatch()

private fun reportCancelled(onError: ((String) -> Unit)?) = DownloadCancelNotifier(onError).dispatch()

private fun reportError(onError: ((String) -> Unit)?, e: Exception) = DownloadFailureNotifier(onError, e).dispatch()
