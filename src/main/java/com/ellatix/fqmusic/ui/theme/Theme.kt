/*
 * Supplies the app's only theme, a Material3 dark scheme whose unset colors keep darkColorScheme
 * defaults.
 */
package com.ellatix.fqmusic.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// 深色配色：黑底，绿色强调色
private val DarkColorScheme = darkColorScheme(
    primary = Color(0xFF4CAF50),
    background = Color.Black,
    surface = Color(0xFF1E1E1E),
    surfaceVariant = Color(0xFF333333),
    onBackground = Color.White,
    onSurface = Color.White
)

/**
 * 应用主题（Material3 深色）
 */
@Composable
fun FQMusicTheme(content: @Composable () -> Unit) {
    // No light or dynamic scheme is chosen; every caller gets DarkColorScheme.
    MaterialTheme(colorScheme = DarkColorScheme, content = content)
}
