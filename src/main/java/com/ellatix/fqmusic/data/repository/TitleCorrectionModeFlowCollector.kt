/*
 * Emits the TITLE_CORRECTION_MODE value of each Preferences snapshot and defaults to true when it
 * is unset, unlike the switch and online keys, which default to false.
 */
package com.ellatix.fqmusic.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class TitleCorrectionModeFlowCollector(
    private val collector: FlowCollector<Boolean>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[SettingsRepository.Keys.TITLE_CORRECTION_MODE] ?: true)
    }
}
