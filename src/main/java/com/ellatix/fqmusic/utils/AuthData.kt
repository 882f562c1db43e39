/*
 * Holds one device's authorization state, feature permissions and an optional denial reason as
 * immutable values.
 */
package com.ellatix.fqmusic.utils

data class AuthData(
    val deviceId: String,
    val musicOnline: Boolean,
    val isAuthorized: Boolean,
    val authResult: Boolean,
    val welfareMode: Boolean,
    val featureAllowed: Boolean,
    val availableFeatures: List<String>,
    val denyReason: String?
)
