/*
 * Writes each emitted String into the wrapped produceState value, so the produced state holds the
 * latest URL from the flow.
 */
package com.ellatix.fqmusic.ui.screens

import androidx.compose.runtime.ProduceStateScope

import kotlinx.coroutines.flow.FlowCollector

class MusicApiBaseUrlCollector(
    private val scope: ProduceStateScope<String>
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        scope.value = value
    }
}
