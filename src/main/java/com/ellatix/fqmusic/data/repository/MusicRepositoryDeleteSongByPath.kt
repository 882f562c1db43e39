/*
 * Removes the song whose file matches filePath, compared as canonical paths, from every playlist,
 * recent plays, the song map and existingPaths. Then it saves and refreshes flows on the main
 * dispatcher. Returns false when no song matches or any step throws.
 */
package com.ellatix.fqmusic.data.repository

import android.util.Log
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 删除歌曲（根据文件路径）
 * @param filePath 歌曲文件路径
 * @return 是否删除成功
 */
suspend fun MusicRepository.deleteSongByPath(filePath: String): Boolean {
    return try {
        // 获取规范化的文件路径
        val canonicalFilePath = try {
            File(filePath).canonicalPath
        } catch (e: Exception) {
            filePath
        }

        // 按规范化路径查找歌曲
        val song = musicData.songs.values.find { songModel ->
            try {
                val songFile = File(songModel.path)
                songFile.canonicalPath == canonicalFilePath
            } catch (e: Exception) {
                // If a stored path cannot be canonicalized, the raw strings are compared instead.
                songModel.path == filePath
            }
        } ?: return false

        // This id drives removal from playlists, recent plays and the song map.
        val songId = song.id

        // 从所有歌单中移除
        musicData.playlistSongs.forEach { (playlistId, songIds) ->
            if (songIds.remove(songId)) {
                // Only playlists whose list held the id are touched, and their songCount drops by
                // one, e.g. 5 becomes 4, rather than being recounted.
                musicData.playlists[playlistId]?.let { playlist ->
                    musicData.playlists[playlistId] = playlist.copy(
                        updatedAt = System.currentTimeMillis(),
                        songCount = playlist.songCount - 1
                    )
                }
            }
        }

        // 从最近播放中移除
        musicData.recentPlays.remove(songId)

        // 从歌曲列表中删除
        musicData.songs.remove(songId)

        // 从已存在的路径集合中移除
        existingPaths.remove(canonicalFilePath)

        // 保存数据
        scheduleSave()
        // 立即更新 Flow
        withContext(Dispatchers.Main) {
            updateFlows()
        }

        Log.d("MusicRepository", "删除歌曲成功: ${song.title}, path: $filePath")
        true
    } catch (e: Exception) {
        Log.e("MusicRepository", "删除歌曲失败: $filePath", e)
        false
    }
}
