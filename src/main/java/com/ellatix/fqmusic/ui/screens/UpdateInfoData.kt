package com.ellatix.fqmusic.ui.screens

/**
 * 更新信息数据
 */
data class UpdateInfoData(
    val version: String,
    val downloadUrl: String,
    val changelog: String,
    val hideReadButton: Boolean = false
) {
    /**
     * Same flag as hideReadButton: an update without the "以后" button is a forced update.
     */
    val forceUpdate: Boolean
        get() = hideReadButton
}
