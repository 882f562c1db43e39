/*
 * Walks one directory level looking for music. It lists the entries, keeping visible
 * subdirectories outside a fixed set of system and cache names, and audio files of at least
 * minSize. It recurses into those subdirectories through scanDirectoryOptimized while depth
 * allows, then turns each audio file into a SongModel. Errors are logged and skipped so a partial
 * list still comes back, while cancellation is rethrown.
 */
package com.ellatix.fqmusic.data.repository

import com.ellatix.fqmusic.data.model.SongModel
import com.ellatix.fqmusic.utils.AudioMetadataExtractor

import java.io.File

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.supervisorScope

/** 扫描单个目录，并按深度限制递归扫描子目录 */
internal suspend fun MusicRepository.scanDirectoryLevel(
    currentDepth: Int,
    maxDepth: Int,
    dir: File,
    minSize: Long,
    audioExtensions: Set<String>,
    minDuration: Long,
    titleCorrectionEnabled: Boolean,
    titleFirstFileNameMode: Boolean
): List<SongModel> {
    // Guards against callers passing a depth past the limit; with maxDepth 5, a call at depth 6
    // returns nothing without touching the disk.
    if (currentDepth > maxDepth) return emptyList()
    val songs = mutableListOf<SongModel>()
    try {
        // listFiles returns null when dir is not a directory or cannot be read, which ends this
        // level with an empty list.
        val files = dir.listFiles { file ->
            when {
                file.isDirectory -> !file.name.startsWith('.') &&
                        file.name != "Android" &&
                        file.name != "android" &&
                        file.name != "obb" &&
                        file.name != "data" &&
                        file.name != "cache" &&
                        file.name != "tmp"

                // The extension test runs on the lowercased name, so "Song.MP3" matches an entry
                // "mp3"; entries must themselves be lowercase to match anything.
                file.isFile -> file.length() >= minSize &&
                        audioExtensions.any { file.name.lowercase().endsWith(it) }

                else -> false
            }
        } ?: return emptyList()

        val subDirs = files.filter { it.isDirectory }
        val audioFiles = files.filter { it.isFile }

        // 处理子目录（限制深度）
        if (subDirs.isNotEmpty() && currentDepth < maxDepth) {
            supervisorScope {
                subDirs.forEach { subDir ->
                    try {
                        // Each recursive call goes one level deeper. At currentDepth 4 with
                        // maxDepth 5, children are scanned at depth 5, and those do not descend
                        // further because the check above needs currentDepth < maxDepth.
                        val subDirSongs = scanDirectoryOptimized(
                            subDir,
                            audioExtensions,
                            minDuration,
                            minSize,
                            currentDepth + 1,
                            maxDepth,
                            titleCorrectionEnabled,
                            titleFirstFileNameMode
                        )
                        songs.addAll(subDirSongs)
                    } catch (e: CancellationException) {
                        // A cancelled scan stops here instead of going on as a failed subdirectory.
                        throw e
                    } catch (e: Exception) {
                        // An unreadable subdirectory is logged and skipped, so its siblings and
                        // this level's files are still scanned.
                        println("子目录扫描失败: ${subDir.absolutePath}")
                    }
                }
            }
        }

        // 批量处理音频文件
        if (audioFiles.isNotEmpty()) {
            supervisorScope {
                audioFiles.forEach { file ->
                    try {
                        // A null from the extractor and a duration under minDuration both drop the
                        // file; with minDuration 30000, a track of 20000 is skipped.
                        val song = AudioMetadataExtractor.createSongFromFile(
                            file,
                            context,
                            titleCorrectionEnabled,
                            titleFirstFileNameMode
                        )?.takeIf { it.duration >= minDuration }
                        if (song != null) songs.add(song)
                    } catch (e: Exception) {
                        println("创建音频文件信息失败: ${file.absolutePath}")
                    }
                }
            }
        }
    } catch (e: SecurityException) {
        println("无权限访问目录: ${dir.absolutePath}")
    } catch (e: CancellationException) {
        // Must come before the generic Exception handler so cancellation reaches the caller rather
        // than being logged as a scan error.
        throw e
    } catch (e: Exception) {
        println("扫描目录出错: ${dir.absolutePath}, ${e.message}")
    }
    // Returns whatever was collected before any error, so a failure partway through still yields
    // the songs already added.
    return songs
}
