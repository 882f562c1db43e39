/*
 * Gson model of the online lyric reply; absent fields fall back to code 0, a null message and an
 * empty lrc.
 */
package com.ellatix.fqmusic.data.model

import com.google.gson.annotations.SerializedName

/** 在线歌词响应 */
data class OnlineLyricResponse(
    @SerializedName("code")    val code: Int = 0,
    @SerializedName("message") val message: String? = null,
    @SerializedName("data")    val data: OnlineLyricData = OnlineLyricData()
)

data class OnlineLyricData(
    @SerializedName("lrc") val lrc: String = ""
)
