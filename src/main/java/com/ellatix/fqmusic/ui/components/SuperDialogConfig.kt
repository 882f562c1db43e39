package com.ellatix.fqmusic.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * 核心配置数据类 - 所有参数均可选，使用默认值
 * 支持纯文本内容或 Composable 自定义布局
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
