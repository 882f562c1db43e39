package com.ellatix.fqmusic.data.model

import com.google.gson.annotations.SerializedName

/** 在线搜索响应 */
data class OnlineSearchResult(
    @SerializedName("code")    val code: Int = 0,
    @SerializedName("message") val message: String? = null,
    @SerializedName("data")    val data: List<OnlineSong> = emptyList()
)
