/*
 * Shows a full-screen form for naming a new playlist, laid out as a title, a divider, a text
 * field, another divider and a row of two buttons. The caller owns the name as a MutableState: the
 * text field writes each edit into it, and the Create button reads it back. Cancel hands control
 * back through onDismiss. Create hands back the trimmed name through onConfirm, but only when that
 * name is not blank.
 */
package com.ellatix.fqmusic.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// ═══════════════════════════════════════════════════════════════════════════
// 新建歌单对话框 (全屏样式)
// ═══════════════════════════════════════════════════════════════════════════
@Composable
internal fun CreatePlaylistContent(
    playlistName: MutableState<String>,
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit
) {
    // fillMaxSize lets weight(1f) on the body column take the leftover height, which keeps the
    // button row at the bottom. The status and navigation bar padding keeps the title and buttons
    // clear of the system bars.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .navigationBarsPadding()
    ) {
        // 顶部标题
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 12.dp),
            contentAlignment = Alignment.TopStart
        ) {
            // align(Alignment.Center) overrides the box's TopStart contentAlignment for this
            // child, so the title is centred horizontally.
            Text(
                "新建歌单",
                modifier = Modifier.align(Alignment.Center),
                color = Color.White,
                fontSize = 20.sp,
                fontWeight = FontWeight.Medium
            )
        }
        
        //  标题下的线
        Divider(
            thickness = 0.5.dp,
            color = Color(0xFF333333)
        )
        
        // the body
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .padding(16.dp)
        ) {
            // Every keystroke goes straight into the caller's state, untrimmed and with no length
            // limit. The caller therefore sees the raw text, and whatever the state holds is shown
            // again the next time this form is composed. singleLine keeps the name on one line.
            OutlinedTextField(
                value = playlistName.value,
                onValueChange = { playlistName.value = it },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("歌单名称", color = Color(0xFF888888), fontSize = 13.sp) },
                singleLine = true,
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = Color.White,
                    unfocusedTextColor = Color.White,
                    focusedBorderColor = Color(0xFF4CAF50),
                    unfocusedBorderColor = Color(0xFF333333),
                    cursorColor = Color.White,
                    focusedPlaceholderColor = Color.Gray,
                    unfocusedPlaceholderColor = Color.Gray,
                    focusedContainerColor = Color(0xFF2A2A2A),
                    unfocusedContainerColor = Color(0xFF2A2A2A)
                )
            )
        }
        
        // 底部线
        Divider(
            thickness = 0.5.dp,
            color = Color(0xFF333333)
        )

        // content 底部的两个按钮
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(56.dp)
                .padding(horizontal = 30.dp),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.SpaceEvenly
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
                // Cancel only calls onDismiss and leaves playlistName as it is. Clearing the field
                // is up to the caller.
                Text("取消", fontSize = 12.sp)
            }
            
            //  中间的线
            VerticalDivider(
                modifier = Modifier.padding(horizontal = 1.dp),
                thickness = 0.3.dp,
                color = Color(0xFF333333)
            )
            
            // 创建按钮
            TextButton(
                onClick = {
                    if (playlistName.value.isNotBlank()) {
                        // The blank check repeats the enabled test, so onConfirm never receives a
                        // blank name. Only the text sent out is trimmed. For example, "  Road Trip
                        // " is passed as "Road Trip", while "   " is blank, so the button is
                        // disabled and nothing is sent.
                        onConfirm(playlistName.value.trim())
                    }
                },
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight(),
                enabled = playlistName.value.isNotBlank(),
                colors = ButtonDefaults.textButtonColors(
                    contentColor = if (playlistName.value.isNotBlank()) Color.White else Color.DarkGray
                )
            ) {
                // Both enabled and the content colour come from the same isNotBlank test on
                // playlistName. Because they read that state during composition, they update as
                // the user types.
                Text("创建", fontSize = 12.sp)
            }
        }
    }
}
