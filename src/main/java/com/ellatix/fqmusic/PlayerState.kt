package com.ellatix.fqmusic

import com.ellatix.fqmusic.data.model.SongModel
import com.ellatix.fqmusic.player.PlayMode
import com.ellatix.fqmusic.player.PlayState

/**
 * 播放器状态
 */
data class PlayerState(
    /**
     * 播放状态
     */
    val playState: PlayState = PlayState.Idle,
    /**
     * 当前播放歌曲
     */
    val currentSong: SongModel? = null,
    /**
     * 当前播放列表
     */
    val currentQueue: List<SongModel> = emptyList(),
    /**
     * 当前播放模式
     */
    val currentPlayMode: PlayMode = PlayMode.Loop
)
