/*
 * Shows a long toast saying the download finished but processing failed, with the exception's
 * message.
 */
package com.ellatix.fqmusic.ui.components

import android.content.Context
import android.widget.Toast

internal fun showProcessFailureToast(context: Context, e: Exception) {
    Toast.makeText(context, "下载完成，但处理失败: ${e.message}", Toast.LENGTH_LONG).show()
}
