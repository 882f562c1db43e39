/*
 * Shows a short toast reporting a download failure, followed by the exception's message.
 */
package com.ellatix.fqmusic.ui.components

import android.content.Context
import android.widget.Toast

internal fun showDownloadExceptionToast(context: Context, e: Exception) {
    Toast.makeText(context, "下载失败: ${e.message}", Toast.LENGTH_SHORT).show()
}
