/*
 * Draws the current song's cover as a blurred, cropped background. The bitmap loads off the main
 * thread, and nothing is drawn until one is ready or when loading fails.
 */
package com.ellatix.fqmusic.ui.components

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.ellatix.fqmusic.data.model.SongModel
import com.ellatix.fqmusic.utils.AudioMetadataExtractor
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 专辑封面背景：albumCover（网址或文件路径）优先，为空时读取内嵌封面，在 IO 线程加载
 */
@Composable
fun AlbumArtBackground(currentSong: SongModel?, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // Keyed on song id and cover, so the load restarts when either changes. The previous bitmap
    // stays shown until the new one is assigned, and a null song clears it.
    val bitmap by produceState<Bitmap?>(null, currentSong?.id, currentSong?.albumCover) {
        value = currentSong?.let { song ->
            withContext(Dispatchers.IO) {
                // Any network or decode exception becomes null, so no image is drawn.
                runCatching {
                    val cover = song.albumCover
                    when {
                        // URLs are checked first so only non-URL strings reach decodeFile. An
                        // empty albumCover, as AudioMetadataExtractor builds, falls through to
                        // embedded art.
                        cover.startsWith("http://") || cover.startsWith("https://") ->
                            URL(cover).openStream().use { BitmapFactory.decodeStream(it) }
                        cover.isNotEmpty() -> BitmapFactory.decodeFile(cover)
                        else -> AudioMetadataExtractor.loadAlbumArtBitmap(song.albumId, song.path, context, 400, 400)
                    }
                }.getOrNull()
            }
        }
    }
    bitmap?.let {
        // Modifier.blur takes effect only on Android 12 and later.
        Image(
            bitmap = it.asImageBitmap(),
            contentDescription = null,
            modifier = modifier.blur(16.dp),
            contentScale = ContentScale.Crop
        )
    }
}
