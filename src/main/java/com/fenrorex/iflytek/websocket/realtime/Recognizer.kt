/*
 * Keeps one RTWSChannel per recognition session and forwards audio and stop calls to it, creating
 * a fresh channel whenever recognition starts or the language changes.
 */
package com.fenrorex.iflytek.websocket.realtime

import android.content.Context

import com.fenrorex.iflytek.websocket.recognize.Config
import com.fenrorex.iflytek.websocket.recognize.ICallback
import com.fenrorex.iflytek.websocket.recognize.IRecognizer
import com.fenrorex.logger.Logger

internal class Recognizer(private val context: Context) : IRecognizer {
    private var mChannel: RTWSChannel? = null
    private var iCallback: ICallback? = null


    override fun startRecognize(config: Config, callback: ICallback?) {
        // The old channel is stopped, not reused, so its end marker and finish still go to the
        // callback it was given.
        mChannel?.stopRecognize()
        iCallback = callback
        mChannel = RTWSChannel(context, config)
        mChannel?.iCallback = callback
        mChannel?.startRecognize()
    }

    override fun updateConfig(config: Config) {
        Logger.i("rtws update config")
        val isRecognizing = mChannel?.isRecognizing ?: false
        // While recognizing, only a language change restarts the session; other config changes are
        // ignored until the next start.
        if (isRecognizing) {
            if (mChannel?.languageId != config.language.id) {
                startRecognize(config, iCallback)
            }
        } else startRecognize(config, iCallback)
    }

    override fun stopRecognize() {
        mChannel?.stopRecognize()
    }

    override fun putAudio(audio: ByteArray) {
        mChannel?.pushAudio(audio)
    }
}
