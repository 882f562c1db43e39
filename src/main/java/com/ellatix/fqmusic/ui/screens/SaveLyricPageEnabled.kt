/*
 * Forwards the given flag to the repository's lyric-page setter, suspending until it returns.
 */
package com.ellatix.fqmusic.ui.screens

import com.ellatix.fqmusic.data.repository.SettingsRepository

internal suspend fun saveLyricPageEnabled(repository: SettingsRepository, enabled: Boolean) {
    repository.setLyricPageEnabled(enabled)
}
