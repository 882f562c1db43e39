/*
 * Stores the flag under ROTARY_SCROLL, replacing any earlier value; resetToDefaults writes false
 * there.
 */
package com.ellatix.fqmusic.data.repository

import androidx.datastore.preferences.core.MutablePreferences
import com.ellatix.fqmusic.data.repository.SettingsRepository.Keys

/** 设置圆盘滑动开关。 */
fun MutablePreferences.setRotaryScrollEnabled(enabled: Boolean) {
    this[Keys.ROTARY_SCROLL] = enabled
}
