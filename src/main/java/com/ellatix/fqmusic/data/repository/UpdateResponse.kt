package com.ellatix.fqmusic.data.repository

import com.google.gson.annotations.SerializedName

// 服务器返回的完整数据结构（包含公告和更新信息）
data class UpdateResponse(
    @SerializedName("popupConfigs")
    val popupConfigs: List<PopupConfig> = emptyList(),
    @SerializedName("updates")
    val updates: List<UpdateInfo> = emptyList()
)
