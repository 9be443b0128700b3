/*
 * Connects a plain WebSocket client to the signed common URL with DraftWithOrigin and checks that
 * SpeechService recorded the given Origin for that session. It also checks that copying the draft
 * keeps its class, so a copy can still add the header.
 */
package com.fenrorex.iflytek.websocket.draft

import com.fenrorex.iflytek.websocket.Helper
import org.java_websocket.client.WebSocketClient
import org.java_websocket.handshake.ServerHandshake
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stub.SpeechService
import java.net.URI
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class DraftWithOriginTest {

    @Test
    fun clientHandshakeCarriesTheOrigin() {
        SpeechService.launch()
        val context = RuntimeEnvironment.getApplication()
        // Signed with the host's key and secret, as the recognizers sign their URLs.
        val url = Helper.getAuthUrl(Helper.commonUrl, Helper.getApiKey(context), Helper.getApiSecret(context))
        // The client needs a WebSocket scheme, so https becomes wss.
        val client = object : WebSocketClient(URI(url.replace("https://", "wss://")), DraftWithOrigin("https://origin.test")) {
            override fun onOpen(handshake: ServerHandshake) {}
            override fun onMessage(message: String) {}
            override fun onClose(code: Int, reason: String, remote: Boolean) {}
            override fun onError(ex: Exception) {}
        }
        // True only if the handshake finishes within 10 s.
        assertTrue(client.connectBlocking(10, TimeUnit.SECONDS))
        client.close()
        // The last recorded session is this client's, because it is the only one this test opens.
        assertEquals("https://origin.test", SpeechService.SESSIONS.last().origin)
        // copyInstance must return the subclass, not the base draft.
        assertTrue(DraftWithOrigin("https://origin.test").copyInstance() is DraftWithOrigin)
    }
}
