/*
 * Reports a cancelled download by passing a fixed message to the optional onError callback.
 */
package com.ellatix.fqmusic.utils

/**
 * 下载取消通知器
 * 通过 onError 报告下载已取消
 */
internal class DownloadCancelNotifier(
    private val onError: ((String) -> Unit)?
) {
    
    fun dispatch() {
        // When no callback is given, dispatch does nothing.
        if (onError != null) {
            onError.invoke("下载已取消")
        }
    }
}
