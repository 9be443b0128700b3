/*
 * Events that a synthesis channel reports: PCM chunks, errors, completion and saved audio files.
 */
package com.fenrorex.iflytek.websocket.synthesis

interface ICallback {

    fun onAudio(session: Int, audio: ByteArray)

    fun onError(session: Int, errorCode: Int)

    fun onFinished(session: Int)

    fun onAudioFile(filePath: String)

}
