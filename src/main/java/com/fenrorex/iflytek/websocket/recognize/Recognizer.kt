/*
 * Holds at most one WSChannel and forwards start, stop and audio to it; each start builds a new
 * channel from the given Config and keeps the callback for later restarts.
 */
package com.fenrorex.iflytek.websocket.recognize

import android.content.Context
import com.fenrorex.logger.Logger

class Recognizer(private val context: Context) :
    IRecognizer {
    private var mChannel: WSChannel? = null
    private var iCallback: ICallback? = null

    override fun startRecognize(config: Config, callback: ICallback?) {
        // Stops the previous channel before its reference is replaced.
        if (mChannel != null) {
            mChannel!!.stopRecognize()
        }
        iCallback = callback
        mChannel = WSChannel(context, config)
        mChannel!!.iCallback = callback
        mChannel!!.startRecognize()
    }

    override fun updateConfig(config: Config) {
        Logger.i("ws update config")
        if (mChannel != null && mChannel!!.isRecognizing()) {
            //检测是否语言改变
            if (mChannel == null || mChannel!!.getLanguageId() != config.language.id) {
                startRecognize(config, iCallback)
            }
        } else {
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
