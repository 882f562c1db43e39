/*
 * Stores the flag under TITLE_CORRECTION_SWITCH, separate from the mode key, which is set on its
 * own.
 */
package com.ellatix.fqmusic.data.repository

import androidx.datastore.preferences.core.MutablePreferences
import com.ellatix.fqmusic.data.repository.SettingsRepository.Keys

/** 设置标题修正总开关。 */
fun MutablePreferences.setTitleCorrectionEnabled(enabled: Boolean) {
    this[Keys.TITLE_CORRECTION_SWITCH] = enabled
}
