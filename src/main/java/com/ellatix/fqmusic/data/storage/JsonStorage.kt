package com.ellatix.fqmusic.data.storage

import android.content.Context
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import java.io.File
import java.io.FileReader
import java.io.FileWriter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object JsonStorage {
    private const val FILE_NAME = "music_data.json"
    private val gson = GsonBuilder().setPrettyPrinting().create()
    /**
     * Set by initialize; any earlier save or load throws, because the load's exists check is
     * outside the try.
     */
    private lateinit var dataFile: File

    fun initialize(context: Context) {
        dataFile = File(context.filesDir, FILE_NAME)
    }

    /**
     * Writes a temporary file and renames it over the data file, so a failed write leaves the last
     * saved data whole. Returns whether the data was saved.
     */
    suspend fun saveData(data: MusicData): Boolean = withContext(Dispatchers.IO) {
        saveDataSync(data)
    }

    suspend fun loadData(): MusicData = withContext(Dispatchers.IO) {
        if (!dataFile.exists()) {
            return@withContext MusicData()
        }
        try {
            FileReader(dataFile).use { reader ->
                val type = object : TypeToken<MusicData>() {}.type
                // An empty file parses to null, which is read as empty data.
                return@withContext gson.fromJson(reader, type) ?: MusicData()
            }
        } catch (e: Exception) {
            // Malformed JSON also loads as empty data instead of throwing.
            e.printStackTrace()
            return@withContext MusicData()
        }
    }

    /**
     * Same read as loadData, but it blocks the calling thread; null when there is nothing to read.
     * A file that cannot be read is kept aside under a .bak name, so the empty data saved after
     * it does not overwrite the stored library.
     */
    fun loadDataSync(): MusicData? {
        if (!dataFile.exists()) return null
        return try {
            FileReader(dataFile).use { reader -> gson.fromJson(reader, MusicData::class.java) }
        } catch (e: Exception) {
            e.printStackTrace()
            dataFile.renameTo(File(dataFile.parentFile, "$FILE_NAME.${System.currentTimeMillis()}.bak"))
            null
        }
    }

    /**
     * The write saveData makes, blocking the calling thread. Synchronized: a save on pause and a
     * debounced save on IO would otherwise write the same temporary file at once.
     */
    @Synchronized
    fun saveDataSync(data: MusicData): Boolean {
        return try {
            val tmpFile = File(dataFile.path + ".tmp")
            FileWriter(tmpFile).use { writer ->
                gson.toJson(data, writer)
            }
            tmpFile.renameTo(dataFile)
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }
}
