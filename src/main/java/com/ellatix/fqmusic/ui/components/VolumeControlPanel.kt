/*
 * Provides a volume panel for the music stream in one of two modes. In popup mode it only asks the
 * system to show its own volume UI, then dismisses itself. Otherwise, while visible, it draws a
 * full-screen overlay with a drag slider, a mute toggle and a close button. All input paths (drag,
 * rotary crown, mute button) update the same local state, sliderVolume, lastSliderVolume and
 * isMuted, and write the level to AudioManager right away. A LaunchedEffect mirrors that state
 * into the caller's volumeUiState as percentages. On Wear OS with rotary control enabled, the
 * overlay takes focus after a short delay so crown events reach it.
 */
package com.ellatix.fqmusic.ui.components

import android.content.pm.PackageManager
import android.media.AudioManager
import android.view.HapticFeedbackConstants
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Keyboard
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.focusTarget
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.rotary.onRotaryScrollEvent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.ellatix.fqmusic.R
import com.ellatix.fqmusic.VolumeHardwareState
import com.ellatix.fqmusic.VolumeUIState
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 音量控制面板组件
 * 包含音量滑块、静音按钮和关闭按钮
 */
@Composable
fun VolumeControlPanel(
    showVolumePanel: Boolean,
    volumeUiState: MutableState<VolumeUIState>,
    volumeState: VolumeHardwareState,
    audioManager: AudioManager?,
    startMuted: Boolean,
    popupMode: Boolean = false,
    enableRotaryControl: Boolean = false,
    onDismiss: () -> Unit = {},
    onVolumeInteraction: () -> Unit = {}
) {
    // 弹窗模式：不显示面板，仅唤起系统音量界面一次，然后稍后关闭
    if (popupMode) {
        // The effect is keyed on showVolumePanel, so the system UI is requested once each time the
        // flag turns true. ADJUST_SAME with FLAG_SHOW_UI shows the system UI without changing the
        // level. If audioManager is null, nothing is shown, but onDismiss still runs after the
        // delay.
        LaunchedEffect(key1 = showVolumePanel) {
            if (showVolumePanel) {
                audioManager?.adjustStreamVolume(
                    AudioManager.STREAM_MUSIC,
                    AudioManager.ADJUST_SAME,
                    AudioManager.FLAG_SHOW_UI
                )
                // If showVolumePanel turns false during this 300 ms wait, the effect is cancelled
                // and onDismiss is not called.
                delay(300)
                onDismiss()
            }
        }
        // Popup mode returns here, so it never composes the overlay or creates any of the state
        // below.
        return
    }

    // 仅在面板可见时才进入后续逻辑
    if (!showVolumePanel) return

    val context = LocalContext.current
    val view = LocalView.current
    val haptic = LocalHapticFeedback.current
    val scope = rememberCoroutineScope()

    // 判断是否为Wear OS设备
    val isWearOS = remember(context) {
        // The FEATURE_WATCH check is cached per context. It chooses the haptic style and gates the
        // rotary handling.
        context.packageManager.hasSystemFeature(PackageManager.FEATURE_WATCH)
    }

    // 拦截返回键，不做任何处理
    BackHandler(enabled = true) { }

    // 记录当前音量和最大音量：在面板显示时从系统同步一次作为初始值
    val currentVolume = remember(showVolumePanel) { audioManager?.getStreamVolume(AudioManager.STREAM_MUSIC) ?: volumeState.currentVolume }
    // maxVolume is taken from volumeState rather than AudioManager and is read on every
    // recomposition. Every ratio below divides by it.
    val maxVolume = volumeState.maxVolume
    
    // Everything below runs only while showVolumePanel is true. When the panel is hidden, this
    // state leaves composition, so each reopen reads the system level afresh.
    var sliderVolume by remember(showVolumePanel) { mutableIntStateOf(currentVolume) }
    // 最近一次非零音量，用于取消静音时恢复
    var lastSliderVolume by remember { mutableIntStateOf(if (currentVolume > 0) currentVolume else maxVolume / 2) }
    // The panel starts muted if the caller asked for it or the system level is 0. In that case
    // lastSliderVolume falls back to half of max, for example 7 when max is 15, so unmuting gives
    // an audible level.
    var isMuted by remember { mutableStateOf(startMuted || currentVolume == 0) }

    // The level is clamped to 0..maxVolume and passed with flags 0, so no system UI appears. With
    // a null audioManager, only the local state changes.
    fun setVolume(vol: Int) {
        audioManager?.setStreamVolume(AudioManager.STREAM_MUSIC, vol.coerceIn(0, maxVolume), 0)
    }

    // On a watch this uses the View's CLOCK_TICK; elsewhere it uses Compose's TextHandleMove
    // haptic.
    fun performHaptic() {
        if (isWearOS) {
            view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
        } else {
            haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
        }
    }

    val focusRequester = remember { FocusRequester() }

    // Steps up by one unit; at max it does nothing and gives no haptic. Any positive result clears
    // mute and becomes the restore point. For example, at 0 with lastSliderVolume 7, increase
    // gives 1 and lastSliderVolume becomes 1.
    fun increase() {
        if (sliderVolume < maxVolume) {
            val newVolume = (sliderVolume + 1).coerceAtMost(maxVolume)
            sliderVolume = newVolume
            if (newVolume > 0) {
                isMuted = false
                lastSliderVolume = newVolume
            }
            setVolume(sliderVolume)
            performHaptic()
        }
    }

    // Reaching 0 sets muted but keeps lastSliderVolume at the previous positive level, so going
    // from 1 to 0 keeps 1. Neither increase nor decrease calls onVolumeInteraction; only
    // toggleMute does.
    fun decrease() {
        if (sliderVolume > 0) {
            val newVolume = (sliderVolume - 1).coerceAtLeast(0)
            sliderVolume = newVolume
            if (newVolume == 0) {
                isMuted = true
            } else {
                lastSliderVolume = newVolume
            }
            setVolume(sliderVolume)
            performHaptic()
        }
    }

    // Unmutes when either the flag is set or the level is 0, restoring lastSliderVolume. Otherwise
    // it saves the current level first. For example, at 6 a mute stores 6 and sets 0, and the next
    // toggle restores 6.
    fun toggleMute() {
        if (isMuted || sliderVolume == 0) {
            sliderVolume = lastSliderVolume
            setVolume(sliderVolume)
            isMuted = false
        } else {
            lastSliderVolume = sliderVolume
            sliderVolume = 0
            setVolume(0)
            isMuted = true
        }
        performHaptic()
        onVolumeInteraction()
    }

    // 同步：当发生静音/音量变化时，同步到外部 volumeUiState
    LaunchedEffect(key1 = sliderVolume, key2 = isMuted) {
        // While muted, previousVolume carries the remembered level rather than the live slider, so
        // the restore point stays visible outside. With maxVolume 15, muting at 6 gives volumePercent
        // 0 and previousVolume 40.
        val effectiveVolume = if (isMuted) lastSliderVolume else sliderVolume
        // volumePercent always follows the live slider. For example, 6 out of 15 gives 40.
        volumeUiState.value =
            VolumeUIState(
                volumePercent = (sliderVolume.toFloat() / maxVolume) * 100f,
                isManuallyMuted = isMuted,
                previousVolume = (effectiveVolume.toFloat() / maxVolume) * 100f
            )
    }
    
    // 为Wear OS设备请求焦点以支持旋转表冠
    LaunchedEffect(key1 = showVolumePanel, key2 = enableRotaryControl, key3 = isWearOS) {
        // The short delay gives the focusRequester modifier on the overlay time to attach before
        // focus is requested.
        if (enableRotaryControl && isWearOS) {
            delay(100)
            focusRequester.requestFocus()
        }
    }
    
    // This is a translucent full-screen overlay. The empty tap detector consumes taps, so they
    // neither reach content underneath nor close the panel.
    val baseModifier = Modifier
        .fillMaxSize()
        .background(Color(0xCC000000))
        .pointerInput(Unit) {
            detectTapGestures(
                onTap = {
                    // 点击空白处不关闭
                }
            )
        }
    
    // 为Wear OS设备添加旋转表冠支持 - 使用Jetpack Compose标准API
    val panelModifier = if (enableRotaryControl && isWearOS) {
        // Rotary events are handled only when rotary control is enabled and the device is a watch.
        baseModifier
            .onRotaryScrollEvent { event ->
                // 在协程中处理音量调整
                scope.launch {
                    // Each event moves exactly one step whatever its pixel size. A delta of 0
                    // changes nothing.
                    val deltaY = event.verticalScrollPixels
                    when {
                        // 向上滚动（delta < 0）表示增加音量
                        deltaY < 0 -> {
                            increase()
                        }
                        // 向下滚动（delta > 0）表示减少音量
                        deltaY > 0 -> {
                            decrease()
                        }
                    }
                }
                // Returning true marks the event as consumed, so it is not passed on to other
                // handlers.
                true
            }
            .focusRequester(focusRequester)
            .focusTarget()
    } else {
        baseModifier
    }
    
    // The overlay stacks a spacer, the slider and the button row, each with weight 1, so the
    // slider sits in the middle third.
    Box(modifier = panelModifier) {
        // 主要内容容器（左右padding 30dp）
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 30.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // 顶部Spacer：权重1
            Spacer(modifier = Modifier.weight(1f))
            
            // 中央：滑块（高度32dp，宽度充满，居中）
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                contentAlignment = Alignment.Center
            ) {
                // The Canvas both draws the slider and maps horizontal touch position to a volume
                // level.
                Canvas(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(32.dp)
                        .pointerInput(maxVolume) {
                            // The position maps to a level as x / width * maxVolume, truncated.
                            // For example, width 300, max 15 and x 150 give 7.5, which becomes 7.
                            // Only x at the full width reaches max. Drag start always writes the
                            // level, while onDrag writes only when the level changes. Dragging
                            // triggers neither haptics nor onVolumeInteraction.
                            detectDragGestures(
                                onDragStart = { offset ->
                                    val newValue =
                                        (
                                            offset.x.coerceIn(0f, size.width.toFloat())
                                                .div(size.width) * maxVolume
                                        ).toInt()
                                    sliderVolume = newValue
                                    if (newValue == 0) {
                                        // Dragging to 0 mutes but leaves lastSliderVolume as it
                                        // was, so the mute button can restore it.
                                        isMuted = true
                                    } else {
                                        isMuted = false
                                        lastSliderVolume = newValue
                                    }
                                    setVolume(newValue)
                                },
                                onDrag = { change, _ ->
                                    val newValue =
                                        (
                                            change.position.x.coerceIn(0f, size.width.toFloat())
                                                .div(size.width) * maxVolume
                                        ).toInt()
                                    if (newValue != sliderVolume) {
                                        // This follows the same rules as drag start but only runs
                                        // after the truncated level has changed, which limits
                                        // setStreamVolume calls.
                                        sliderVolume = newValue
                                        if (newValue == 0) {
                                            isMuted = true
                                        } else {
                                            isMuted = false
                                            lastSliderVolume = newValue
                                        }
                                        setVolume(newValue)
                                    }
                                }
                            )
                        },
                    onDraw = {
                        drawRoundRect(
                            color = Color(0x40FFFFFF),
                            cornerRadius = CornerRadius(size.height / 2, size.height / 2)
                        )
                        if (sliderVolume > 0) {
                            // The filled width is proportional to the level. For example, height
                            // 32, width 300 and max 15 give 20 at level 1.
                            val progressWidth = (sliderVolume.toFloat() / maxVolume) * size.width
                            // When the fill is narrower than the track height, a rounded rectangle
                            // would have overlapping ends. A full-height circle is drawn at the
                            // left end instead, as in the 20 < 32 case.
                            if (progressWidth < size.height) {
                                drawCircle(
                                    color = Color.White,
                                    radius = size.height / 2,
                                    center = center.copy(x = size.height / 2)
                                )
                            } else {
                                drawRoundRect(
                                    color = Color.White,
                                    size = Size(progressWidth, size.height),
                                    cornerRadius = CornerRadius(size.height / 2, size.height / 2)
                                )
                            }
                        }
                    }
                )
            }
            
            // 底部：按钮Row（底部对齐，距离底部32dp）
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                contentAlignment = Alignment.BottomCenter
            ) {
                Row(
                    modifier = Modifier
                        .padding(bottom = 32.dp),
                    horizontalArrangement = Arrangement.spacedBy(20.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // 左按钮：静音/取消静音（圆形，45dp）
                    IconButton(
                        onClick = { toggleMute() },
                        modifier = Modifier
                            .size(45.dp)
                            .clip(CircleShape)
                            .background(Color(0xFF333333))
                    ) {
                        // 非静音时显示喇叭，静音时显示静音图标
                        Icon(
                            painter = painterResource(
                                id = if (isMuted || sliderVolume == 0) {
                                    // The mute icon shows when either the flag is set or the level
                                    // is 0, the same condition toggleMute uses. The
                                    // contentDescription checks only isMuted.
                                    R.drawable.ic_volume_mute
                                } else {
                                    R.drawable.ic_volume
                                }
                            ),
                            contentDescription = if (isMuted) "取消静音" else "静音",
                            modifier = Modifier.size(24.dp),
                            tint = Color.White
                        )
                    }
                    
                    // 关闭按钮（圆形，45dp）
                    IconButton(
                        onClick = onDismiss,
                        modifier = Modifier
                            .size(45.dp)
                            .clip(CircleShape)
                            .background(Color(0xFF333333))
                    ) {
                        // The Keyboard icon is rotated 180 degrees to serve as the close glyph.
                        // Pressing it calls onDismiss directly and does not touch the volume
                        // state.
                        Icon(
                            imageVector = Icons.Filled.Keyboard,
                            contentDescription = "关闭",
                            modifier = Modifier
                                .size(24.dp)
                                .rotate(180f),
                            tint = Color.White
                        )
                    }
                }
            }
        }
    }
}
