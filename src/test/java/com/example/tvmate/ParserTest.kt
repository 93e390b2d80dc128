package com.example.tvmate

import com.example.tvmate.data.EpgParser
import com.example.tvmate.data.M3uParser
import com.example.tvmate.model.Country
import com.example.tvmate.model.Programme
import com.example.tvmate.model.nowAndNext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules that the channel list and the guide rest on. */
@RunWith(RobolectricTestRunner::class)
class ParserTest {

    @Test
    fun m3uIdsKeysAndReferrers() {
        val channels = M3uParser.parse(
            """
            #EXTM3U
            https://streams.example/orphan.m3u8
            #EXTINF:-1 TVG-ID="Rai1.it@HD" Http-Referrer="https://a.example/",Rai 1
            https://streams.example/rai1.m3u8
            #EXTINF:-1 http-referer="https://b.example/",No Id [Not 24/7]
            #EXTVLCOPT:http-user-agent=ignored
            https://streams.example/noid.m3u8
            #EXTINF:-1 tvg-id="",Blank Id
            https://streams.example/blank.m3u8
            """.trimIndent(),
            Country.ITALY
        )
        assertEquals(listOf("Rai1.it@HD", "IT-1", "IT-2"), channels.map { it.id })
        assertEquals("Rai1.it", channels[0].epgId)
        assertEquals(listOf("https://a.example/", "https://b.example/", null), channels.map { it.referrer })
        assertEquals("https://streams.example/noid.m3u8", channels[1].streamUrl)
        assertEquals(true, channels[1].isNot24x7)
    }

    @Test
    fun epgKeepsTitledWantedProgrammesInTheWindow() {
        val xml = """
            <tv>
              <programme start="20260101100000 +0000" stop="20260101110000 +0000" channel="a"><title>Kept</title><desc> Told </desc></programme>
              <programme start="20260101110000 +0000" stop="20260101120000 +0000" channel="a"><desc>No title</desc></programme>
              <programme start="20260101100000 +0000" stop="20260101110000 +0000" channel="b"><title>Unwanted</title></programme>
              <programme start="20260105100000 +0000" stop="20260105110000 +0000" channel="a"><title>Too late</title></programme>
            </tv>
        """.trimIndent()
        val windowStart = 1_767_261_600_000L // 2026-01-01 10:00 UTC
        val guide = EpgParser.parse(xml.byteInputStream(), setOf("a"), windowStart, windowStart + 86_400_000)
        assertEquals(listOf(Programme("Kept", windowStart, windowStart + 3_600_000, "Told")), guide["a"])
        assertEquals(setOf("a"), guide.keys)
    }

    @Test
    fun nowAndNextUseHalfOpenRanges() {
        val first = Programme("First", 0, 100, null)
        val second = Programme("Second", 100, 200, null)
        val programmes = listOf(second, first)
        assertEquals(first, programmes.nowAndNext(99).now)
        assertEquals(second, programmes.nowAndNext(99).next)
        assertEquals(second, programmes.nowAndNext(100).now)
        assertNull(programmes.nowAndNext(100).next)
        assertNull(programmes.nowAndNext(200).now)
    }
}
