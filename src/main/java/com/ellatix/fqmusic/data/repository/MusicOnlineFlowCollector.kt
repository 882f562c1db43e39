/*
 * Maps each Preferences snapshot to its MUSIC_ONLINE value and emits false when that key has never
 * been stored.
 */
package com.ellatix.fqmusic.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class MusicOnlineFlowCollector(
    private val collector: FlowCollector<Boolean>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[SettingsRepository.Keys.MUSIC_ONLINE] ?: false)
    }
}
