/*
 * Gathers credentials, endpoint URLs and signing helpers for iFlytek WebSocket services. Getters
 * decrypt fixed ciphertexts with the device key through getPlaintext, and several context-taking
 * getters first try stored configuration slot 0 or 102 and fall back to a decrypted default.
 * getAuthUrl turns a host URL plus API key and secret into a signed URL, hmacSHA1Encrypt gives a
 * Base64 HmacSHA1 signature, and isNicheLanguage reads the stored niche flag or an accent list.
 */
package com.fenrorex.iflytek.websocket

import android.content.Context

import com.fenrorex.device.KeyImpl
import com.fenrorex.hutool.core.codec.Base64
import com.fenrorex.logger.Logger
import com.fenrorex.universal.secure.Security
import com.fenrorex.universal.utils.ConfigUtils

import java.net.URL
import java.nio.charset.Charset
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

import okhttp3.HttpUrl

object Helper {
    val evaluateUrl: String
        get() = getPlaintext("")

    val evaluateApiSecret: String
        get() = getPlaintext("")

    val evaluateAppid: String
        get() = getPlaintext("")

    val evaluateApikey: String
        get() = getPlaintext("")

    fun getHeardAppid(context: Context): String {
        return getPlaintext("")
    }

    val heardApikey: String
        get() = getPlaintext("")

    fun getHeardSecretKey(context: Context): String {
        return getPlaintext("")
    }

    val heardASRUrl: String
        get() = getPlaintext("")

    fun getRTAppid(context: Context): String {
        // Reads configuration slot 102; the recognizer appid wins, and the decrypted default is
        // used only when the key, its recognizer or appid is null.
        val key = ConfigUtils.getKey(context, 102)
        return key?.recognizer?.appid ?: getPlaintext("")
    }

    fun getRTSecretKey(context: Context): String {
        val key = ConfigUtils.getKey(context, 102)
        return key?.recognizer?.key ?: getPlaintext("")
    }

    fun getRTASRUrl(): String {
        return getPlaintext("")
    }

    val ttsUrl: String
        get() = getPlaintext("")

    fun getIntlAppId(context: Context): String {
        return getPlaintext("")
    }

    val intlApiKey: String
        get() = getPlaintext("")
    // APISECRET
    val intlApiSecret: String
        get() = getPlaintext("")

    val intlCommonUrl: String
        get() = getPlaintext("")

    val intlNicheUrl: String
        get() = getPlaintext("")



    /**
     * Unlike Config.getAppId, this reads the wsAppid field of slot 0, falling back to the KeyImpl
     * app id.
     */
    fun getAppId(context: Context): String {
        val key = ConfigUtils.getKey(context, 0)
        return key?.recognizer?.wsAppid
            ?: KeyImpl.getIflytekAppid()
    }

    fun getApiKey(context: Context): String {
        val key = ConfigUtils.getKey(context, 0)
        return key?.recognizer?.wsAppkey ?: getPlaintext("")
    }
    fun getApiSecret(context: Context): String {
        val key = ConfigUtils.getKey(context, 0)
        return key?.recognizer?.wsApiSecret ?: getPlaintext("")
    }


    val commonUrl: String
        get() = KeyImpl.getProvider0WsUrl()
    val nicheUrl: String
        get() = KeyImpl.getProvider0WsNicheUrl()

    private fun getPlaintext(s: String): String {
        val key = KeyImpl.getPaddleKey()
        return Security.decryptAES(s, key)
    }

    /**
     * Both overloads share the hutool Base64 codec; the String version encodes the UTF-8 bytes
     * first.
     */
    fun encodeByBase64(content: ByteArray): String {
        return Base64.encode(content)
    }

    fun encodeByBase64(content: String): String {
        return encodeByBase64(content.toByteArray(Charset.forName("UTF-8")))
    }

    fun decodeByBase64(content: String): ByteArray {
        return Base64.decode(content)
    }
    /**
     * 鉴权
     */
    @Throws(Exception::class)
    fun getAuthUrl(hostUrl: String, apiKey: String, apiSecret: String): String {
        // Only the host and path of hostUrl are used, so any port or query string is dropped from
        // both the signature and the result.
        val url = URL(hostUrl)
        // The GMT date uses a US locale, and the same string is both signed and sent as the date
        // parameter, so the two always match.
        val format = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US)
        format.timeZone = TimeZone.getTimeZone("GMT")
        val date = format.format(Date())
        // The signed text is three newline-joined lines, host, date and request line, in the order
        // named by the headers value below.
        val builder = "host: " + url.host + "\n" +
                "date: " + date + "\n" +
                "GET " + url.path + " HTTP/1.1"
        val charset = Charset.forName("UTF-8")
        val mac = Mac.getInstance("hmacsha256")
        val spec = SecretKeySpec(apiSecret.toByteArray(charset), "hmacsha256")
        mac.init(spec)
        val hexDigits = mac.doFinal(builder.toByteArray(charset))
        val sha = encodeByBase64(hexDigits)
        // The authorization text is itself Base64-encoded before it is added as a query parameter.
        val authorization = String.format(
            "api_key=\"%s\", algorithm=\"%s\", headers=\"%s\", signature=\"%s\"",
            apiKey, "hmac-sha256", "host date request-line", sha
        )
        val httpUrl = HttpUrl.get("https://" + url.host + url.path).newBuilder()
            .addQueryParameter("authorization", encodeByBase64(authorization))
            .addQueryParameter("date", date)
            .addQueryParameter("host", url.host)
            .build()
        return httpUrl.toString()
    }


    /**
     * 使用 hmacsha1 签名方法对encryptText进行签名
     *
     * @param encryptText 被签名的字符串
     * @param encryptKey  密钥
     */
    fun hmacSHA1Encrypt(encryptText: String, encryptKey: String): String? {
        // Any failure, such as an unavailable algorithm, is printed and turns into null.
        val rawHmac = try {
            val secretKey =
                SecretKeySpec(encryptKey.toByteArray(Charset.forName("UTF-8")), "HmacSHA1")
            val mac = Mac.getInstance("HmacSHA1")
            mac.init(secretKey)
            val text = encryptText.toByteArray(Charset.forName("UTF-8"))
            mac.doFinal(text)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
        return rawHmac?.let { encodeByBase64(it) }
    }

    fun isNicheLanguage(context: Context, langId: Int): Boolean {
        val iso = ConfigUtils.getRecognizeISO(context, 0, langId)
        // An explicit niche flag of 1 or 0 decides; otherwise, including a null iso, the accent
        // list decides.
        val niche = when (iso?.niche) {
            1 -> true
            0 -> false
            else -> {
                // For accent zh_cn only non-mandarin languages count as niche, so language
                // mandarin gives false, and a null iso falls through to false.
                when (iso?.accent) {
                    "ta_in",
                    "bg_bg", "th_TH",  "ar_il", "vi_VN",
                    "it_IT",  "pt_PT",  "ms_MY" -> true
                    "zh_cn" -> iso?.language != "mandarin"
                    else -> false
                }
            }
        }
        Logger.i("id : $langId is niche : $niche")
        return niche
    }
}
