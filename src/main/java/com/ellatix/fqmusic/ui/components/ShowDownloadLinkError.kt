/*
 * Shows a short toast saying the download link could not be obtained.
 */
package com.ellatix.fqmusic.ui.components

import android.content.Context
import android.widget.Toast

internal fun showDownloadLinkError(context: Context) {
    Toast.makeText(context, "获取下载链接失败", Toast.LENGTH_SHORT).show()
}
