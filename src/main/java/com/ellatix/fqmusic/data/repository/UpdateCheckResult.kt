/*
 * Holds the outcome of an update check, where the update details and the popup settings are
 * nullable and may be absent.
 */
package com.ellatix.fqmusic.data.repository

data class UpdateCheckResult(
    val hasUpdate: Boolean,
    val updateInfo: UpdateInfo?,
    val popupConfig: PopupConfig?,
    val currentVersion: String
)
