package com.ellatix.fqmusic.data.model

import com.google.gson.annotations.SerializedName

/**
 * 在线音乐详情实体 - 用于解析完整的歌曲数据
 */
data class OnlineSongDetailData(
    @SerializedName("id") val id: Long = 0,
    @SerializedName("mid") val mid: String = "",
    @SerializedName("vid") val vid: String? = null,
    @SerializedName("song") val song: String = "", // 歌名
    @SerializedName("subtitle") val subtitle: String? = null, // 副标题
    @SerializedName("album") val album: String = "", // 专辑
    @SerializedName("singer") val singer: String = "", // 歌手名
    @SerializedName("singer_list") val singerList: List<OnlineSinger> = emptyList(), // 歌手列表
    @SerializedName("cover") val cover: String = "", // 封面
    @SerializedName("pay") val pay: String = "", // 付费信息
    @SerializedName("time") val time: String = "",
    @SerializedName("type") val type: Int = 0,
    @SerializedName("bpm") val bpm: Int = 0,
    @SerializedName("interval") val interval: String = "",
    @SerializedName("content") val content: String = "",
    @SerializedName("quality") val quality: String = "", // 音质
    @SerializedName("link") val link: String? = null,
    @SerializedName("size") val size: String? = null,
    @SerializedName("kbps") val kbps: String? = null,
    @SerializedName("url") val url: String? = null,
    @SerializedName("ekey") val ekey: String? = null
)
