/*
 * Plugs the realtime Recognizer into WSRecognition by creating one per instance and returning it
 * from getRecognizer.
 */
package com.fenrorex.iflytek.websocket.realtime

import android.content.Context

import com.fenrorex.iflytek.websocket.recognize.IRecognizer
import com.fenrorex.iflytek.websocket.recognize.WSRecognition

internal class IflytekRTRecognition(context: Context) : WSRecognition(context) {
    private val mRecognizer = Recognizer(context)

    override fun getRecognizer(): IRecognizer {
        return mRecognizer
    }
}
