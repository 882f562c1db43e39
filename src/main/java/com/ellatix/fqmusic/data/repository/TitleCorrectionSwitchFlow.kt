/*
 * Exposes the title correction switch preference as a Boolean flow, and wraps each downstream
 * collector so that every upstream Preferences value is mapped before delivery.
 */
package com.ellatix.fqmusic.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class TitleCorrectionSwitchFlow(
    private val flow: Flow<Preferences>
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        flow.collect(TitleCorrectionSwitchFlowCollector(collector))
    }
}
