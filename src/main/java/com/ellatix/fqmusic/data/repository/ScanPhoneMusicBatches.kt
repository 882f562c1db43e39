/*
 * Runs scanPhoneBatch for every batch of row indices as concurrent async tasks over the same
 * cursor, then appends their songs to the caller's list.
 */
package com.ellatix.fqmusic.data.repository

import android.database.Cursor

import com.ellatix.fqmusic.data.model.SongModel

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/** 并行处理各批次，并将结果收集到 newSongs */

internal suspend fun MusicRepository.scanPhoneMusicBatches(
    batches: List<List<Int>>,
    cursor: Cursor,
    titleCorrectionEnabled: Boolean,
    titleFirstFileNameMode: Boolean,
    newSongs: MutableList<SongModel>
) {
    coroutineScope {
        val batchDeferred = batches.map { batchIndices ->
            async {
                scanPhoneBatch(cursor, batchIndices, titleCorrectionEnabled, titleFirstFileNameMode)
            }
        }
        // Results come back in batch order; if any batch throws, awaitAll rethrows and nothing is
        // appended to newSongs.
        val batchResults = batchDeferred.awaitAll()
        batchResults.forEach { newSongs.addAll(it) }
    }
}
