/*
 * Sets the caller's cache size state to zero, then shows a short confirmation toast.
 */
package com.ellatix.fqmusic.ui.screens

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

suspend fun handleCacheClean(context: Context, cacheSize: MutableState<Int>) {
    cacheSize.value = 0
    Toast.makeText(context, "缓存已清理", Toast.LENGTH_SHORT).show()
}
