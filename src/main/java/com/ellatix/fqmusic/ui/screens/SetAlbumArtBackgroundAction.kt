package com.ellatix.fqmusic.ui.screens

import com.ellatix.fqmusic.data.repository.SettingsRepository
import kotlinx.coroutines.CoroutineScope

// 保存专辑封面填充背景设置
internal fun setAlbumArtBackgroundAction(
    settingsRepository: SettingsRepository,
    enabled: Boolean
): suspend CoroutineScope.() -> Unit = {
    settingsRepository.setAlbumArtBackground(enabled)
}
