/*
 * Scans one base path for songs when it exists and is readable, starting the directory scan at
 * depth 0.
 */
package com.ellatix.fqmusic.data.repository

import com.ellatix.fqmusic.data.model.SongModel

import java.io.File

/** 扫描单个基础路径，路径不存在或不可读时返回空列表 */

internal suspend fun MusicRepository.scanWearOsBase(
    basePath: String,
    audioExtensions: Set<String>,
    minDuration: Long,
    minSize: Long,
    titleCorrectionEnabled: Boolean,
    titleFirstFileNameMode: Boolean
): List<SongModel> {
    val baseDir = File(basePath)
    return if (baseDir.exists() && baseDir.canRead()) {
        // The arguments follow the same order as the call in scanDirectoryLevel, where 0 and 5 sit
        // in the current-depth and maximum-depth slots.
        scanDirectoryOptimized(
            baseDir,
            audioExtensions,
            minDuration,
            minSize,
            0,
            5,
            titleCorrectionEnabled,
            titleFirstFileNameMode
        )
    } else {
        // A missing or unreadable base path is not treated as an error; callers just get no songs
        // from it.
        emptyList()
    }
}
