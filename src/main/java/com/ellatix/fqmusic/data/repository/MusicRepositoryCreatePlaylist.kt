/*
 * Creates an empty custom playlist with an empty song-id list, saves, refreshes flows and returns
 * the new id.
 */
package com.ellatix.fqmusic.data.repository

import com.ellatix.fqmusic.data.model.Playlist
import com.ellatix.fqmusic.data.model.PlaylistType

/**
 * 创建歌单
 */
suspend fun MusicRepository.createPlaylist(name: String): Long {
    // The id is the current time in milliseconds, so ids differ only when calls fall in different
    // milliseconds.
    val playlistId = System.currentTimeMillis()
    val playlist = Playlist(
        id = playlistId,
        name = name,
        type = PlaylistType.CUSTOM,
    )
    musicData.playlists[playlistId] = playlist
    musicData.playlistSongs[playlistId] = mutableListOf()

    scheduleSave()
    updateFlows()

    return playlistId
}
