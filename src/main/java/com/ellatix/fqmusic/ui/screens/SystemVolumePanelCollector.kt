/*
 * Lets a Boolean flow be collected straight into a produceState scope.
 */
package com.ellatix.fqmusic.ui.screens

import androidx.compose.runtime.ProduceStateScope

import kotlinx.coroutines.flow.FlowCollector

internal class SystemVolumePanelCollector(private val scope: ProduceStateScope<Boolean>) : FlowCollector<Boolean> {
    /**
     * Each emission overwrites the state, so the latest value wins.
     */
    override suspend fun emit(value: Boolean) { scope.value = value }
}
