/*
 * Runs the websocket synthesis engine under Robolectric against the local speech service, which
 * speaks each character as 100 ms of 16 kHz 16-bit tone, so each character gives 3200 bytes of
 * PCM. The engine's callbacks record started sessions, errors, saved-file reports and all PCM, and
 * both onFinished and onError count down the finished latch. Each test sends one or two texts,
 * then checks byte counts, the saved file, playback, stopping mid-text or the service's error.
 */
package com.fenrorex.iflytek.websocket.synthesis

import com.fenrorex.iflytek.websocket.done
import com.fenrorex.universal.common.Constant
import com.fenrorex.universal.entity.language.Language
import com.fenrorex.universal.speech.ISynthesisCallback
import com.fenrorex.universal.speech.ITTSAudioCallback
import com.fenrorex.universal.speech.SynthesisData
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stub.SpeechService
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
class IflytekWSSynthesisTest {
    companion object {
        /**
         * Launches the shared service once for the whole class; JUnit makes a new test instance
         * for each test, so the fields below start empty each time.
         */
        @BeforeClass
        @JvmStatic
        fun service() = SpeechService.launch()
    }

    private val started = CopyOnWriteArrayList<Int>()
    private val errors = CopyOnWriteArrayList<Int>()
    private val files = CopyOnWriteArrayList<String>()
    private val audio = ByteArrayOutputStream()
    /**
     * A var so that a test expecting two endings can put in a latch of 2 before it starts the
     * engine.
     */
    private var finished = CountDownLatch(1)
    private var finishedCount = 0
    private val engine = IflytekWSSynthesis(RuntimeEnvironment.getApplication())
        .callback(object : ISynthesisCallback {
            override fun onStarted(session: Int) { started.add(session) }
            override fun onPCMAudio(pcm: ByteArray) { synchronized(audio) { audio.write(pcm) } }
            override fun onError(session: Int, error: Int) { errors.add(error); finished.countDown() }
            override fun onFinished() { finishedCount++; finished.countDown() }
        })
        .ttsAudioCallback(object : ITTSAudioCallback {
            override fun onTTSAudio(session: Int, type: Int, path: String) { files.add("$session $type $path") }
        })

    /**
     * Reads the size under the same lock that the PCM callback writes with.
     */
    private fun size() = synchronized(audio) { audio.size() }

    @Test
    fun autoPlayPlaysTheAudioSavesItAndFinishesOnce() {
        engine.startSynthesis(SynthesisData(1, Language(0), "你好吗", 1.0f))
        assertTrue(finished.done())
        Thread.sleep(300)
        assertEquals(listOf(1), started)
        // Three characters of 3200 bytes each.
        assertEquals(3 * 3200, size())
        assertArrayEquals(audio.toByteArray(), File(Constant.PATH_SYNTHESIS_AUDIO).readBytes())
        assertEquals(listOf("1 2 ${Constant.PATH_SYNTHESIS_AUDIO}"), files)
        assertEquals(1, finishedCount)
        val business = SpeechService.SESSIONS.last().first.getAsJsonObject("business")
        // Speed 1.0 becomes round(1.0 × 50) = 50 on the service's 0..100 scale.
        assertEquals(listOf("xiaoyan", "50"), listOf(business["vcn"].asString, business["speed"].asString))
    }

    @Test
    fun withoutAutoPlayItFinishesWithoutPlayback() {
        engine.autoPlay(false).startSynthesis(SynthesisData(2, Language(3), "hi", 1.0f))
        assertTrue(finished.done())
        // With autoPlay off, nothing is played, so onStarted never comes.
        assertTrue(started.isEmpty())
        assertEquals(2 * 3200, size())
    }

    @Test
    fun putAddsTheSecondTextsAudio() {
        // Two texts, so the latch has to see two endings.
        finished = CountDownLatch(2)
        engine.autoPlay(false).startSynthesis(SynthesisData(3, Language(0), "一二", 1.0f))
        engine.putSynthesis(SynthesisData(4, Language(0), "三四五", 1.0f))
        assertTrue(finished.done())
        // The first text has 2 characters and the second has 3, giving 5 × 3200 bytes.
        assertEquals(5 * 3200, size())
    }

    @Test
    fun stopDuringLongTextsStopsAllTheirAudio() {
        engine.startSynthesis(SynthesisData(5, Language(0), "长".repeat(200), 1.0f))
        engine.putSynthesis(SynthesisData(7, Language(0), "长".repeat(200), 1.0f))
        // Waits until audio has begun. The service sends a character every 10 ms, so 200
        // characters take about 2 s and neither text has finished by the stop.
        while (size() == 0) Thread.sleep(5)
        engine.stopSynthesis()
        Thread.sleep(100)
        // The size taken 100 ms after the stop must stay the same for a further second and must be
        // less than one full text.
        val atStop = size()
        Thread.sleep(1000)
        assertEquals(atStop, size())
        assertTrue(atStop < 200 * 3200)
        assertEquals(0, finishedCount)
    }

    @Test
    fun emptyTextGivesTheServiceError() {
        engine.startSynthesis(SynthesisData(6, Language(0), "", 1.0f))
        assertTrue(finished.done())
        // The service answers empty text with error 10163 and closes the connection.
        assertEquals(listOf(10163), errors)
    }
}
