/*
 * Checks Helper's URL signing by rebuilding the expected authorization independently with
 * HmacSHA256 and java.util.Base64 and comparing whole strings. Also checks which language ids
 * Helper treats as niche, using the host config that Robolectric supplies.
 */
package com.fenrorex.iflytek.websocket

import okhttp3.HttpUrl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

@RunWith(RobolectricTestRunner::class)
class HelperTest {

    @Test
    fun authUrlIsSignedWithHmacSha256OfHostDateAndRequestLine() {
        // OkHttp's parser gives access to the query parameters that getAuthUrl added.
        val url = HttpUrl.get(Helper.getAuthUrl("https://localhost:8443/v2/iat", "the-key", "the-secret"))
        // HttpUrl prints only non-default ports, so this holds only if the returned URL leaves out
        // the 8443 given in.
        assertEquals("https://localhost/v2/iat", url.toString().substringBefore('?'))
        // The host parameter is the bare host name, with no port.
        assertEquals("localhost", url.queryParameter("host"))
        // The authorization parameter is itself base64 of the header-style string compared below.
        val authorization = String(Base64.getDecoder().decode(url.queryParameter("authorization")))
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec("the-secret".toByteArray(), "HmacSHA256")) }
        // The signed text is three lines: host, date and the request line. The date is read back
        // from the URL, so the test does not depend on the clock.
        val signed = "host: localhost\ndate: ${url.queryParameter("date")}\nGET /v2/iat HTTP/1.1"
        val signature = Base64.getEncoder().encodeToString(mac.doFinal(signed.toByteArray()))
        // Comparing the whole string checks the field order and the quoting as well as the
        // signature.
        assertEquals("api_key=\"the-key\", algorithm=\"hmac-sha256\", headers=\"host date request-line\", " +
                "signature=\"$signature\"", authorization)
    }

    @Test
    fun nicheLanguageFollowsTheNicheFlagThenTheAccent() {
        val context = RuntimeEnvironment.getApplication()
        // Language id 4 is marked niche in the host config, so it is niche whatever its accent.
        assertTrue("niche 1", Helper.isNicheLanguage(context, 4))
        // Id 1 is zh_cn with a non-mandarin accent, which counts as niche.
        assertTrue("zh_cn other than mandarin", Helper.isNicheLanguage(context, 1))
        assertFalse("zh_cn mandarin", Helper.isNicheLanguage(context, 0))
        assertFalse("a common accent", Helper.isNicheLanguage(context, 3))
        // An id the host config lacks is not niche, rather than an error.
        assertFalse("a language the host config lacks", Helper.isNicheLanguage(context, 9))
    }
}
