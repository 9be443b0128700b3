/*
 * Adapts a recognizer supplied by a subclass to the IRecognition interface, and relays the
 * recognizer's events to the caller's IRecognitionCallback. startRecognition stores the config and
 * marks a session active. Modes 0 and 1 then start the recognizer and wait for audio through
 * writeAudio, while mode 2 starts it, feeds a whole file and stops at once. mConfig and
 * isRecognizer are shared by every method, so session ids, mode checks and audio gating all follow
 * the most recent startRecognition or updateConfig. The callback should be set before starting,
 * because each event is sent through a nullable call and is dropped when none is set.
 */
package com.fenrorex.iflytek.websocket.recognize

import android.content.Context

import com.fenrorex.logger.Logger
import com.fenrorex.universal.speech.IRecognition
import com.fenrorex.universal.speech.IRecognitionCallback
import com.fenrorex.universal.speech.InterimRecognizeResult
import com.fenrorex.universal.speech.RecognitionResult
import com.fenrorex.universal.speech.RecognizeConfig
import com.fenrorex.universal.utils.FileUtils
import com.fenrorex.universal.utils.Utils

/**
 * 录音识别
 */
abstract class WSRecognition(private val context: Context): IRecognition,ICallback{

    private val VOLUME_MEASURE_MAX = 4096

    private var mConfig: RecognizeConfig? = null

    private var callback: IRecognitionCallback? = null

    /**
     * True from startRecognition until stopRecognition, and checked by writeAudio,
     * stopRecognition, onDisconnected and updateConfig.
     */
    private var isRecognizer = false

    private var langId = 0

    /**
     * 获取识别器
     */
    internal abstract fun getRecognizer(): IRecognizer

    override fun callback(callback: IRecognitionCallback): IRecognition {
        this.callback = callback
        return this
    }

    /**
     * 停止识别
     */
    override fun destroy() {
        stopRecognition()
    }

    override fun getRecognitionMode(): Int{
        // Returns -1 until a config has been stored.
        return mConfig?.recognizeMode?: -1
    }

    /**
     * 是否录音识别
     */
    override fun isRecognition(): Boolean{
        return isRecognizer
    }

    /**
     * These keys return fixed values, and every other key returns null.
     */
    override fun getExtra(key: String): String?{
        return when(key){
            "asr_auto_restart" -> "0"
            "asr_support_external_audio" -> "1"
            else -> null
        }
    }

    override fun setExtra(key: String, value: String) {
        super.setExtra(key, value)
    }

    /**
     * 配置转换
     */
    private fun toConfig(config: RecognizeConfig): Config =
            Config(context, config.sessionId, config.recognizeMode, config.language, config.vadConfig)

    /**
     * 开始识别
     */
    override fun startRecognition(config: RecognizeConfig) {
        mConfig = config
        isRecognizer = true
        langId = config.language.id
        // Any other mode value still stores the config and sets the active flag, but it starts no
        // recognizer, and writeAudio then forwards nothing.
        when(config.recognizeMode){
            0, 1 ->{
                callback?.onBeginSpeech(config.sessionId)
                getRecognizer().startRecognize(toConfig(config), this)
            }
            // 文件识别: 读取整个文件后立即停止
            2 ->{
                getRecognizer().startRecognize(toConfig(config), this)
                config.filePath?.let {
                    if(it.isNotEmpty()){
                        val audio = FileUtils.fileToBytes(config.filePath)
                        // The audio is written only when the file can be read, but the stop below
                        // runs either way.
                        audio?.let { writeAudio(it) }
                    }
                }
                // The active flag is still true here, so the file audio was accepted above and
                // this call sends onEndSpeech and stops the recognizer.
                stopRecognition()
            }
        }
    }

    /**
     * 更新配置, 仅工作于流式识别中
     */
    override fun updateConfig(config: RecognizeConfig): IRecognition {
        // The old language is read before the config is replaced, with -1 when no config exists,
        // so that the two can be compared.
        val language = mConfig?.language?.id ?: -1
        // The config is replaced even when the recognizer is not updated. For example, with an
        // active mode 1 session in language 3, a new mode 1 config in language 3 is only logged,
        // but later mode checks and session ids use the new config.
        mConfig = config
        if(isRecognition()){
            if(config.recognizeMode == 1){
                if(config.language.id != language){
                    getRecognizer().updateConfig(toConfig(config))
                } else {
                    Logger.i("ws update config, language equal")
                }
            } else {
                Logger.i("ws update config, no stream mode")
            }
        } else {
            Logger.i("ws update config, no recognizing")
        }
        return this
    }

    /**
     * 写入音频
     */
    override fun writeAudio(audio: ByteArray?) {
        if(isRecognizer && audio != null && audio.isNotEmpty()){
            // Audio is forwarded in modes 0, 1 and 2 (file); null, empty or out-of-session audio
            // is dropped.
            when(mConfig?.recognizeMode){
                0 -> getRecognizer().putAudio(audio)
                1 -> getRecognizer().putAudio(audio)
                2 -> getRecognizer().putAudio(audio)
            }
        }
    }

    /**
     * 停止录音
     */
    override fun stopRecognition() {
        // onEndSpeech and stopRecognize run only for an active session, so a second call only
        // clears the flag again.
        if(isRecognizer){
            callback?.onEndSpeech(getSessionId())
            getRecognizer().stopRecognize()
        }
        isRecognizer = false
    }

    override fun onConnected() {

    }

    override fun onDisconnected() {
        if(isRecognizer)
            // A disconnect is reported as error code 5008 only while a session is active.
            callback?.onError(getSessionId(), 5008)
    }

    /**
     * 识别结果
     */
    override fun onResult(result: RecognitionResult) {
        callback?.onResult(result)
    }

    /**
     * 流式结果
     */
    override fun onInterimResults(session: Int, langId: Int, text: String?) {
        // The last argument is true only when the current config uses streaming mode 1.
        callback?.onInterimResult(InterimRecognizeResult(session, langId, text, mConfig?.recognizeMode == 1))
    }

    /**
     * 识别错误
     */
    override fun onError(session: Int, code: Int) {
        // Reports this object's current session id rather than the session passed in, unlike
        // onFinished.
        callback?.onError(getSessionId(), code)
    }

    /**
     * 识别完成
     */
    override fun onFinished(session: Int) {
        callback?.onFinished(session)
    }

    /**
     * 音量
     */
    override fun onVolume(session: Int, volume: Int) {
        callback?.onVolume(session, volume)
    }

    /**
     * 处理音量
     */
    private fun measureVolume(audio: ByteArray){
        var size = audio.size
        if(size > 0){
            size = if(VOLUME_MEASURE_MAX > size || Int.MAX_VALUE < size) size else VOLUME_MEASURE_MAX
            val volume = Utils.volumeMeasure(audio.copyOfRange(0, size))
            callback?.onVolume(getSessionId(), volume)
        }
    }

    /**
     * Returns -1 before any config is stored.
     */
    private fun getSessionId(): Int = mConfig?.sessionId?:-1
}
