package com.ellatix.fqmusic.data.repository

import com.ellatix.fqmusic.data.model.SongModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

/**
 * Scans each of the given paths in parallel and appends the songs found to [newSongs],
 * in the order of [scanPaths].
 */
suspend fun CoroutineScope.scanWearOsPaths(
    scanPaths: List<String>,
    repository: MusicRepository,
    audioExtensions: Set<String>,
    minDuration: Long,
    minSize: Long,
    titleCorrectionEnabled: Boolean,
    titleFirstFileNameMode: Boolean,
    newSongs: MutableList<SongModel>
) {
    // One async job per path, run in the calling scope.
    val wearOsJobs = scanPaths.map { scanPath ->
        async {
            repository.scanWearOsBase(
                scanPath, audioExtensions, minDuration, minSize,
                titleCorrectionEnabled, titleFirstFileNameMode
            )
        }
    }
    // Songs are appended only after every job finishes, so newSongs is never modified
    // concurrently; if any scan throws, awaitAll rethrows and nothing is added.
    wearOsJobs.awaitAll().forEach { localSongs ->
        newSongs.addAll(localSongs)
    }
}
