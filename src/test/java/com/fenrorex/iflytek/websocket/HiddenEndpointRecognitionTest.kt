package com.fenrorex.iflytek.websocket

import com.fenrorex.iflytek.websocket.heard.IflytekHeardRecognition
import com.fenrorex.iflytek.websocket.realtime.IflytekRTRecognition
import com.fenrorex.iflytek.websocket.recognize.WSRecognition
import com.fenrorex.universal.entity.language.Language
import com.fenrorex.universal.speech.RecognizeConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Heard and realtime recognition build their address from a hidden string, which nothing decodes here. */
@RunWith(RobolectricTestRunner::class)
class HiddenEndpointRecognitionTest {

    private fun connectionError(engine: WSRecognition) {
        val host = RecognitionHost()
        engine.callback(host)
        engine.startRecognition(RecognizeConfig(1, 0, Language(0), null, null))
        engine.writeAudio(speech("你好"))
        assertTrue(host.failed.done())
        engine.stopRecognition()
        assertEquals(1007, host.errors.first())
    }

    @Test
    fun heardRecognitionReportsItsConnectionError() =
        connectionError(IflytekHeardRecognition(RuntimeEnvironment.getApplication()))

    @Test
    fun realtimeRecognitionReportsItsConnectionError() =
        connectionError(IflytekRTRecognition(RuntimeEnvironment.getApplication()))
}
