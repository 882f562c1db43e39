/*
 * Checks device authorization before turning on online mode. It sets a checking flag, runs the
 * auth request on the IO dispatcher, then clears the flag and handles the Result. Online mode is
 * saved as true only when the response reports success and featureAllowed is true. Every other
 * outcome saves false and shows a toast.
 */
package com.ellatix.fqmusic.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.ellatix.fqmusic.data.repository.SettingsRepository
import com.ellatix.fqmusic.utils.OnlineAuthService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// 开启在线模式前检查设备鉴权
internal suspend fun proceedWithAuthCheck(
    isCheckingAuth: MutableState<Boolean>,
    context: Context,
    deviceId: String,
    scope: CoroutineScope,
    repository: SettingsRepository,
    cacheSize: MutableState<Int>
) {
    isCheckingAuth.value = true

    // 在后台线程执行网络请求
    val result = withContext(Dispatchers.IO) {
        OnlineAuthService.checkMusicOnlineAuth(context, deviceId)
    }

    isCheckingAuth.value = false

    result.onSuccess { authResult ->
        if (authResult.success && authResult.data?.featureAllowed == true) {
            // 鉴权成功，保存状态并刷新缓存大小
            scope.launch(Dispatchers.IO) {
                // The save is launched and not awaited, so the toast and cache refresh run before
                // it completes.
                repository.setMusicOnline(true)
            }
            Toast.makeText(context, "在线模式已开启", Toast.LENGTH_SHORT).show()
            updateCacheSize(cacheSize)
        } else {
            // 鉴权失败，显示提示并关闭在线模式
            val message = authResult.data?.denyReason ?: authResult.message ?: "该设备暂不支持"
            // The text is denyReason if present, then the response message, then the fixed
            // fallback.
            Toast.makeText(context, message, Toast.LENGTH_LONG).show()
            scope.launch(Dispatchers.IO) {
                repository.setMusicOnline(false)
            }
        }
    }

    // This runs only when the request itself failed, not when the response denied access.
    result.onFailure { error ->
        Toast.makeText(context, "网络错误：${error.message}", Toast.LENGTH_LONG).show()
        scope.launch(Dispatchers.IO) {
            repository.setMusicOnline(false)
        }
    }
}
