package com.ellatix.fqmusic.ui.screens

import com.ellatix.fqmusic.data.repository.SettingsRepository
import kotlinx.coroutines.CoroutineScope

// 保存屏幕常亮设置
internal fun setScreenAlwaysOnAction(
    settingsRepository: SettingsRepository,
    enabled: Boolean
): suspend CoroutineScope.() -> Unit = {
    settingsRepository.setScreenAlwaysOn(enabled)
}
