/*
 * Overwrites ten settings keys in a MutablePreferences with fixed values in one pass. Keys not
 * listed here keep whatever they already hold.
 */
package com.ellatix.fqmusic.data.repository

import androidx.datastore.preferences.core.MutablePreferences
import com.ellatix.fqmusic.data.repository.SettingsRepository.Keys

/**
 * 重置所有用户偏好到默认值。
 */
fun MutablePreferences.resetToDefaults() {
    this[Keys.SCREEN_ALWAYS_ON] = false
    this[Keys.USE_SYSTEM_VOLUME_PANEL] = false
    this[Keys.SCAN_INCLUDE_SHORT] = false
    this[Keys.ALBUM_ART_BACKGROUND] = false
    this[Keys.ROTARY_SCROLL] = false
    this[Keys.MUSIC_ONLINE] = false
    this[Keys.MUSIC_API_BASE_URL] = ""
    this[Keys.TITLE_CORRECTION_SWITCH] = false
    // Mode is the only key reset to true, so after a reset not every flag is off.
    this[Keys.TITLE_CORRECTION_MODE] = true
    this[Keys.LYRIC_PAGE_ENABLED] = false
}
