/*
 * Streams audio to a speech-recognition WebSocket and turns its JSON replies into interim and
 * final results for iCallback. startRecognize registers a network listener, builds the optional
 * VAD and connects on the recognition executor. onOpen sends the first frame, pushAudio queues
 * continuation frames, and stopRecognize or a VAD end-of-speech timeout sends the last frame.
 * onMessage feeds each partial result to the decoder and, at status 2, emits the final result and
 * closes the socket. mState (connection), mStatus (frame phase) and isRecognizing are shared
 * across caller, executor and OkHttp threads, and audio is sent only once onOpen has set
 * CONNECTED.
 */
package com.fenrorex.iflytek.websocket.recognize

import android.content.Context

import com.fenrorex.iflytek.websocket.Helper
import com.fenrorex.iflytek.websocket.entity.ResponseData
import com.fenrorex.logger.Logger
import com.fenrorex.universal.gson.GsonFactory
import com.fenrorex.universal.network.Network
import com.fenrorex.universal.speech.RecognitionResult
import com.fenrorex.universal.thread.ExecutorManager
import com.fenrorex.universal.utils.ConfigUtils
import com.fenrorex.universal.utils.Converter
import com.fenrorex.universal.utils.Utils
import com.fenrorex.universal.vad.IVADCallback
import com.fenrorex.universal.vad.VAD
import com.fenrorex.universal.vad.VADConfig
import com.google.gson.JsonObject

import java.io.IOException
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.atomic.AtomicInteger

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * Passes itself to newWebSocket, so every socket it opens reports back to the overrides below.
 */
class WSChannel constructor(private val context: Context,private val config: Config) : WebSocketListener() {

    private val commonUrl = Helper.commonUrl
    private val nicheUrl = Helper.nicheUrl
    private var mClient: WebSocket? = null

    //状态机
    private val STATE_DISCONNECTED = 2
    /**
     * connectWS moves DISCONNECTED to CONNECTING by compare-and-set, onOpen sets CONNECTED, and
     * onClosed and onFailure reset to DISCONNECTED.
     */
    private val STATE_CONNECTING = 1
    private val STATE_CONNECTED = 0
    private val mState: AtomicInteger = AtomicInteger(STATE_DISCONNECTED)

    //是否正在识别
    private var isRecognizing = false

    //结果回调监听
    var iCallback: ICallback? = null

    /**
     * Holds the accumulated partial text for one utterance and is discarded after each final
     * result.
     */
    private val decoder = Decoder()

    //识别是否已经结束
    private var isFinished = false

    //对应讯飞发送数据的状态
    private val StatusFirstFrame = 0
    /**
     * mStatus becomes StatusContinueFrame after startFrame and StatusLastFrame after endFrame, and
     * isAllowSend reconnects when it finds the latter.
     */
    private val StatusContinueFrame = 1
    private val StatusLastFrame = 2
    private var mStatus = StatusFirstFrame

    /**
     * Set by the network callback; while false, connectWS returns without connecting.
     */
    private var isNetworkValid = true

    /**
     * Last interim text, kept so onFailure can still emit it as a final result.
     */
    private var interimText: String? = null


    /**
     * Reconnects on a new thread because connectWS can block for up to 3000 ms in waitConnected.
     */
    private fun registerNetworkListener(){
        Network.register(javaClass.name,
                object : Network.ICallback {
                    override fun onNetworkTransform(connected: Boolean, type: Int) {
                        isNetworkValid = connected
                        if (connected && isRecognizing) {
                            Thread(Runnable {
                                Logger.d("network connected, restart recognize")
                                connectWS()
                            }).start()
                        }
                    }
                })
    }

    private fun unregisterNetworkListener(){
        Network.unregister(javaClass.name)
    }

    //是否正在识别
    fun isRecognizing(): Boolean {
        return isRecognizing
    }

    /**
     * 1  1  1  1  1  1  1
     * f  c  c  c  c  l  f
     *      c  c  c  c  l
     *         c  c  c  c  l  f
     *            c  c  c  c  l
     */
    //启动识别
    fun startRecognize() {
        // Set before connecting, because waitConnected and isAllowSend stop waiting once it is
        // false.
        isRecognizing = true
        registerNetworkListener()
        initVad(config)
        // Runs on the executor rather than the caller's thread, since connectWS can block.
        getThread().execute{
            connectWS()
        }
    }

    //停止识别
    fun stopRecognize() {
        // isRecognizing is cleared inside the queued task, and a later onClosed or onFailure then
        // lets submitFinished report onFinished.
        if (isRecognizing) {
            unregisterNetworkListener()
            getThread().execute(Runnable {
                isRecognizing = false
                endFrame()
            })
        }
    }

    /**
     * In recogMode 1 with VAD enabled, audio goes through putStreamAudio; every other case sends
     * it straight as continuation frames on the executor.
     */
    fun pushAudio(audio: ByteArray) {
        if (isRecognizing) {
            when (config.recogMode) {
                //LONG模式
                1 -> {
                    if (isVadEnabled && vad != null) {
                        putStreamAudio(audio)
                    } else {
                        getThread().execute {
                            continuesFrame(audio)
                        }
                    }
                }
                //SHORT模式
                else -> {
                    getThread().execute {
                        continuesFrame(audio)
                    }
                }
            }
        }
    }

    fun getLanguageId(): Int = config.language.id

    private fun startFrame(audio: ByteArray) {
        val frame = JsonObject()
        val business = JsonObject()
        val common = JsonObject()
        val data = JsonObject()
        //填充common
        common.addProperty("app_id", Helper.getAppId(context))
        //填充business
        val iso = ConfigUtils.getRecognizeISO(context,0,config.language.id)
        val language = iso?.accent
        val accent = when (language) {
            "zh_cn" -> iso?.language
            else -> "mandarin"
        }
        business.addProperty("language", language)
        business.addProperty("accent", accent)
        business.addProperty("domain", "iat")
        business.addProperty("dwa", "wpgs")
        // Same 1800 default that initVad uses for the local VAD eosTimeMs.
        business.addProperty("vad_eos", 1800)
        //填充data
        data.addProperty("status", StatusFirstFrame)
        data.addProperty("format", "audio/L16;rate=16000")
        data.addProperty("encoding", "raw")
        data.addProperty("audio", Helper.encodeByBase64(audio))
        //添加到主JSON中
        frame.add("common", common)
        frame.add("business", business)
        frame.add("data", data)
        mClient?.send(frame.toString())
        // Set even when mClient is null and nothing was sent.
        mStatus = StatusContinueFrame
    }

    private fun continuesFrame(audio: ByteArray) {
        if (isAllowSend()) {
            // Volume is reported only for frames that pass isAllowSend.
            iCallback?.onVolume(config.sessionId, Utils.volumeMeasure(audio))
            sendDataFrame(StatusContinueFrame, audio)
        }
    }

    /**
     * Sends status 2 with empty audio; marking StatusLastFrame makes the next isAllowSend call try
     * to reconnect.
     */
    private fun endFrame() {
        sendDataFrame(StatusLastFrame, null)
        mStatus = StatusLastFrame
    }

    /**
     * 发送语音识别帧
     */
    private fun sendDataFrame(status: Int, audio: ByteArray?) {
        val frame = JsonObject()
        val data = JsonObject()
        // Null or empty audio is sent as an empty string.
        val aValue = if(audio != null && audio.isNotEmpty()) {
            Helper.encodeByBase64(audio)
        }else{
            ""
        }
        data.addProperty("status", status)
        data.addProperty("audio", aValue)
        data.addProperty("format", "audio/L16;rate=16000")
        data.addProperty("encoding", "raw")
        frame.add("data", data)
        mClient?.send(frame.toString())
    }

    /**
     * 检查连接状况和讯飞内部识别状态
     */
    private fun isAllowSend():Boolean{
        if(isRecognizing){
            // connectWS only connects from DISCONNECTED, so after a last frame on a still-open
            // socket it just waits for the pending close.
            if(mState.get() != STATE_CONNECTED || mStatus== StatusLastFrame){
                Logger.i("send audio, check connection disconnection and restart recognition")
                connectWS()
            }
            if(mState.get() != STATE_CONNECTED){
                Logger.i("wait send")
                // Waits at most 1000 ms, in 10 ms polls.
                waitSend(1000)
            }
        }else{
            Logger.i("not recognizing, discard audio")
        }
        // Example: after endFrame, mStatus is StatusLastFrame, so audio is dropped until onClosed
        // resets the state and a later call reconnects and sends a new first frame.
        return mState.get() == STATE_CONNECTED
                && isRecognizing
                && mStatus == StatusContinueFrame
    }

    override fun onOpen(webSocket: WebSocket, response: Response) {
        super.onOpen(webSocket, response)
        Logger.i("onOpen : ${response.body()?.string()}")
        //第一帧
        startFrame(byteArrayOf(0))
        mState.set(STATE_CONNECTED)
    }

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
        super.onFailure(webSocket, t, response)
        // Partial text from this utterance can still be emitted below, and onFinished fires only
        // if stopRecognize already cleared isRecognizing.
        mState.set(STATE_DISCONNECTED)
        try {
            //状态码
            response?.let {
                val code = it.code()
                iCallback?.onError(config.sessionId, code)
            }
            Logger.w("on failure code： ${response?.code()}")
            // Emits the last interim text as a final result so partial text isn't lost when the
            // socket fails before a status-2 message, then clears it with the decoder.
            if(!interimText.isNullOrEmpty()){
                val result = RecognitionResult(config.language,
                        interimText?:"",config.sessionId,config.recogMode == 1,true)
                iCallback?.onResult(result)
                interimText = null
                decoder.discard()
            }
            submitFinished()
        } catch (e: IOException) {
            e.printStackTrace()
        }

    }

    override fun onMessage(webSocket: WebSocket, text: String) {
        super.onMessage(webSocket, text)
        // A null parse result is ignored.
        val resp = GsonFactory.getGson().fromJson(text,ResponseData::class.java)
        resp?.let { response ->
            //code
            if (response.code != 0) {
                Logger.w("error code： ${response.code}, desc : ${response.message}")
                iCallback?.onError(config.sessionId, response.code)
                return
            }
            if (response.data != null && response.data?.result != null) {
                try {
                    decoder.decode(response.data.result.text)
                    // Interim text is the decoder's whole accumulated text, not only the latest
                    // fragment.
                    interimText = converter(decoder.toString())
                    iCallback?.onInterimResults(config.sessionId,config.language.id,interimText)
                    Logger.i("interim result : $interimText")
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            //解析最后一句
            if (response.data?.status == 2) {
                val result = RecognitionResult(config.language,
                        converter(decoder.toString()),config.sessionId,config.recogMode == 1,true)
                iCallback?.onResult(result)
                this.decoder.discard()
                interimText = null
                webSocket.close(1000, "recognize end")
            }
        }
    }

    private fun converter(text: String):String{
        var result = text
        // Language id 2 results are converted to traditional Chinese characters.
        if(config.language.id == 2){
            result = Converter.chineseToTraditional(context, text)
        }
        return result
    }

    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
        super.onClosed(webSocket, code, reason)
        Logger.w("onClosed, code : $code, reason : $reason")
        mState.set(STATE_DISCONNECTED)
        submitFinished()
    }

    //识别停止后只回调一次onFinished
    private fun submitFinished() {
        // isFinished is never reset here, so onFinished fires at most once per instance.
        if (!isRecognizing && !isFinished) {
            isFinished = true
            iCallback?.onFinished(config.sessionId)
        }
    }

    /**
     * Example: 3000 ms gives 300 polls of 10 ms, ending early once the state leaves CONNECTING or
     * recognition stops.
     */
    private fun waitConnected(timeMS:Long){
        val delay = 10L
        var count = timeMS / delay
        while(mState.get() == STATE_CONNECTING
                && isRecognizing && count-- > 0){
            sleep(delay)
        }
    }

    /**
     * Unlike waitConnected, this keeps waiting through DISCONNECTED as well, until CONNECTED or
     * timeout.
     */
    private fun waitSend(timeMS:Long){
        val delay = 10L
        var count = timeMS / delay
        while(mState.get() != STATE_CONNECTED
                && isRecognizing && count-- > 0){
            sleep(delay)
        }
    }

    private fun sleep(timeMS:Long){
        try {
            Thread.sleep(timeMS)
        }catch (e:Exception){
            e.printStackTrace()
        }
    }

    internal fun connectWS() {
        if(!isNetworkValid){
            return
        }
        // Only the caller that wins the compare-and-set opens a socket; others skip straight to
        // waiting.
        if(mState.compareAndSet(STATE_DISCONNECTED,STATE_CONNECTING)){
            // Any previous socket is closed with 1001 before it is replaced.
            mClient?.close(1001,"reconnect close")
            val hostUrl = if(isNicheLanguage()) nicheUrl else commonUrl
            val authUrl = Helper.getAuthUrl(hostUrl, Helper.getApiKey(context), Helper.getApiSecret(context))
            // Creating Client Object
            val client = OkHttpClient.Builder().build()
            // (URL Processing)
            val url = authUrl.replace("http://", "ws://").replace("https://", "wss://")
            val request = Request.Builder().url(url).build()
            mClient = client.newWebSocket(request,this)
        }
        // Runs even when the compare-and-set failed, so concurrent callers also block until the
        // pending attempt settles.
        waitConnected(3000)
    }

    private fun getThread():ThreadPoolExecutor{
        return ExecutorManager.build().recognitionThread
    }

    private fun isNicheLanguage():Boolean{
        return Helper.isNicheLanguage(context,config.language.id)
    }

    // # # # # # # # # # # # # # # # # # #  # # # # # # # # # # # # # # # # # # # #
    // # # # # # # # # # # # # # # # # # # VAD # # # # # # # # # # # # # # # # # # # #
    // # # # # # # # # # # # # # # # # # #  # # # # # # # # # # # # # # # # # # # #

    private var vad:VAD? = null
    /**
     * Only initVad sets these, and only in recogMode 1.
     */
    private var isVadEnabled:Boolean = false
    private var vadConfig:VADConfig? = null

    /**
     * Unset VADConfig fields fall back to the defaults below, e.g. eosTimeMs 1800 ms and
     * sampleRate 16000.
     */
    private fun initVad(config:Config){
        if(config.recogMode == 1){
            vadConfig = config.vadConfig
            vadConfig?.let {
                isVadEnabled = it.enabled
                if(isVadEnabled){
                    vad = VAD.create()
                            .vadEos(it.eosTimeMs?:1800)
                            .sampleRate(it.sampleRate?:16000)
                            .detectWay(it.vadWay?:1)
                            .muteDb(it.muteDb?:15)
                            .beginSpeakTimeMs(it.beginSpeakTimeMs?:200)
                            .beginMuteTimeMs(it.beginMuteTimeMs?:300)
                            .longMuteTimeMs(it.longMuteTimeMs?:5000)
                            .callback(object :IVADCallback{
                                override fun onBeginSpeak() {
                                    Logger.i("on begin speak")
                                }
                                override fun onEndSpeak() {
                                    Logger.i("on end speak")
                                }
                                override fun onEosTimeout() {
                                    Logger.w("ws on eos timeout")
                                    // Ending the frame here means the next audio chunk triggers a
                                    // reconnect through isAllowSend.
                                    endFrame()
                                }
                                override fun onBosTimeout() {
                                    Logger.i("on bos timeout")
                                }
                                override fun onLongMute() {
                                    Logger.w("ws on long mute")
                                    // A long mute is reported as error 10119, without stopping
                                    // recognition.
                                    iCallback?.onError(config.sessionId,10119)
                                }
                            }).build()
                }
                Logger.i("vad config, enable: ${it.enabled}, way : ${it.vadWay}, mute db : ${it.muteDb}, vadeos : ${it.eosTimeMs}")
            }
        }
    }

    /**
     * Returns 0 once the work is queued and 5004 when not recognizing; pushAudio ignores the
     * value.
     */
    private fun putStreamAudio(audio:ByteArray):Int{
        return if(isRecognizing){
            getThread().execute{
                val result = vad?.putAudio(audio)
                // A VAD result of 1 sends this chunk, 0 connects if needed and flushes the VAD
                // buffer, and any other result drops the chunk.
                if(result == 1){
                    //直接发送当前音频
                    continuesFrame(audio)
                }else if(result == 0){
                    //未连接则先连接，再发送VAD缓存的音频数据
                    if(mState.get() != STATE_CONNECTED){
                        connectWS()
                    }
                    val buffer = vad?.audio
                    buffer?.let {
                        sendReserved(it)
                    }
                }
            }
            0
        }else{
            5004
        }
    }

    /**
     * Example: 7000 bytes gives two 3200-byte frames and a 600-byte frame, with 10 ms pauses.
     * Reusing buf is fine because sendDataFrame base64-encodes each chunk before the next copy.
     */
    private fun sendReserved(audio:ByteArray){
        val count = audio.size
        if(count > 0){
            val length = 3200
            val size = count / length
            val remain = count % length
            var index = 0
            if(size > 0){
                val buf = ByteArray(length)
                for (i in 0 until size){
                    System.arraycopy(audio, index, buf, 0, length)
                    index += length
                    continuesFrame(buf)
                    sleep(10)
                }
            }
            if(remain > 0){
                val buf = ByteArray(remain)
                System.arraycopy(audio, index, buf, 0, remain)
                continuesFrame(buf)
                sleep(10)
            }
        }
    }
}
