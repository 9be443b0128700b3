/*
 * Streams audio to a speech recognition service over a WebSocket and reports interim and final
 * results to an ICallback. startRecognize activates the session, watches the network and connects;
 * pushAudio sends chunks as continue frames, and stopRecognize sends the last frame. onOpen sends
 * the first frame before marking the socket connected, so no chunk goes out ahead of it. onMessage
 * feeds the shared Decoder, and onFinished is reported at most once, when the socket closes or
 * fails after recognition has stopped. Connecting and sending block the recognition executor while
 * they wait.
 */
package com.fenrorex.iflytek.websocket.intl

import android.content.Context

import com.fenrorex.iflytek.websocket.Helper
import com.fenrorex.iflytek.websocket.entity.ResponseData
import com.fenrorex.iflytek.websocket.recognize.Config
import com.fenrorex.iflytek.websocket.recognize.Decoder
import com.fenrorex.iflytek.websocket.recognize.ICallback
import com.fenrorex.logger.Logger
import com.fenrorex.universal.gson.GsonFactory
import com.fenrorex.universal.network.Network
import com.fenrorex.universal.speech.RecognitionResult
import com.fenrorex.universal.thread.ExecutorManager
import com.fenrorex.universal.utils.ConfigUtils
import com.fenrorex.universal.utils.Converter
import com.fenrorex.universal.utils.Utils
import com.google.gson.JsonObject

import java.io.IOException
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.atomic.AtomicInteger

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

class IntlChannel(private val context: Context, private val config: Config) : WebSocketListener() {
    private val commonUrl: String = Helper.intlCommonUrl
    private val nicheUrl: String = Helper.intlNicheUrl

    private var mClient: WebSocket? = null
    private val STATE_DISCONNECTED = 2
    private val STATE_CONNECTING = 1
    private val STATE_CONNECTED = 0

    /**
     * Moves to CONNECTING only through the compareAndSet in connectWS, to CONNECTED in onOpen, and
     * back to DISCONNECTED in onFailure or onClosed; it is atomic because executor, network and
     * socket threads all read it.
     */
    private val mState = AtomicInteger(STATE_DISCONNECTED)

    /**
     * Set true by startRecognize and cleared on the executor inside stopRecognize; it gates
     * sending, both waits, network-triggered reconnects and submitFinished.
     */
    var isRecognizing: Boolean = false
        private set
    var iCallback: ICallback? = null
    private val decoder = Decoder()
    /**
     * Guards submitFinished so onFinished fires at most once; it is never reset, so a restarted
     * channel would not report onFinished again.
     */
    private var isFinished: Boolean = false

    private val StatusFirstFrame = 0       // 第一帧音频status = 0
    private val StatusContinueFrame = 1    // 中间的音频status = 1
    private val StatusLastFrame = 2        // 最后一帧音频status = 2
    private var mStatus = StatusFirstFrame
    /**
     * Updated by the network callback; while false, connectWS returns at once and sending just
     * waits out its timeout.
     */
    private var isNetworkValid = true


    private var interimText: String? = null

    private fun registerNetworkListener() {
        val name = this.javaClass.name
        Network.register(name, object : Network.ICallback {
            // Reconnects on a new thread because connectWS blocks while it waits for the socket to
            // open.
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

    private fun unregisterNetworkListener() {
        val name = this.javaClass.name
        Network.unregister(name)
    }

    fun startRecognize() {
        isRecognizing = true
        registerNetworkListener()
        getThread().execute { connectWS() }
    }

    fun stopRecognize() {
        if (isRecognizing) {
            unregisterNetworkListener()
            // The flag is cleared just before the last frame, so the close or failure that follows
            // lets submitFinished report onFinished.
            getThread().execute {
                isRecognizing = false
                endFrame()
            }
        }
    }

    fun pushAudio(audio: ByteArray) {
        getThread().execute { continuesFrame(audio) }
    }

    fun getLanguageId(): Int {
        return config.language.id
    }

    private fun startFrame(audio: ByteArray) {
        val frame = JsonObject()
        val business = JsonObject()
        val common = JsonObject()
        val data = JsonObject()
        common.addProperty("app_id", Helper.getIntlAppId(context))
        // The accent is iso.language only when the accent field is "zh_cn", which implies iso is
        // non-null, so the !! cannot fail; a null iso sends a null language with "mandarin".
        val iso = ConfigUtils.getRecognizeISO(context, 0, config.language.id)
        val language: String? = iso?.accent
        val accent: String
        when (language) {
            "zh_cn" -> {
                accent = iso!!.language
            }
            else -> {
                accent = "mandarin"
            }

        }
        business.addProperty("language", language)
        business.addProperty("accent", accent)
        business.addProperty("domain", "iat")
        business.addProperty("dwa", "wpgs")
        business.addProperty("vad_eos", 1800)

        data.addProperty("status", StatusFirstFrame)
        data.addProperty("format", "audio/L16;rate=16000")
        data.addProperty("encoding", "raw")
        data.addProperty("audio", Helper.encodeByBase64(audio))

        frame.add("common", common)
        frame.add("business", business)
        frame.add("data", data)

        mClient?.send(frame.toString())
        mStatus = StatusContinueFrame
    }

    private fun continuesFrame(audio: ByteArray) {
        // isAllowSend may reconnect and block for about four seconds; if it still fails, the chunk
        // is dropped and no volume is reported.
        if (isAllowSend()) {
            iCallback?.onVolume(config.sessionId, Utils.volumeMeasure(audio))
            sendDataFrame(StatusContinueFrame, audio)
        }
    }

    private fun endFrame() {
        sendDataFrame(StatusLastFrame, null)
    }

    private fun sendDataFrame(status: Int, audio: ByteArray?) {
        val frame = JsonObject()
        val data = JsonObject()
        // Null or empty audio becomes an empty audio string, which is how endFrame sends the last
        // frame without samples.
        val s = if (null != audio && audio.isNotEmpty()) Helper.encodeByBase64(audio) else ""
        data.addProperty("status", status)
        data.addProperty("audio", s)
        data.addProperty("format", "audio/L16;rate=16000")
        data.addProperty("encoding", "raw")
        frame.add("data", data)
        mClient?.send(frame.toString())
    }

    /**
     * Example: after a drop, connectWS polls up to 300 times at 10 ms while connecting, then
     * waitSend up to 100 more; true only if connected and still recognizing.
     */
    private fun isAllowSend(): Boolean {
        if (isRecognizing) {
            if (mState.get() != STATE_CONNECTED) {
                Logger.i("send audio, check connection disconnection and restart recognition")
                connectWS()
            }
            if (mState.get() != STATE_CONNECTED) {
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
        startFrame(byteArrayOf(0))
        mState.set(STATE_CONNECTED)
    }

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
        super.onFailure(webSocket, t, response)
        mState.set(STATE_DISCONNECTED)
        try {
            // An error code reaches the callback only when OkHttp supplies a response; otherwise
            // the failure is only logged.
            response?.apply { iCallback?.onError(config.sessionId, code()) }
            Logger.w("on failure code： ${response?.code()}")
            // Interim text left when the socket fails is delivered as a result, then cleared with
            // the decoder so it is not reported twice.
            interimText?.apply {
                if (this.isNotEmpty()) {
                    val result = RecognitionResult(config.language, interimText
                            ?: "", config.sessionId, config.recogMode == 1, true)
                    iCallback?.onResult(result)
                    interimText = null
                    decoder.discard()
                }
            }
            // onFinished follows only if stopRecognize already cleared isRecognizing; otherwise
            // the next pushed chunk reconnects through isAllowSend.
            submitFinished()
        } catch (e: IOException) {
            e.printStackTrace()
        }

    }

    override fun onMessage(webSocket: WebSocket, text: String) {
        super.onMessage(webSocket, text)
        // A reply that parses to null is ignored; a nonzero code is reported as an error without
        // touching the decoder.
        val resp = GsonFactory.getGson().fromJson(text, ResponseData::class.java)
        if (null != resp) {
            if (0 != resp.code) {
                Logger.w("error code： ${resp.code}, desc : ${resp.message}")
                iCallback?.onError(config.sessionId, resp.code)
            } else {
                if (resp.data != null) {
                    val result = resp.data?.result
                    if (null != result) {
                        try {
                            decoder.decode(result.text)
                            interimText = converter(decoder.toString())
                            iCallback?.onInterimResults(config.sessionId, config.language.id, interimText)
                            Logger.i("interim result : $interimText")
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                    // Status 2 ends the session. The final result is reported, the decoder and
                    // interim text are cleared, and the socket is closed with code 1000, which
                    // leads to onClosed.
                    if (resp.data?.status == 2) {
                        val finalResult = RecognitionResult(config.language, converter(decoder.toString()), config.sessionId, config.recogMode == 1, true)
                        iCallback?.onResult(finalResult)
                        decoder.discard()
                        interimText = null
                        webSocket.close(1000, "recognize end")
                    }
                }
            }
        }

    }

    /**
     * Only language id 2 is converted with Converter.chineseToTraditional; interim and final text
     * both pass through here.
     */
    private fun converter(text: String) = if (config.language.id == 2) Converter.chineseToTraditional(context, text) else text

    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
        super.onClosed(webSocket, code, reason)
        Logger.w("onClosed, code : " + code + ", reason : " + reason)
        // Reached after the close on status 2; because stopRecognize has already cleared
        // isRecognizing, this ends in onFinished.
        mState.set(STATE_DISCONNECTED)
        submitFinished()
    }

    private fun submitFinished() {
        if (!isRecognizing && !isFinished) {
            isFinished = true
            iCallback?.onFinished(config.sessionId)
        }
    }

    /**
     * Polls every 10 ms while CONNECTING, at most timeMS / 10 rounds, e.g. 300 for 3000; it also
     * stops when recognition ends and simply returns on timeout.
     */
    private fun waitConnected(timeMS: Long) {
        val delay = 10L
        var count = timeMS / delay
        while (mState.get() == STATE_CONNECTING) {
            if (!isRecognizing || count-- <= 0) {
                break
            }
            sleep(delay)
        }
    }

    /**
     * Unlike waitConnected it also waits through DISCONNECTED, so it lasts the full timeout when
     * no connection attempt is under way.
     */
    private fun waitSend(timeMS: Long) {
        val delay = 10L
        var count = timeMS / delay
        while (mState.get() != STATE_CONNECTED) {
            if (!isRecognizing || count-- <= 0) {
                break
            }
            sleep(delay)
        }
    }

    private fun sleep(timeMS: Long) {
        try {
            Thread.sleep(timeMS)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    internal fun connectWS() {
        if (!isNetworkValid) {
            return
        }
        // Only the caller that wins the swap from DISCONNECTED opens a socket; concurrent callers,
        // and callers while CONNECTED, fall through to the wait.
        if (mState.compareAndSet(STATE_DISCONNECTED, STATE_CONNECTING)) {
            mClient?.close(1001, "reconnect close")
            val hostUrl = if (isNicheLanguage) nicheUrl else commonUrl
            var authUrl = Helper.getAuthUrl(hostUrl, Helper.intlApiKey, Helper.intlApiSecret)
            val client = OkHttpClient.Builder().build()

            // The auth URL is built from an http(s) host, so its scheme is swapped for ws or wss
            // before the socket is opened.
            authUrl = authUrl.replace("http://", "ws://").replace("https://", "wss://")

            val request = Request.Builder()
                    .url(authUrl)
                    .build()
            mClient = client.newWebSocket(request, this)

        }
        // Runs even when this call started nothing, so a caller can wait up to 3 seconds for
        // another caller's pending connection.
        waitConnected(3000)
    }

    private fun getThread(): ThreadPoolExecutor {
        return ExecutorManager.build().recognitionThread
    }


    private val isNicheLanguage: Boolean
        get() = Helper.isNicheLanguage(context, config.language.id)
}
