/*
 * Forwards one captured download exception to the optional onError callback as text.
 */
package com.ellatix.fqmusic.utils

/**
 * 下载失败通知器
 * 通过 onError 报告异常信息，没有信息时使用默认提示
 */
internal class DownloadFailureNotifier(
    private val onError: ((String) -> Unit)?,
    private val e: Exception
) {
    
    fun dispatch() {
        // A null message is replaced by the default failure text.
        onError?.invoke(e.message ?: "下载失败")
    }
}
