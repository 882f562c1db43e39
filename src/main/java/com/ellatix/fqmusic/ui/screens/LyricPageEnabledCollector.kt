/*
 * Copies each emitted Boolean straight into the wrapped produceState value, so the produced state
 * follows the flow.
 */
package com.ellatix.fqmusic.ui.screens

import androidx.compose.runtime.ProduceStateScope

import kotlinx.coroutines.flow.FlowCollector

class LyricPageEnabledCollector(
    private val scope: ProduceStateScope<Boolean>
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        scope.value = value
    }
}
