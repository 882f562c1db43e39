/*
 * Describes one popup to show, with each field read by Gson from the JSON key of the same name.
 */
package com.ellatix.fqmusic.data.repository

import com.google.gson.annotations.SerializedName

data class PopupConfig(
    @SerializedName("appId")
    val appId: String = "",
    @SerializedName("show")
    val show: Boolean = false,
    @SerializedName("forceShow")
    val forceShow: Boolean = false,
    @SerializedName("title")
    val title: String = "",
    @SerializedName("content")
    val content: String = "",
    @SerializedName("buttonText")
    val buttonText: String = "确定",
    @SerializedName("buttonAction")
    val buttonAction: String = "close",
    @SerializedName("showNegativeButton")
    val showNegativeButton: Boolean = false
) {
    /**
     * Computed on each read with no backing field, so Gson neither reads nor writes it; forceShow
     * true gives false.
     */
    val canCancel: Boolean get() = !forceShow
}
