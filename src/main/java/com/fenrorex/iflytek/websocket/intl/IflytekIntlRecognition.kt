/*
 * Binds the WebSocket recognition base to this package's Recognizer, creating one per instance and
 * returning it from getRecognizer.
 */
package com.fenrorex.iflytek.websocket.intl

import android.content.Context

import com.fenrorex.iflytek.websocket.recognize.IRecognizer
import com.fenrorex.iflytek.websocket.recognize.WSRecognition

class IflytekIntlRecognition(context: Context) : WSRecognition(context) {
    private val mRecognizer: Recognizer

    init {
        mRecognizer = Recognizer(context)
    }

    override fun getRecognizer(): IRecognizer {
        return mRecognizer
    }
}
