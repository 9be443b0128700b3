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
import stub.SpeechService

/** Heard and realtime recognition: their hidden endpoint's host, https, resolves through stubs/hosts to the stand-in service. */
@RunWith(RobolectricTestRunner::class)
class HiddenEndpointRecognitionTest {
    private val context = RuntimeEnvironment.getApplication()

    /** Streams each chunk once its interim result for the one before has come, then stops. */
    private fun recognize(engine: WSRecognition, langId: Int, vararg chunks: String): RecognitionHost {
        SpeechService.launch()
        val host = RecognitionHost()
        engine.callback(host)
        engine.startRecognition(RecognizeConfig(1, 1, Language(langId), null, null))
        chunks.forEachIndexed { i, chunk ->
            engine.writeAudio(speech(chunk))
            val end = System.currentTimeMillis() + 15000
            while (host.interim.size <= i && System.currentTimeMillis() < end) Thread.sleep(10)
        }
        engine.stopRecognition()
        assertTrue(host.finished.done())
        return host
    }

    @Test
    fun heardChunksGiveInterimThenFinalText() {
        val host = recognize(IflytekHeardRecognition(context), 0, "今天", "天气很好")
        assertEquals(listOf("今天", "今天天气很好"), host.interim)
        assertEquals(listOf("今天天气很好。"), host.results)
    }

    @Test
    fun heardFinalTextDropsLeadingPunctuationAndEndsWithTheLanguagesMark() {
        assertEquals(listOf("hello."), recognize(IflytekHeardRecognition(context), 3, ",hello").results)
        assertEquals("en", SpeechService.SESSIONS.last().lang)
        assertEquals(listOf("你好！"), recognize(IflytekHeardRecognition(context), 0, "你好！").results)
    }

    @Test
    fun realtimeChunksGiveInterimThenFinalText() {
        val host = recognize(IflytekRTRecognition(context), 0, "今天", "天气很好")
        assertEquals(listOf("今天", "今天天气很好"), host.interim)
        assertEquals(listOf("今天天气很好"), host.results)
    }

    @Test
    fun wrongSecretGivesTheServicesErrorCode() {
        SpeechService.launch()
        for ((account, engine) in listOf(Helper.heardApikey to IflytekHeardRecognition(context),
                "host-rt-appid" to IflytekRTRecognition(context))) {
            val secret = SpeechService.ACCOUNTS.put(account, "wrong")
            try {
                val host = RecognitionHost()
                engine.callback(host)
                engine.startRecognition(RecognizeConfig(1, 1, Language(0), null, null))
                assertTrue(host.failed.done())
                engine.stopRecognition()
                assertEquals(401, host.errors.first())
            } finally {
                SpeechService.ACCOUNTS[account] = secret
            }
        }
    }
}
