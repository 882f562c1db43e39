package com.ellatix.fqmusic.ui.screens

/**
 * Popup配置数据
 */
data class PopupConfigData(
    val show: Boolean,
    val forceShow: Boolean,
    val title: String,
    val content: String,
    val showNegativeButton: Boolean,
    val buttonText: String,
    val buttonAction: String,
    val actionUrl: String? = null
)
