/*
 * Stores the string under MUSIC_API_BASE_URL exactly as given, with no trimming or format check.
 */
package com.ellatix.fqmusic.data.repository

import androidx.datastore.preferences.core.MutablePreferences
import com.ellatix.fqmusic.data.repository.SettingsRepository.Keys

/** 更新音乐 API 地址。 */
fun MutablePreferences.setMusicApiBaseUrl(url: String) {
    this[Keys.MUSIC_API_BASE_URL] = url
}
