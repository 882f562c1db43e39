/*
 * Saves online mode as off by calling setMusicOnline(false) on the repository.
 */
package com.ellatix.fqmusic.ui.screens

import com.ellatix.fqmusic.data.repository.SettingsRepository

suspend fun saveMusicOnlineOff(settingsRepository: SettingsRepository) {
    settingsRepository.setMusicOnline(false)
}
