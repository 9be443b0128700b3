/*
 * Supplies iFlytek credentials and WebSocket endpoint URLs. The API key, secret and TTS URL are
 * decrypted with the device key on every read, the app id prefers configuration slot 0 over the
 * KeyImpl default, and the recognition URLs come straight from KeyImpl.
 */
package com.fenrorex.iflytek.websocket

import android.content.Context

import com.fenrorex.device.KeyImpl
import com.fenrorex.universal.secure.Security
import com.fenrorex.universal.utils.ConfigUtils

/**
 * 讯飞的APPID， APPKEY， APISECRET
 */
object Config {

    // APIKEY
    val apiKey: String
        get() = getPlaintext("l/6tmXiAw1J2ptGfGtStx+G7OdpUcXx5uRaNCUpdiBiQLk6ng5l033cAkdKvnJdW")
    // APISECRET
    val apiSecret: String
        get() = getPlaintext("eMr/Yprvp9HFlhbRHgFqfWaIoy/do0LOwqnhPI0n2VaQLk6ng5l033cAkdKvnJdW")

    fun getAppId(context: Context): String {
        val key = ConfigUtils.getKey(context, 0)
        return key?.recognizer?.appid
            ?: KeyImpl.getIflytekAppid()
    }

    val commonUrl: String
        get() = KeyImpl.getProvider0WsUrl()
    val nicheUrl: String
        get() = KeyImpl.getProvider0WsNicheUrl()
    val ttsUrl: String
        get() = getPlaintext("fn6JkS7+pFbK9+GhZb/tzlwMJD/rPCLbHH3cwqvath0=")

    /**
     * Decrypts with Security.decryptAES under the key from KeyImpl.getPaddleKey, with no caching
     * of the result.
     */
    private fun getPlaintext(s: String): String {
        val key = KeyImpl.getPaddleKey()
        return Security.decryptAES(s, key)
    }
}
