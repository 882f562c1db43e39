/*
 * Reads the installed version name and package name from a Context and compares dotted version
 * strings numerically, part by part.
 */
package com.ellatix.fqmusic.utils

import android.content.Context
import android.content.pm.PackageManager

/**
 * 版本信息助手类
 */
object VersionHelper {
    
    /**
     * 获取当前应用版本名称
     */
    fun getVersionName(context: Context): String {
        return try {
            val packageManager = context.packageManager
            val packageInfo = packageManager.getPackageInfo(context.packageName, 0)
            // Falls back to "1.0.0" both when the package lookup fails and when versionName is
            // null.
            packageInfo.versionName ?: "1.0.0"
        } catch (e: PackageManager.NameNotFoundException) {
            "1.0.0"
        }
    }
    
    /**
     * 获取当前应用包名
     */
    fun getPackageName(context: Context): String {
        return context.packageName
    }
    
    /**
     * 比较版本号
     * 返回： true 如果线上版本更新；否则 false
     */
    fun isNewerVersion(remote: String, local: String): Boolean {
        return try {
            // Parts that are not integers count as 0, so "2-beta" compares as 0.
            val remoteParts = remote.split(".").map { it.toIntOrNull() ?: 0 }
            val localParts = local.split(".").map { it.toIntOrNull() ?: 0 }
            
            // Missing trailing parts count as 0: "1.2" against "1.2.0" compares equal and returns
            // false, while "1.10" against "1.9" returns true at index 1 because 10 > 9.
            for (i in 0 until maxOf(remoteParts.size, localParts.size)) {
                val remotePart = remoteParts.getOrElse(i) { 0 }
                val localPart = localParts.getOrElse(i) { 0 }
                
                if (remotePart > localPart) return true
                if (remotePart < localPart) return false
            }
            false
        } catch (e: Exception) {
            // If the comparison throws, any difference between the two strings counts as newer.
            remote != local
        }
    }
}
