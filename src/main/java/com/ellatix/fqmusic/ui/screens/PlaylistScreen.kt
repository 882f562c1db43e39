package com.ellatix.fqmusic.ui.screens

import com.ellatix.fqmusic.data.model.Playlist
import com.ellatix.fqmusic.data.repository.MusicRepository

/**
 * Must be called from a coroutine or another suspend function.
 */
suspend fun removePlaylist(repository: MusicRepository, playlist: Playlist) {
    repository.deletePlaylist(playlist)
}
