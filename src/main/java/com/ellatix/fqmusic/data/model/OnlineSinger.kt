package com.ellatix.fqmusic.data.model

import com.google.gson.annotations.SerializedName

/** 在线歌手 */
data class OnlineSinger(
    @SerializedName("id")    val id: Long = 0,
    @SerializedName("mid")   val mid: String = "",
    @SerializedName("name")  val name: String = ""
)
