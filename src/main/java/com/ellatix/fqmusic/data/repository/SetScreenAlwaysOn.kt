/*
 * Stores the flag under SCREEN_ALWAYS_ON, replacing any earlier value; resetToDefaults writes
 * false there.
 */
package com.ellatix.fqmusic.data.repository

import androidx.datastore.preferences.core.MutablePreferences
import com.ellatix.fqmusic.data.repository.SettingsRepository.Keys

/** 设置屏幕常亮开关。 */
fun MutablePreferences.setScreenAlwaysOn(enabled: Boolean) {
    this[Keys.SCREEN_ALWAYS_ON] = enabled
}
