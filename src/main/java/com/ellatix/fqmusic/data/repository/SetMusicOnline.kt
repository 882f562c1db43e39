/*
 * Stores the flag under MUSIC_ONLINE, replacing any earlier value; resetToDefaults writes false
 * there.
 */
package com.ellatix.fqmusic.data.repository

import androidx.datastore.preferences.core.MutablePreferences
import com.ellatix.fqmusic.data.repository.SettingsRepository.Keys

/** 设置在线音乐功能总开关。 */
fun MutablePreferences.setMusicOnline(enabled: Boolean) {
    this[Keys.MUSIC_ONLINE] = enabled
}
