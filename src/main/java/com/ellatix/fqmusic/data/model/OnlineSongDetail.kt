package com.ellatix.fqmusic.data.model

import com.google.gson.annotations.SerializedName

// ======================== 在线歌曲响应 ========================

/** 在线歌曲详情响应（顶层 code/data 包装） */
data class OnlineSongDetail(
    @SerializedName("code")    val code: Int = 0,
    @SerializedName("message") val message: String = "",
    @SerializedName("data")    val data: OnlineSongDetailData = OnlineSongDetailData(),
    @SerializedName("time")    val time: String = "",
    @SerializedName("pid")     val pid: Int = 0,
    @SerializedName("tips")    val tips: String = ""
)
