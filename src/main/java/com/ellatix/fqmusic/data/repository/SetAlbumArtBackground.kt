/*
 * Stores the flag under ALBUM_ART_BACKGROUND, replacing any earlier value; resetToDefaults writes
 * false there.
 */
package com.ellatix.fqmusic.data.repository

import androidx.datastore.preferences.core.MutablePreferences
import com.ellatix.fqmusic.data.repository.SettingsRepository.Keys

/** 设置封面背景开关。 */
fun MutablePreferences.setAlbumArtBackground(enabled: Boolean) {
    this[Keys.ALBUM_ART_BACKGROUND] = enabled
}
