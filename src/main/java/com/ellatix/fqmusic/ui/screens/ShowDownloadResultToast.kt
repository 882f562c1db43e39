/*
 * Picks the download-finished toast text from whether the song was newly added and whether
 * metadata was written.
 */
package com.ellatix.fqmusic.ui.screens

import android.content.Context
import android.widget.Toast

import com.ellatix.fqmusic.data.model.OnlineSong

internal fun showDownloadResultToast(
    added: Boolean,
    metadataSuccess: Boolean,
    context: Context,
    song: OnlineSong
) {
    if (added) {
        // For example, added=true with metadataSuccess=false appends the metadata-failed suffix
        // before the song name.
        val metadataStatus = if (metadataSuccess) "，已写入元数据" else "，但元数据写入失败"
        Toast.makeText(context, "下载完成$metadataStatus: ${song.song}", Toast.LENGTH_LONG).show()
    } else {
        Toast.makeText(context, "下载完成，但歌曲已存在本地音乐库", Toast.LENGTH_LONG).show()
    }
}
