/*
 * Deletes each path in turn with deleteSongByPath and returns how many succeeded, e.g. 2 of 3.
 */
package com.ellatix.fqmusic.data.repository

/**
 * 批量删除歌曲（根据文件路径列表）
 * @param filePaths 歌曲文件路径列表
 * @return 成功删除的数量
 */
suspend fun MusicRepository.deleteSongsByPaths(filePaths: List<String>): Int {
    var deletedCount = 0
    for (filePath in filePaths) {
        if (deleteSongByPath(filePath)) {
            deletedCount++
        }
    }
    return deletedCount
}
