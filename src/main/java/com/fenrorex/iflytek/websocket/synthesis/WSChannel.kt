/*
 * Sends text to a speech-synthesis service over a WebSocket and passes the returned audio back to
 * the caller. startSynthesis sets a flag and connects: connect may open an output file at the
 * configured path, then builds an authenticated URL and opens the socket with the inner listener.
 * When the socket opens, synthesis sends a single JSON frame with the app id, voice settings and
 * the Base64-encoded text. Each incoming message goes to handleReply, which decodes the audio,
 * hands it to the callback, appends it to the file and, on a frame whose status is 2, closes the
 * socket and file and reports completion.
 */
package com.fenrorex.iflytek.websocket.synthesis

import android.content.Context
import com.fenrorex.iflytek.websocket.Helper
import com.fenrorex.iflytek.websocket.entity.ResponseData
import com.fenrorex.logger.Logger
import com.fenrorex.universal.gson.GsonFactory
import com.fenrorex.universal.utils.ConfigUtils
import com.fenrorex.universal.utils.Utils
import com.google.gson.JsonObject
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

class WSChannel(private val context: Context, private val config: Config) {
    private var mClient: WebSocket? = null
    private var mOutput: OutputStream? = null
    private val hostUrl = Helper.ttsUrl
    /**
     * Gates the listener: incoming messages and failures are acted on only while this is true.
     */
    private var isSynthesis = false
    private var isClosed = false

    var iCallback: ICallback? = null

    /**
     * The flag is set before connecting so that replies arriving on the socket's thread are not
     * ignored.
     */
    fun startSynthesis() { isSynthesis = true; connect() }
    /**
     * Clearing the flag first means any message or failure that arrives during the close produces
     * no callbacks.
     */
    fun stopSynthesis() { isSynthesis = false;mClient?.close(1000, "stop synthesis") }

    private fun connect() {
        try{
            val localPath = config.saveAudioPath
            // Saving audio is optional; with a null or empty path mOutput stays null, so the
            // writes and close in handleReply do nothing.
            if (!localPath.isNullOrEmpty()) {
                File(localPath).apply {
                    // A directory sitting at the target path is deleted before the file is
                    // created.
                    if (isDirectory) delete()
                    if (parentFile == null || !parentFile.exists()) {
                        parentFile?.mkdirs()
                    }
                    if (!exists()) createNewFile()
                    mOutput = FileOutputStream(this)
                }
            }
        }catch (e:Exception){
            e.printStackTrace()
        }
        try {
            val url = Helper.getAuthUrl(hostUrl, Helper.getApiKey(context), Helper.getApiSecret(context))

            val client = OkHttpClient.Builder().build()
            val request = Request.Builder().url(url.replace("http://", "ws://").replace("https://", "wss://")).build()
            mClient = client.newWebSocket(request, Listener())
        } catch (e:Exception) {
            e.printStackTrace()
            Logger.w("svae synthesis file path : ${config.saveAudioPath}")
            // Error code 5004 is reported when building the URL or opening the socket throws.
            iCallback?.onError(config.session, 5004)
        }
    }

    private fun synthesis() {
        val data = JsonObject()
        val business = JsonObject()
        val common = JsonObject()
        val dataJsonObject = JsonObject()

        common.addProperty("app_id", Helper.getAppId(context))

        business.addProperty("aue", "raw")                                                            //音频格式
        // isMinority returns false for every langId, so tte is always UTF8 and the text takes the
        // plain Base64 branch below.
        val minority = isMinority(config.langId)
        business.addProperty("tte", if (minority)"UNICODE" else "UTF8")                       //文本编码
        val synthesisISO = ConfigUtils.getSynthesisISO(context, 0, config.langId)
        // vcn is null when no synthesis entry exists for this language.
        business.addProperty("vcn", synthesisISO?.voicer)
        business.addProperty("pitch", 50)                                                                    //语调
        business.addProperty("speed", Utils.toIntSpeed(config.playSpeed))                 //语速


        // The whole text goes out in this one frame, marked with status 2.
        dataJsonObject.addProperty("status", 2)
        try {
            dataJsonObject.addProperty("text",
                    if (minority) Helper.encodeByBase64(String(config.text.toByteArray(), Charset.forName("UTF-16LE")))
                    else Helper.encodeByBase64(config.text))
        } catch (e:UnsupportedEncodingException){
            e.printStackTrace()
            Logger.w("synthesis error : ${e.message}")
        }

        data.add("common", common)
        data.add("business", business)
        data.add("data", dataJsonObject)
        mClient?.send(data.toString())
    }

    private fun isMinority(langId: Int): Boolean {
        return when(langId){
            131 -> false
            202 -> false
            else -> false
        }
    }

    private fun handleReply(text: String) {
        var resp: ResponseData? = null
        try{
            // If parsing fails, resp stays null and the message is dropped without any callback.
            resp = GsonFactory.getGson().fromJson(text, ResponseData::class.java)
        } catch (e: Exception){
            e.printStackTrace()
        }

        if(resp != null) {
            // A nonzero code ends handling of this message, and its audio is not processed.
            if (resp.code != 0) {
                Logger.w("synthesis error : ${resp.code}")
                iCallback?.onError(config.session, resp.code)
                return
            }

            if(resp.data != null) {
                val result = resp.data.audio
                val synAudio = Helper.decodeByBase64(result)

                iCallback?.onAudio(config.session, synAudio)
                try {
                    mOutput?.write(synAudio)
                    mOutput?.flush()
                } catch (e: IOException) {
                    e.printStackTrace()
                }

                // Status 2 marks the final frame. The socket is closed with 1001, onAudioFile is
                // called before the stream is closed, and onFinished is called last.
                if (resp.data.status == 2) {
                    isClosed = true
                    Logger.i("synthesis end.")
                    mClient?.close(1001, "finish synthesis")
                    try {
                        val localPath = config.saveAudioPath
                        if (!localPath.isNullOrEmpty()) {
                            iCallback?.onAudioFile(localPath)
                        }
                        mOutput?.close()
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                    iCallback?.onFinished(config.session)
                }
            }
        }
    }

    private inner class Listener : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            super.onOpen(webSocket, response)
            synthesis()
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            super.onFailure(webSocket, t, response)
            // The response can be null here, in which case the log shows null for the body.
            Logger.w("synthesis error : ${response?.body()?.string()}, ${t.message}")
            if(isSynthesis)
            // Transport failures are reported as code 1008, but only while a synthesis is active.
            iCallback?.onError(config.session, 1008)
        }
        override fun onMessage(webSocket: WebSocket, text: String) {
            super.onMessage(webSocket, text)
            if (isSynthesis) {
                handleReply(text)
            }
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            super.onClosed(webSocket, code, reason)
            Logger.d("onClosed, code : $code, reason : $reason")
            isClosed = true
        }
    }
}
