/*
 * Streams one recognition session's audio over a WebSocket and turns the server's JSON replies
 * into callback events. startRecognize connects on the shared recognition executor, pushAudio
 * sends each chunk once connected, and stopRecognize sends the end marker. mState moves to
 * connecting in connect, to connected only when the server's "started" action arrives, and back to
 * disconnected on close or error. Parsed text goes out as interim or final results, and onFinished
 * is reported once after recognition has stopped and the socket closes or fails.
 */
package com.fenrorex.iflytek.websocket.realtime

import android.content.Context

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.fenrorex.iflytek.websocket.Helper
import com.fenrorex.iflytek.websocket.recognize.Config
import com.fenrorex.iflytek.websocket.recognize.ICallback
import com.fenrorex.logger.Logger
import com.fenrorex.universal.network.Network
import com.fenrorex.universal.speech.RecognitionResult
import com.fenrorex.universal.thread.ExecutorManager
import com.fenrorex.universal.utils.Converter
import com.fenrorex.universal.utils.MD5
import com.fenrorex.universal.utils.Utils

import java.io.IOException
import java.net.URI
import java.net.URLEncoder
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.atomic.AtomicInteger

import org.java_websocket.client.WebSocketClient
import org.java_websocket.handshake.ServerHandshake

internal class RTWSChannel(private val context: Context, private val config: Config) {
    private val INTERIM_RESULT = 1
    private val FINISH_RESULT = 0
    private val TAG = "rtws"

    private val STATE_DISCONNECTED = 2
    private val STATE_CONNECTING = 1
    private val STATE_CONNECTED = 0
    /**
     * Shared between socket callback threads and the executor; only connect moves it out of
     * disconnected, so a second connect while connecting or connected opens no new socket.
     */
    private val mState = AtomicInteger(STATE_DISCONNECTED)
    private var mClient: MyWebsocketClient? = null
    var isRecognizing = false
        private set
    val languageId: Int
        get() = config.language.id

    /**
     * Set by submitFinished so onFinished fires at most once per channel.
     */
    private var isFinished = false
    /**
     * Latest interim text not yet superseded by a final result, so onError can still deliver it.
     */
    private var interimText: String? = null
    var iCallback: ICallback? = null
    /**
     * Updated by the network listener; connect does nothing while it is false.
     */
    private var isNetworkValid: Boolean = true

    private fun registerNetworkListener() {
        Network.register(this@RTWSChannel.javaClass.name, object : Network.ICallback {
            override fun onNetworkTransform(isConnected: Boolean, networkType: Int) {
                isNetworkValid = isConnected
                // Reconnects only while a session is running, on a new thread so the network
                // callback is not held by connect's wait.
                if (isConnected && isRecognizing) {
                    Thread {
                        Logger.d("network connected, restart recognize")
                        connect()
                    }.start()
                }
            }
        })
    }

    private fun unregisterNetworkListener() {
        Network.unregister(this@RTWSChannel.javaClass.name)
    }

    internal fun connect() {
        // Locks on the class, so connects from the listener thread and the executor run one at a
        // time, including the wait below.
        synchronized(RTWSChannel::class.java) {
            if (!isNetworkValid) return
            if (mState.compareAndSet(STATE_DISCONNECTED, STATE_CONNECTING)) {
                // Any previous client is closed before a new one replaces it.
                mClient?.close(1001, "reconnect close")
                val uri = URI("wss://" + Helper.getRTASRUrl()
                        + getHandShakeParams(Helper.getRTAppid(context), Helper.getRTSecretKey(context)))
                mClient = MyWebsocketClient(uri)
                mClient?.connect()
            }
            // Blocks up to about 3000 ms while the state is still connecting; it runs even when no
            // socket was opened here, and then returns at once unless another connect is in
            // progress.
            waitConnected(3000)
        }
    }

    fun startRecognize() {
        isRecognizing = true
        // Registered before connecting so a network change during the session can trigger a
        // reconnect.
        registerNetworkListener()
        getThread().execute {
            connect()
        }
    }

    fun stopRecognize() {
        if (isRecognizing) {
            // Cleared first so the listener stops reconnecting and isAllowSend discards later
            // audio.
            isRecognizing = false
            unregisterNetworkListener()
            getThread().execute {
                // Dropped by send when the channel is not connected at this moment.
                send("{\"end\": true}")
            }
        }
    }

    fun pushAudio(audio: ByteArray) {
        getThread().execute {
            if (isAllowSend) {
                iCallback?.onVolume(config.sessionId, Utils.volumeMeasure(audio))
                send(audio)
            }
        }
    }


    private inner class MyWebsocketClient(url: URI) : WebSocketClient(url) {
        override fun onOpen(handshakeData: ServerHandshake?) {
            Logger.i("$TAG onOpen : ${handshakeData?.httpStatus}, ${handshakeData?.httpStatusMessage}")
        }

        override fun onClose(code: Int, reason: String?, remote: Boolean) {
            Logger.i("$TAG onClose : $code, $reason, $remote")
            // The submitFinished that follows reports onFinished only if stopRecognize has already
            // run.
            mState.set(STATE_DISCONNECTED)
            submitFinished()
        }

        override fun onMessage(message: String?) {
            try {
                if (message == null) return
                val msgObj = JSON.parseObject(message)
                when (msgObj.getString("action")) {
                    "started" -> {
                        // Connected is set here, not in onOpen, so audio waits until the server
                        // confirms the session.
                        mState.set(STATE_CONNECTED)
                        Logger.i("$TAG handskake success")
                        // Stopped while connecting: the end marker that stopRecognize skipped.
                        if (!isRecognizing) send("{\"end\": true}")
                    }
                    "result" -> {
                        val content = msgObj.getString("data")
                        parseJsonResult(content)
                    }
                    "error" -> {
                        Logger.w("$TAG recognize error : $message")
                        val code = msgObj.getInteger("code")
                        iCallback?.onError(config.sessionId, code)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                Logger.w("$TAG parse json result failure")
            }
        }

        override fun onError(ex: Exception?) {
            mState.set(STATE_DISCONNECTED)
            Logger.i("$TAG onError : ${ex?.message}")
            ex?.printStackTrace()
            try {
                // Any socket failure is reported as code 1007, then pending interim text is
                // flushed as a result before finishing.
                iCallback?.onError(config.sessionId, 1007)
                Logger.w("$TAG on failure code： 1007")
                if (interimText?.isNotEmpty() == true) {
                    val result = RecognitionResult(config.language, interimText ?: "",
                            config.sessionId, config.recogMode == 1, true)
                    iCallback?.onResult(result)
                    interimText = null
                }
                submitFinished()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }

    private val isAllowSend: Boolean
        get() {
            // Runs on the executor and can block it: connect may wait up to about 3000 ms and
            // waitSend up to about 1000 ms more before the chunk is dropped.
            if (isRecognizing) {
                if (mState.get() != STATE_CONNECTED) {
                    Logger.i("$TAG send audio, check connection disconnection and restart recognition")
                    connect()
                }
                if (mState.get() != STATE_CONNECTED) {
                    Logger.i("$TAG wait send")
                    waitSend(1000)
                }
            } else Logger.i("$TAG not recognizing, discard audio")

            // Rechecked after waiting because stopRecognize may have cleared isRecognizing
            // meanwhile.
            return mState.get() == STATE_CONNECTED && isRecognizing
        }

    private fun submitFinished() {
        if (!isRecognizing && !isFinished) {
            isFinished = true
            iCallback?.onFinished(config.sessionId)
        }
    }

    private fun send(message: ByteArray) {
        // Both send overloads drop the message silently unless the state is connected and the
        // client exists and is open.
        if (mState.get() == STATE_CONNECTED && mClient?.isClosed == false) {
            mClient?.send(message)
        }
    }

    private fun send(message: String) {
        if (mState.get() == STATE_CONNECTED && mClient?.isClosed == false) {
            mClient?.send(message)
        }
    }

    private fun getHandShakeParams(appId: String?, secretKey: String?): String {
        // Unix time in seconds, used both in the signature base and as the ts parameter.
        val timeStamp = (System.currentTimeMillis() / 1000).toString()
        var result = ""
        try {
            val baseString = appId + timeStamp
            // The signature is hmacSHA1Encrypt of the MD5 of appId plus timestamp, with secretKey
            // as the other argument; a null MD5 or key becomes an empty string.
            val signa = Helper.hmacSHA1Encrypt(MD5.md5(baseString) ?: "", secretKey ?: "")
            result = "?appid=$appId&ts=$timeStamp&signa=" + URLEncoder.encode(signa, "UTF-8")
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // On any exception the query is empty and connect builds the URI from the host alone.
        return result
    }

    private fun parseJsonResult(message: String?) {
        var type = -1
        val resultBuilder = StringBuffer()
        try {
            val messageObj = JSON.parseObject(message)
            val cn = messageObj.getJSONObject("cn")
            val st = cn.getJSONObject("st")
            val rtArr: JSONArray = st.getJSONArray("rt")
            type = st.getInteger("type")
            // Concatenates every w in rt, ws, cw order; for example one ws entry with cw words
            // "ab" then another with "c" yields "abc".
            for (i in 0 until rtArr.size) {
                val rtArrObj = rtArr.getJSONObject(i)
                val wsArr: JSONArray = rtArrObj.getJSONArray("ws")
                for (j in 0 until wsArr.size) {
                    val wsArrObj = wsArr.getJSONObject(j)
                    val cwArr: JSONArray = wsArrObj.getJSONArray("cw")
                    for (k in 0 until cwArr.size) {
                        val cwArrObj = cwArr.getJSONObject(k)
                        val wStr = cwArrObj.getString("w")
                        resultBuilder.append(wStr)
                    }
                }
            }
            // A missing cn, st, rt or type throws and is only logged, so that message yields no
            // callback.
            processResult(type, resultBuilder.toString())
        } catch (e: Exception) {
            e.printStackTrace()
            Logger.w("$TAG parse json result failure")
        }
    }

    private fun processResult(type: Int, message: String) {
        if (type == INTERIM_RESULT) {
            // Each interim result replaces the previous one. It is kept until the final result so
            // onError can still deliver it.
            interimText = converter(message)
            iCallback?.onInterimResults(config.sessionId, config.language.id, interimText)
            Logger.i("$TAG interim result : $interimText")
        } else if (type == FINISH_RESULT) {
            // Final text goes out as a RecognitionResult and clears the pending interim text.
            val result = RecognitionResult(config.language, converter(message),
                    config.sessionId, config.recogMode == 1, true)
            iCallback?.onResult(result)
            interimText = null
        } else Logger.w("$TAG invalid result type : $type, content: $message")
    }

    private fun converter(text: String): String {
        var result = text
        // Only language id 2 with non-empty text goes through chineseToTraditional; other text
        // passes unchanged.
        if (config.language.id == 2 && text.isNotEmpty()) {
            result = Converter.chineseToTraditional(context, text)
        }
        return result
    }

    private fun waitConnected(timeoutMs: Long) {
        val tickInterval: Long = 10
        // Converts the timeout into 10 ms ticks, e.g. 3000 ms gives 300 ticks; the loop also ends
        // as soon as isRecognizing becomes false.
        var timeout = timeoutMs / tickInterval
        while (mState.get() == STATE_CONNECTING && isRecognizing) {
            if (timeout-- <= 0) break
            sleep(tickInterval)
        }
    }

    private fun waitSend(timeoutMs: Long) {
        val tickInterval: Long = 10
        var timeout = timeoutMs / tickInterval
        // Waits for connected rather than for leaving connecting, so after a failed connect it
        // still waits the full time, e.g. 100 ticks for 1000 ms.
        while (mState.get() != STATE_CONNECTED && isRecognizing) {
            if (timeout-- <= 0) break
            sleep(tickInterval)
        }
    }

    private fun sleep(timeMs: Long) {
        try {
            Thread.sleep(timeMs)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun getThread(): ThreadPoolExecutor {
        // All channel work goes to the shared recognition executor from ExecutorManager.
        return ExecutorManager.build().recognitionThread
    }
}
