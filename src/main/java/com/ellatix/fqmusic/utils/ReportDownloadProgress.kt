package com.ellatix.fqmusic.utils

import kotlin.jvm.internal.Ref

private fun reportDownloadProgress(onProgress: ((Long, Long, Float) -> Unit)?, totalBytesRead: Ref.LongRef, fileLength: Long, progress: Float) {
    onProgress?.invoke(
        totalBytesRead.element,
        fileLength,
        progress
    )
}
