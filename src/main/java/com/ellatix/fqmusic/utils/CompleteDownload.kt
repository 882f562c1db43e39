/*
 * Reacts to a finished download by showing a short toast, optionally adding the file to the
 * library in the background, then passing its absolute path to onComplete.
 */
package com.ellatix.fqmusic.utils

import android.content.Context
import android.widget.Toast
import com.ellatix.fqmusic.data.repository.MusicRepository
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * 下载完成通知
 */
internal fun DownloadManager.completeDownload(
    context: Context,
    uniqueFile: File,
    autoAddToLibrary: Boolean,
    musicRepository: MusicRepository?,
    onComplete: ((String) -> Unit)?,
): Unit? {
    // 显示下载完成通知
    Toast.makeText(
        context,
        "下载完成: ${uniqueFile.name}",
        Toast.LENGTH_SHORT
    ).show()

    // 自动添加到本地音乐库
    if (autoAddToLibrary && musicRepository != null) {
        // Launched without waiting, so onComplete below can run before the library add finishes;
        // the add's result is not reported back here.
        DownloadManager.scope.launch(Dispatchers.IO) {
            autoAddDownloadedSong(
                uniqueFile = uniqueFile,
                context = context,
                musicRepository = musicRepository
            )
        }
    }

    // 回调完成
    return onComplete?.invoke(uniqueFile.absolutePath)
}
