/*
 * Long toast for a processing failure after download; a null exception message appears as "null".
 */
package com.ellatix.fqmusic.ui.screens

import android.content.Context
import android.widget.Toast

internal fun showProcessingFailedToast(context: Context, e: Exception) {
    Toast.makeText(context, "下载完成，但处理失败: ${e.message}", Toast.LENGTH_LONG).show()
}
