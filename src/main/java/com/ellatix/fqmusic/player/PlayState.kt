package com.ellatix.fqmusic.player

/**
 * Ended is a separate state from Idle, which marks an uninitialized player.
 */
enum class PlayState {
  Idle, // 空闲，未初始化
  Preparing, // 准备中，正在加载音频
  Playing, // 播放中
  Paused, // 已暂停
  Ended, // 播放结束
  Error // 错误状态
}
