/*
 * Describes an available update using Gson field names, and derives its cancel and force flags
 * from showNegativeButton.
 */
package com.ellatix.fqmusic.data.repository

import com.google.gson.annotations.SerializedName

data class UpdateInfo(
    @SerializedName("appId")
    val appId: String = "",
    @SerializedName("version")
    val version: String = "",
    @SerializedName("downloadUrl")
    val downloadUrl: String = "",
    @SerializedName("changelog")
    val changelog: String = "",
    @SerializedName("showNegativeButton")
    val showNegativeButton: Boolean = false
) {
    val canCancel: Boolean
        get() = showNegativeButton

    /**
     * This is always the inverse of canCancel, so a showNegativeButton of false, which is also the
     * default, marks the update as forced.
     */
    val forceUpdate: Boolean
        get() = !showNegativeButton
}
