/*
 * Stores the flag under SCAN_INCLUDE_SHORT, replacing any earlier value; resetToDefaults writes
 * false there.
 */
package com.ellatix.fqmusic.data.repository

import androidx.datastore.preferences.core.MutablePreferences
import com.ellatix.fqmusic.data.repository.SettingsRepository.Keys

/** 设置扫描短音频包含开关。 */
fun MutablePreferences.setScanIncludeShort(enabled: Boolean) {
    this[Keys.SCAN_INCLUDE_SHORT] = enabled
}
