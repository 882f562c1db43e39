/*
 * Renders the full-screen body of the add-to-playlist dialog, switching between a spinner and a
 * playlist list based on state held by the caller. isLoading chooses the branch and playlists
 * supplies the rows. showCreateDialog is set to true when the new-playlist row is tapped. Tapping
 * an existing playlist hands that playlist, the song and the caller's coroutine scope to
 * addToPlaylist.
 */
package com.ellatix.fqmusic.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.ellatix.fqmusic.data.model.Playlist
import com.ellatix.fqmusic.data.model.SongModel
import com.ellatix.fqmusic.data.repository.MusicRepository
import kotlinx.coroutines.CoroutineScope

// 对话框 Surface 内容
@Composable
fun AddToPlaylistDialogSurface(
    song: SongModel,
    isOnlineSong: Boolean,
    repository: MusicRepository,
    onAdded: (String) -> Unit,
    onDismiss: () -> Unit,
    scope: CoroutineScope,
    isLoading: MutableState<Boolean>,
    playlists: MutableState<List<Playlist>>,
    showCreateDialog: MutableState<Boolean>
) {
    Surface(
        modifier = Modifier.fillMaxSize(),
        color = Color(0xFF1E1E1E)
    ) {
        // Reading .value subscribes this composable to the state, so it recomposes into the list
        // branch once isLoading turns false, as collectPlaylists does after each emission.
        if (isLoading.value) {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = androidx.compose.ui.Alignment.Center
            ) {
                CircularProgressIndicator(color = Color.White)
            }
        } else {
            // Rows are rebuilt from the current playlists.value on every recomposition. The click
            // lambdas capture song, scope and the callbacks, so addToPlaylist gets them directly
            // together with the tapped playlist.
            val items = buildPlaylistItems(
                song = song,
                playlists = playlists.value,
                onNewPlaylistClick = { showCreateDialog.value = true },
                onPlaylistClick = { playlist ->
                    addToPlaylist(
                        isOnlineSong = isOnlineSong,
                        song = song,
                        repository = repository,
                        onAdded = onAdded,
                        onDismiss = onDismiss,
                        scope = scope,
                        playlist = playlist
                    )
                }
            )

            // The list id includes the song id, so each song's list keeps its own scroll position.
            UnifiedList(
                items = items,
                contentPadding = PaddingValues(top = 80.dp),
                listId = "add_to_playlist_${song.id}"
            )
        }
    }
}
