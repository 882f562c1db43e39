/*
 * Loads the stored music data by handing off to JsonStorage.loadData from a suspending invoke
 * operator.
 */
package com.ellatix.fqmusic.data.repository

import com.ellatix.fqmusic.data.storage.JsonStorage
import com.ellatix.fqmusic.data.storage.MusicData

internal class LoadedMusicDataLoader {
    suspend operator fun invoke(): MusicData {
        return JsonStorage.loadData()
    }
}
