/*
 * Runs text-to-speech requests over WSChannel objects and plays the results through one shared
 * PCMPlayer, keeping the progress of each session in historys. startSynthesis and putSynthesis
 * queue work on the synthesis executor. Each queued request creates a channel whose Callback
 * either writes audio to the player or, without auto-play, counts it as played. The player
 * callbacks report the start once per session and report completion when the session's Item says
 * it is finished. The Callback does the same completion check itself when auto-play is off. A
 * session entry is removed on completion or on error.
 */
package com.fenrorex.iflytek.websocket.synthesis

import android.content.Context

import com.fenrorex.logger.Logger
import com.fenrorex.universal.player.AudioData
import com.fenrorex.universal.player.IPlayerCallback
import com.fenrorex.universal.player.PCMPlayer
import com.fenrorex.universal.speech.ISynthesisCallback
import com.fenrorex.universal.speech.ITTSAudioCallback
import com.fenrorex.universal.thread.ExecutorManager

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ThreadPoolExecutor

internal class Synthesis(private val context: Context){

    /**
     * A copy-on-write list, so stopSynthesis can iterate on the caller's thread while the executor
     * adds channels.
     */
    private val mChannels = CopyOnWriteArrayList<WSChannel>()

    private val mPlayer  = PCMPlayer()

    var iCallback: ISynthesisCallback? = null

    var iAudioCallback: ITTSAudioCallback? = null

    /**
     * Maps a session id to its Item, which holds the play and audio counters and the
     * end-of-synthesis flag.
     */
    private val historys = ConcurrentHashMap<Int, Item>()

    init {
        mPlayer.callback(object : IPlayerCallback {
            override fun onPlayerStarted(sessionId: Int) {
                historys[sessionId]?.let {
                    // playCount is 0 only before the first player start, so onStarted fires once
                    // per session.
                    if(it.playCount == 0) iCallback?.onStarted(sessionId)
                    it.playCount++
                }
            }

            override fun onPlayerFinished(sessionId: Int) {
                historys[sessionId]?.let {
                    // Without the finished state the entry is kept, so a later player finish can
                    // still complete the session.
                    if(it.isFinished){
                        iCallback?.onFinished()
                        historys.remove(sessionId)
                    }
                }
            }

            override fun onPlayerFailure(sessionId: Int, error: Int) {
                iCallback?.onError(sessionId, error)
            }
        })
        // The player runs from construction onward, ready for audio from any request.
        mPlayer.startPlay()
    }

    fun startSynthesis(config: Config): Boolean{
        // Returns true as soon as the work is queued, so the result does not report whether
        // synthesis succeeded.
        getThread().execute {
            // Start cancels every current channel and drops all history; putSynthesis does
            // neither and just adds another request.
            mChannels.forEach { it.stopSynthesis() }
            mChannels.clear()
            historys.clear()
            synthesis(config)
        }
        return true
    }

    fun stopSynthesis(){
        mChannels.forEach { it.stopSynthesis() }
        mChannels.clear()
        // Runs on the caller's thread, not on the executor, and leaves historys untouched.
        mPlayer.stopPlay()
    }

    private fun synthesis(config: Config) {
        val channel = WSChannel(context, config)
        mChannels.add(channel)
        channel.iCallback = Callback(config)
        channel.startSynthesis()
        // The entry is stored after the channel starts, and it replaces any earlier entry for the
        // same session id.
        historys[config.session] = Item()
        Logger.i("history add : ${config.session} count : ${historys.size}")
    }

    fun putSynthesis(config: Config): Boolean{
        getThread().execute {
            synthesis(config)
        }
        return true
    }

    fun destroy(){
        stopSynthesis()
        historys.clear()
    }

    private inner class Callback(private val config: Config): ICallback{

        /**
         * Holds the last session seen in onAudio, so onAudioFile reports -1 if no audio came
         * first.
         */
        private var session: Int = -1

        override fun onAudioFile(filePath: String) {
            iAudioCallback?.onTTSAudio(session, 2, filePath)
        }

        override fun onAudio(session: Int, audio: ByteArray) {
            this.session = session
            historys[session]?.let {
                if(config.autoPlay){
                    // The player receives its own copy, unaffected by later changes to the
                    // channel's array.
                    mPlayer.writeAudio(AudioData(session, audio.copyOf()))
                } else {
                    // No player runs in this case, so each chunk is counted as played here
                    // instead.
                    it.playCount++
                }
                it.audioCount++
            }
            iCallback?.onPCMAudio(audio)
        }

        override fun onError(session: Int, errorCode: Int) {
            iCallback?.onError(session, errorCode)
            historys.remove(session)
        }

        override fun onFinished(session: Int) {
            historys[session]?.let {
                it.isSynthesisEnd = true
            }
            // With auto-play, the player's finish callback ends the session, so this check runs
            // only without it.
            if(!config.autoPlay){
                historys[session]?.let {
                    if(it.isFinished){
                        iCallback?.onFinished()
                        historys.remove(session)
                    }
                }
            }
        }

    }

    /**
     * Every queued request goes to the shared synthesis executor from ExecutorManager.
     */
    private fun getThread(): ThreadPoolExecutor = ExecutorManager.build().synthesisThread

}
