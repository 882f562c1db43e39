/*
 * Finishes adding a downloaded song to a playlist by showing a long warning toast when metadata
 * writing failed, then reporting success the same way in both cases.
 */
package com.ellatix.fqmusic.ui.components

import android.content.Context
import android.widget.Toast

import com.ellatix.fqmusic.data.model.Playlist

internal fun finishDownloadedPlaylistAdd(
    metadataSuccess: Boolean,
    context: Context,
    playlist: Playlist,
    onAdded: (String) -> Unit,
    onDismiss: () -> Unit
) {
    if (!metadataSuccess) {
        Toast.makeText(context, "已添加到《${playlist.name}》，但元数据写入失败", Toast.LENGTH_LONG).show()
    }
    notifyPlaylistAdded(onAdded, playlist, onDismiss)
}
