/*
 * Holds the user settings as one immutable value; every flag defaults to false except
 * titleCorrectionMode, which defaults to true.
 */
package com.ellatix.fqmusic

data class SettingsState(
    val screenAlwaysOn: Boolean = false,
    val useSystemVolumePanel: Boolean = false,
    val albumArtBackground: Boolean = false,
    val scanIncludeShort: Boolean = false,
    val rotaryScrollEnabled: Boolean = false,
    val musicOnline: Boolean = false,

    // 标题修正
    val titleCorrectionEnabled: Boolean = false,
    val titleCorrectionMode: Boolean = true,

    // 歌词页开关
    val lyricPageEnabled: Boolean = false
)
