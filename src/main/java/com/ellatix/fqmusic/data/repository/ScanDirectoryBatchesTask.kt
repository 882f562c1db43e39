/*
 * Scans a list of subdirectories five at a time, calling the repository's directory scan one depth
 * level deeper with the same filters and title settings. Each batch runs concurrently in the
 * caller's scope and is awaited before the next batch starts. Every returned song list is appended
 * to the shared results.
 */
package com.ellatix.fqmusic.data.repository

import com.ellatix.fqmusic.data.model.SongModel
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.async

internal class ScanDirectoryBatchesTask(
    private val dirs: List<File>,
    private val repository: MusicRepository,
    private val audioExtensions: Set<String>,
    private val minDuration: Long,
    private val minSize: Long,
    private val currentDepth: Int,
    private val maxDepth: Int,
    private val titleCorrectionEnabled: Boolean,
    private val titleFirst: Boolean,
    private val results: MutableList<SongModel>
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // Subdirectories are scanned in parallel, five at a time
        for (batch in dirs.chunked(5)) {
            val deferredDirs = batch.map { dir ->
                scope.async {
                    repository.scanDirectoryOptimized(
                        dir,
                        audioExtensions,
                        minDuration,
                        minSize,
                        currentDepth + 1,
                        maxDepth,
                        titleCorrectionEnabled,
                        titleFirst
                    )
                }
            }
            // Appending after awaitAll fills results in batch and directory order.
            deferredDirs.awaitAll().forEach { results.addAll(it) }
        }
    }
}
