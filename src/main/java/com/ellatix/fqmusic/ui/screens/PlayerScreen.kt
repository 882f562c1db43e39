/*
 * Builds the full-screen player view in Compose from the state holders passed in. It reads the
 * current song, play state and play mode from playerState, and the mute and volume values from
 * appState. Every button press goes back to appState or to the onShowVolumePanel callback. The
 * outer column splits the height into three equal bands: song info at the top, transport controls
 * in the middle and a toolbar at the bottom. Nothing is stored here; hasSong and isMuted are
 * recomputed on each recomposition from whatever the holders currently expose.
 */
package com.ellatix.fqmusic.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ellatix.fqmusic.AppState
import com.ellatix.fqmusic.PlayerState
import com.ellatix.fqmusic.R
import com.ellatix.fqmusic.SettingsState
import com.ellatix.fqmusic.player.PlayMode
import com.ellatix.fqmusic.player.PlayState

/**
 * 播放器屏幕
 * 包含歌曲信息、播放控制、底部工具栏
 */
@Composable
fun PlayerScreen(
    appState: AppState,
    playerState: PlayerState,
    settingsState: SettingsState,
    onShowVolumePanel: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // hasSong drives the whole transport row: with no current song, the three buttons are
    // disabled, get the fainter 0x1A-alpha background instead of 0x33 and a gray tint, and the
    // title and artist show placeholder text.
    val hasSong = playerState.currentSong != null

    // The mute icon shows when either flag holds, so a hardware volume of 0 also shows as muted
    // even when isManuallyMuted is false.
    val isMuted = appState.volumeUI.value.isManuallyMuted ||
        appState.volumeHardware.currentVolume == 0

    // All three child bands use weight(1f), so together they take all the height left after
    // padding and each gets an equal third; for example, 600dp of height gives each band 200dp.
    Column(
        modifier = modifier
            .fillMaxSize()
            .padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.SpaceBetween,
        horizontalAlignment = Alignment.Start,
    ) {
        // ========== 顶部歌曲信息区 ==========
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // This fixed gap pushes the title down from the top edge of the first band, because
            // that band arranges its children from the top.
            Spacer(modifier = Modifier.height(22.dp))

            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // fillMaxWidth(0.8f) caps the title at 80% of the row, and wrapContentWidth
                // centers the measured text inside that cap. On a 360dp screen the column is 328dp
                // after 16dp padding on each side, so the title gets at most about 262dp and
                // ellipsizes on one line beyond that.
                Text(
                    text = playerState.currentSong?.title ?: "未选择歌曲",
                    modifier = Modifier
                        .fillMaxWidth(0.8f)
                        .wrapContentWidth(Alignment.CenterHorizontally),
                    color = Color.White,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                // This uses the same 80% cap and centering as the title, and falls back to the
                // placeholder when the artist expression is null.
                Text(
                    text = playerState.currentSong?.artist ?: "未知歌手",
                    modifier = Modifier
                        .fillMaxWidth(0.8f)
                        .wrapContentWidth(Alignment.CenterHorizontally),
                    color = Color(0xFFAAAAAA),
                    fontSize = 14.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
        }

        // ========== 中间播放控制区 ==========
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // SpaceEvenly puts equal gaps around the 50dp, 67dp and 50dp buttons. Each button sets
            // enabled = hasSong and also checks hasSong again inside onClick before calling
            // appState.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // 上一首按钮
                IconButton(
                    onClick = { if (hasSong) appState.prev() },
                    modifier = Modifier
                        .size(50.dp)
                        .clip(CircleShape)
                        .background(
                            if (hasSong) Color(0x33FFFFFF) else Color(0x1AFFFFFF)
                        ),
                    enabled = hasSong,
                ) {
                    // The icon is dimmed to gray together with the background when there is no
                    // song, so the disabled look matches the enabled flag.
                    Icon(
                        painter = painterResource(R.drawable.ic_skip_previous),
                        contentDescription = "上一首",
                        modifier = Modifier.size(32.dp),
                        tint = if (hasSong) Color.White else Color.Gray,
                    )
                }

                // 播放暂停按钮
                IconButton(
                    onClick = { if (hasSong) appState.playPause() },
                    modifier = Modifier
                        .size(67.dp)
                        .clip(CircleShape)
                        .background(
                            if (hasSong) Color(0x33FFFFFF) else Color(0x1AFFFFFF)
                        ),
                    enabled = hasSong,
                ) {
                    // Only PlayState.Playing shows the pause icon and label; every other play
                    // state shows play. The click calls playPause either way.
                    Icon(
                        painter = painterResource(
                            if (playerState.playState == PlayState.Playing) R.drawable.ic_pause else R.drawable.ic_play
                        ),
                        contentDescription = if (playerState.playState == PlayState.Playing) "暂停" else "播放",
                        modifier = Modifier.size(40.dp),
                        tint = if (hasSong) Color.White else Color.Gray,
                    )
                }

                // 下一首按钮
                IconButton(
                    onClick = { if (hasSong) appState.next() },
                    modifier = Modifier
                        .size(50.dp)
                        .clip(CircleShape)
                        .background(
                            if (hasSong) Color(0x33FFFFFF) else Color(0x1AFFFFFF)
                        ),
                    enabled = hasSong,
                ) {
                    // This mirrors the previous-track button, but calls appState.next().
                    Icon(
                        painter = painterResource(R.drawable.ic_skip_next),
                        contentDescription = "下一首",
                        modifier = Modifier.size(32.dp),
                        tint = if (hasSong) Color.White else Color.Gray,
                    )
                }
            }
        }

        // ========== 底部工具栏 ==========
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            verticalArrangement = Arrangement.Bottom,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The 20dp bottom padding lifts the toolbar off the screen edge. Center arrangement
            // packs the three 48dp buttons and two 1dp spacers into a 146dp group in the middle.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 0.dp, top = 0.dp, end = 0.dp, bottom = 20.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.Bottom,
            ) {
                // 音量按钮（打开音量面板）
                Column(
                    modifier = Modifier.height(48.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // This button stays enabled even with no song, because it only asks the caller
                    // to open the volume panel.
                    IconButton(
                        onClick = { onShowVolumePanel() },
                        modifier = Modifier.size(48.dp),
                        enabled = true,
                    ) {
                        // isMuted chooses between the mute and normal volume icons; the tint stays
                        // white either way.
                        Icon(
                            painter = painterResource(
                                if (isMuted) R.drawable.ic_volume_mute else R.drawable.ic_volume
                            ),
                            contentDescription = "音量",
                            modifier = Modifier.size(24.dp),
                            tint = Color.White,
                        )
                    }
                }

                // This 1dp spacer only separates the toolbar buttons slightly; the row's Center
                // arrangement handles the rest of the placement.
                Spacer(modifier = Modifier.width(1.dp))

                // 播放模式按钮（循环 -> 单曲 -> 随机 -> 循环）
                Column(
                    modifier = Modifier.height(48.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The next mode is computed from currentPlayMode when the click happens and
                    // handed to appState.setPlayMode. The `when` is used as a value, so it must
                    // cover every PlayMode; a new mode has to be added here and in the icon
                    // mapping below.
                    IconButton(
                        onClick = {
                            val mode = when (playerState.currentPlayMode) {
                                // For example, pressing the button while in Loop requests Single.
                                PlayMode.Loop -> PlayMode.Single
                                // Single moves on to Shuffle.
                                PlayMode.Single -> PlayMode.Shuffle
                                // Shuffle returns to Loop, which closes the three-step cycle.
                                PlayMode.Shuffle -> PlayMode.Loop
                            }
                            appState.setPlayMode(mode)
                        },
                        modifier = Modifier.size(48.dp),
                        enabled = true,
                    ) {
                        // The icon shows the mode in effect now, not the one a click would switch
                        // to.
                        val modeIcon = when (playerState.currentPlayMode) {
                            PlayMode.Loop -> R.drawable.ic_repeat
                            PlayMode.Single -> R.drawable.ic_repeat_one
                            PlayMode.Shuffle -> R.drawable.ic_shuffle
                        }
                        // The content description stays the same for every mode, so only the icon
                        // tells the modes apart.
                        Icon(
                            painter = painterResource(modeIcon),
                            contentDescription = "播放模式",
                            modifier = Modifier.size(24.dp),
                            tint = Color.White,
                        )
                    }
                }

                // This second 1dp spacer keeps the menu button the same distance from the
                // play-mode button as the volume button.
                Spacer(modifier = Modifier.width(1.dp))

                // 菜单按钮（跳转菜单页）
                IconButton(
                    onClick = { appState.navigateTo("menu") },
                    modifier = Modifier.size(48.dp),
                    enabled = true,
                ) {
                    // The menu button is always enabled and passes the route string "menu" to
                    // appState.navigateTo.
                    Icon(
                        painter = painterResource(R.drawable.ic_menu),
                        contentDescription = "菜单",
                        modifier = Modifier.size(24.dp),
                        tint = Color.White,
                    )
                }
            }
        }
    }
}
