/*
 * Forwards the given flag to the repository's system-volume-panel setter, suspending until it
 * returns.
 */
package com.ellatix.fqmusic.ui.screens

import com.ellatix.fqmusic.data.repository.SettingsRepository

internal suspend fun saveUseSystemVolumePanel(repository: SettingsRepository, enabled: Boolean) {
    repository.setUseSystemVolumePanel(enabled)
}
