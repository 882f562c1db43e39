/*
 * Stores the flag under LYRIC_PAGE_ENABLED, replacing any earlier value; resetToDefaults writes
 * false there.
 */
package com.ellatix.fqmusic.data.repository

import androidx.datastore.preferences.core.MutablePreferences
import com.ellatix.fqmusic.data.repository.SettingsRepository.Keys

/** 设置歌词页面开关。 */
fun MutablePreferences.setLyricPageEnabled(enabled: Boolean) {
    this[Keys.LYRIC_PAGE_ENABLED] = enabled
}
