/*
 * Builds song models from a list of audio files, twenty at a time. It skips paths the repository
 * already holds and songs shorter than the minimum duration. Each batch is extracted concurrently
 * in the caller's scope and awaited before the next batch starts, so at most twenty of this task's
 * extractions run at once. Accepted songs are appended to the shared results list.
 */
package com.ellatix.fqmusic.data.repository

import com.ellatix.fqmusic.data.model.SongModel
import com.ellatix.fqmusic.utils.AudioMetadataExtractor
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.async

internal class ScanAudioFileBatchesTask(
    private val audioFiles: List<File>,
    private val repository: MusicRepository,
    private val titleCorrectionEnabled: Boolean,
    private val titleFirst: Boolean,
    private val minDuration: Long,
    private val results: MutableList<SongModel>
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        val fileBatches = audioFiles.chunked(20)

        for (batch in fileBatches) {
            val deferreds = batch.map { file ->
                scope.async {
                    try {
                        // The canonical form resolves relative segments and links before the
                        // lookup in existingPaths.
                        val path = file.canonicalPath
                        // Files already in the library are skipped
                        if (repository.existingPaths.contains(path)) return@async null
                        AudioMetadataExtractor.createSongFromFile(
                            file,
                            repository.context,
                            titleCorrectionEnabled,
                            titleFirst
                        )
                    } catch (e: Exception) {
                        // Any failure on one file drops only that file, so the rest of the batch
                        // still completes.
                        null
                    }
                }
            }

            deferreds.awaitAll().forEach { song ->
                if (song != null && song.duration >= minDuration) {
                    // The list is locked while appending because results may be shared with other
                    // writers.
                    synchronized(results) {
                        results.add(song)
                    }
                }
            }
        }
    }
}
