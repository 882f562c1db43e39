package com.ellatix.fqmusic.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * æ ¸å¿ƒé…ç½®æ•°æ®ç±» - æ‰€æœ‰å‚æ•°å‡å¯é€‰ï¼Œä½¿ç”¨é»˜è®¤å€¼
 * æ”¯æŒçº¯æ–‡æœ¬å†…å®¹æˆ– Composable è‡ªå®šä¹‰å¸ƒå±€
 */
data class SuperDialogConfig(
    val title: String? = null,
    val content: String? = null,
    val contentComposable: (@Composable (() -> Unit))? = null,
    val progress: DialogProgressConfig = DialogProgressConfig(),
    val buttons: List<DialogButtonConfig> = emptyList(),
    val cancelable: Boolean = true,
    val onDismiss: () -> Unit = {},
    val containerColor: Color = Color(0xFF1E1E1E),
    val contentColor: Color = Color.White
)

/** 按钮位置 */
enum class ButtonPosition { START, CENTER, END }

/** 对话框按钮配置 */
data class DialogButtonConfig(
    val text: String,
    val onClick: () -> Unit,
    val color: Color = Color.White,
    val position: ButtonPosition = ButtonPosition.CENTER,
    val show: Boolean = true,
    val enabled: Boolean = true
)

/** 对话框进度条配置 */
data class DialogProgressConfig(
    val show: Boolean = false,
    val progress: Float = 0f,
    val text: String? = null,
    val indeterminate: Boolean = false
)
