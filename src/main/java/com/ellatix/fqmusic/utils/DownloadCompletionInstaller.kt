package com.ellatix.fqmusic.utils

import android.content.Context
import java.io.File

/**
 * 下载完成处理器
 * 通知下载完成，并在允许安装未知来源应用时安装下载的 APK
 */
internal class DownloadCompletionInstaller(
    private val onComplete: (() -> Unit)?,
    private val context: Context,
    private val uniqueFile: File
) {
    
    fun dispatch() {
        // 通知下载完成
        if (onComplete != null) {
            onComplete.invoke()
        }
        
        // 先检查权限，如果没有权限则打开授权设置页
        // onComplete has already fired, so listeners are notified before either page opens.
        if (DownloadManager.canInstallUnknownApps(context)) {
            DownloadManager.installApk(context, uniqueFile.absolutePath)
        } else DownloadManager.openInstallUnknownAppsSettings(context)
    }
}
