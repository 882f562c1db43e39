/*
 * Holds one progress value fixed at construction and hands it to the optional onProgress callback
 * on each dispatch.
 */
package com.ellatix.fqmusic.utils

/**
 * 下载进度通知器
 * 将当前进度回调给 onProgress（如果有）
 */
internal class DownloadProgressNotifier(
    private val onProgress: ((Float) -> Unit)?,
    private val progress: Float
) {
    
    fun dispatch() {
        // Without a callback, the stored progress is dropped.
        if (onProgress != null) {
            onProgress.invoke(progress)
        }
    }
}
