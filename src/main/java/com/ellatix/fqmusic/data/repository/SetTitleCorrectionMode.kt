/*
 * Stores isTitleFirst under TITLE_CORRECTION_MODE; resetToDefaults sets this key to true, unlike
 * the other flags.
 */
package com.ellatix.fqmusic.data.repository

import androidx.datastore.preferences.core.MutablePreferences
import com.ellatix.fqmusic.data.repository.SettingsRepository.Keys

/** 设置标题修正模式。 */
fun MutablePreferences.setTitleCorrectionMode(isTitleFirst: Boolean) {
    this[Keys.TITLE_CORRECTION_MODE] = isTitleFirst
}
