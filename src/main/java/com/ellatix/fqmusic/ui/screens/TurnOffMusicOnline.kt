/*
 * Sets the repository's online flag to false, the same call saveMusicOnlineOff makes.
 */
package com.ellatix.fqmusic.ui.screens

import com.ellatix.fqmusic.data.repository.SettingsRepository

suspend fun turnOffMusicOnline(settingsRepository: SettingsRepository) {
    settingsRepository.setMusicOnline(false)
}
