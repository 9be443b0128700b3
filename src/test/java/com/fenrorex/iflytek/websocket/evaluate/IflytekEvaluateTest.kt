/*
 * Tests evaluation against SpeechService, launched once for the class. One callback sorts Chinese
 * results, English results and errors into lists, and each of them counts down done. evaluate
 * replaces done before every run, so one test can evaluate several times and index the lists in
 * order. business opens a session and returns the business part of the first frame the service
 * recorded, which shows how request codes map to service constants.
 */
package com.fenrorex.iflytek.websocket.evaluate

import com.fenrorex.iflytek.websocket.done
import com.fenrorex.iflytek.websocket.speech
import com.fenrorex.universal.entity.eval.EvalResultCN
import com.fenrorex.universal.entity.eval.EvalResultEN
import com.fenrorex.universal.eval.EvalRequest
import com.fenrorex.universal.eval.IEvalCallback
import okhttp3.Request
import okhttp3.WebSocket
import okio.ByteString
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stub.SpeechService
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
class IflytekEvaluateTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun service() = SpeechService.launch()
    }

    private val cn = CopyOnWriteArrayList<EvalResultCN>()
    private val en = CopyOnWriteArrayList<EvalResultEN>()
    private val errors = CopyOnWriteArrayList<Int>()
    /**
     * A var because evaluate puts a new latch here before each run. A latch that is already open
     * would let a later run pass without a result.
     */
    private var done = CountDownLatch(1)
    private val callback = object : IEvalCallback {
        override fun onCNResult(session: Int, result: EvalResultCN) { cn.add(result); done.countDown() }
        override fun onENResult(session: Int, result: EvalResultEN) { en.add(result); done.countDown() }
        override fun onError(session: Int, error: Int) { errors.add(error); done.countDown() }
    }
    /**
     * JUnit builds a new instance for each test, so each test gets its own engine and empty lists.
     */
    private val engine = IflytekEvaluate(RuntimeEnvironment.getApplication()).apply { setCallback(callback) }

    /**
     * group, grade and threshold default to 0 unless a test passes them.
     */
    private fun request(langId: Int, text: String, category: Int, group: Int = 0, grade: Int = 0, threshold: Int = 0) =
        EvalRequest().also {
            it.langId = langId; it.sessionId = 1; it.text = text
            it.category = category; it.group = group; it.grade = grade; it.threshold = threshold
        }

    /**
     * Pushes every chunk, stops at once, and then requires one callback within 15 s.
     */
    private fun evaluate(request: EvalRequest, vararg chunks: String) {
        done = CountDownLatch(1)
        engine.startEvaluate(request)
        chunks.forEach { engine.pushAudio(speech(it)) }
        engine.stopEvaluate()
        assertTrue(done.done())
    }

    /** The ssb frame's business part of the session that [request] opens. */
    private fun business(request: EvalRequest): Map<String, String> {
        val before = SpeechService.SESSIONS.size
        engine.startEvaluate(request)
        engine.pushAudio(speech("x"))
        // Waits until a new session appears and its first frame has arrived. There is no deadline,
        // so a session that never sends anything hangs the test.
        while (SpeechService.SESSIONS.size == before || SpeechService.SESSIONS.last().first == null) Thread.sleep(10)
        engine.stopEvaluate()
        // Values are read as strings, and a key that is absent reads as null in the returned map.
        return SpeechService.SESSIONS.last().first.getAsJsonObject("business").entrySet()
            .associate { it.key to it.value.asString }
    }

    @Test
    fun chineseSentenceScoresHowMuchOfTheTextTheAudioHolds() {
        // The two chunks together match the whole text, so the total is 100.
        evaluate(request(0, "今天天气很好", 2), "今天天气", "很好")
        assertEquals(100f, cn.single().totalScore)
        // "今天天" is 3 of the 6 characters, which gives integrity 50 and a total below 100.
        evaluate(request(0, "今天天气很好", 2), "今天天")
        assertTrue(cn[1].totalScore < 100f)
        assertEquals(50f, cn[1].integrityScore)
        // Language 2 evaluates traditional characters.
        evaluate(request(2, "說話", 2), "說話")
        assertEquals(100f, cn[2].totalScore)
    }

    @Test
    fun evaluationIsSignedWithItsOwnAccountNotTheRecognizers() {
        // Changing the recognizer account's secret must not affect evaluation, which signs with a
        // different account.
        SpeechService.ACCOUNTS["host-ws-key"] = "another-secret"
        try {
            evaluate(request(3, "apple", 1), "apple")
            assertEquals(100f, en.single().totalScore)
        } finally {
            SpeechService.ACCOUNTS["host-ws-key"] = "host-ws-secret"
        }
    }

    @Test
    fun englishWordGivesAnEnglishResult() {
        evaluate(request(3, "apple", 1), "apple")
        assertEquals(100f, en.single().totalScore)
        // Category 1 in English reaches the service as a byte-order mark, a "[word]" line, then
        // the text.
        assertEquals("\uFEFF[word]\napple", SpeechService.SESSIONS.last().first.getAsJsonObject("business")["text"].asString)
    }

    @Test
    fun requestCodesReachTheServiceAsEvalConstants() {
        // Category 0 maps to read_syllable, group 2 to pupil and grade 1 to middle, and Chinese
        // uses ent cn_vip.
        val chinese = business(request(0, "你", 0, group = 2, grade = 1))
        assertEquals(listOf("read_syllable", "pupil", "middle", "cn_vip"),
            listOf(chinese["category"], chinese["group"], chinese["grade"], chinese["ent"]))
        // Codes outside the table fall back: category 7 to read_sentence, group 9 to adult and
        // grade 9 to junior.
        val fallback = business(request(0, "你", 7, group = 9, grade = 9))
        assertEquals(listOf("read_sentence", "adult", "junior"),
            listOf(fallback["category"], fallback["group"], fallback["grade"]))
        // Threshold 2 maps to check_type "hard".
        assertEquals("hard", business(request(3, "hi", 3, threshold = 2))["check_type"])
        // Threshold 7 falls back to "easy". English category 3 maps to read_chapter with ent
        // en_vip, and no group key is sent.
        val english = business(request(3, "hi", 3, threshold = 7))
        assertEquals(listOf("read_chapter", "easy", "en_vip", null),
            listOf(english["category"], english["check_type"], english["ent"], english["group"]))
    }

    @Test
    fun emptyTextGivesTheServiceError() {
        // An empty text reaches the service, whose error 10163 is passed on unchanged.
        evaluate(request(0, "", 2), "你好")
        assertEquals(10163, errors.first())
    }

    @Test
    fun malformedResultXmlIsNullAndReported1008() {
        // Truncated XML fails to parse and gives null.
        assertNull(XMLUtil.parseEvalCN("read_sentence", "<xml_result><read_sentence>".toByteArray()))
        // A category the XML does not hold also gives null.
        assertNull(XMLUtil.parseEvalEN("read_word", "<xml_result><read_sentence/></xml_result>".toByteArray()))
        // A channel built directly, with no socket, so a message can be fed to it by hand.
        val channel = WSChannel(RuntimeEnvironment.getApplication(), Config(0, 8, "你好")).apply { iCallback = callback }
        val data = Base64.getEncoder().encodeToString("<xml_result><read_sentence".toByteArray())
        // A final status-2 reply with code 0 whose base64 data is truncated XML.
        channel.onMessage(NoSocket, "{\"code\":0,\"data\":{\"status\":2,\"data\":\"$data\"}}")
        // The unreadable result is reported once, as 1008, and no score result is sent.
        assertEquals(listOf(1008), errors)
    }

    /**
     * A socket that sends nothing. request throws, so the message path in this test must not call
     * it.
     */
    private object NoSocket : WebSocket {
        override fun request(): Request = throw UnsupportedOperationException()
        override fun queueSize() = 0L
        override fun send(text: String) = false
        override fun send(bytes: ByteString) = false
        override fun close(code: Int, reason: String?) = true
        override fun cancel() {}
    }
}
