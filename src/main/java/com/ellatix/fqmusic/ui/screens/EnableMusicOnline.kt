/*
 * Finishes turning online mode on: it closes the URL dialog, saves the flag, shows a toast,
 * refreshes the cache size and then clears the opening flag.
 */
package com.ellatix.fqmusic.ui.screens

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.ellatix.fqmusic.data.repository.SettingsRepository

suspend fun enableMusicOnline(
    settingsRepository: SettingsRepository,
    context: Context,
    showApiUrlDialog: MutableState<Boolean>,
    cacheSize: MutableState<Int>,
    isOpeningOnlineMode: MutableState<Boolean>
) {
    showApiUrlDialog.value = false
    settingsRepository.setMusicOnline(true)
    Toast.makeText(context, "在线模式已开启", Toast.LENGTH_SHORT).show()
    updateCacheSize(cacheSize)
    // This is cleared last, so the opening flag stays true until every earlier step has returned.
    isOpeningOnlineMode.value = false
}
