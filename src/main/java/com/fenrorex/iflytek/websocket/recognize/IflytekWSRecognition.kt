/*
 * Binds WSRecognition to a single Recognizer, built from the same context and returned by every
 * getRecognizer call.
 */
package com.fenrorex.iflytek.websocket.recognize

import android.content.Context

class IflytekWSRecognition constructor(context: Context) :
    WSRecognition(context) {
    private val mRecognizer: Recognizer = Recognizer(context)
    override fun getRecognizer(): IRecognizer {
        return mRecognizer
    }

}
