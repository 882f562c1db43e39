/*
 * Persists the app's user settings in one Preferences DataStore and exposes each one as a Flow
 * plus a suspend setter. Each flow reads the shared data stream and substitutes a default when its
 * key has never been written. It also drops repeated values, so collectors react only when that
 * one setting changes, not when another key is edited. Setters go through edit, which updates one
 * key atomically and suspends until it is written. getMusicApiBaseUrl and getAllSettings take a
 * one-off snapshot with first(), and resetToDefaults rewrites most keys in a single edit.
 */
package com.ellatix.fqmusic.data.repository

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * The delegate keeps one DataStore for the "settings" file per process, so every
 * SettingsRepository reads and writes the same data.
 */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "settings")

/**
 * Holds no state of its own; all values live in the DataStore, so several instances stay
 * consistent with each other.
 */
class SettingsRepository(private val context: Context) {

    // ── 屏幕保持常亮 ──
    val isScreenAlwaysOn: Flow<Boolean> = context.dataStore.data.map { prefs ->
        prefs[Keys.SCREEN_ALWAYS_ON] ?: false
    }.distinctUntilChanged()

    // edit suspends until the new value is persisted. The isScreenAlwaysOn flow then emits it, but
    // only if it differs from the value it emitted last.
    suspend fun setScreenAlwaysOn(value: Boolean) {
        context.dataStore.edit { it[Keys.SCREEN_ALWAYS_ON] = value }
    }

    // ── 音量面板：默认 false；true = 系统原生面板
    val useSystemVolumePanel: Flow<Boolean> = context.dataStore.data.map { prefs ->
        prefs[Keys.USE_SYSTEM_VOLUME_PANEL] ?: false
    }.distinctUntilChanged()

    suspend fun setUseSystemVolumePanel(value: Boolean) {
        context.dataStore.edit { it[Keys.USE_SYSTEM_VOLUME_PANEL] = value }
    }

    // ── 扫库包含短音频：默认 false
    val scanIncludeShort: Flow<Boolean> = context.dataStore.data.map { prefs ->
        prefs[Keys.SCAN_INCLUDE_SHORT] ?: false
    }.distinctUntilChanged()

    suspend fun setScanIncludeShort(value: Boolean) {
        context.dataStore.edit { it[Keys.SCAN_INCLUDE_SHORT] = value }
    }

    // ── 专辑封面背景：默认 false
    val isAlbumArtBackground: Flow<Boolean> = context.dataStore.data.map { prefs ->
        prefs[Keys.ALBUM_ART_BACKGROUND] ?: false
    }.distinctUntilChanged()

    suspend fun setAlbumArtBackground(value: Boolean) {
        context.dataStore.edit { it[Keys.ALBUM_ART_BACKGROUND] = value }
    }

    // ── 旋钮滚动：默认 false
    val isRotaryScrollEnabled: Flow<Boolean> = context.dataStore.data.map { prefs ->
        prefs[Keys.ROTARY_SCROLL] ?: false
    }.distinctUntilChanged()

    suspend fun setRotaryScrollEnabled(value: Boolean) {
        context.dataStore.edit { it[Keys.ROTARY_SCROLL] = value }
    }

    // ── 在线音乐：默认 false = 关闭
    val isMusicOnline: Flow<Boolean> = context.dataStore.data.map { prefs ->
        prefs[Keys.MUSIC_ONLINE] ?: false
    }.distinctUntilChanged()

    suspend fun setMusicOnline(value: Boolean) {
        context.dataStore.edit { it[Keys.MUSIC_ONLINE] = value }
    }

    // ── 音乐 API 服务地址：默认空字符串
    val musicApiBaseUrl: Flow<String> = context.dataStore.data.map { prefs ->
        prefs[Keys.MUSIC_API_BASE_URL] ?: ""
    }.distinctUntilChanged()

    // Stores the string exactly as given, with no trimming or checks. Storing an empty string
    // reads back the same as never having set the key.
    suspend fun setMusicApiBaseUrl(url: String) {
        context.dataStore.edit { it[Keys.MUSIC_API_BASE_URL] = url }
    }

    /** 一次性读取当前的 API 地址 */
    suspend fun getMusicApiBaseUrl(): String =
        context.dataStore.data.map { prefs -> prefs[Keys.MUSIC_API_BASE_URL] ?: "" }.first()

    // ── 歌名纠正
    val isTitleCorrectionEnabled: Flow<Boolean> = context.dataStore.data.map { prefs ->
        prefs[Keys.TITLE_CORRECTION_SWITCH] ?: false
    }.distinctUntilChanged()

    suspend fun setTitleCorrectionEnabled(value: Boolean) {
        context.dataStore.edit { it[Keys.TITLE_CORRECTION_SWITCH] = value }
    }

    // ── 纠正模式：默认 true = 标题优先，false = 文件名优先
    val titleCorrectionMode: Flow<Boolean> = context.dataStore.data.map { prefs ->
        prefs[Keys.TITLE_CORRECTION_MODE] ?: true
    }.distinctUntilChanged()

    // true selects title first and false selects file name first. With no stored value the flow
    // reports true, so a fresh install starts in title-first mode.
    suspend fun setTitleCorrectionMode(isTitleFirst: Boolean) {
        context.dataStore.edit { it[Keys.TITLE_CORRECTION_MODE] = isTitleFirst }
    }

    // ── 歌词页 ──
    // 默认 false = 歌词页开关未打开。
    val isLyricPageEnabled: Flow<Boolean> = context.dataStore.data.map { prefs ->
        prefs[Keys.LYRIC_PAGE_ENABLED] ?: false
    }.distinctUntilChanged()

    suspend fun setLyricPageEnabled(value: Boolean) {
        context.dataStore.edit { it[Keys.LYRIC_PAGE_ENABLED] = value }
    }

    // ── 读取全部设置 ──
    suspend fun getAllSettings(): Map<String, Any> {
        // Takes only the first emission, which is the current stored state, and then stops
        // collecting. Missing keys get the same defaults as the flows, so the map always has ten
        // entries whose values are Boolean or String.
        return context.dataStore.data.map { prefs ->
            mapOf(
                "screenAlwaysOn" to (prefs[Keys.SCREEN_ALWAYS_ON] ?: false),
                "useSystemVolumePanel" to (prefs[Keys.USE_SYSTEM_VOLUME_PANEL] ?: false),
                "scanIncludeShort" to (prefs[Keys.SCAN_INCLUDE_SHORT] ?: false),
                "albumArtBackground" to (prefs[Keys.ALBUM_ART_BACKGROUND] ?: false),
                "rotaryScroll" to (prefs[Keys.ROTARY_SCROLL] ?: false),
                "musicOnline" to (prefs[Keys.MUSIC_ONLINE] ?: false),
                "musicApiBaseUrl" to (prefs[Keys.MUSIC_API_BASE_URL] ?: ""),
                "titleCorrectionEnabled" to (prefs[Keys.TITLE_CORRECTION_SWITCH] ?: false),
                "titleCorrectionMode" to (prefs[Keys.TITLE_CORRECTION_MODE] ?: true),
                "lyricPageEnabled" to (prefs[Keys.LYRIC_PAGE_ENABLED] ?: false),
            )
        }.first()
    }

    suspend fun resetToDefaults() {
        // All writes happen in one edit, so observers see one update rather than a half-reset
        // state. The music-online switch and the API address are not written here, so they keep
        // their current values.
        context.dataStore.edit { prefs ->
            prefs[Keys.SCREEN_ALWAYS_ON] = false
            prefs[Keys.USE_SYSTEM_VOLUME_PANEL] = false
            prefs[Keys.SCAN_INCLUDE_SHORT] = false
            prefs[Keys.ALBUM_ART_BACKGROUND] = false
            prefs[Keys.ROTARY_SCROLL] = false
            prefs[Keys.TITLE_CORRECTION_SWITCH] = false
            // Reset to true to match the default used by titleCorrectionMode and getAllSettings.
            prefs[Keys.TITLE_CORRECTION_MODE] = true
            prefs[Keys.LYRIC_PAGE_ENABLED] = false
        }
    }

    // These strings are the names stored on disk. Renaming one leaves the old saved value
    // unreachable, and that setting falls back to its default.
    internal object Keys {
        val SCREEN_ALWAYS_ON = booleanPreferencesKey("screen_always_on")
        val USE_SYSTEM_VOLUME_PANEL = booleanPreferencesKey("use_system_volume_panel")
        val SCAN_INCLUDE_SHORT = booleanPreferencesKey("scan_include_short")
        val ALBUM_ART_BACKGROUND = booleanPreferencesKey("album_art_background")
        val ROTARY_SCROLL = booleanPreferencesKey("rotary_scroll")
        val MUSIC_ONLINE = booleanPreferencesKey("music_online")
        /**
         * The only string-typed key; all the others are Boolean.
         */
        val MUSIC_API_BASE_URL = stringPreferencesKey("music_api_base_url")
        val TITLE_CORRECTION_SWITCH = booleanPreferencesKey("title_correction_switch")
        val TITLE_CORRECTION_MODE = booleanPreferencesKey("title_correction_mode")
        val LYRIC_PAGE_ENABLED = booleanPreferencesKey("lyric_page_enabled")
    }
}
