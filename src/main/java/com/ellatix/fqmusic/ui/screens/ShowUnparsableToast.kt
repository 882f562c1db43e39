/*
 * Long toast saying the downloaded audio could not be parsed.
 */
package com.ellatix.fqmusic.ui.screens

import android.content.Context
import android.widget.Toast

internal fun showUnparsableToast(context: Context) {
    Toast.makeText(context, "下载完成，但无法解析音频文件", Toast.LENGTH_LONG).show()
}
