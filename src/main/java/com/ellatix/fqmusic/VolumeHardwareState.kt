/*
 * Immutable volume levels, defaulting to 8 of a 15 maximum.
 */
package com.ellatix.fqmusic

data class VolumeHardwareState(
    val maxVolume: Int = 15,
    val currentVolume: Int = 8
)
