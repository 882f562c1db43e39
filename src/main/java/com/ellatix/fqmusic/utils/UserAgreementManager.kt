/*
 * Stores in app-private SharedPreferences whether the user has accepted the agreement, and
 * supplies the agreement text. init must run before hasUserAgreed, setUserAgreed or
 * getAgreedVersion, because each of them throws IllegalStateException otherwise. The preferences
 * handle is shared state, created once under a lock. The agreement text comes from an asset file,
 * and a built-in string is used when that asset cannot be read. resetForTesting puts the object
 * back into its uninitialized state.
 */
package com.ellatix.fqmusic.utils

import android.content.Context
import android.content.SharedPreferences

/**
 * 用户授权协议管理器
 * 负责协议的存储、读取和管理
 */
object UserAgreementManager {
    
    /**
     * Preference file name and keys; changing any of them makes the stored acceptance unreadable,
     * so hasUserAgreed would return false again.
     */
    private const val PREFS_NAME = "user_agreement"
    private const val KEY_AGREED = "has_agreed"
    private const val KEY_AGREED_VERSION = "agreed_version"
    
    /**
     * Volatile so that the unlocked checks in init and checkInitialized see writes made by another
     * thread; isInitialized is written after prefs, so a thread that reads it as true also sees
     * prefs set.
     */
    @Volatile
    private var isInitialized = false
    @Volatile
    private var prefs: SharedPreferences? = null
    
    /**
     * 初始化管理器，必须在使用前调用
     */
    fun init(context: Context) {
        // Fast path that skips the lock on every call after the first.
        if (isInitialized) {
            // 已经初始化过了，直接返回
            return
        }
        
        // The second check inside the lock stops two threads that both passed the first check from
        // opening the preferences twice.
        synchronized(this) {
            // Double-check after acquiring lock
            if (!isInitialized) {
                prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                isInitialized = true
            }
        }
    }
    
    /**
     * 检查是否已经初始化
     */
    private fun checkInitialized() {
        // Checks both fields, so a call made before init or after resetForTesting throws here
        // instead of reaching the !! below with a null handle.
        if (!isInitialized || prefs == null) {
            throw IllegalStateException("UserAgreementManager must be initialized first")
        }
    }
    
    /**
     * 检查用户是否已同意授权协议
     */
    fun hasUserAgreed(): Boolean {
        checkInitialized()
        // Defaults to false when the key was never written, so a fresh install reports no
        // agreement.
        return prefs!!.getBoolean(KEY_AGREED, false)
    }
    
    /**
     * 标记用户已同意授权协议
     */
    fun setUserAgreed() {
        checkInitialized()
        // apply writes to disk asynchronously, but the in-memory value changes at once, so
        // hasUserAgreed returns true immediately after this call.
        prefs!!.edit().putBoolean(KEY_AGREED, true)
            .apply()
    }
    
    /**
     * 获取已同意的协议版本
     */
    fun getAgreedVersion(): String {
        checkInitialized()
        // Returns an empty string both when the key is absent and when getString yields null.
        return prefs!!.getString(KEY_AGREED_VERSION, "") ?: ""
    }
    
    /**
     * 获取完整的授权协议文本作为备用
     */
    fun getFullAgreementText(): String {
        // Fixed fallback text that does not depend on init and is returned unchanged on every
        // call.
        return "【风轻音乐播放器】用户协议\n" +
                "生效日期：2026 年 2 月 28 日\n" +
                "\n" +
                "第一条 协议主体与适用范围\n" +
                "1.1 本协议由软件开发者（以下简称 “我方”）与用户（以下简称 “您”）订立。\n" +
                "1.2 本应用为纯音频播放工具，仅提供本地音频播放、通用网络音频 URL（HTTP/HTTPS）播放、标准播放列表（M3U/PLS 等）导入解析功能。\n" +
                "1.3 本应用不提供任何音乐内容、不内置音源、不提供音乐搜索 / 聚合 / 平台专用接口解析。\n" +
                "\n" +
                "第二条 用户行为与版权责任\n" +
                "2.1 您理解并同意：本应用仅为技术工具，不提供、不存储、不传播任何受版权保护的音乐作品。\n" +
                "2.2 您自行输入、导入、分享的任何网络链接、接口、播放列表，其版权合法性、合规性由您独立承担全部责任。\n" +
                "2.3 您承诺不利用本应用实施以下行为：\n" +
                "未经授权传播、播放、下载受版权保护的音乐、音频作品；\n" +
                "破解、绕过第三方平台版权保护与服务协议；\n" +
                "用于商业用途、盈利行为或其他违法违规用途。\n" +
                "2.4 若您的行为侵犯第三方版权，由您独立承担全部法律责任；我方不承担任何连带责任。\n" +
                "\n" +
                "第三条 自愿捐赠说明\n" +
                "3.1 应用内自愿捐赠为用户对软件开发、维护、更新的无偿支持，不属于购买服务、会员或内容。\n" +
                "3.2 捐赠可解锁纯体验类功能（如去广告、主题、音效、云同步、封面匹配等），不解锁任何与侵权内容相关的能力。\n" +
                "3.3 捐赠不授予用户任何版权内容的使用权利，不构成对侵权行为的默许或授权。\n" +
                "3.4 捐赠为自愿行为，一经提交不予退还；我方不对捐赠金额做任何承诺保证。\n" +
                "\n" +
                "第四条 避风港原则与投诉处理\n" +
                "4.1 我方作为技术工具提供者，适用 **“通知 — 删除” 避风港规则 **。\n" +
                "4.2 版权方如需投诉，请提供：权利人身份证明、版权证明、侵权链接 / 接口地址、书面侵权声明。\n" +
                "4.3 我方收到有效投诉后，将立即屏蔽 / 禁用对应违规链接，并保留处理记录，不另行通知用户。\n" +
                "4.4 我方有权对多次违规用户采取功能限制、永久封禁等措施。\n" +
                "\n" +
                "第五条 功能限制与免责\n" +
                "5.1 本应用不缓存、不下载、不存储用户播放的网络音频内容，仅做实时解析播放。\n" +
                "5.2 因第三方链接失效、版权调整、网络故障、平台限制等导致无法播放，我方不承担责任。\n" +
                "5.3 您使用第三方接口 / 链接产生的一切风险，由您自行承担。\n" +
                "\n" +
                "第六条 隐私与数据\n" +
                "6.1 本应用仅在本地处理播放记录、设置等数据，不上传用户播放内容。\n" +
                "6.2 如需云同步等服务，仅同步必要配置信息，不涉及音频内容。\n" +
                "\n" +
                "第七条 协议修改与终止\n" +
                "7.1 我方有权更新协议，更新后继续使用即视为同意新版本。\n" +
                "7.2 您违反本协议，我方有权立即终止服务并保留追责权利。\n" +
                "\n" +
                "第八条 法律适用\n" +
                "8.1 本协议适用中华人民共和国大陆地区法律。\n" +
                "8.2 因本协议产生争议，双方应友好协商；协商不成，提交开发者所在地人民法院诉讼解决。"
    }
    
    /**
     * 从assets加载授权协议文本
     */
    fun loadAgreementText(context: Context): String {
        // Any exception, such as a missing asset or a read failure, falls back to the built-in
        // text; use closes the reader whether reading succeeds or fails.
        return try {
            context.assets.open("user_agreement.txt")
                .bufferedReader()
                .use { it.readText() }
        } catch (e: Exception) {
            getFullAgreementText()
        }
    }
    
    /**
     * 重置初始化状态（仅用于测试）
     */
    fun resetForTesting() {
        // After this, the accessor methods throw until init runs again.
        isInitialized = false
        prefs = null
    }
}
