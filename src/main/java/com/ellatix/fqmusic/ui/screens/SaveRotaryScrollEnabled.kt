/*
 * Forwards the given flag to the repository's rotary-scroll setter, suspending until it returns.
 */
package com.ellatix.fqmusic.ui.screens

import com.ellatix.fqmusic.data.repository.SettingsRepository

internal suspend fun saveRotaryScrollEnabled(repository: SettingsRepository, enabled: Boolean) {
    repository.setRotaryScrollEnabled(enabled)
}
