/*
 * Works out which storage folders the app should scan for music and which read permissions it
 * still needs, with different rules for watches and phones. isWearOs decides the branch in almost
 * every public method, so one device gets one consistent set of paths, permissions and help texts.
 * getRecommendedScanPaths hands the path work to getWearOsStoragePaths or getAllMusicScanPaths.
 * hasMusicPermission and getMissingPermissions check the runtime grants. When all-files access is
 * lacking, getAllFilesAccessPermissionIntent builds the settings screen to request it. The object
 * holds no state, so the methods can be called in any order.
 */
package com.ellatix.fqmusic.utils

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings

import androidx.core.content.ContextCompat

import java.io.File

/**
 * 权限检查工具类
 */
object PermissionChecker {

    /**
     * 检测设备是否为Wear OS
     */
    fun isWearOs(context: Context): Boolean {
        // Checks the watch hardware feature string; if the package manager throws, the device
        // counts as a phone.
        return try {
            context.packageManager.hasSystemFeature("android.hardware.type.watch")
        } catch (e: Exception) {
            false
        }
    }

    /**
     * 获取所有音乐扫描路径
     */
    fun getAllMusicScanPaths(context: Context): List<String> {
        // Candidates are gathered in order and cleaned only at the end, so later steps may add
        // strings that are already present.
        val paths = mutableListOf<String>()

        // 1. 标准音乐目录路径
        paths.add(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).absolutePath)
        // These public folders are added even if they do not exist; the final filter removes the
        // missing ones.
        paths.add(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).absolutePath)
        paths.add(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS).absolutePath)
        paths.add(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_AUDIOBOOKS).absolutePath)

        // 2. 应用下载目录
        val appDownloadDir = File(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
            "FQMusic"
        )
        // The FQMusic folder under the public Downloads is added only if it exists.
        if (appDownloadDir.exists()) {
            paths.add(appDownloadDir.absolutePath)
        }

        // 3. 应用私有外部目录
        context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)?.let { dir ->
            val appPrivateMusicDir = File(dir, "FQMusic")
            // getExternalFilesDir can return null when external storage is not available, so this
            // step is skipped in that case.
            if (appPrivateMusicDir.exists()) {
                paths.add(appPrivateMusicDir.absolutePath)
            }
        }

        // 4. 扩展存储根路径
        val externalStorageRoots = listOf(
            "/storage/emulated/0/",           // 主存储
            "/sdcard/",                       // 软链接
            "/storage/self/primary/"          // 新版路径
        )

        // 5. 常见的音乐子目录名称
        val commonMusicSubdirs = listOf(
            "Music",                         // 标准英文名称
            "音乐",                          // 中文名称
            "音频",                          // 音频常用名称
            "Download",                     // 下载目录
            "下载",                         // 中文下载目录
            "FQMusic"                       // 应用目录
        )

        // 6. 构建潜在扫描路径
        externalStorageRoots.forEach { root ->
            commonMusicSubdirs.forEach { subdir ->
                val path = root + subdir + "/"
                // File drops the trailing slash, so "/sdcard/" + "Music" + "/" is stored as
                // "/sdcard/Music".
                val file = File(path)

                // 只添加存在且可读的路径
                if (file.exists() && file.isDirectory && file.canRead()) {
                    // Three roots times six names gives at most 18 entries. distinct compares
                    // strings, so one folder reached through "/sdcard" and through
                    // "/storage/emulated/0" stays listed once under each spelling.
                    paths.add(file.absolutePath)
                }
            }
        }

        // 7. 根据权限状态添加额外的根目录扫描
        if (hasAllFilesAccessPermission()) {
            // hasAllFilesAccessPermission returns true below Android 11, so this block also runs
            // on older devices.
            val rootMusicDirs = listOf(
                "/storage/emulated/0/Music/",
                "/storage/emulated/0/Download/",
                "/storage/emulated/0/音乐/",
                "/storage/emulated/0/音频/"
            )

            // Each folder here has the same absolutePath string as its step-6 match under
            // "/storage/emulated/0/", so distinct drops the repeat.
            rootMusicDirs.forEach { dirPath ->
                val file = File(dirPath)
                if (file.exists() && file.isDirectory && file.canRead()) {
                    paths.add(file.absolutePath)
                }
            }
        }

        // 8. 去重，过滤掉不存在或不可读的路径后返回
        return paths.distinct().filter { File(it).exists() && File(it).canRead() }
    }

    /**
     * 获取基础存储根路径
     */
    private fun getBaseStoragePaths(): List<String> {
        // Adds the older "/mnt/sdcard/" root to the three used in getAllMusicScanPaths.
        return listOf(
            "/storage/emulated/0/",           // 主存储
            "/sdcard/",                       // 软链接
            "/storage/self/primary/",         // 新版路径
            "/mnt/sdcard/"                    // 旧版本
        ).distinct() // 去重
    }

    /**
     * 获取常见音乐目录名称
     */
    private fun getCommonFolders(): List<String> {
        // Only the first two names, Music and Download, are used by getWearOsStoragePaths.
        return listOf(
            "Music", "Download", "Podcasts", "Audiobooks",
            "音乐", "音频"
        )
    }

    /**
     * 获取Wear OS专用存储路径（包含常见目录）
     */
    fun getWearOsStoragePaths(): List<String> {
        // Four roots plus four roots times two folders gives 12 candidate strings.
        val basePaths = getBaseStoragePaths()
        val commonMusicDirs = getCommonFolders()

        // Entries keep their trailing slash, such as "/sdcard/Music/", unlike the absolutePath
        // strings from getAllMusicScanPaths.
        val wearOsPaths = mutableListOf<String>()

        // 添加基础路径
        wearOsPaths.addAll(basePaths)

        // 添加最常见的音乐目录
        basePaths.forEach { basePath ->
            commonMusicDirs.take(2).forEach { folder ->
                wearOsPaths.add("$basePath$folder/")
            }
        }

        // 过滤掉实际不存在或不可读的路径
        val validPaths = wearOsPaths.filter { path ->
            val file = File(path)
            // A root counts as valid on its own, so the bare roots can pass this check.
            file.exists() && file.canRead()
        }

        // 返回有效路径或者原始列表（如果有效路径为空）
        return if (validPaths.isNotEmpty()) validPaths.distinct() else wearOsPaths.distinct()
    }

    /**
     * 根据设备类型获取推荐扫描路径
     */
    fun getRecommendedScanPaths(context: Context): List<String> {
        // The Wear OS branch ignores the app's own FQMusic folders and the Chinese-named folders.
        return if (isWearOs(context)) {
            getWearOsStoragePaths()
        } else {
            getAllMusicScanPaths(context)
        }
    }

    /**
     * 获取Wear OS需要的权限
     */
    private fun getWearOsRequiredPermissions(): Array<String> {
        return when {
            // From Android 13, watches ask for the audio, images and video permissions.
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU -> {
                arrayOf(
                    Manifest.permission.READ_MEDIA_AUDIO,
                    Manifest.permission.READ_MEDIA_IMAGES,
                    Manifest.permission.READ_MEDIA_VIDEO
                )
            }
            else -> {
                // Before Android 13, one storage read permission covers every media type.
                arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
            }
        }
    }

    /**
     * 获取手机需要的权限
     */
    private fun getPhoneRequiredPermissions(): Array<String> {
        return when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU -> {
                // Phones need only the audio permission from Android 13 onward.
                arrayOf(Manifest.permission.READ_MEDIA_AUDIO)
            }
            else -> {
                arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
            }
        }
    }

    /**
     * 检查是否已有音乐访问权限
     */
    fun hasMusicPermission(context: Context): Boolean {
        // Uses the same device split as getRecommendedScanPaths, so the permissions checked match
        // the paths that will be scanned.
        val requiredPermissions = if (isWearOs(context)) {
            getWearOsRequiredPermissions()
        } else {
            getPhoneRequiredPermissions()
        }

        // 检查所有必需权限
        for (permission in requiredPermissions) {
            // Returns at the first denied permission; an empty array would count as granted.
            if (ContextCompat.checkSelfPermission(context, permission) !=
                PackageManager.PERMISSION_GRANTED) {
                return false
            }
        }
        // Unlike getMissingPermissions, this does not check all-files access. On a watch with
        // Android 11–12 it can return true while getMissingPermissions still lists
        // MANAGE_EXTERNAL_STORAGE.
        return true
    }

    /**
     * 获取缺失的权限列表
     */
    fun getMissingPermissions(context: Context): List<String> {
        // The checks below repeat the lists from the two private permission methods, but return
        // each denied permission instead of stopping at the first one.
        val missingPermissions = mutableListOf<String>()

        if (isWearOs(context)) {
            when {
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU -> {
                    if (ContextCompat.checkSelfPermission(
                            context,
                            Manifest.permission.READ_MEDIA_AUDIO
                        ) != PackageManager.PERMISSION_GRANTED) {
                        missingPermissions.add(Manifest.permission.READ_MEDIA_AUDIO)
                    }
                    if (ContextCompat.checkSelfPermission(
                            context,
                            Manifest.permission.READ_MEDIA_IMAGES
                        ) != PackageManager.PERMISSION_GRANTED) {
                        missingPermissions.add(Manifest.permission.READ_MEDIA_IMAGES)
                    }
                    if (ContextCompat.checkSelfPermission(
                            context,
                            Manifest.permission.READ_MEDIA_VIDEO
                        ) != PackageManager.PERMISSION_GRANTED) {
                        missingPermissions.add(Manifest.permission.READ_MEDIA_VIDEO)
                    }
                }
                else -> {
                    val readStorage = ContextCompat.checkSelfPermission(
                        context,
                        Manifest.permission.READ_EXTERNAL_STORAGE
                    ) == PackageManager.PERMISSION_GRANTED

                    if (!readStorage) {
                        missingPermissions.add(Manifest.permission.READ_EXTERNAL_STORAGE)
                    }
                }
            }

            // Android 11-12 还需要所有文件访问权限
            if (Build.VERSION.SDK_INT in 30..32) {
                if (!Environment.isExternalStorageManager()) {
                    missingPermissions.add(Manifest.permission.MANAGE_EXTERNAL_STORAGE)
                }
            }
        } else {
            when {
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU -> {
                    if (ContextCompat.checkSelfPermission(
                            context,
                            Manifest.permission.READ_MEDIA_AUDIO
                        ) != PackageManager.PERMISSION_GRANTED) {
                        missingPermissions.add(Manifest.permission.READ_MEDIA_AUDIO)
                    }
                }
                else -> {
                    if (ContextCompat.checkSelfPermission(
                            context,
                            Manifest.permission.READ_EXTERNAL_STORAGE
                        ) != PackageManager.PERMISSION_GRANTED) {
                        missingPermissions.add(Manifest.permission.READ_EXTERNAL_STORAGE)
                    }
                }
            }
        }

        // An empty list means nothing is missing. The order follows the checks above, for example
        // audio, then images, then video.
        return missingPermissions
    }

    /**
     * 检查所有文件访问权限（Android 11+）
     */
    fun hasAllFilesAccessPermission(): Boolean {
        // Android 11 is the first version with all-files access, so older versions always report
        // it as granted.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Environment.isExternalStorageManager()
        } else {
            true
        }
    }

    /**
     * 获取所有文件访问权限请求的Intent
     */
    fun getAllFilesAccessPermissionIntent(context: Context): Intent? {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                // Opens the all-files access page for this app only, named by its package URI.
                Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION).apply {
                    data = Uri.parse("package:${context.packageName}")
                }
            } catch (e: Exception) {
                // If the app-specific intent cannot be built, falls back to the general all-files
                // access list, which has no package data.
                try {
                    Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION)
                } catch (e2: Exception) {
                    null
                }
            }
        } else {
            // Below Android 11 there is no such settings page, so callers must handle null.
            null
        }
    }

    /**
     * 获取扫描方法描述信息
     */
    fun getScanMethodDescription(context: Context): String {
        // These texts are for display only; no other method here reads them.
        return when {
            isWearOs(context) -> {
                when {
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU -> {
                        "Wear OS 13+ (文件遍历，需图片/音频/视频权限)"
                    }
                    // Android 10 to 12 on a watch, where no extra media permissions are named.
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q -> {
                        "Wear OS 10-12 (文件遍历)"
                    }
                    else -> {
                        "Wear OS 9及以下 (文件遍历)"
                    }
                }
            }
            else -> {
                "标准Android (MediaStore扫描 + 文件遍历)"
            }
        }
    }

    /**
     * 获取权限说明文字
     */
    fun getPermissionRationale(context: Context): String {
        // The branches are checked from top to bottom. A watch on Android 13 or later matches the
        // first one before the Android 11 check, so the second branch covers only Android 11 to
        // 12L watches.
        return when {
            isWearOs(context) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU -> {
                "需要音频、图片和视频权限以扫描音乐"
            }
            // Only these versions add MANAGE_EXTERNAL_STORAGE in getMissingPermissions, which is
            // why this text asks for all-files access.
            isWearOs(context) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R -> {
                "需要所有文件访问权限以扫描音乐"
            }
            isWearOs(context) -> {
                "需要存储权限以扫描音乐"
            }
            // Reached only on phones, because every watch stopped at one of the three branches
            // above.
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU -> {
                "需要音乐读取权限以扫描音频文件"
            }
            else -> {
                "需要存储权限以扫描音乐文件"
            }
        }
    }
}
