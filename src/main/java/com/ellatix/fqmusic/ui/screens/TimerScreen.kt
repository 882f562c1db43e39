/*
 * Lists fixed sleep-timer lengths and an off item, marks the active length and reports the choice
 * through onConfirm.
 */
package com.ellatix.fqmusic.ui.screens

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import com.ellatix.fqmusic.ui.components.ListBuilder
import com.ellatix.fqmusic.ui.components.ListItem
import com.ellatix.fqmusic.ui.components.UnifiedList

/**
 * 定时关闭页面
 * [initialEndTime] 当前定时的分钟数，未设置时为 null
 */
@Composable
fun TimerScreen(
    initialEndTime: Int?,
    onConfirm: (minutes: Int?) -> Unit,
    onBack: () -> Unit
) {
    // The list, and the onConfirm and onBack lambdas it captures, are rebuilt only when
    // initialEndTime changes. With 30, only the 30-minute item gets the label; a value such as 20
    // matches none.
    val items = remember(initialEndTime) {
        ListBuilder.build {
            add(ListItem.Title("timer_title", "定时关闭", onClick = onBack))
            add(ListItem.Divider("timer_divider_1"))
            // 当前生效的时长标记为“当前定时”
            listOf(15, 30, 45, 60, 90).forEach { minutes ->
                add(ListItem.Text("timer_$minutes", "$minutes 分钟",
                    if (minutes == initialEndTime) "当前定时" else null) { onConfirm(minutes) })
            }
            add(ListItem.Divider("timer_divider_2"))
            // onConfirm(null) is how this screen asks to clear the timer.
            add(ListItem.Text("timer_off", "关闭定时") { onConfirm(null) })
        }
    }

    UnifiedList(
        items = items,
        contentPadding = PaddingValues(vertical = 8.dp),
        listId = "timer"
    )
}
