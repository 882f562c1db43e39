/*
 * Shows the full-screen player as a horizontal pager with the player page and, when the lyric-page
 * setting is on, a lyric page. The layers from the bottom are an optional album-art backdrop, a
 * black scrim, and a touch-intercepting box around the pager. On page 0, a touch that starts near
 * the left edge and moves right is taken before the pager sees it, and back is triggered once the
 * finger lifts.
 */
package com.ellatix.fqmusic.ui.components

import androidx.activity.compose.LocalOnBackPressedDispatcherOwner
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import com.ellatix.fqmusic.AppState
import com.ellatix.fqmusic.PlayerState
import com.ellatix.fqmusic.SettingsState
import com.ellatix.fqmusic.ui.screens.LyricScreen
import com.ellatix.fqmusic.ui.screens.PlayerScreen
import com.ellatix.fqmusic.ui.viewmodels.PlayerViewModel
import kotlinx.coroutines.launch
import kotlin.math.abs

@Composable
fun PlayerViewPager(
    appState: AppState,
    playerState: PlayerState,
    settingsState: SettingsState,
    viewModel: PlayerViewModel,
    onShowVolumePanel: () -> Unit
) {
    val backDispatcher = LocalOnBackPressedDispatcherOwner.current?.onBackPressedDispatcher
    // Page 1 exists only while the lyric page is enabled.
    val pageCount = if (settingsState.lyricPageEnabled) 2 else 1
    val pagerState = rememberPagerState(pageCount = { pageCount })
    val scope = rememberCoroutineScope()

    val density = LocalDensity.current
    // The edge width is converted with the current density, so at a density of 3 it is 150px.
    val swipeEdgePx = with(density) { 50.dp.toPx() }

    // This re-runs whenever the flag toggles. If the lyric page is disabled while it is showing,
    // the pager animates back to page 0, because page 1 is leaving the page count.
    LaunchedEffect(settingsState.lyricPageEnabled) {
        if (!settingsState.lyricPageEnabled && pagerState.currentPage == 1) {
            pagerState.animateScrollToPage(0)
        }
    }

    // Half alpha lets the artwork show through, and without artwork the scrim is opaque.
    val bgColor = if (settingsState.albumArtBackground) Color.Black.copy(alpha = 0.5f) else Color.Black

    Box(
        modifier = Modifier
            .fillMaxSize(),
        contentAlignment = Alignment.TopStart
    ) {
        if (settingsState.albumArtBackground) {
            AlbumArtBackground(
                currentSong = playerState.currentSong,
                modifier = Modifier.fillMaxSize()
            )
        }
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(bgColor)
        )
        Box(
            modifier = Modifier
                .fillMaxSize()
                .pointerInput(pagerState.currentPage) {
                    // 拦截从左边缘向右滑动返回
                    if (pagerState.currentPage != 0) return@pointerInput

                    awaitEachGesture {
                        // The Initial pass sees events before child content such as the pager, so
                        // consuming them here stops the pager from scrolling.
                        val down = awaitFirstDown(pass = PointerEventPass.Initial)
                        // A press at x=200px with a 150px edge is ignored here and left to the
                        // pager.
                        if (down.position.x > swipeEdgePx) return@awaitEachGesture

                        var shouldReturn = false
                        do {
                            val event = awaitPointerEvent(PointerEventPass.Initial)
                            val change = event.changes.firstOrNull() ?: break
                            val delta = change.positionChange()
                            // Once one move is rightward and more horizontal than vertical, the
                            // gesture is latched as a back swipe. For example, a delta of (12,-3)
                            // latches, while (-5,1) does not.
                            if (!shouldReturn && delta.x > 0 && abs(delta.x) > abs(delta.y)) {
                                shouldReturn = true
                            }
                            // Any press strictly inside the edge is consumed from its first move,
                            // even before its direction is known.
                            if (shouldReturn || down.position.x < swipeEdgePx) {
                                change.consume()
                            }
                        } while (event.changes.any { it.pressed })

                        // Back fires only after every pointer is up, and at most once per gesture.
                        if (shouldReturn) {
                            scope.launch {
                                backDispatcher?.onBackPressed()
                            }
                        }
                    }
                }
        ) {
            HorizontalPager(
                state = pagerState,
                modifier = Modifier.fillMaxSize()
            ) { page ->
                when (page) {
                    0 -> PlayerScreen(
                        appState = appState,
                        playerState = playerState,
                        settingsState = settingsState,
                        onShowVolumePanel = onShowVolumePanel
                    )
                    // If the flag is off, page 1 renders nothing.
                    1 -> if (settingsState.lyricPageEnabled) {
                        LyricScreen(viewModel = viewModel)
                    }
                }
            }
        }
    }
}
