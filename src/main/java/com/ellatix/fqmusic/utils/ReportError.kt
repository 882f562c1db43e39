/*
 * Shows the exception message in a toast, then passes it to onError, using a fixed text when the
 * message is null.
 */
package com.ellatix.fqmusic.utils

import android.content.Context
import android.widget.Toast

/**
 * 下载失败处理
 */
internal fun DownloadManager.reportError(
    context: Context,
    e: Exception,
    onError: ((String) -> Unit)?,
): Unit? {
    Toast.makeText(
        context,
        "下载失败: ${e.message}",
        Toast.LENGTH_SHORT
    ).show()

    // 回调错误
    return onError?.invoke(e.message ?: "未知错误")
}
