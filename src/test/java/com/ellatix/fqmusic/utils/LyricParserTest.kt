/*
 * Checks LyricParser on raw LRC text and on song files. Timed lines come out sorted, a line with
 * several tags repeats at each, and blank or untimed lines are dropped. For a song, a timed lyrics
 * tag wins over the .lrc with the same base name. That file is used when the tag has no time tags
 * or the format has no tag reader. The audio is made at run time with sox and lame, which must be
 * on the PATH.
 */
package com.ellatix.fqmusic.utils

import java.io.File
import org.jaudiotagger.audio.AudioFileIO
import org.jaudiotagger.tag.FieldKey
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LyricParserTest {
    @get:Rule
    val tmp = TemporaryFolder()

    @Test
    fun timedLinesAreSortedRepeatedAtEachTagAndBlankOnesDropped() {
        val lyric = LyricParser.parseLyricText(
            "[ti:歌名]\n[00:12.50]第二句\n[00:03]第一句\n[00:06.00][00:30.00]回声\n[00:20.00]   \n[01:02.345]第三句\n没有时间的行"
        )
        // "03" with no fraction gives 3 000 ms, ".50" gives 500 ms and "01:02.345" gives 62 345
        // ms. The ti line, the blank line and the untimed line are absent.
        assertEquals(
            listOf(3_000L to "第一句", 6_000L to "回声", 12_500L to "第二句", 30_000L to "回声", 62_345L to "第三句"),
            lyric.lines.map { it.time to it.content }
        )
    }

    @Test
    fun theLyricsTagWinsOverTheLrcBesideWhichServesAFileWithoutReadableTags() {
        val wav = File(tmp.root, "a.wav")
        val mp3 = File(tmp.root, "a.mp3")
        assertEquals(0, ProcessBuilder("sox", "-n", "-r", "8000", "-c", "1", wav.path, "synth", "1", "sine", "440").start().waitFor())
        assertEquals(0, ProcessBuilder("lame", "--quiet", wav.path, mp3.path).start().waitFor())
        AudioFileIO.read(mp3).run {
            tagOrCreateAndSetDefault.setField(FieldKey.LYRICS, "[00:00.80]标签里的歌词")
            commit()
        }
        File(tmp.root, "a.lrc").writeText("[00:00.50]文件里的歌词")
        // The tag's 800 ms line is taken, not the .lrc's 500 ms line.
        assertEquals(listOf(800L to "标签里的歌词"), LyricParser.parseFromSong(mp3.path).lines.map { it.time to it.content })
        // A tag lyric without time tags leaves the .lrc its turn
        AudioFileIO.read(mp3).run {
            tag.setField(FieldKey.LYRICS, "没有时间的歌词")
            commit()
        }
        assertEquals(listOf(500L to "文件里的歌词"), LyricParser.parseFromSong(mp3.path).lines.map { it.time to it.content })

        // A MIDI file (an empty format-0 track): the tag library has no reader for it
        val midi = File(tmp.root, "b.mid").apply {
            writeBytes(byteArrayOf(77, 84, 104, 100, 0, 0, 0, 6, 0, 0, 0, 1, 0, 96, 77, 84, 114, 107, 0, 0, 0, 4, 0, -1, 47, 0))
        }
        File(tmp.root, "b.lrc").writeText("[00:01.00]旁边的歌词")
        // With no readable tags, the .lrc beside the MIDI file supplies the 1 000 ms line.
        assertEquals(listOf(1_000L to "旁边的歌词"), LyricParser.parseFromSong(midi.path).lines.map { it.time to it.content })
    }
}
