/*
 * Holds the whole stored library as one object, which JsonStorage reads and writes as a single
 * JSON file.
 */
package com.ellatix.fqmusic.data.storage

import com.ellatix.fqmusic.data.model.Playlist
import com.ellatix.fqmusic.data.model.SongModel

/**
 * Every field defaults to empty, so MusicData() is the empty library that loadData returns when
 * there is nothing to read.
 */
data class MusicData(
    val songs: MutableMap<Long, SongModel> = mutableMapOf(),
    val playlists: MutableMap<Long, Playlist> = mutableMapOf(),
    val recentPlays: MutableList<Long> = mutableListOf(),
    val playlistSongs: MutableMap<Long, MutableList<Long>> = mutableMapOf()
)
