/*
 * Reports a playlist addition by passing the playlist's name to onAdded, then calling onDismiss.
 */
package com.ellatix.fqmusic.ui.components

import com.ellatix.fqmusic.data.model.Playlist

internal fun notifyPlaylistAdded(
    onAdded: (String) -> Unit,
    playlist: Playlist,
    onDismiss: () -> Unit
) {
    onAdded(playlist.name)
    onDismiss()
}
