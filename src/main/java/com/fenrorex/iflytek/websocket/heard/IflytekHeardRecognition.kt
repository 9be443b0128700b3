/*
 * Plugs the heard Recognizer into WSRecognition: it builds one Recognizer from the context at
 * construction and returns it from getRecognizer.
 */
package com.fenrorex.iflytek.websocket.heard

import android.content.Context

import com.fenrorex.iflytek.websocket.recognize.IRecognizer
import com.fenrorex.iflytek.websocket.recognize.WSRecognition

/**
 * 讯飞语音识别
 */

class IflytekHeardRecognition(context: Context) : WSRecognition(context) {

    override fun getRecognizer(): IRecognizer = mRecognizer

    private val mRecognizer: Recognizer

    init {
        mRecognizer = Recognizer(context)
    }

}
