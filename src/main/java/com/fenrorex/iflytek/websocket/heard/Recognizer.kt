/*
 * Keeps at most one HeardChannel and forwards start, stop, config updates and audio to it. Each
 * start stops the current channel and builds a new one from the given config and callback. The
 * callback is remembered so that updateConfig can restart with it.
 */
package com.fenrorex.iflytek.websocket.heard

import android.content.Context

import com.fenrorex.iflytek.websocket.recognize.Config
import com.fenrorex.iflytek.websocket.recognize.ICallback
import com.fenrorex.iflytek.websocket.recognize.IRecognizer
import com.fenrorex.logger.Logger

/**
 * 识别器，控制识别的开始、停止、音频数据输入以及识别状态的管理
 */

internal class Recognizer(private val context: Context) : IRecognizer {

    private var mChannel: HeardChannel? = null
    private var iCallback: ICallback? = null

    override fun startRecognize(config: Config, callback: ICallback?) {
        //1 先停止之前的识别
        mChannel?.stopRecognize()


        iCallback = callback
        //2 新建识别通道并启动识别
        mChannel = HeardChannel(context, config)
        mChannel?.iCallback = callback
        mChannel?.startRecognize()
    }

    override fun updateConfig(config: Config) {
        Logger.i("rtws update config")
        // 未在识别或识别语言改变时，重新启动识别
        if (mChannel?.isRecognizing == true) {
            val channelId = mChannel?.getLanguageId()
            if (channelId != config.language.id) {
                // Restarts with the saved callback; while a channel is recognizing, a config with
                // the same language id is ignored.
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
        // Audio sent before the first startRecognize is dropped, because mChannel is still null.
        mChannel?.pushAudio(audio)
    }

}
