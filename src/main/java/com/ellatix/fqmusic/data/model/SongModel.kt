package com.ellatix.fqmusic.data.model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * 歌曲实体类（本地与在线通用）
 * [albumCover] 封面地址, [path] 文件路径, [uri] 播放地址
 * [dateAdded] 添加时间（秒）, [lastPlayTime] 最后播放时间（毫秒）
 */
@Parcelize
data class SongModel(
    val id: Long,
    val title: String,
    val artist: String,
    val album: String,
    val albumId: Long,
    val albumCover: String,
    val duration: Long,
    val path: String,
    val uri: String,
    val displayName: String,
    val size: Long,
    val dateAdded: Long,
    val playCount: Int,
    val lastPlayTime: Long?,
    val isFavorite: Boolean
) : Parcelable
