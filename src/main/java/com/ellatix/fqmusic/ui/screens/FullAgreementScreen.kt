/*
 * Shows the full user agreement as one scrollable page under a title row whose click runs onBack.
 */
package com.ellatix.fqmusic.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ellatix.fqmusic.ui.components.DividerItem
import com.ellatix.fqmusic.ui.components.ListItem
import com.ellatix.fqmusic.ui.components.TitleItem
import com.ellatix.fqmusic.utils.UserAgreementManager

/**
 * 完整用户协议页面，点击标题返回
 */
@Composable
fun FullAgreementScreen(onBack: () -> Unit) {
    // remember with no keys fetches the text once while this screen stays in composition, not on
    // every recomposition.
    val agreementText = remember { UserAgreementManager.getFullAgreementText() }

    // 列表项只显示一行，协议全文用可滚动的 Column 展示
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(top = 8.dp, bottom = 68.dp)
    ) {
        // The title row doubles as the back button.
        TitleItem(ListItem.Title("agreement_title", "用户协议", onClick = onBack))
        DividerItem()
        // The whole agreement is one Text, so the entire string is laid out at once inside the
        // scrolling Column.
        Text(
            text = agreementText,
            modifier = Modifier.padding(16.dp),
            color = Color.White,
            fontSize = 14.sp,
            lineHeight = 20.sp
        )
    }
}
