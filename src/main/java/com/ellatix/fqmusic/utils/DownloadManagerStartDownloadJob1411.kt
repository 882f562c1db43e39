package com.ellatix.fqmusic.utils

import android.content.Context
import android.widget.Toast
import com.ellatix.fqmusic.data.model.SongModel

private fun downloadManagerStartDownloadJob1411(added: Boolean, context: Context, songModel: SongModel) {
    if (added) {
        Toast.makeText(context, "已添加到本地音乐库: ${songModel.title}", Toast.LENGTH_SHORT).show()
    }
}
