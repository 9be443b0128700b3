/*
 * Receives the connection, interim text, volume, final result, error and finish events of a
 * recognition run.
 */
package com.fenrorex.iflytek.websocket.recognize

import com.fenrorex.universal.speech.RecognitionResult

interface ICallback {
    fun onConnected()
    fun onError(session: Int, code: Int)
    fun onResult(result: RecognitionResult)
    fun onDisconnected()
    fun onInterimResults(session: Int, langId: Int, text: String?)
    fun onVolume(session: Int, volume: Int)
    fun onFinished(session: Int)
}
