/*
 * Shows a long toast saying the downloaded audio file couldn't be parsed.
 */
package com.ellatix.fqmusic.ui.components

import android.content.Context
import android.widget.Toast

internal fun showDecodeFailureToast(context: Context) {
    Toast.makeText(context, "下载完成但无法解析音频文件", Toast.LENGTH_LONG).show()
}
