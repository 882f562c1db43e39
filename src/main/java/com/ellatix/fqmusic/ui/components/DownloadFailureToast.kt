/*
 * Shows a short download-failure toast containing the given error text, which may be null.
 */
package com.ellatix.fqmusic.ui.components

import android.content.Context
import android.widget.Toast

internal fun showDownloadFailureToast(context: Context, error: String?) {
    Toast.makeText(context, "下载失败: $error", Toast.LENGTH_SHORT).show()
}
