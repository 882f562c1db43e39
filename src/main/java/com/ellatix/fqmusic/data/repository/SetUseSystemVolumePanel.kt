/*
 * Stores the flag under USE_SYSTEM_VOLUME_PANEL, replacing any earlier value; resetToDefaults
 * writes false there.
 */
package com.ellatix.fqmusic.data.repository

import androidx.datastore.preferences.core.MutablePreferences
import com.ellatix.fqmusic.data.repository.SettingsRepository.Keys

/** 设置系统音量面板开关。 */
fun MutablePreferences.setUseSystemVolumePanel(enabled: Boolean) {
    this[Keys.USE_SYSTEM_VOLUME_PANEL] = enabled
}
