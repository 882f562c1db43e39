/*
 * Converts one batch of cursor rows into songs, positioning a cursor that other batches share and
 * keeping only rows that produce a SongModel.
 */
package com.ellatix.fqmusic.data.repository

import android.database.Cursor

import com.ellatix.fqmusic.data.model.SongModel

/** 处理单个 IO 批次，访问游标时加锁 */

internal fun MusicRepository.scanPhoneBatch(
    cursor: Cursor,
    batchIndices: List<Int>,
    titleCorrectionEnabled: Boolean,
    titleFirstFileNameMode: Boolean
): List<SongModel> {
    val batchSongs = mutableListOf<SongModel>()
    // The lock spans the whole batch, so no other batch can move the shared cursor between
    // moveToPosition and the read that follows it.
    synchronized(cursor) {
        batchIndices.forEach { index ->
            cursor.moveToPosition(index)
            createSongFromCursorOptimized(
                cursor,
                context,
                titleCorrectionEnabled,
                titleFirstFileNameMode
            )?.let { song ->
                batchSongs.add(song)
            }
        }
    }
    return batchSongs
}
