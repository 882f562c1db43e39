/*
 * Exposes the title correction mode preference as a Boolean flow, and each collect call subscribes
 * to the source again through TitleCorrectionModeFlowCollector.
 */
package com.ellatix.fqmusic.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class TitleCorrectionModeFlow(
    private val flow: Flow<Preferences>
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        flow.collect(TitleCorrectionModeFlowCollector(collector))
    }
}
