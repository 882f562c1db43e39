package com.ellatix.fqmusic.ui.screens

import androidx.compose.runtime.ProduceStateScope
import kotlinx.coroutines.flow.FlowCollector

// 将屏幕常亮开关的值写入 produceState
internal fun screenAlwaysOnCollector(produceStateScope: ProduceStateScope<Boolean>): FlowCollector<Boolean> =
    FlowCollector { enabled -> produceStateScope.value = enabled }
