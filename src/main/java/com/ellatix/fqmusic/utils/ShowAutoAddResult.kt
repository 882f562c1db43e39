/*
 * Shows a toast naming the added song's title, but only when success is true.
 */
package com.ellatix.fqmusic.utils

import android.content.Context
import android.widget.Toast
import com.ellatix.fqmusic.data.model.SongModel

internal fun showAutoAddResult(success: Boolean, context: Context, downloadedSong: SongModel) {
    if (success) {
        Toast.makeText(context, "已添加到本地音乐库: ${downloadedSong.title}", Toast.LENGTH_SHORT).show()
    }
}
