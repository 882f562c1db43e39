/*
 * Turns a Flow of Preferences into a Boolean flow of the online music setting, and collects the
 * source again on every collect call.
 */
package com.ellatix.fqmusic.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class MusicOnlineFlow(
    private val flow: Flow<Preferences>
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        flow.collect(MusicOnlineFlowCollector(collector))
    }
}
