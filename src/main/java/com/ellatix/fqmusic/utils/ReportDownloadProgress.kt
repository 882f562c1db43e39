/*
 * Calls the optional progress callback with bytes read, total length and progress, and does
 * nothing when the callback is null.
 */
package com.ellatix.fqmusic.utils

private fun reportDownloadProgress(onProgress: ((Long, Long, Float) -> Unit)?, totalBytesRead: Long, fileLength: Long, progress: Float) {
    onProgress?.invoke(
        totalBytesRead,
        fileLength,
        progress
    )
}
