/*
 * Shows a full-screen, non-dismissable agreement dialog and reports the user's choice through the
 * onAgree and onDisagree callbacks. Two remembered flags drive everything: showFullAgreement
 * switches between a short notice with a checkbox and the full agreement text, and isChecked gates
 * the agree button. Both modes share one scroll state, so every mode switch resets the scroll to
 * the top. The dialog never closes itself; the caller must stop composing it from inside its
 * callbacks.
 */
package com.ellatix.fqmusic.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Divider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.ellatix.fqmusic.utils.UserAgreementManager
import kotlinx.coroutines.launch

@Composable
fun UserAgreementDialog(
    onAgree: () -> Unit,
    onDisagree: () -> Unit
) {
    // Checkbox state. It survives switching to the full agreement and back, because the composable
    // stays in composition. It uses remember rather than rememberSaveable, so a configuration
    // change resets it to false.
    var isChecked by remember { mutableStateOf(false) }
    // Selects the mode. False shows the short notice, checkbox, and agree/disagree buttons; true
    // shows the full text and a single back button.
    var showFullAgreement by remember { mutableStateOf(false) }


    // 从 Manager 获取完整文本
    val fullAgreementText = remember { UserAgreementManager.getFullAgreementText() }

    // 创建滚动状态
    val scrollState = rememberScrollState()
    // scrollTo is a suspend function, so the click handlers launch it in this composition-bound
    // scope rather than calling it directly.
    val coroutineScope = rememberCoroutineScope()

    // The empty onDismissRequest and the disabled back-press and outside-click flags mean only the
    // buttons can end the dialog. usePlatformDefaultWidth = false lets the surface fill the
    // screen. decorFitsSystemWindows = false lets content draw under the system bars, which is why
    // the column below adds status and navigation bar padding.
    Dialog(
        onDismissRequest = { },
        properties = DialogProperties(
            dismissOnBackPress = false,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false
        )
    ) {
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = Color(0xFF1E1E1E)
        ) {
            // Vertical layout: title, divider, a weighted scrolling area, divider, then a fixed
            // button area. The system-bar padding keeps the title and buttons out from under the
            // status and navigation bars.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .statusBarsPadding()
                    .navigationBarsPadding()
            ) {
                // 标题区域
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 7.dp),
                    contentAlignment = Alignment.Center
                ) {
                    // The title follows the mode, so it changes on the same recomposition as the
                    // body and the buttons.
                    Text(
                        text = if (showFullAgreement) "完整用户协议" else "用户协议与版权提示",
                        color = Color.White,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Bold
                    )
                }

                Divider(
                    thickness = 0.5.dp,
                    color = Color(0xFF333333)
                )

                // 内容区域（占据剩余高度 + 滚动）
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f)
                        .verticalScroll(scrollState)
                ) {
                    // Its parent takes weight(1f) before verticalScroll. The parent therefore gets
                    // exactly the height left after the title and button areas, and longer content
                    // scrolls inside it. The buttons below always stay on screen.
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(13.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // Both branches render inside the same scrollState. Any offset reached in
                        // one mode would carry into the other unless it is reset when switching.
                        if (showFullAgreement) {
                            // 显示完整协议
                            Text(
                                text = fullAgreementText,
                                modifier = Modifier.fillMaxWidth(),
                                color = Color.White,
                                fontSize = 14.sp,
                                textAlign = TextAlign.Start,
                                lineHeight = 20.sp
                            )
                        } else {
                            // 显示简短提示
                            Text(
                                text = "本应用为本地音频与通用网络链接播放器，不提供任何音乐内容、不内置音源、不提供搜索/聚合/解析服务。用户自行导入的网络音频链接/接口，其版权与合法性由用户自行负责。自愿捐赠为支持软件开发，不解锁任何侵权功能、不购买任何音乐内容。继续使用即视为您已阅读并同意《用户协议》与版权声明。",
                                modifier = Modifier.padding(bottom = 24.dp),
                                color = Color(0xFFFFA500),
                                fontSize = 15.sp,
                                textAlign = TextAlign.Center,
                                lineHeight = 22.sp
                            )

                            // 查看完整协议
                            Text(
                                text = "查看完整协议",
                                modifier = Modifier
                                    .clickable {
                                        // Flipping the flag recomposes the title, body, and bottom
                                        // buttons into full-agreement mode.
                                        showFullAgreement = true
                                        // Resets the shared scroll so the full text starts at its
                                        // first line, not at the offset left from the short
                                        // notice.
                                        coroutineScope.launch {
                                            scrollState.scrollTo(0)
                                        }
                                    }
                                    .padding(vertical = 8.dp),
                                color = Color(0xFF4CAF50),
                                fontSize = 16.sp,
                                fontWeight = FontWeight.Medium,
                                textDecoration = TextDecoration.Underline
                            )

                            // Separates the link from the checkbox row so the two tap targets do
                            // not sit next to each other.
                            Spacer(modifier = Modifier.height(24.dp))

                            // 同意勾选
                            Row(
                                modifier = Modifier.padding(vertical = 8.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // The only control that sets isChecked; it toggles straight from
                                // the value the checkbox reports.
                                Checkbox(
                                    checked = isChecked,
                                    onCheckedChange = { isChecked = it },
                                    colors = CheckboxDefaults.colors(
                                        checkedColor = Color(0xFF4CAF50),
                                        uncheckedColor = Color.Gray
                                    )
                                )
                                // The label has no click handler, so tapping the text does not
                                // toggle the checkbox; only the box itself does.
                                Text(
                                    text = "我已阅读并同意",
                                    modifier = Modifier.padding(start = 4.dp),
                                    color = Color.White,
                                    fontSize = 15.sp
                                )
                            }
                        }
                    }
                }

                // Marks the boundary between the scrolling content and the fixed button area.
                Divider(
                    modifier = Modifier.padding(horizontal = 10.dp),
                    thickness = 0.5.dp,
                    color = Color(0xFF333333)
                )

                // 底部按钮区域（固定，不滚动）
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // This column sits outside the scrolling area, so its buttons stay visible
                    // however long the agreement text is.
                    if (showFullAgreement) {
                        // The only exit from full-agreement mode. It returns to the short notice
                        // and keeps the checkbox value from before.
                        Button(
                            onClick = {
                                showFullAgreement = false
                                coroutineScope.launch {
                                    // Scrolls back to the top so the short notice shows from its
                                    // start after the user has scrolled through the long text.
                                    scrollState.scrollTo(0)
                                }
                            },
                            modifier = Modifier
                                .fillMaxWidth(0.6f)
                                .height(40.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = Color(0xFF4CAF50)
                            )
                        ) {
                            Text(
                                text = "返回",
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Medium,
                                color = Color.White
                            )
                        }
                    } else {
                        // Disagree works whether or not the checkbox is ticked, and passes the
                        // caller's callback straight through.
                        Button(
                            onClick = onDisagree,
                            modifier = Modifier
                                .fillMaxWidth(0.6f)
                                .height(40.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = Color(0xFF666666)
                            )
                        ) {
                            Text(
                                text = "不同意",
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Medium,
                                color = Color.White
                            )
                        }

                        // The agree action is gated twice: enabled = isChecked blocks taps while
                        // unchecked, and the onClick check repeats the test. When unchecked, the
                        // button shows disabledContainerColor, which is the same dark gray as the
                        // unchecked branch of containerColor.
                        Button(
                            onClick = {
                                if (isChecked) {
                                    // Fires only after the box is ticked; closing the dialog is
                                    // left to the caller.
                                    onAgree()
                                }
                            },
                            modifier = Modifier
                                .fillMaxWidth(0.6f)
                                .height(40.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = if (isChecked) Color(0xFF4CAF50) else Color.DarkGray,
                                disabledContainerColor = Color.DarkGray
                            ),
                            enabled = isChecked
                        ) {
                            Text(
                                text = "同意",
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Medium,
                                color = Color.White
                            )
                        }
                    }
                }

                // Adds bottom space inside the navigation-bar padding, below the fixed buttons.
                Spacer(modifier = Modifier.height(16.dp))
            }
        }
    }
}
