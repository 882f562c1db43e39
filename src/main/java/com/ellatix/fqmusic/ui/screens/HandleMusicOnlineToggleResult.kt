/*
 * Hands the online-mode auth check for this device to OnlineAuthService and returns its Result
 * unchanged, so callers handle any failure.
 */
package com.ellatix.fqmusic.ui.screens

import android.content.Context

import com.ellatix.fqmusic.utils.AuthResult
import com.ellatix.fqmusic.utils.OnlineAuthService

suspend fun handleMusicOnlineToggleResult(
    context: Context,
    deviceId: String
): Result<AuthResult> {
    return OnlineAuthService.checkMusicOnlineAuth(context, deviceId)
}
