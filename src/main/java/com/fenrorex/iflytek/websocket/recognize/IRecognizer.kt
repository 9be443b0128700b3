/*
 * Starts, reconfigures and stops a recognition run and feeds it audio bytes.
 */
package com.fenrorex.iflytek.websocket.recognize

interface IRecognizer {
    fun startRecognize(config: Config, callback: ICallback?)

    fun updateConfig(config: Config)

    fun stopRecognize()

    fun putAudio(audio: ByteArray)
}
