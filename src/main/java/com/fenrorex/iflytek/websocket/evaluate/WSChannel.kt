/*
 * Streams recorded audio to a speech-evaluation WebSocket service and delivers the parsed score to
 * an IEvalCallback. startRecognize registers a network listener and connects on the shared
 * recognition executor. onOpen sends a handshake frame built from the config and reference text,
 * then marks the socket connected. pushAudio queues base64 audio frames that wait for that
 * connection, and stopRecognize sends the last frame. A message with data status 2 is decoded,
 * parsed as XML by language, delivered, and the socket is closed; the connection state is an
 * AtomicInteger shared by executor, OkHttp and network-listener threads.
 */
package com.fenrorex.iflytek.websocket.evaluate

import android.content.Context
import com.fenrorex.iflytek.websocket.Helper
import com.fenrorex.iflytek.websocket.entity.ResponseData
import com.fenrorex.logger.Logger
import com.fenrorex.universal.eval.IEvalCallback
import com.fenrorex.universal.gson.GsonFactory
import com.fenrorex.universal.network.Network
import com.fenrorex.universal.thread.ExecutorManager
import com.fenrorex.universal.utils.Converter
import com.google.gson.JsonObject
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import java.io.IOException
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.atomic.AtomicInteger

/**
 *@ Description 语音评测 websocket 通道
 *
 */
class WSChannel(private val context: Context, private val config: Config) : WebSocketListener() {

    /**
     * connectWS opens a socket only on a DISCONNECTED to CONNECTING compare-and-set, so concurrent
     * callers never open two sockets; onOpen moves the state to CONNECTED, and onFailure and
     * onClosed move it back to DISCONNECTED.
     */
    private val STATE_DISCONNECTED = 2
    private val STATE_CONNECTING = 1
    private val STATE_CONNECTED = 0
    private val mState = AtomicInteger(STATE_DISCONNECTED)

    //录制标识
    var isRecognizing = false
        /**
         * startRecognize sets this to true at once, but stopRecognize clears it inside an executor
         * task rather than immediately.
         */
        private set

    //识别结果回调
    var iCallback: IEvalCallback? = null

    /**
     * Replaced on each new connection; connectWS closes the previous socket with code 1001 first.
     */
    private var mClient: WebSocket? = null

    //是否已经结束标识
    private var isFinished = false

    //是否是第一帧标识
    private val StatusFirstFrame = 0
    //中间帧标识
    private val StatusContinueFrame = 1
    //最后一帧标识
    private val StatusLastFrame = 2

    //帧状态默认值0
    private var mStatus = StatusFirstFrame

    //网络状态
    private var isNetworkValid = true

    /**
     * Cleared by the first audio chunk, which goes through startFrame with aus 1; later chunks are
     * sent with aus 2.
     */
    private var isFirst = true

    private fun registerNetworkListener() {
        // Keyed by the class name, so unregisterNetworkListener removes this callback; a false
        // value makes connectWS a no-op until connectivity returns.
        Network.register(javaClass.name, object : Network.ICallback {
            override fun onNetworkTransform(connected: Boolean, type: Int) {
                isNetworkValid = connected
                if (connected && isRecognizing) {
                    // The reconnect runs on a new plain thread, because connectWS can block for up
                    // to 3 s while waiting.
                    Thread(Runnable {
                        Logger.d("network connected, restart recognize")
                        connectWS()
                    }).start()
                }
            }
        })
    }

    private fun unregisterNetworkListener() {
        Network.unregister(javaClass.name)
    }

    /**
     * 启动动作:
     * 注册网络监听, 然后连接 websocket
     */
    fun startRecognize() {
        // Set before queuing the connect so that connectWS's wait loop and the network callback
        // see recognition as active.
        isRecognizing = true
        registerNetworkListener()

        thread.execute {
            //重连websokcet
            connectWS()
        }
    }

    fun stopRecognize() {
        if (isRecognizing) {
            // Unregistered at once so a network change after stopping cannot trigger another
            // reconnect.
            unregisterNetworkListener()
            thread.execute {
                isRecognizing = false
                endFrame()
            }
        }
    }

    fun pushAudio(audio: ByteArray) {
        // Chunks are dropped while not recognizing; each queued chunk may block the executor in
        // isAllowSend.
        if (isRecognizing) {
            thread.execute {
                continuesFrame(audio)
            }
        }
    }

    fun getLanguageId(): Int {
        return config.langId
    }

    fun getLanguage(): String {
        // Maps langId 0 and 2 to cn_vip and 3 to en_vip; any other id falls back to cn_vip.
        return when (config.langId) {
            0, 2 -> "cn_vip"
            3 -> "en_vip"
            else -> "cn_vip"
        }
    }

    fun getContent(langId: Int, category: String, text: String): String {
        // Only langId 3 gets a prefix: for example, category word with text "apple" becomes
        // PREFIX_WORD + "apple", while chapter and sentence use PREFIX_CONTENT.
        return when (langId) {
            3 -> {
                when (category) {
                    EvalConstants.CATEGORY_WORD -> EvalConstants.PREFIX_WORD + text
                    EvalConstants.CATEGORY_CHAPTER, EvalConstants.CATEGORY_SENTENCE -> EvalConstants.PREFIX_CONTENT + text
                    else -> text
                }
            }
            else -> text
        }
    }


    private fun startFrame(audio: ByteArray) {
        // Status is 1, not 0, because the handshake already sent the status-0 frame.
        send(1, StatusContinueFrame, Helper.encodeByBase64(audio))
        mStatus = StatusContinueFrame
    }

    private fun continuesFrame(audio: ByteArray) {
        // isAllowSend may block waiting for the connection; if it returns false, this chunk is
        // lost.
        if (isAllowSend()) {
            if (isFirst) {
                isFirst = false
                startFrame(audio)
                return
            }
            send(2, StatusContinueFrame, Helper.encodeByBase64(audio))
        }
    }

    private fun endFrame() {
        // aus 4 with last-frame status and empty data tells the service the audio is complete, so
        // the final result then arrives in onMessage.
        send(4, StatusLastFrame, "")
    }

    /**
     * 握手
     */
    private fun handshake(text: String) {
        //整体请求结构
        val common = JsonObject()
        // The handshake is the only frame carrying the common section with the app id; its data
        // section has status 0 and no audio.
        val business = JsonObject()
        val data = JsonObject()
        val frame = JsonObject()

        common.addProperty("app_id", Helper.evaluateAppid)

        business.addProperty("category", config.category)//数据分类： read_syllable，单字朗读，汉语专有
        //read_word，词语朗读
        //read_sentence，句子朗读
        //read_chapter，篇章朗读
        //topic，题目
        //simple_expression，英文情景反应题和英文朗读
        //read_choice，英文选择题

        business.addProperty("rstcd", "utf8")
        // Language 0 adds group and grade, language 3 adds check_type from threshold, and language
        // 2 adds neither.
        when (config.langId) {
            0 -> {
                business.addProperty("group", config.group)
                business.addProperty("grade", config.grade)
            }
            3 -> {
                business.addProperty("check_type", config.threshold)
            }
        }
        business.addProperty("sub", "ise")
        business.addProperty("ent", getLanguage())
        business.addProperty("tte", "utf-8")
        business.addProperty("cmd", "ssb")
        business.addProperty("auf", "audio/L16;rate=16000")
        business.addProperty("aue", "raw")
        business.addProperty("ttp_skip", true)
        business.addProperty("ise_unite", "1")
        business.addProperty("rst", "entirety")
        business.addProperty("extra_ability", "syll_phone_err_msg;pitch;multi_dimension") //支持多维度结果支持多个能力

        business.addProperty("text", '\uFEFF' + getContent(config.langId, config.category, text)) //utf8 输出需要加"\uFEFF",utf16不需要

        data.addProperty("status", StatusFirstFrame)
        data.addProperty("data", "")

        frame.add("common", common)
        frame.add("business", business)
        frame.add("data", data)
        Logger.i("frame : " + frame.toString())
        mClient?.send(frame.toString())
    }

    /**
     * Audio frames carry only business and data, with cmd auw; aus marks the chunk position (1
     * first, 2 middle, 4 last).
     */
    private fun send(aus: Int, status: Int, text: String) {
        val business = JsonObject()
        val data = JsonObject()
        val frame = JsonObject()

        business.addProperty("cmd", "auw")
        business.addProperty("aus", aus)
        business.addProperty("aue", "raw")

        data.addProperty("status", status)
        data.addProperty("data", text)
        data.addProperty("data_type", 1)
        data.addProperty("encoding", "raw")

        frame.add("business", business)
        frame.add("data", data)
        mClient?.send(frame.toString())
    }

    /**
     * If the socket is not connected, connectWS waits up to 3 s and then waitSend up to 1 s more,
     * so one chunk can hold the executor for about 4 s.
     */
    private fun isAllowSend(): Boolean {
        if (isRecognizing) {
            if (mState.get() != STATE_CONNECTED) { //由于session还处在正常状态,所以可以要求连接,如果session已经断开,则不再执行
                Logger.i("send audio, check connection disconnection and restart recognition")
                connectWS()
            }
            if (mState.get() != STATE_CONNECTED) {  //由于连接还未建立(重连中),休眠, 直到状态变成已连接
                Logger.i("wait send")
                waitSend(1000)
            }
        } else {
            Logger.i("not recognizing, discard audio")
        }
        return mState.get() == STATE_CONNECTED && isRecognizing
    }

    override fun onOpen(webSocket: WebSocket, response: Response) {
        super.onOpen(webSocket, response)
        Logger.i("onOpen : " + response.body()?.string())
        // The handshake is sent before the state becomes CONNECTED, so audio threads polling in
        // waitSend cannot send ahead of it.
        handshake(config.text)
        mState.set(STATE_CONNECTED)
    }

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
        super.onFailure(webSocket, t, response)
        // Resetting the state lets the next connectWS call pass its compare-and-set; onError fires
        // only when OkHttp supplies a response, not for pure network failures.
        mState.set(STATE_DISCONNECTED)
        try {
            response?.let { iCallback?.onError(config.sessionId, it.code()) }
            submitFinished()
        } catch (ex: IOException) {
            ex.printStackTrace()
        }
    }

    override fun onMessage(webSocket: WebSocket, text: String) {
        super.onMessage(webSocket, text)
        val resp = GsonFactory.getGson().fromJson(text, ResponseData::class.java)
        resp?.let {
            // A non-zero code is reported and the method returns without closing the socket.
            if (resp.code != 0) {
                Logger.w("evaluate error code： " + resp.code + ", desc : " + resp.message)
                iCallback?.onError(config.sessionId, it.code)
                return
            }
            if (resp.data != null) {
                if (resp.data.status == 2) {
                    val bytes = Helper.decodeByBase64(resp.data.data)
                    when (config.langId) {
                        0, 2 -> {
                            val result = XMLUtil.parseEvalCN(config.category, bytes)
                            // A null parse result is reported as error code 1008; a langId outside
                            // 0, 2 and 3 delivers nothing, but the socket is still closed.
                            result?.let { iCallback?.onCNResult(config.sessionId, it) } ?: iCallback?.onError(config.sessionId, 1008)
                        }
                        3 -> {
                            val result = XMLUtil.parseEvalEN(config.category, bytes)
                            result?.let { iCallback?.onENResult(config.sessionId, result) } ?: iCallback?.onError(config.sessionId, 1008)
                        }
                    }
                    // A normal close with code 1000 leads to onClosed, which resets the state to
                    // disconnected.
                    webSocket.close(1000, "evaluate end")
                }
            }
        }
    }

    private fun converter(text: String): String {
        var result = text
        // Only langId 2 converts to traditional Chinese; every other id returns the text
        // unchanged.
        if (config.langId == 2) {
            result = Converter.chineseToTraditional(context, text)
        }
        return result
    }

    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
        super.onClosed(webSocket, code, reason)
        Logger.w("onClosed, code : " + code + ", reason : " + reason)

        mState.set(STATE_DISCONNECTED)
        submitFinished()
    }

    private fun submitFinished() {
        // The flag is only ever set, and only once recognition has stopped.
        if (!isRecognizing) {
            if (!isFinished) {
                isFinished = true
            }
        }
    }

    private fun waitConnected(timeMS: Long) {
        val sleep: Long = 10
        // Polls every 10 ms, so 3000 ms gives 300 checks; the loop ends early once the state
        // leaves CONNECTING or recognition stops.
        var count = timeMS / sleep
        while (mState.get() == STATE_CONNECTING && isRecognizing && count-- > 0) {
            sleep(sleep)
        }
    }

    private fun waitSend(timeMS: Long) {
        val sleep: Long = 10
        // The same polling, waiting for CONNECTED: 1000 ms gives at most 100 checks of 10 ms.
        var count = timeMS / sleep
        while (mState.get() != STATE_CONNECTED && isRecognizing && count-- > 0) {
            sleep(sleep)
        }
    }

    private fun sleep(timeMS: Long) {
        try {
            // An interrupt is caught and printed, so the calling wait loop simply continues.
            Thread.sleep(timeMS)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    internal fun connectWS() {
        if (!isNetworkValid) {
            return
        }
        // If the compare-and-set fails because a connection is already pending or open, no socket
        // is created, but the wait below still runs.
        if (mState.compareAndSet(STATE_DISCONNECTED, STATE_CONNECTING)) {
            mClient?.close(1001, "reconnect close")
            val hostUrl = Helper.evaluateUrl
            val authUrl = Helper.getAuthUrl(hostUrl, Helper.evaluateApikey, Helper.evaluateApiSecret)

            // A fresh OkHttpClient is built for every connection attempt.
            val client = OkHttpClient.Builder().build()

            // The signed URL's http/https scheme is rewritten to ws/wss before the WebSocket
            // request is built.
            val url = authUrl.replace("http://", "ws://").replace("https://", "wss://")
            val request = Request.Builder().url(url).build()
            // Passing this object as the listener routes onOpen, onMessage, onFailure and onClosed
            // back into this class.
            mClient = client.newWebSocket(request, this@WSChannel)
        }
        waitConnected(3000)
    }

    /**
     * The executor is fetched from ExecutorManager on every access.
     */
    private val thread: ThreadPoolExecutor
        get() = ExecutorManager.build().recognitionThread

}
