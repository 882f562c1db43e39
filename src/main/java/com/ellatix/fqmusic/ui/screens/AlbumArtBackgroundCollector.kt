/*
 * Forwards each Boolean the collected flow emits into the value of the produceState scope it
 * wraps.
 */
package com.ellatix.fqmusic.ui.screens

import androidx.compose.runtime.ProduceStateScope

import kotlinx.coroutines.flow.FlowCollector

class AlbumArtBackgroundCollector(
    private val scope: ProduceStateScope<Boolean>
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        scope.value = value
    }
}
