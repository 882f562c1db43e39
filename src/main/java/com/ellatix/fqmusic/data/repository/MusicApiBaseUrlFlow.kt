/*
 * Turns a Flow of Preferences into a Flow of the music API base URL, passing each value to
 * MusicApiBaseUrlFlowCollector for the key lookup.
 */
package com.ellatix.fqmusic.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class MusicApiBaseUrlFlow(
    private val flow: Flow<Preferences>
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        flow.collect(MusicApiBaseUrlFlowCollector(collector))
    }
}
