/*
 * Immutable volume display state: both volume values default to 50, unmuted.
 */
package com.ellatix.fqmusic

data class VolumeUIState(
    val volumePercent: Float = 50f,
    val isManuallyMuted: Boolean = false,
    val previousVolume: Float = 50f
)
