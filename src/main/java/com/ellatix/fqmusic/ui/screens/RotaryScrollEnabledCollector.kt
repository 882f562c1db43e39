package com.ellatix.fqmusic.ui.screens

import androidx.compose.runtime.ProduceStateScope
import kotlinx.coroutines.flow.FlowCollector

// 将旋钮滚动开关的值写入 produceState
internal fun rotaryScrollEnabledCollector(produceStateScope: ProduceStateScope<Boolean>): FlowCollector<Boolean> =
    FlowCollector { enabled -> produceStateScope.value = enabled }
