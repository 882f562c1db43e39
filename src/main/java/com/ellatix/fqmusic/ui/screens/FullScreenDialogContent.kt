/*
 * Provides a shared full-screen dialog layout and three dialogs built on it.
 * FullScreenDialogContent stacks a centered title, a weighted body slot and a cancel/confirm
 * button row. Each wrapper supplies its title, confirm label, confirm color and body, while the
 * caller supplies onDismiss and onConfirm. ConfirmMessage fills the body of the delete and
 * download dialogs, and the search dialog fills it with a text field whose value and changes
 * belong to the caller.
 */
package com.ellatix.fqmusic.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Divider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ellatix.fqmusic.data.model.OnlineSong

// ═══════════════════════════════════════════════════════════════════════════
// 全屏对话框内容：标题、正文、取消/确认按钮行
// ═══════════════════════════════════════════════════════════════════════════
@Composable
internal fun FullScreenDialogContent(
    title: String,
    confirmText: String,
    confirmColor: Color,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
    confirmEnabled: Boolean = true,
    body: @Composable ColumnScope.() -> Unit
) {
    // System bar padding keeps the title and buttons clear of the status and navigation bars. The
    // weighted body takes all leftover height, which pins the button row to the bottom.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .navigationBarsPadding()
    ) {
        // 标题部分
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 12.dp),
            contentAlignment = Alignment.Center
        ) {
            // The title has no line limit, so a long title wraps within the box.
            Text(
                text = title,
                color = Color.White,
                fontSize = 20.sp,
                fontWeight = FontWeight.Medium
            )
        }

        Divider(thickness = 0.5.dp, color = Color(0xFF333333))

        // 消息部分
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            content = body
        )

        Divider(thickness = 0.5.dp, color = Color(0xFF333333))

        // 按钮行
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(56.dp)
                .padding(horizontal = 30.dp),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // 取消按钮
            TextButton(
                onClick = onDismiss,
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight(),
                colors = ButtonDefaults.textButtonColors(
                    contentColor = Color.Gray
                )
            ) {
                // The cancel label is the same for every dialog; only the confirm label and color
                // vary.
                Text(text = "取消")
            }

            // 分隔线
            VerticalDivider(thickness = 0.3.dp, color = Color(0xFF333333))

            // 确认按钮
            TextButton(
                onClick = onConfirm,
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight(),
                enabled = confirmEnabled,
                colors = ButtonDefaults.textButtonColors(
                    contentColor = confirmColor,
                    disabledContentColor = Color.DarkGray
                )
            ) {
                // When confirmEnabled is false the button ignores taps and shows its label in dark
                // gray instead of confirmColor.
                Text(text = confirmText)
            }
        }
    }
}

// 确认正文：提示、名称（高亮）与说明
@Composable
internal fun ConfirmMessage(message: String, name: String, note: String) {
    // The three Texts emit into the caller's ColumnScope, so the body column stacks them and
    // centers each horizontally.
    Text(
        text = message,
        modifier = Modifier.padding(bottom = 8.dp),
        color = Color.White,
        fontSize = 16.sp
    )
    // TextAlign.Center keeps a long name centered when it wraps onto several lines.
    Text(
        text = name,
        color = Color(0xFF4CAF50),
        fontSize = 18.sp,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center
    )
    Text(
        text = note,
        modifier = Modifier.padding(top = 8.dp),
        color = Color.Gray,
        fontSize = 14.sp
    )
}

// 删除歌单确认对话框 (全屏样式)
@Composable
internal fun DeleteConfirmContent(
    playlistName: String,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit
) = FullScreenDialogContent("删除歌单", "删除", Color(0xFFE91E63), onDismiss, onConfirm) {
    // onConfirm is passed straight through; this dialog does not itself delete anything.
    ConfirmMessage("确定要删除歌单吗？", playlistName, "此操作不可恢复")
}

// 下载确认对话框 (全屏样式)
@Composable
fun DownloadConfirmDialogContent(
    song: OnlineSong,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit
) = FullScreenDialogContent("下载歌曲", "下载", Color(0xFF4CAF50), onDismiss, onConfirm) {
    // The song name shows in the highlighted slot and the singer in the gray note slot.
    ConfirmMessage("确定要下载这首歌曲吗？", song.song, song.singer)
}

// 搜索输入对话框 (全屏样式)，输入为空时搜索按钮禁用
@Composable
fun SearchInputDialogContent(
    inputValue: String,
    onInputChange: (String) -> Unit,
    onSearch: () -> Unit,
    onDismiss: () -> Unit
) = FullScreenDialogContent("在线搜索", "搜索", Color.White, onDismiss, onSearch, inputValue.isNotBlank()) {
    // Passing inputValue.isNotBlank() as confirmEnabled means an empty or all-space query such as
    // "   " leaves Search disabled; the text itself is not trimmed here. The field shows only
    // inputValue, so typing has no visible effect unless onInputChange updates the caller's state.
    OutlinedTextField(
        value = inputValue,
        onValueChange = onInputChange,
        modifier = Modifier.fillMaxWidth(),
        placeholder = { Text("歌曲名或歌手", color = Color(0xFF888888), fontSize = 13.sp) },
        singleLine = true,
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = Color.White,
            unfocusedTextColor = Color.White,
            focusedBorderColor = Color(0xFF4CAF50),
            unfocusedBorderColor = Color(0xFF333333),
            cursorColor = Color.White,
            focusedContainerColor = Color(0xFF2A2A2A),
            unfocusedContainerColor = Color(0xFF2A2A2A)
        )
    )
}
