/*
 * Streams audio, declared in the URL as 16 kHz 16-bit little-endian PCM, to the heard
 * speech-recognition service over a WebSocket and turns its JSON replies into interim and final
 * results for an ICallback. startRecognize and pushAudio hand their work to the recognition
 * executor. There, connect opens a signed wss URL and blocks until the server's "started" reply
 * arrives or a timeout passes. mState is shared by those tasks, the socket callbacks and the
 * network listener: connect moves it from DISCONNECTED to CONNECTING, and only that reply makes it
 * CONNECTED. Text messages flow through onMessage, parseJsonResult and processResult to the
 * callback. Once stopRecognize has run, the next close or error reports onFinished.
 */
package com.fenrorex.iflytek.websocket.heard

import android.content.Context

import com.alibaba.fastjson.JSON
import com.fenrorex.iflytek.websocket.Helper
import com.fenrorex.iflytek.websocket.recognize.Config
import com.fenrorex.iflytek.websocket.recognize.ICallback
import com.fenrorex.logger.Logger
import com.fenrorex.universal.network.Network
import com.fenrorex.universal.speech.RecognitionResult
import com.fenrorex.universal.thread.ExecutorManager
import com.fenrorex.universal.utils.Converter
import com.fenrorex.universal.utils.Utils

import java.io.IOException
import java.net.URI
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.atomic.AtomicInteger

import org.java_websocket.client.WebSocketClient
import org.java_websocket.handshake.ServerHandshake

/**
 * 灵听语音识别的通道
 */
internal class HeardChannel(private val context: Context, private val config: Config) {

    /**
     * Compared against st.type in each reply; processResult only logs any other type.
     */
    private val INTERIM_RESULT = 1  // 中间结果
    private val FINISH_RESULT = 0   // 最终结果
    private val TAG = "heard"
    private  val  STATE_DISCONNECTED  = 2
    private  val  STATE_CONNECTING  = 1
    private  val  STATE_CONNECTED = 0
    /**
     * Written by connect (CAS from DISCONNECTED), by the "started" reply (CONNECTED) and by
     * onClose and onError (DISCONNECTED); onOpen leaves it alone, so a socket that is open but not
     * yet acknowledged still counts as CONNECTING.
     */
    private val mState = AtomicInteger(STATE_DISCONNECTED)
    /**
     * A character class of ASCII and full-width punctuation plus a space; processResult tests
     * single characters against it.
     */
    private val PUNC_REGEX = "[!:;,.?！……；：。， 、？]"

    private var mClient: MyWebsocketClient? = null
    var isRecognizing: Boolean = false // true 正在识别中， false 没有识别
        private set
    /**
     * Makes onFinished fire at most once for this channel.
     */
    private var isFinished: Boolean = false // true 已提交识别完成
    /**
     * Holds the last interim text, already passed through converter, so onError can flush it as a
     * final result; it is cleared whenever a final result is sent.
     */
    private var interimText: String? = null
    var iCallback: ICallback? = null    // 识别回调
    /**
     * Starts true and follows the Network callback. While it is false, connect returns at once, so
     * each audio chunk waits up to a second in waitSend and is then dropped.
     */
    private var isNetworkValid = true

    /**
     * 网络状态监听
     */
    private fun registerNetworkListener() {
        // Both registering and unregistering use the class name as the key, so every HeardChannel
        // uses the same key.
        val key = this.javaClass.name
        Network.register(key, object : Network.ICallback {
            override fun onNetworkTransform(connected: Boolean, type: Int) {
                isNetworkValid = connected

                // Reconnects only when the network returns during an active session. The reconnect
                // runs on its own thread, and the CAS in connect stops it from opening a second
                // socket if another caller is already connecting.
                if (connected && isRecognizing) {
                    Thread(object : Runnable {
                        override fun run() {
                            Logger.d("network connected, restart recognize")
                            connect()
                        }
                    }).start()
                }
            }
        })
    }

    /**
     * 取消注册监听
     */
    private fun unregisterNetworkListener() {
        Network.unregister(this.javaClass.name)
    }

    /**
     * Opens a socket only if none is in progress, then blocks the calling thread for up to 3000 ms
     * until the state leaves CONNECTING or recognition stops; callers that lose the CAS just wait
     * on the other caller's attempt.
     */
    internal fun connect() {
        if(!isNetworkValid){
            return
        }

        if(mState.compareAndSet(STATE_DISCONNECTED, STATE_CONNECTING)) {
            // Closes the previous client, if any, before the reference is overwritten.
            mClient?.close(1001, "reconnect close")
            // The query string carries the language, the audio format and the signed authString
            // built by getUrlParams.
            val url = URI("wss://" + Helper.heardASRUrl+getUrlParams())
            mClient = MyWebsocketClient(url)
            mClient?.connect()
        }

        this.waitConnected(3000)
    }

    /**
     * 开始启动识别
     */
    fun startRecognize() {
        // Set before the connect task is queued, because waitConnected and isAllowSend stop
        // waiting as soon as it is false.
        this.isRecognizing = true
        registerNetworkListener()
        getThread().execute(object : Runnable {
            override fun run() {
                connect()
            }
        })
    }

    /**
     * 停止识别
     */
    fun stopRecognize() {
        if (isRecognizing) {
            // Cleared at once, so audio tasks still queued are discarded by isAllowSend and
            // pending waits end early.
            isRecognizing = false
            unregisterNetworkListener()
            // The end marker goes through the same executor as the audio. If the socket is still
            // connecting when the task runs, the "started" reply sends it.
            getThread().execute(object : Runnable {
                override fun run() {
                    send("{\"end\": true}")
                }
            })
        }
    }

    /**
     * 添加要识别的音频
     */
    fun pushAudio(audio: ByteArray) {
        getThread().execute(object : Runnable {
            override fun run() {
                if (isAllowSend()) {
                    // Volume is reported only for chunks that are actually sent.
                    iCallback?.onVolume(config.sessionId, Utils.volumeMeasure(audio))
                    send(audio)
                }
            }
        })
    }

    fun getLanguageId(): Int {
        return config.language.id
    }

    /**
     * 发送音频
     */
    private fun send(message: ByteArray) {
        // Data is dropped silently, with no buffering, unless the server has acknowledged the
        // session and the client is open.
        if(mState.get() == STATE_CONNECTED){
            if(mClient?.isClosed == false){
                mClient?.send(message)
            }
        }
    }

    /**
     * 发送string 类型数据
     */
    private fun send(message: String) {
        if(mState.get() == STATE_CONNECTED){
            if(mClient?.isClosed == false){
                mClient?.send(message)
            }
        }
    }

    /**
     * 是否允许继续发送音频
     */
    private fun isAllowSend(): Boolean {
        // May block the executor thread for up to 3000 ms in connect and up to 1000 ms more in
        // waitSend before this chunk is given up.
        if (isRecognizing) {
            if (mState.get() != STATE_CONNECTED) {
                Logger.i("$TAG send audio, check connection disconnection and restart recognition")
                connect()
            }

            if (mState.get() != STATE_CONNECTED) {
                Logger.i("$TAG wait send")
                waitSend(1000)
            }

        } else {
            Logger.i("$TAG not recognizing, discard audio")
        }

        // Re-read after the waits, since stopRecognize or a socket callback may have changed
        // either value in the meantime.
        return mState.get() == STATE_CONNECTED && isRecognizing
    }

    /**
     * 提交识别完成动作
     */
    private fun submitFinished() {
        // Requires stopRecognize to have run first. It is called from onClose and onError, so a
        // drop during an active session does not end it; the next audio chunk reconnects instead.
        if (!isRecognizing && !isFinished) {
            isFinished = true
            iCallback?.onFinished(config.sessionId)
        }
    }



    /*****************************灵听的一些私有配置信息****************************************/
    /**
     * 获取灵听识别的请求URL 参数信息
     */
    private fun getUrlParams(): String {

        // The clock is fixed to GMT+08:00 to match the literal +0800 offset in the pattern,
        // whatever the device time zone.
        val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss+0800", Locale.CHINESE)
        format.timeZone = TimeZone.getTimeZone("GMT+08:00")
        val date = format.format(Date())
        val builder = StringBuilder()
        builder.append("v1.0")//版本号
                .append(",")
                .append(Helper.getHeardAppid(context))//平台方分配给应用的APPID
                .append(",")
                .append(Helper.heardApikey)//平台方分配给应用的apikey
                .append(",")
                .append(date)//UTC格式时间，譬如北京时间：2017-10-09T11:40:08+0800
                .append(",")
                .append(UUID.randomUUID())//随机生成的UUID，相同的uuid会视为同一个请求
        // The comma-joined string v1.0,appid,apikey,time,uuid is URL-encoded and then signed with
        // the secret key through Helper.hmacSHA1Encrypt.
        val encodeStr = URLEncoder.encode(builder.toString())//使用URLEncode编码
        val signature = Helper.hmacSHA1Encrypt(encodeStr, Helper.getHeardSecretKey(context))//编码后的字符串使用hmac-sha1加密
        // builder still holds the unencoded string, so authString encodes the raw string, a comma
        // and the signature, not the already-encoded copy.
        val encodeSignature = URLEncoder.encode("$builder,$signature")//通过“，”拼接UA与signature，并将拼接后的字符串通过URLEncoder编码

        val params = StringBuilder()
        // Only authString needs escaping, and it was URL-encoded above; the other parameter values
        // are plain ASCII.
        params.append("lang=" + getLanguage())
                .append("&codec=pcm_s16le")
                .append("&samplerate=16000")
                .append("&authString=$encodeSignature")


        return params.toString()
    }


    /**
     * 解析识别的JSON result
     */
    private fun parseJsonResult(message: String) {
        var type = -1

        val sb = StringBuffer()
        try {
            val content = JSON.parseObject(message)
            val cn = content.getJSONObject("cn")
            val st = cn.getJSONObject("st")

            val rtArr = st.getJSONArray("rt")
            type = st.getInteger("type")

            // Concatenates every w, in order, across rt, ws and cw; for rt
            // [{ws:[{cw:[{w:"你"}]},{cw:[{w:"好"}]}]}] the text is 你好. A missing key throws, and
            // then the message is only logged.
            for (i in 0..rtArr.size - 1) {
                val rtArrObj = rtArr.getJSONObject(i)
                val wsArr = rtArrObj.getJSONArray("ws")
                for (j in 0..wsArr.size - 1) {
                    val wsArrObj = wsArr.getJSONObject(j)
                    val cwArr = wsArrObj.getJSONArray("cw")
                    for (k in 0..cwArr.size - 1) {
                        val cwArrObj = cwArr.getJSONObject(k)
                        val wStr = cwArrObj.getString("w")
                        sb.append(wStr)
                    }
                }
            }
            processResult(type, sb.toString())
        } catch (e: Exception) {
            e.printStackTrace()
            Logger.w(TAG + " parse json result failure, " + message)
        }
    }

    /**
     * 识别结果返回
     */
    private fun processResult(type: Int, message: String) {


        when (type) {
            INTERIM_RESULT -> {
                // Stored after conversion, so onError can reuse it without converting it again.
                interimText = converter(message)
                iCallback?.onInterimResults(config.sessionId, config.language.id, interimText)
                Logger.i(TAG + " interim result : " + interimText)

            }
            FINISH_RESULT -> {
                var writeText = ""
                // Only text of two or more characters is trimmed and terminated; an empty or
                // one-character message passes through as is, even if it is punctuation.
                if (message.isNotEmpty() && message.length > 1) {
                    // 去除开头的标点符号
                    val start = message.substring(0, 1)
                    var result = message
                    // Strips just one leading punctuation mark or space; for "，你好" the result is
                    // "你好".
                    if (PUNC_REGEX.toRegex().containsMatchIn(start)) {
                        result = message.substring(1)
                    }

                    // 判断最后一个字符,是否有符号出现，如果没有给它添一个符号
                    val last = message.substring(message.lastIndex)
                    if (!PUNC_REGEX.toRegex().containsMatchIn(last)) {
                        result += if(config.language.id == 0 ||
                                         config.language.id == 2 ||
                                         config.language.id == 1) "。" else "."
                    }
                    writeText = result

                }else{
                    // 说明内容只是一个字符，或者为空
                    writeText = message
                }

                // converter runs here too, so for language id 2 the final text is in traditional
                // characters.
                val result = RecognitionResult(config.language, converter(writeText),
                        config.sessionId, config.recogMode == 1, true)
                iCallback?.onResult(result)
                // Cleared so that a later onError does not resend this segment's interim text.
                interimText = null

            }
            else -> Logger.w(TAG + " invalid result type : " + type + ", content: " + message)
        }
    }

    /**
     * Only language id 2 with non-empty text goes through Converter.chineseToTraditional; every
     * other case returns the text unchanged.
     */
    private fun converter(text: String): String {
        var result = text
        if (config.language.id == 2) {
            if (result.isNotEmpty()) {
                result = Converter.chineseToTraditional(context, result)
            }
        }
        return result
    }



    /**
     * websocket 客户端实现
     */
    private inner class MyWebsocketClient(url: URI) : WebSocketClient(url) {
        /**
         * Opening the socket does not mark the channel connected; that waits for the server's
         * started action in onMessage.
         */
        override fun onOpen(handshakedata: ServerHandshake?) {
            Logger.i("$TAG onOpen : ${handshakedata?.httpStatus}, ${handshakedata?.httpStatusMessage}")


        }

        override fun onClose(code: Int, reason: String?, remote: Boolean) {
            Logger.i("$TAG onClose : $code, $reason, $remote")

            // Lets the next connect call win its CAS and open a fresh client.
            mState.set(STATE_DISCONNECTED)// 设置为已断开连接
            
            // Reports onFinished only if stopRecognize has already run.
            submitFinished()

        }

        override fun onMessage(message: String?) {
                try {
                    if (message == null) {
                        return
                    }
                    val content = JSON.parseObject(message)
                    // The started action is checked before the error code, and its branch returns
                    // without reaching result parsing.
                    when (content.getString("action")){
                        "started"->{    // 握手成功
                            mState.set(STATE_CONNECTED)// 设置为已经连接
                            Logger.i("$TAG handskake success")
                            if (!isRecognizing) send("{\"end\": true}")
                            return
                        }

                    }

                    // 这里判断是否有错误消息返回，错误返回码请查看错误码列表
                    val code = content.getString("code")
                    // A non-empty code ends handling as an error; code.toInt() throws on a
                    // non-numeric code, which the outer catch logs without calling onError.
                    if (code != null && code.isNotEmpty()) {
                        Logger.w(TAG + " recognize failure, " + content.getString("message"))
                        iCallback?.onError(config.sessionId, code.toInt())
                        return
                    }

                    parseJsonResult(message)
                } catch (e: Exception) {
                    e.printStackTrace()
                    Logger.w(TAG + " parse json result failure")
                }
        }

        override fun onError(ex: Exception?) {
                // Same reset as in onClose, so a later pushAudio reconnects while recognition is
                // still active.
                mState.set(STATE_DISCONNECTED)// 设置为已经断开连接
                Logger.i(TAG + " onError : " + ex?.message)
                ex?.printStackTrace()

                try {
                    // Every socket error is reported with the fixed code 1007, whatever the
                    // exception.
                    iCallback?.onError(config.sessionId, 1007)
                    Logger.w(TAG + " on failure code： 1007")


                    // An interim text that never got a final result is sent once as a final
                    // result, so it is not lost.
                    if (interimText.isNullOrEmpty()){
                        // 没有中间结果，无需补发
                    }else{
                        val result = RecognitionResult(config.language, interimText ?: "",
                                config.sessionId, config.recogMode == 1, true)

                        iCallback?.onResult(result)
                        interimText = null  // 删除该缓存数据
                    }

                    // 识别结束
                    submitFinished()

                } catch (e: IOException) {
                    e.printStackTrace()
                }
        }
    }


    /*************************************util**********************************/
    /**
     * 等待连接建立, 超过指定时间后跳出
     */
    private fun waitConnected(timeMS: Long) {
        val SLEEP_DELAY = 10L
        var count = timeMS / SLEEP_DELAY
        // Exits as soon as the state leaves CONNECTING, whether to CONNECTED or back to
        // DISCONNECTED, or when recognition stops. count is the number of 10 ms sleeps left, so
        // 3000 ms allows 300.
        while (mState.get() == STATE_CONNECTING && isRecognizing) {
            if (count-- <= 0) {
                break
            }
            sleep(SLEEP_DELAY)
        }
    }

    /**
     * 等待准备发送数据, 超过指定时间后跳出
     */
    private fun waitSend(timeMS: Long) {
        val SLEEP_DELAY = 10L
        var count = timeMS / SLEEP_DELAY
        // Unlike waitConnected, this keeps polling while DISCONNECTED too; it ends only on
        // CONNECTED, on stop, or after the 1000 ms limit (100 polls).
        while (mState.get() != STATE_CONNECTED && isRecognizing) {
            if (count-- <= 0) {
                break
            }
            sleep(SLEEP_DELAY)
        }
    }

    /**
     * 睡眠指定时间
     */
    private fun sleep(timeMS: Long) {
        try {
            // An interrupt only cuts one 10 ms sleep short; the caller's loop keeps polling until
            // its count runs out.
            Thread.sleep(timeMS)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * 获取识别线程
     */
    private fun getThread(): ThreadPoolExecutor {
        return ExecutorManager.build().recognitionThread
    }

    /**
     * 获取配置的语言环境
     */
    private fun getLanguage(): String {
        // Id 3 is the only one mapped to en; ids 0 and 2 and any other id, including 1, map to cn.
        when (config.language.id) {
            0 -> return "cn"
            2 -> return "cn"
            3 -> return "en"
            else -> return "cn"
        }
    }
}
