/*
 * Tests the main recognizer against SpeechService, launched once for the class. Each test builds
 * its engine with its own RecognitionHost. The tests cover short mode, stream mode with VAD, file
 * mode, traditional output, the niche endpoint, a language switch, reconnecting after a dropped
 * socket, and errors from the service. lastFirstFrame reads a business field of the last session's
 * first frame, which shows what the engine sent.
 */
package com.fenrorex.iflytek.websocket.recognize

import com.fenrorex.iflytek.websocket.RecognitionHost
import com.fenrorex.iflytek.websocket.done
import com.fenrorex.iflytek.websocket.speech
import com.fenrorex.iflytek.websocket.waitFor
import com.fenrorex.universal.entity.language.Language
import com.fenrorex.universal.speech.RecognizeConfig
import com.fenrorex.universal.vad.VADConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stub.SpeechService
import java.io.File

@RunWith(RobolectricTestRunner::class)
class IflytekWSRecognitionTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun service() = SpeechService.launch()
    }

    private val host = RecognitionHost()
    private val engine = IflytekWSRecognition(RuntimeEnvironment.getApplication()).callback(host)

    /**
     * Short mode 0: writes every chunk, stops at once, and requires onFinished within 15 s.
     */
    private fun recognize(langId: Int, vararg chunks: String) {
        engine.startRecognition(RecognizeConfig(1, 0, Language(langId), null, null))
        chunks.forEach { engine.writeAudio(speech(it)) }
        engine.stopRecognition()
        assertTrue(host.finished.done())
    }

    /**
     * Throws if the latest session has no first frame or lacks the field.
     */
    private fun lastFirstFrame(name: String): String =
        SpeechService.SESSIONS.last().first.getAsJsonObject("business")[name].asString

    @Test
    fun shortModeGivesInterimResultsThenTheWholeText() {
        recognize(0, "今天", "天气好")
        // The first chunk is answered on its own before the whole text.
        assertTrue(host.interim.contains("今天"))
        assertEquals("今天天气好", host.interim.last())
        assertEquals(listOf("今天天气好"), host.results)
        // Language 0 is sent with accent "mandarin".
        assertEquals("mandarin", lastFirstFrame("accent"))
    }

    @Test
    fun streamModeWithVadHoldsSilenceBackAndOpensASessionPerUtterance() {
        // VAD ends an utterance after 300 ms of silence.
        val vad = VADConfig().apply { enabled = true; eosTimeMs = 300 }
        val before = SpeechService.SESSIONS.size
        engine.startRecognition(RecognizeConfig(2, 1, Language(0), vad, null))
        // Two chunks of zero bytes count as silence, so nothing reaches the service and no volume
        // is reported.
        repeat(2) { engine.writeAudio(ByteArray(3200)) }
        Thread.sleep(500)
        assertTrue("silence is held back", host.volumes.isEmpty())
        engine.writeAudio(speech("你好"))
        // Speech followed by four zero chunks is long enough to pass the 300 ms timeout, which
        // ends the session without stopRecognition.
        repeat(4) { engine.writeAudio(ByteArray(3200)) }
        val deadline = System.currentTimeMillis() + 10000
        while (host.results.isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertEquals("the end-of-speech timeout ends the session", listOf("你好"), host.results)
        // Waits past the timeout before the next utterance starts.
        Thread.sleep(300)
        engine.writeAudio(speech("再见"))
        engine.stopRecognition()
        assertTrue(host.finished.done())
        assertEquals(listOf("你好", "再见"), host.results)
        // One session per utterance: two new sessions in all.
        assertEquals(before + 2, SpeechService.SESSIONS.size)
    }

    @Test
    fun fileModeRecognizesTheFile() {
        val file = File.createTempFile("audio", ".pcm").apply { writeBytes(speech("文件识别")) }
        // Mode 2 reads the file at this path itself. No audio is written and no stop is called
        // before onFinished.
        engine.startRecognition(RecognizeConfig(3, 2, Language(0), null, file.path))
        assertTrue(host.finished.done())
        assertEquals(listOf("文件识别"), host.results)
    }

    @Test
    fun languageTwoGivesTraditionalCharacters() {
        // Language 2 returns "說話" for the spoken "说话".
        recognize(2, "说话")
        assertEquals(listOf("說話"), host.results)
    }

    @Test
    fun nicheLanguageGoesToTheNicheUrl() {
        recognize(4, "สวัสดี")
        // Language 4 is niche, so it goes to "/v2/niche" with the language code "th_TH".
        assertEquals("/v2/niche", SpeechService.SESSIONS.last().path)
        assertEquals("th_TH", lastFirstFrame("language"))
    }

    @Test
    fun updateConfigWithAnotherLanguageEndsTheSessionAndRestartsOnIt() {
        engine.startRecognition(RecognizeConfig(4, 1, Language(0), null, null))
        engine.writeAudio(speech("你好"))
        // Changing to language 3 mid-stream ends the Chinese session, and "hello" goes to a new
        // English one.
        engine.updateConfig(RecognizeConfig(4, 1, Language(3), null, null))
        engine.writeAudio(speech("hello"))
        engine.stopRecognition()
        // The results can arrive in either order, hence the wait and the sorted comparison.
        waitFor { host.results.size == 2 }
        assertEquals(listOf("hello", "你好"), host.results.sorted())
        assertEquals("en_us", lastFirstFrame("language"))
    }

    @Test
    fun aFailedSocketReconnectsWithoutRepeatingReportedText() {
        engine.startRecognition(RecognizeConfig(8, 0, Language(0), null, null))
        engine.writeAudio(speech("今天"))
        engine.writeAudio(speech("天气"))
        // Waits until "今天天气" has been reported as interim text before the connection is dropped.
        waitFor { host.interim.lastOrNull() == "今天天气" }
        SpeechService.cut()
        // After the drop, the text reported so far becomes a final result.
        waitFor { host.results.isNotEmpty() }
        engine.writeAudio(speech("好"))
        engine.stopRecognition()
        assertTrue(host.finished.done())
        // The reconnected session yields only "好", with no repeat of "今天天气".
        assertEquals(listOf("今天天气", "好"), host.results)
    }

    @Test
    fun languageMissingFromTheHostConfigGivesTheServiceError() {
        // Language 9 is not in the host config, and the service answers 10107.
        engine.startRecognition(RecognizeConfig(5, 0, Language(9), null, null))
        assertTrue(host.failed.done())
        assertEquals(10107, host.errors.first())
        engine.stopRecognition()
    }

    @Test
    fun wrongSecretIsRefusedWith401() {
        // Changes the secret the service expects for this account so the engine's signature is
        // refused. The finally block restores it and stops the session.
        SpeechService.ACCOUNTS["host-ws-key"] = "another-secret"
        try {
            engine.startRecognition(RecognizeConfig(6, 0, Language(0), null, null))
            assertTrue(host.failed.done())
            assertEquals(401, host.errors.first())
        } finally {
            SpeechService.ACCOUNTS["host-ws-key"] = "host-ws-secret"
            engine.stopRecognition()
        }
    }
}
