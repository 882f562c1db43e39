/*
 * Saves online mode as switched off through the settings repository.
 */
package com.ellatix.fqmusic.ui.screens

import com.ellatix.fqmusic.data.repository.SettingsRepository

suspend fun handleMusicOnlineToggleOff(settingsRepository: SettingsRepository) {
    settingsRepository.setMusicOnline(false)
}
