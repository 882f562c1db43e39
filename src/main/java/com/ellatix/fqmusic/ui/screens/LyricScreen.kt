/*
 * Shows the current track's lyrics from PlayerViewModel state flows as one of four views: a
 * spinner, an error with a retry button, a scrolling list, or a placeholder. LyricScreen collects
 * the lyric, loading, error and current-line flows. When the current line changes, it animates the
 * list so that line sits near the vertical center of the viewport, using the measured container
 * height and first-item height. LyricItem draws one line, reports its pixel height and seeks
 * playback to the line's time when tapped. The lastScrolledLine state, cleared whenever a new
 * lyric arrives, stops the list from scrolling twice to the same line.
 */
package com.ellatix.fqmusic.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ellatix.fqmusic.data.model.Lyric
import com.ellatix.fqmusic.ui.viewmodels.PlayerViewModel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun LyricScreen(
    viewModel : PlayerViewModel,
    modifier : Modifier = Modifier
) {
    val coroutineScope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    val density = LocalDensity.current
    
    // Each collectAsState recomposes the screen on every emission, so the when branches below and
    // the keyed effects always see the latest values.
    val currentLyric by viewModel.currentLyric.collectAsState()
    val currentLyricLoading by viewModel.lyricLoading.collectAsState()
    val lyricError by viewModel.lyricError.collectAsState()
    val currentLyricLine by viewModel.currentLyricLine.collectAsState()

    // 是否正在滚动
    var isScrolling by remember {
        mutableStateOf(false)
    }
    
    // 单个歌词项高度
    var lyricItemHeightPx by remember { mutableStateOf(0) }
    
    // 存储歌词容器高度
    var containerHeightPx by remember { mutableStateOf(0) }
    
    // 保存上一次滚动的歌词行，避免重复滚动到同一行
    var lastScrolledLine by remember { mutableStateOf<Lyric.LyricLine?>(null) }

    // 监听是否正在滚动
    LaunchedEffect(listState.isScrollInProgress) {
        // This effect restarts whenever isScrollInProgress flips. While it is true, for a user
        // drag or the animation launched below, a new current line is not scrolled to.
        isScrolling = listState.isScrollInProgress
    }

    // 关键点：歌词容器加载完成后获取高度
    LaunchedEffect(Unit) {
        // The viewport height stays 0 until the LazyColumn has been laid out, for example while
        // the spinner is showing. The line-change effect refreshes it later.
        delay(100) // 等待UI稳定
        containerHeightPx = listState.layoutInfo.viewportSize.height
    }
    
    // A new current line cancels any pending delay from the previous run of this effect, so only
    // the latest line is acted on.
    LaunchedEffect(currentLyricLine) {
        currentLyricLine?.let { line ->
            if (currentLyric == null || isScrolling) return@LaunchedEffect
            // indexOf matches by equality. A line that is absent from the current lyric gives -1
            // and is ignored.
            val index = currentLyric?.lines?.indexOf(line) ?: -1
            if (index >= 0 && line != lastScrolledLine) {
                // 等待UI渲染完成
                delay(100)
                
                // 获取最新容器高度
                val currentHeight = listState.layoutInfo.viewportSize.height
                // The height is only overwritten when it is positive, so a zero reading does not
                // discard an earlier measurement.
                if (currentHeight > 0) {
                    containerHeightPx = currentHeight
                }
                
                // 计算缩进偏移量
                // 假设默认歌词项高度为56dp（可根据实际调整）
                // 如果lyricItemHeightPx还未测量到，用默认半高28dp代替
                val centerOffset = if (lyricItemHeightPx > 0 && containerHeightPx > 0) {
                    (containerHeightPx / 2) - (lyricItemHeightPx / 2) // 动态居中偏移
                } else {
                    (containerHeightPx / 2) - with(density) { 28.dp.roundToPx() } // 动态默认居中偏移
                }
                // The animation runs in the composition scope, not the effect scope, so a later
                // line change does not cancel it. If it is interrupted, lastScrolledLine is not
                // recorded and the same line can be targeted again.
                coroutineScope.launch {
                    // 滚动到目标索引，用负的scrollOffset让该行居中
                    listState.animateScrollToItem(
                        index = index,
                        scrollOffset = -centerOffset
                    )
                    lastScrolledLine = line
                }
            }
        }
    }

    // 监听歌词更新
    LaunchedEffect(currentLyric) {
        // Clearing the record lets the first line of a newly loaded lyric be scrolled to even if
        // it equals the last line of the previous lyric.
        if (currentLyric != null && currentLyric!!.lines.isNotEmpty()) {
            // 重置滚动记录
            lastScrolledLine = null
            // 短延迟确保UI已更新
            delay(200)
        }
    }

    Box(modifier = modifier.fillMaxSize()) {
        // Loading takes precedence over an error, and an error takes precedence over showing
        // lyrics.
        when {
            currentLyricLoading -> {
                CircularProgressIndicator(
                    modifier = Modifier.align(Alignment.Center),
                    color = Color.White
                )
            }
            lyricError != null -> {
                Column(
                    modifier = Modifier
                        .align(Alignment.Center)
                        .padding(16.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        text = lyricError!!,
                        color = Color.Red,
                        fontSize = 14.sp,
                        textAlign = TextAlign.Center
                    )

                    Spacer(modifier = Modifier.height(8.dp))

                    // Retrying goes through the view model, which drives the loading and error
                    // flows that select the branch shown here.
                    IconButton(
                        onClick = { viewModel.reloadLyric() },
                        modifier = Modifier.size(40.dp)
                    ) {
                        Icon(
                            Icons.Default.Refresh,
                            contentDescription = "重试",
                            tint = Color.White
                        )
                    }
                }
            }
            currentLyric != null && currentLyric!!.lines.isNotEmpty() -> {
                LazyColumn(
                    state = listState,
                    modifier = Modifier.fillMaxSize(),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Each row seeks playback to its line's time. Only the first row's height is
                    // kept, and only the first nonzero value is kept, so all rows are assumed to
                    // be as tall as the first.
                    itemsIndexed(currentLyric?.lines.orEmpty()) { index, line ->
                        LyricItem(
                            text = line.content,
                            time = line.time,
                            isCurrent = line == currentLyricLine,
                            onClick = {
                                viewModel.seekTo(line.time)
                            },
                            onItemHeightChange = { height ->
                                // 只测量一次第一个歌词项的高度
                                if (index == 0 && lyricItemHeightPx == 0) {
                                    lyricItemHeightPx = height
                                }
                            }
                        )
                    }
                }
            }
            else -> {
                Text(
                    text = "暂无歌词",
                    modifier = Modifier.align(Alignment.Center),
                    color = Color.Gray,
                    fontSize = 16.sp
                )
            }
        }
    }
}


/**
 * Draws one lyric line centered across the full width, in bold red when it is current and white
 * otherwise. It reports its height and forwards taps.
 */
@Composable
fun LyricItem(
    text: String,
    time: Long,
    isCurrent: Boolean,
    onClick: () -> Unit,
    onItemHeightChange: (Int) -> Unit
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .onSizeChanged {
                // The reported pixel height includes the 12 dp of vertical padding on each side of
                // the text, so it matches the row height the centering math needs.
                onItemHeightChange(it.height)
            }
    ) {
        // Because clickable comes after padding in the modifier chain, only the text area inside
        // the padding responds to taps.
        Text(
            text = text,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 12.dp) // 垂直内边距12dp
                .clickable { onClick() },
            color = if (isCurrent) Color.Red else Color.White,
            fontSize = 16.sp,
            fontWeight = if (isCurrent) FontWeight.Bold else FontWeight.Normal,
            textAlign = TextAlign.Center
        )
    }
}
