/*
 * Runs a host app's side of every engine in one JUnit test under Robolectric against
 * SpeechService, printing each callback as it arrives. Each helper attaches a callback whose final
 * event (result, finish or error) counts down a latch, starts the engine, feeds it text encoded as
 * bytes, and then waits at most 15 s on that latch. A timeout is not an error, so the example
 * always runs on to the next engine. SpeechService.launch must run before any engine starts,
 * because every engine and the last raw WebSocket client connect to it.
 */
package com.fenrorex.iflytek.websocket

import com.fenrorex.iflytek.websocket.draft.DraftWithOrigin
import com.fenrorex.iflytek.websocket.evaluate.IflytekEvaluate
import com.fenrorex.iflytek.websocket.heard.IflytekHeardRecognition
import com.fenrorex.iflytek.websocket.intl.IflytekIntlRecognition
import com.fenrorex.iflytek.websocket.realtime.IflytekRTRecognition
import com.fenrorex.iflytek.websocket.recognize.IflytekWSRecognition
import com.fenrorex.iflytek.websocket.synthesis.IflytekWSSynthesis
import com.fenrorex.universal.entity.eval.EvalResultCN
import com.fenrorex.universal.entity.eval.EvalResultEN
import com.fenrorex.universal.entity.language.Language
import com.fenrorex.universal.eval.EvalRequest
import com.fenrorex.universal.eval.IEvalCallback
import com.fenrorex.universal.speech.IRecognition
import com.fenrorex.universal.speech.IRecognitionCallback
import com.fenrorex.universal.speech.ISynthesisCallback
import com.fenrorex.universal.speech.ITTSAudioCallback
import com.fenrorex.universal.speech.InterimRecognizeResult
import com.fenrorex.universal.speech.RecognitionResult
import com.fenrorex.universal.speech.RecognizeConfig
import com.fenrorex.universal.speech.SynthesisData
import org.java_websocket.client.WebSocketClient
import org.java_websocket.handshake.ServerHandshake
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stub.SpeechService
import java.net.URI
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * The example host: does a host app's part under Robolectric against the stand-in speech service,
 * and prints every callback. Start it with: mvn -B test -Dtest=HostExample
 */
@RunWith(RobolectricTestRunner::class)
class HostExample {
    /**
     * The application context that every engine and the Helper key lookups in run are built with.
     */
    private val context = RuntimeEnvironment.getApplication()

    /**
     * The ">>" prefix sets the example's own lines apart from other test output.
     */
    private fun show(line: String) = println(">> $line")

    /**
     * Each vararg string is sent as one audio chunk of its bytes, and the service reads those
     * bytes back as the spoken text.
     */
    private fun recognize(name: String, engine: IRecognition, langId: Int, vararg text: String) {
        val end = CountDownLatch(1)
        // Sized to the number of chunks: with "今天" and "天气很好" it reaches zero after two non-empty
        // interim results, and any extra interim results change nothing.
        val heard = CountDownLatch(text.size)
        engine.callback(object : IRecognitionCallback {
            override fun onBeginSpeech(session: Int) = show("$name begin speech $session")
            override fun onEndSpeech(session: Int) = show("$name end speech $session")
            override fun onInterimResult(result: InterimRecognizeResult) {
                show("$name interim: ${result.text}")
                // Empty interim texts are not counted, so the wait below ends only once the
                // service has answered with words.
                if (!result.text.isNullOrEmpty()) heard.countDown()
            }
            override fun onResult(result: RecognitionResult) = show("$name result: ${result.text}")
            override fun onVolume(session: Int, volume: Int) = show("$name volume $volume")
            // Either an error or a finish releases the end latch, so a failed session does not
            // hold the example for the full timeout.
            override fun onError(session: Int, code: Int) { show("$name error $code"); end.countDown() }
            override fun onFinished(session: Int) { show("$name finished $session"); end.countDown() }
        })
        // Session 1 in mode 0, the mode the short-mode recognition test uses, with no VAD config
        // and no file path.
        engine.startRecognition(RecognizeConfig(1, 0, Language(langId), null, null))
        text.forEach { engine.writeAudio(it.toByteArray()) }
        // Stopping only after the interim results arrive, or after 15 s, gives the service time to
        // answer each chunk before the session ends.
        heard.await(15, TimeUnit.SECONDS)
        engine.stopRecognition()
        // The await result is ignored, so a session that never ends only delays the next step.
        end.await(15, TimeUnit.SECONDS)
    }

    private fun synthesize(text: String) {
        val end = CountDownLatch(1)
        // Sums the PCM bytes over every onPCMAudio call, and the total is printed once synthesis
        // finishes.
        var size = 0
        // callback and ttsAudioCallback each return the engine, which lets startSynthesis chain
        // onto the same instance.
        IflytekWSSynthesis(context).callback(object : ISynthesisCallback {
            override fun onStarted(session: Int) = show("synthesis started $session")
            override fun onPCMAudio(audio: ByteArray) { size += audio.size }
            override fun onError(session: Int, error: Int) { show("synthesis error $error"); end.countDown() }
            override fun onFinished() { show("synthesis finished, $size bytes of audio"); end.countDown() }
        }).ttsAudioCallback(object : ITTSAudioCallback {
            override fun onTTSAudio(session: Int, type: Int, path: String) = show("synthesis file: $path")
        }).startSynthesis(SynthesisData(1, Language(0), text, 1.0f))
        end.await(15, TimeUnit.SECONDS)
    }

    /**
     * langId and category are the numeric codes that EvalRequest carries. In run, 0 with 2 is a
     * Chinese sentence and 3 with 1 is an English word, as the evaluation tests map them.
     */
    private fun evaluate(langId: Int, category: Int, text: String, audio: String) {
        val end = CountDownLatch(1)
        val engine = IflytekEvaluate(context)
        engine.setCallback(object : IEvalCallback {
            override fun onCNResult(session: Int, r: EvalResultCN) { show("evaluate \"$text\" by \"$audio\": total ${r.totalScore}, " +
                "phone ${r.phoneScore}, tone ${r.toneScore}, fluency ${r.fluencyScore}, integrity ${r.integrityScore}"); end.countDown() }
            override fun onENResult(session: Int, r: EvalResultEN) { show("evaluate \"$text\" by \"$audio\": total ${r.totalScore}, " +
                "accuracy ${r.accuracyScore}, fluency ${r.fluencyScore}, integrity ${r.integrityScore}, standard ${r.standardScore}"); end.countDown() }
            override fun onError(session: Int, error: Int) { show("evaluate error $error"); end.countDown() }
        })
        // Group, grade and threshold keep their defaults, which the evaluation tests show mapping
        // to the fallback constants.
        engine.startEvaluate(EvalRequest().also { it.langId = langId; it.sessionId = 1; it.category = category; it.text = text })
        engine.pushAudio(audio.toByteArray())
        // The audio is pushed and the session stopped at once, and the single result comes back
        // later on the callback.
        engine.stopEvaluate()
        end.await(15, TimeUnit.SECONDS)
    }

    @Test
    fun run() {
        // Must come first: every engine below connects to this service.
        SpeechService.launch()
        recognize("recognition", IflytekWSRecognition(context), 0, "今天", "天气很好")
        // Language 3 is the English id in the tests, and its two chunks join into one phrase.
        recognize("intl recognition", IflytekIntlRecognition(context), 3, "good ", "morning")
        synthesize("欢迎使用")
        evaluate(0, 2, "今天天气很好", "今天天气很好")
        evaluate(3, 1, "apple", "apple")
        // Heard and realtime recognition reach their own endpoint on the same service.
        recognize("heard recognition", IflytekHeardRecognition(context), 0, "你好", "世界")
        recognize("realtime recognition", IflytekRTRecognition(context), 0, "你好", "世界")
        // The same signed URL the recognizers use: the common URL signed with the host's key and
        // secret, as HelperTest checks.
        val url = Helper.getAuthUrl(Helper.commonUrl, Helper.getApiKey(context), Helper.getApiSecret(context))
        // The WebSocket client needs a WebSocket scheme, so https becomes wss. The custom draft
        // adds the given Origin to the opening handshake.
        val client = object : WebSocketClient(URI(url.replace("https://", "wss://")), DraftWithOrigin("https://origin.example")) {
            // Every handler is empty because only the handshake matters here.
            override fun onOpen(handshake: ServerHandshake) {}
            override fun onMessage(message: String) {}
            override fun onClose(code: Int, reason: String, remote: Boolean) {}
            override fun onError(ex: Exception) {}
        }
        // Waits up to 10 s for the handshake. The result is ignored, and the closing print shows
        // what arrived.
        client.connectBlocking(10, TimeUnit.SECONDS)
        client.close()
        // The last session SpeechService recorded is this client's, since it connected last.
        // last() throws if no session was recorded.
        show("Origin the service received: ${SpeechService.SESSIONS.last().origin}")
    }
}
