/*
 * Emits the TITLE_CORRECTION_SWITCH value of each Preferences snapshot downstream, or false when
 * the key is missing, and suspends until the downstream collector returns.
 */
package com.ellatix.fqmusic.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class TitleCorrectionSwitchFlowCollector(
    private val collector: FlowCollector<Boolean>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[SettingsRepository.Keys.TITLE_CORRECTION_SWITCH] ?: false)
    }
}
