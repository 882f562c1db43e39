package com.ellatix.fqmusic.utils

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LyricParserTest {
    @Test
    fun timedLinesAreSortedAndBlankOnesDropped() {
        val lyric = LyricParser.parseLyricText(
            "[ti:歌名]\n[00:12.50]第二句\n[00:03]第一句\n[00:20.00]   \n[01:02.345]第三句\n没有时间的行"
        )
        assertEquals(
            listOf(3_000L to "第一句", 12_500L to "第二句", 62_345L to "第三句"),
            lyric.lines.map { it.time to it.content }
        )
    }
}
