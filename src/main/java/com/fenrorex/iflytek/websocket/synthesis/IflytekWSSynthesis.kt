/*
 * Provides ISynthesis as a thin builder-style front over one Synthesis instance. The setters
 * return this for chaining. Callbacks are handed straight to the Synthesis, while the auto-play
 * flag is copied into each Config when startSynthesis or putSynthesis is called. A change of that
 * flag therefore affects only later requests. Every request uses the fixed cache path as its
 * saveAudioPath.
 */
package com.fenrorex.iflytek.websocket.synthesis

import android.content.Context

import com.fenrorex.universal.common.Constant
import com.fenrorex.universal.speech.ISynthesis
import com.fenrorex.universal.speech.ISynthesisCallback
import com.fenrorex.universal.speech.ITTSAudioCallback
import com.fenrorex.universal.speech.SynthesisData

/**
 * 语音合成
 */
class IflytekWSSynthesis(private val context: Context): ISynthesis{

    private val CACHE_PATH = Constant.PATH_SYNTHESIS_AUDIO

    /**
     * Built with this object, and its init starts the PCM player at once.
     */
    private var mSynthesis = Synthesis(context)

    private var isAutoPlay = true

    private var isAutoClear = false

    override fun autoCleanPlay(clean: Boolean): ISynthesis {
        isAutoClear = clean
        return this
    }

    override fun autoPlay(autoPlay: Boolean): ISynthesis {
        isAutoPlay = autoPlay
        return this
    }

    override fun callback(callback: ISynthesisCallback): ISynthesis {
        mSynthesis.iCallback = callback
        return this
    }

    override fun ttsAudioCallback(callback: ITTSAudioCallback): ISynthesis {
        mSynthesis.iAudioCallback = callback
        return this
    }

    override fun startSynthesis(data: SynthesisData): Boolean{
        return mSynthesis.startSynthesis(toConfig(data))
    }

    override fun putSynthesis(data: SynthesisData): Boolean{
        return mSynthesis.putSynthesis(toConfig(data))
    }

    override fun stopSynthesis(){
        mSynthesis.stopSynthesis()
    }

    /**
     * Maps a request field by field, for example session 7 with language id 2 and text "hi"
     * becoming Config(7, 2, isAutoPlay, CACHE_PATH, "hi", speed).
     */
    private fun toConfig(data: SynthesisData): Config{
        return Config(
                data.sessionId,
                data.language.id,
                isAutoPlay,
                CACHE_PATH,
                data.text,
                data.playSpeed)
    }

    override fun destroy() {
        stopSynthesis()
        // destroy also calls stopSynthesis, so the channel and player are stopped twice.
        mSynthesis.destroy()
    }


}
