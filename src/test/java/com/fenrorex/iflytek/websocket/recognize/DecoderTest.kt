/*
 * Checks that Decoder assembles text from numbered segments: "apd" appends, and "rpl" replaces the
 * segments numbered rg[0] through rg[1]. It also checks that discard clears everything and that
 * more than ten segments are kept.
 */
package com.fenrorex.iflytek.websocket.recognize

import com.fenrorex.iflytek.websocket.entity.Text
import org.junit.Assert.assertEquals
import org.junit.Test

class DecoderTest {

    @Test
    fun appendsThenReplacesARangeOfSegments() {
        val decoder = Decoder()
        decoder.decode(Text(1, "apd", null, "今天"))
        // Segments 1 and 2 give "今天天器".
        decoder.decode(Text(2, "apd", null, "天器"))
        assertEquals("今天天器", decoder.toString())
        // Replacing segments 1..2 with "今天天气" leaves only that text.
        decoder.decode(Text(3, "rpl", intArrayOf(1, 2), "今天天气"))
        assertEquals("今天天气", decoder.toString())
        // An append after a replacement goes after the replaced text.
        decoder.decode(Text(4, "apd", null, "好"))
        assertEquals("今天天气好", decoder.toString())
    }

    @Test
    fun keepsMoreThanTenSegmentsAndDiscardsThemAll() {
        val decoder = Decoder()
        // sn % 10 gives the digits 1 to 9 then 0, repeating, so 25 segments spell the 25-character
        // string below.
        for (sn in 1..25) decoder.decode(Text(sn, "apd", null, "${sn % 10}"))
        assertEquals("1234567890123456789012345", decoder.toString())
        decoder.discard()
        assertEquals("", decoder.toString())
        // After discard, a new segment (number 30) starts the text afresh.
        decoder.decode(Text(30, "apd", null, "again"))
        assertEquals("again", decoder.toString())
    }
}
