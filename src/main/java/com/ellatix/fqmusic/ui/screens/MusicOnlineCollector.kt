/*
 * Writes each emitted Boolean into the wrapped produceState value, so only the latest emission is
 * kept as state.
 */
package com.ellatix.fqmusic.ui.screens

import androidx.compose.runtime.ProduceStateScope

import kotlinx.coroutines.flow.FlowCollector

class MusicOnlineCollector(
    private val scope: ProduceStateScope<Boolean>
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        scope.value = value
    }
}
