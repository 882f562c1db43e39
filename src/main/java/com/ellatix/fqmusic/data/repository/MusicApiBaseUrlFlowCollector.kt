/*
 * Reads the base URL key from each Preferences snapshot and emits it downstream, or an empty
 * string when the key is unset.
 */
package com.ellatix.fqmusic.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class MusicApiBaseUrlFlowCollector(
    private val collector: FlowCollector<String>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[SettingsRepository.Keys.MUSIC_API_BASE_URL] ?: "")
    }
}
