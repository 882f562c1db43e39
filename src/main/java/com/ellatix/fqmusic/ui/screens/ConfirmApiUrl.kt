/*
 * Stores the trimmed API base URL, points the online API client at it, then turns online mode on.
 */
package com.ellatix.fqmusic.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import com.ellatix.fqmusic.data.network.OnlineMusicApi
import com.ellatix.fqmusic.data.repository.SettingsRepository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun confirmApiUrl(
    settingsRepository: SettingsRepository,
    trimmedUrl: String,
    context: Context,
    showApiUrlDialog: MutableState<Boolean>,
    cacheSize: MutableState<Int>,
    isOpeningOnlineMode: MutableState<Boolean>
) {
    settingsRepository.setMusicApiBaseUrl(trimmedUrl)
    OnlineMusicApi.setBaseUrl(trimmedUrl)
    // Main is needed because enableMusicOnline shows a Toast and writes Compose state, while the
    // two URL writes above stay on the caller's dispatcher.
    withContext(Dispatchers.Main) {
        enableMusicOnline(settingsRepository, context, showApiUrlDialog, cacheSize, isOpeningOnlineMode)
    }
}
