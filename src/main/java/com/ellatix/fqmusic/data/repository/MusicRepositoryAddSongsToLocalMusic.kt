/*
 * Batch form of adding songs: each song whose canonical path is not yet in existingPaths is
 * stored, and an error on one song skips only that song. Only when at least one was added is the
 * local playlist updated, saved and flows refreshed. Returns the count newly added.
 */
package com.ellatix.fqmusic.data.repository

import com.ellatix.fqmusic.data.model.SongModel
import java.io.File

/**
 * 批量添加歌曲到本地音乐歌单
 */
suspend fun MusicRepository.addSongsToLocalMusic(songs: List<SongModel>): Int {
    var addedCount = 0
    songs.forEach { song ->
        try {
            val normalizedPath = try {
                File(song.path).canonicalPath
            } catch (e: Exception) {
                song.path
            }

            if (!existingPaths.contains(normalizedPath)) {
                musicData.songs[song.id] = song
                existingPaths.add(normalizedPath)
                addedCount++
            }
        } catch (e: Exception) {
            // 忽略单个文件的错误
        }
    }

    // 添加到本地音乐歌单
    if (addedCount > 0) {
        val playlistSongs =
            musicData.playlistSongs.getOrPut(localMusicPlaylistId) { mutableListOf() }

        // 将歌单中尚未包含的歌曲添加到本地音乐歌单
        val existingIds = playlistSongs.toSet()
        // Appends every id in musicData.songs missing from the playlist, not just this call's
        // songs; a song stored earlier but absent from the list is appended too.
        playlistSongs.addAll(musicData.songs.keys.filter { songId -> !existingIds.contains(songId) })

        // 更新歌单歌曲数量
        musicData.playlists[localMusicPlaylistId]?.let { playlist ->
            musicData.playlists[localMusicPlaylistId] = playlist.copy(
                updatedAt = System.currentTimeMillis(),
                songCount = playlistSongs.size
            )
        }

        scheduleSave()
        // Unlike the single-song add, this runs on the caller's context without switching to
        // Dispatchers.Main.
        updateFlows()
    }

    return addedCount
}
