/*
 * Keeps one IntlChannel for the current session and forwards audio and stop calls to it. Each
 * start stops any existing channel and builds a fresh one with the given config and callback, and
 * updateConfig reuses that callback.
 */
package com.fenrorex.iflytek.websocket.intl

import android.content.Context

import com.fenrorex.iflytek.websocket.recognize.Config
import com.fenrorex.iflytek.websocket.recognize.ICallback
import com.fenrorex.iflytek.websocket.recognize.IRecognizer
import com.fenrorex.logger.Logger

class Recognizer(private val context: Context) : IRecognizer {
    private var mChannel: IntlChannel? = null
    private var iCallback: ICallback? = null

    override fun startRecognize(config: Config, callback: ICallback?) {
        mChannel?.stopRecognize()
        this.iCallback = callback
        mChannel = IntlChannel(context, config)
        mChannel?.iCallback = callback
        mChannel?.startRecognize()
    }

    override fun updateConfig(config: Config) {
        Logger.i("ws update config")
        // Restarts only without an active session or when the language id changed; other config
        // changes keep the current channel.
        if (mChannel == null || !mChannel!!.isRecognizing || mChannel?.getLanguageId() != config.language.id) {
            startRecognize(config, iCallback)
        }
    }

    override fun stopRecognize() {
        mChannel?.stopRecognize()
    }

    override fun putAudio(audio: ByteArray) {
        mChannel?.pushAudio(audio)
    }
}
