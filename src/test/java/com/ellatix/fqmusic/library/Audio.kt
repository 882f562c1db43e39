/*
 * Makes sine-tone WAV files with sox and serves them as MediaStore's audio table.
 * MediaProvider.register keeps the files in a shared list and registers the provider under the
 * "media" authority. Each query then rebuilds an in-memory SQLite table from that list, reading
 * each duration back through Audio.durationMs. register must run before the app queries, and each
 * call replaces the files of the one before.
 */
package com.ellatix.fqmusic.library

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.provider.MediaStore.Audio.Media
import java.io.File
import java.io.RandomAccessFile
import org.robolectric.Robolectric

/** Test audio made with Debian's sox: 8 kHz, 8 bit, mono, so one second is 8000 bytes. */
object Audio {
    fun wav(dir: File, name: String, seconds: Int): File {
        dir.mkdirs()
        val file = File(dir, name)
        val sox = ProcessBuilder("sox", "-n", "-r", "8000", "-b", "8", "-c", "1", file.path, "synth", "$seconds", "sine", "440")
            .redirectErrorStream(true).start()
        // stderr is merged into stdout, so a failed run fails the test with sox's own message.
        check(sox.waitFor() == 0) { sox.inputStream.bufferedReader().readText() }
        return file
    }

    /** Duration read from the RIFF header, as a media scanner would. */
    fun durationMs(file: File): Long = RandomAccessFile(file, "r").use {
        // Offset 28 holds the byte rate in little-endian order, while readInt reads big-endian,
        // hence reverseBytes. Samples are taken as everything past a 44-byte header: a 61 s file
        // has 488,000 sample bytes, and 488,000 × 1000 / 8000 = 61,000 ms.
        it.seek(28)
        val byteRate = Integer.reverseBytes(it.readInt())
        (file.length() - 44) * 1000 / byteRate
    }
}

/**
 * The device's media provider is the host's under Robolectric: this one answers MediaStore's
 * audio query from the files in [files], through SQLite as the real one does.
 */
class MediaProvider : ContentProvider() {
    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?): Cursor {
        // Each query gets a fresh in-memory database, so it reflects whatever the files list holds
        // at that moment.
        val db = SQLiteDatabase.create(null)
        db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, title TEXT, artist TEXT, album TEXT, album_id INTEGER, _data TEXT, _display_name TEXT, _size INTEGER, duration INTEGER, date_added INTEGER, is_music INTEGER)")
        files.forEach { file ->
            db.insert("audio", null, ContentValues().apply {
                // Keeping the low 24 bits of the path's hash means the id is never negative: a
                // hash of -1 gives 16,777,215.
                put(Media._ID, file.path.hashCode().toLong() and 0xffffff)
                put(Media.DATA, file.path)
                put(Media.DISPLAY_NAME, file.name)
                put(Media.SIZE, file.length())
                put(Media.DURATION, Audio.durationMs(file))
                put(Media.DATE_ADDED, file.lastModified() / 1000)
                put(Media.IS_MUSIC, 1)
            })
        }
        return db.query("audio", projection, selection, args, null, null, order)
    }

    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

    companion object {
        val files = mutableListOf<File>()

        fun register(vararg made: File) {
            files.clear()
            files.addAll(made)
            Robolectric.buildContentProvider(MediaProvider::class.java).create("media")
        }
    }
}
