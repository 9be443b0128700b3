/*
 * Tests international recognition against SpeechService, launched once for the class. It checks
 * that chunks join into one text over the "/v2/hidden" path. It also checks that changing language
 * mid-session still ends the earlier session with its own result.
 */
package com.fenrorex.iflytek.websocket.intl

import com.fenrorex.iflytek.websocket.RecognitionHost
import com.fenrorex.iflytek.websocket.done
import com.fenrorex.iflytek.websocket.speech
import com.fenrorex.iflytek.websocket.waitFor
import com.fenrorex.universal.entity.language.Language
import com.fenrorex.universal.speech.RecognizeConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stub.SpeechService

@RunWith(RobolectricTestRunner::class)
class IflytekIntlRecognitionTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun service() = SpeechService.launch()
    }

    private val host = RecognitionHost()
    /**
     * callback returns the engine, so one expression builds it with its host attached.
     */
    private val engine = IflytekIntlRecognition(RuntimeEnvironment.getApplication()).callback(host)

    @Test
    fun chunksGiveTheirText() {
        // Session 7 in mode 0 on language 3.
        engine.startRecognition(RecognizeConfig(7, 0, Language(3), null, null))
        engine.writeAudio(speech("good "))
        engine.writeAudio(speech("morning"))
        engine.stopRecognition()
        assertTrue(host.finished.done())
        // "good " and "morning" arrive as one final text.
        assertEquals(listOf("good morning"), host.results)
        assertEquals("/v2/hidden", SpeechService.SESSIONS.last().path)
    }

    @Test
    fun aLanguageChangeStillEndsTheEarlierSession() {
        // Stream mode, so the session stays open until the language change.
        engine.startRecognition(RecognizeConfig(8, 1, Language(3), null, null))
        engine.writeAudio(speech("good"))
        // Switching to language 0 mid-stream must end the English session and start a Chinese one.
        engine.updateConfig(RecognizeConfig(8, 1, Language(0), null, null))
        engine.writeAudio(speech("你好"))
        engine.stopRecognition()
        // The two results can arrive in either order, hence the wait for both and the sorted
        // comparison.
        waitFor { host.results.size == 2 }
        assertEquals(listOf("good", "你好"), host.results.sorted())
    }
}
