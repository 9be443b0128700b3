/*
 * Collects text segments by their sn index and joins the ones not marked deleted into one string;
 * decode fills the array, toString reads it, and discard empties it.
 */
package com.fenrorex.iflytek.websocket.recognize

import com.fenrorex.iflytek.websocket.entity.Text

class Decoder {

    private var capacity: Int = 10

    private var texts: Array<Text?> = arrayOfNulls(capacity)

    @Synchronized
    fun decode(text: Text) {

        // With capacity 10, sn 10 doubles the array to 20 and copies slots 0..9.
        if (text.sn >= capacity) {
            resize()
        }

        // "rpl" replaces the earlier segments in range rg[0]..rg[1]
        if ("rpl" == text.pgs) {
            // The range is inclusive; marked segments stay in the array, but toString skips them.
            for (i in text.rg[0]..text.rg[1]) {
                texts[i]?.isDeleted = true
            }
        }
        texts[text.sn] = text
    }

    override fun toString(): String {
        val sb = StringBuilder()
        for (i in 0 until texts.size) {
            if (texts[i] != null) {
                if (!texts[i]!!.isDeleted) {
                    sb.append(texts[i]!!.text)
                }
            }
        }
        return sb.toString()
    }

    fun resize() {
        val oldCapacity = capacity
        capacity = capacity shl 1
        val old = this.texts
        texts = arrayOfNulls(capacity)
        for (i in 0 until oldCapacity) {
            texts[i] = old[i]
        }
    }

    fun discard() {
        for (i in texts.indices) {
            texts[i] = null
        }
    }
}
