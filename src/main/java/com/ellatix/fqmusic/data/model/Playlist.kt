package com.ellatix.fqmusic.data.model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * 歌单实体类
 * [name] 歌单名称, [type] 歌单类型
 * [createTime] 创建时间, [updatedAt] 最后修改时间
 * [songCount] 歌曲数量, [isSystem] 是否系统内置
 */
@Parcelize
data class Playlist(
    val id: Long = System.currentTimeMillis(),
    val name: String,
    val type: PlaylistType = PlaylistType.CUSTOM,
    val createTime: Long = System.currentTimeMillis(),
    var updatedAt: Long = System.currentTimeMillis(),
    var songCount: Int = 0,
    val isSystem: Boolean = false
) : Parcelable
