/*
 * Mirrors the repository's playlist flow into caller-owned state, keeping only favourites and
 * custom playlists and clearing the loading flag when data arrives.
 */
package com.ellatix.fqmusic.ui.components

import androidx.compose.runtime.MutableState
import com.ellatix.fqmusic.data.model.Playlist
import com.ellatix.fqmusic.data.model.PlaylistType
import com.ellatix.fqmusic.data.repository.MusicRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// 收集播放列表的协程函数
suspend fun collectPlaylists(
    repository: MusicRepository,
    playlists: MutableState<List<Playlist>>,
    isLoading: MutableState<Boolean>
) {
    // collect suspends until the flow completes or the coroutine is cancelled, and each emission
    // replaces the list wholesale.
    repository.playlistsFlow.collect { allPlaylists ->
        // 只保留收藏和自定义播放列表
        val filteredPlaylists = allPlaylists.filter {
            it.type == PlaylistType.FAVORITES || it.type == PlaylistType.CUSTOM
        }
        // 在主线程上更新UI
        withContext(Dispatchers.Main) {
            playlists.value = filteredPlaylists
            // This runs on every emission, even when the filtered list is empty, so the spinner
            // still goes away.
            isLoading.value = false
        }
    }
}
