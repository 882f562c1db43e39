/*
 * Holds an announcement's settings with defaults; buttonAction starts as ACTION_CLOSE and
 * actionUrl stays null unless set.
 */
package com.ellatix.fqmusic.ui.screens

data class AnnouncementConfig(
    val title: String = "公告",
    val content: String = "",
    val buttonText: String = "我知道了",
    val buttonAction: String = ACTION_CLOSE,
    val actionUrl: String? = null,
    val showNegativeButton: Boolean = true,
    val canCancel: Boolean = true,
    val forceShow: Boolean = false
)
