/*
 * Exercises heard and realtime recognition in stream mode through a RecognitionHost that records
 * callbacks. start launches SpeechService, attaches a fresh host and opens session 1 in mode 1.
 * recognize paces the chunks on interim results, then stops and requires onFinished. The tests
 * cover a UTC clock, punctuation of the final text, a dropped connection after the final result, a
 * stop before the connection opens, and a refused signature.
 */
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
import java.util.TimeZone

/** Heard and realtime recognition: their hidden endpoint's host, https, resolves through stubs/hosts to the stand-in service. */
@RunWith(RobolectricTestRunner::class)
class HiddenEndpointRecognitionTest {
    private val context = RuntimeEnvironment.getApplication()

    /** Starts a stream-mode session on the engine, with a new host for its callbacks. */
    private fun start(engine: WSRecognition, langId: Int = 0): RecognitionHost {
        // Launched on every start, since this class has no class-level setup that launches it.
        SpeechService.launch()
        val host = RecognitionHost()
        engine.callback(host)
        // Mode 1 is stream mode, which keeps the session open until stopRecognition.
        engine.startRecognition(RecognizeConfig(1, 1, Language(langId), null, null))
        return host
    }

    /** Streams each chunk once its interim result for the one before has come, then stops. */
    private fun recognize(engine: WSRecognition, langId: Int, vararg chunks: String): RecognitionHost {
        val host = start(engine, langId)
        // Chunk i+1 goes out only after the i+1-th interim result. waitFor gives up silently after
        // 15 s, and the asserts in each test catch a missing result.
        chunks.forEachIndexed { i, chunk ->
            engine.writeAudio(speech(chunk))
            waitFor { host.interim.size > i }
        }
        engine.stopRecognition()
        // Fails if onFinished does not arrive within 15 s of stopping.
        assertTrue(host.finished.done())
        return host
    }

    @Test
    fun heardChunksGiveInterimThenFinalTextAlsoOutsideBeijingTime() {
        val zone = TimeZone.getDefault()
        // Runs under UTC so the engine must work when the JVM is not on Beijing time. The finally
        // block restores the default for the tests that follow.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
        try {
            val host = recognize(IflytekHeardRecognition(context), 0, "今天", "天气很好")
            // Each interim result holds the whole text so far, so the second one repeats "今天".
            assertEquals(listOf("今天", "今天天气很好"), host.interim)
            // The heard final text gets a closing "。" that the interim results lack.
            assertEquals(listOf("今天天气很好。"), host.results)
        } finally {
            TimeZone.setDefault(zone)
        }
    }

    @Test
    fun heardFinalTextDropsLeadingPunctuationAndEndsWithTheLanguagesMark() {
        // ",hello" on language 3 loses its leading comma and gains ".", and the session was opened
        // with lang "en".
        assertEquals(listOf("hello."), recognize(IflytekHeardRecognition(context), 3, ",hello").results)
        assertEquals("en", SpeechService.SESSIONS.last().lang)
        // Text that already ends in "！" keeps it and gets no second mark.
        assertEquals(listOf("你好！"), recognize(IflytekHeardRecognition(context), 0, "你好！").results)
    }

    @Test
    fun realtimeChunksGiveInterimThenFinalText() {
        val host = recognize(IflytekRTRecognition(context), 0, "今天", "天气很好")
        assertEquals(listOf("今天", "今天天气很好"), host.interim)
        assertEquals(listOf("今天天气很好"), host.results)
    }

    @Test
    fun aFailureAfterTheFinalResultDoesNotRepeatIt() {
        // The expected finals differ: heard adds "。" and realtime adds nothing.
        for ((engine, final) in listOf(IflytekHeardRecognition(context) to "你好。", IflytekRTRecognition(context) to "你好")) {
            val host = start(engine)
            engine.writeAudio(speech("你好"))
            waitFor { host.interim.isNotEmpty() }
            // A chunk of zero bytes after the speech is followed here by the final result, which
            // is awaited next.
            engine.writeAudio(ByteArray(3200))
            waitFor { host.results.isNotEmpty() }
            // The connection is dropped after the final result has been reported.
            SpeechService.cut()
            assertTrue(host.failed.done())
            // Gives the engine time to report anything further before stopping.
            Thread.sleep(200)
            engine.stopRecognition()
            // Exactly one error, 1007, and the final text is not reported a second time.
            assertEquals(listOf(1007), host.errors)
            assertEquals(listOf(final), host.results)
        }
    }

    @Test
    fun stopWhileConnectingStillEndsTheSession() {
        for (engine in listOf(IflytekHeardRecognition(context), IflytekRTRecognition(context))) {
            val host = start(engine)
            // Stopping before the socket has opened must still end with onFinished.
            engine.stopRecognition()
            assertTrue(host.finished.done())
        }
    }

    @Test
    fun wrongSecretGivesTheServicesErrorCode() {
        SpeechService.launch()
        // Each account is the key the service checks for that engine: Helper.heardApikey for heard
        // and "host-rt-appid" for realtime.
        for ((account, engine) in listOf(Helper.heardApikey to IflytekHeardRecognition(context),
                "host-rt-appid" to IflytekRTRecognition(context))) {
            // put returns the old secret, which the finally block writes back.
            val secret = SpeechService.ACCOUNTS.put(account, "wrong")
            try {
                val host = start(engine)
                assertTrue(host.failed.done())
                engine.stopRecognition()
                // The service's 401 refusal reaches the host as the first error code.
                assertEquals(401, host.errors.first())
            } finally {
                SpeechService.ACCOUNTS[account] = secret
            }
        }
    }
}
