package com.ellatix.fqmusic.data.model

import com.google.gson.annotations.SerializedName

/**
 * 在线歌曲版本（网络 DTO）
 */
data class OnlineSongVersion(
    @SerializedName("id") val id: Long = 0,
    @SerializedName("mid") val mid: String = "",
    @SerializedName("vid") val vid: String? = null,
    @SerializedName("song") val song: String = "",
    @SerializedName("subtitle") val subtitle: String? = null,
    @SerializedName("album") val album: String = "",
    @SerializedName("singer") val singer: String = "",
    @SerializedName("singer_list") val singerList: List<OnlineSinger> = emptyList(),
    @SerializedName("cover") val cover: String = "",
    @SerializedName("pay") val pay: String = "",
    @SerializedName("time") val time: String = "",
    @SerializedName("type") val type: Int = 0,
    @SerializedName("bpm") val bpm: Int = 0,
    @SerializedName("interval") val interval: String = "",
    @SerializedName("content") val content: String = "",
    @SerializedName("quality") val quality: String = ""
)
