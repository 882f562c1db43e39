/*
 * Adds one song to the song map and the local music playlist unless its canonical path is already
 * in existingPaths. The path is canonicalized, checked, then the song, path and playlist entry are
 * recorded and the playlist's count and timestamp refreshed; scheduleSave runs, then updateFlows
 * on the main dispatcher. Any exception gives false.
 */
package com.ellatix.fqmusic.data.repository

import com.ellatix.fqmusic.data.model.SongModel
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 添加歌曲到本地音乐歌单
 * @param song 要添加的歌曲
 * @return 是否添加成功
 */
suspend fun MusicRepository.addSongToLocalMusic(song: SongModel): Boolean {
    return try {
        // 检查文件路径是否已存在
        val normalizedPath = try {
            // canonicalPath resolves "." and ".." segments and symlinks, so "/music/./a.mp3" and
            // "/music/a.mp3" map to one existingPaths entry.
            File(song.path).canonicalPath
        } catch (e: Exception) {
            song.path
        }

        // A duplicate path returns false before any state is changed.
        if (existingPaths.contains(normalizedPath)) {
            println("歌曲已存在: ${song.title}")
            return false
        }

        musicData.songs[song.id] = song
        existingPaths.add(normalizedPath)

        // 添加到本地音乐歌单
        val playlistSongs =
            musicData.playlistSongs.getOrPut(localMusicPlaylistId) { mutableListOf() }
        // Keeps each id once in the playlist list, so songCount equals the list size.
        if (!playlistSongs.contains(song.id)) {
            playlistSongs.add(song.id)
            // 更新歌单歌曲数量
            musicData.playlists[localMusicPlaylistId]?.let { playlist ->
                musicData.playlists[localMusicPlaylistId] =
                    playlist.copy(
                        updatedAt = System.currentTimeMillis(),
                        songCount = playlistSongs.size
                    )
            }
        }

        scheduleSave()

        // 立即更新Flow
        withContext(Dispatchers.Main) {
            updateFlows()
        }

        println("添加歌曲成功: ${song.title}")
        true
    } catch (e: Exception) {
        println("添加歌曲失败: ${e.message}")
        false
    }
}
