/*
 * Holds the ordered song list and the current index as observable state flows, plus two private
 * aids: a history stack of visited indices for going back, and a shuffled permutation of indices
 * for random next. setQueue, addToQueue and removeFromQueue change the list and then rebuild the
 * shuffle order. next, previous, seekTo and syncIndexFromExoPlayer move the index and record it in
 * history. No playback happens here; callers pass isShuffle to next and observe currentIndex,
 * where -1 means no song.
 */
package com.ellatix.fqmusic.player

import com.ellatix.fqmusic.data.model.SongModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlin.collections.ArrayDeque

/** 播放队列管理器 - 只负责播放队列的维护（切换、随机顺序） */
class PlayQueueManager {

  // 当前播放队列
  private val _currentQueue = MutableStateFlow<List<SongModel>>(emptyList())
  val currentQueue: StateFlow<List<SongModel>> = _currentQueue.asStateFlow()

  // 当前播放索引
  private val _currentIndex = MutableStateFlow(-1)
  val currentIndex: StateFlow<Int> = _currentIndex.asStateFlow()

  // 历史栈（用于 previous）
  private val historyStack = ArrayDeque<Int>()

  // 随机播放索引列表（洗牌后的顺序）
  private var shuffleIndices: List<Int> = emptyList()

  // 当前在随机序列中的位置
  private var currentShufflePos: Int = -1

  /** 获取当前播放的歌曲 */
  fun getCurrentSong(): SongModel? {
    // getOrNull yields null when the index is -1 or beyond the list, so an empty queue gives null.
    return _currentQueue.value.getOrNull(_currentIndex.value)
  }

  /** 设置播放队列 */
  fun setQueue(songs: List<SongModel>, startIndex: Int = 0) {
    _currentQueue.value = songs.toList() // 不可变拷贝
    _currentIndex.value =
        if (songs.isNotEmpty()) {
          // Clamps the start, e.g. startIndex 9 on 3 songs gives 2 and -1 gives 0.
          startIndex.coerceIn(0, songs.size - 1)
        } else {
          -1
        }
    // 重置历史栈
    historyStack.clear()
    // Seeding history with the start index lets the first previous after a next return to it.
    historyStack.addLast(_currentIndex.value)
    // 重置随机索引
    updateShuffleIndices()
  }

  /** 添加歌曲到队列（插入到当前歌曲之后） */
  fun addToQueue(songs: List<SongModel>) {
    val newQueue = _currentQueue.value.toMutableList()
    // Inserts right after the current song, or appends when nothing is current.
    val insertPos =
        if (_currentIndex.value >= 0) {
          _currentIndex.value + 1
        } else {
          newQueue.size
        }
    newQueue.addAll(insertPos, songs)
    _currentQueue.value = newQueue

    // 调整 currentIndex
    if (insertPos <= _currentIndex.value) {
      _currentIndex.value += songs.size
    }

    // Reshuffling picks a fresh random order, placed at the current song.
    updateShuffleIndices()
  }

  /** 切换到下一首 */
  fun next(isShuffle: Boolean = false): Int? {
    val queue = _currentQueue.value
    if (queue.isEmpty()) return null

    val nextIndex =
        if (isShuffle && shuffleIndices.isNotEmpty()) {
          // Wraps around, e.g. with 4 entries position 3 goes to 0; a position of -1 starts at 0.
          currentShufflePos = (currentShufflePos + 1) % shuffleIndices.size
          shuffleIndices[currentShufflePos]
        } else {
          (_currentIndex.value + 1) % queue.size
        }

    _currentIndex.value = nextIndex
    historyStack.addLast(nextIndex)
    // History is capped at 50 entries by dropping the oldest.
    if (historyStack.size > 50) {
      historyStack.removeFirst()
    }

    return nextIndex
  }

  /** 切换到上一首 */
  fun previous(): Int? {
    val queue = _currentQueue.value
    if (queue.isEmpty()) return null

    // Pops the current entry and returns the one below it, e.g. history [2,5,1] becomes [2,5] and
    // index 5.
    if (historyStack.size > 1) {
      historyStack.removeLast()
      val prevIndex = historyStack.last()
      _currentIndex.value = prevIndex
      return prevIndex
    }

    // 历史不足时按顺序退回上一首，位于开头时回到队列末尾
    val prevIndex =
        (if (_currentIndex.value > 0) _currentIndex.value else queue.size) - 1
    _currentIndex.value = prevIndex
    historyStack.addLast(prevIndex)
    return prevIndex
  }

  /** 获取当前播放索引（用于单曲循环） */
  fun getCurrentIndexForSingleLoop(): Int? {
    return if (_currentQueue.value.isNotEmpty()) _currentIndex.value else null
  }

  /** 手动更新索引（供 ExoPlayer 同步） */
  fun syncIndexFromExoPlayer(exoPlayerIndex: Int) {
    // Out-of-range indices are ignored, and an index equal to the top of history is not pushed
    // again, so repeated syncs don't stack.
    if (exoPlayerIndex >= 0 && exoPlayerIndex < _currentQueue.value.size) {
      _currentIndex.value = exoPlayerIndex
      if (historyStack.isEmpty() || historyStack.last() != exoPlayerIndex) {
        historyStack.addLast(exoPlayerIndex)
      }
    }
  }

  /** 跳转到指定索引 */
  fun seekTo(index: Int) {
    if (index in _currentQueue.value.indices) {
      _currentIndex.value = index
      historyStack.addLast(index)
    }
  }

  /** 从队列中移除歌曲 */
  fun removeFromQueue(index: Int) {
    val queue = _currentQueue.value.toMutableList()
    if (index in queue.indices) {
      queue.removeAt(index)
      _currentQueue.value = queue

      // 调整当前索引
      if (index < _currentIndex.value) {
        _currentIndex.value--
      } else if (index == _currentIndex.value) {
        _currentIndex.value = if (queue.isNotEmpty()) {
          // The following song now sits at the same index; removing the last of 3 at index 2
          // leaves 2 % 2 = 0, the start.
          _currentIndex.value % queue.size
        } else {
          -1
        }
      }

      // History drops the removed song and follows the later songs, which move down by one; when
      // the playing song goes, the song now in its place is the last entry.
      val removedCurrent = historyStack.lastOrNull() == index
      historyStack.removeAll { it == index }
      // E.g. removing index 2 from history [0,2,4] gives [0,3].
      for (i in historyStack.indices) if (historyStack[i] > index) historyStack[i]--
      if (removedCurrent && _currentIndex.value >= 0) historyStack.addLast(_currentIndex.value)
      updateShuffleIndices()
    }
  }

  /** 更新随机索引 */
  fun updateShuffleIndices() {
    val size = _currentQueue.value.size
    shuffleIndices =
        if (size > 0) {
          (0 until size).shuffled()
        } else {
          emptyList()
        }
    // Finds where the current song sits in the new order so shuffled next continues from it; -1
    // when the queue is empty.
    currentShufflePos = shuffleIndices.indexOf(_currentIndex.value)
  }

  /** 清空队列 */
  fun clear() {
    // Resets every field to the same state a new instance starts with.
    _currentQueue.value = emptyList()
    _currentIndex.value = -1
    historyStack.clear()
    shuffleIndices = emptyList()
    currentShufflePos = -1
  }
}
