/*
 * A recognition callback for tests that records every event, plus helpers for waiting. Callbacks
 * arrive on engine threads while the test thread reads, so each list is a CopyOnWriteArrayList.
 * finished and failed are one-shot latches: each opens on its first event and ignores later ones.
 * done and waitFor both give up after 15 s, and speech gives the byte chunks that SpeechService
 * reads back as text.
 */
package com.fenrorex.iflytek.websocket

import com.fenrorex.universal.speech.IRecognitionCallback
import com.fenrorex.universal.speech.InterimRecognizeResult
import com.fenrorex.universal.speech.RecognitionResult
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** The host's side of a recognition engine: records every callback. */
class RecognitionHost : IRecognitionCallback {
    val interim = CopyOnWriteArrayList<String>()
    val results = CopyOnWriteArrayList<String>()
    val errors = CopyOnWriteArrayList<Int>()
    val volumes = CopyOnWriteArrayList<Int>()
    /**
     * Counts down once, so it shows that at least one onFinished came, not how many.
     */
    val finished = CountDownLatch(1)
    val failed = CountDownLatch(1)

    /**
     * Begin and end of speech are not recorded.
     */
    override fun onBeginSpeech(session: Int) {}
    override fun onEndSpeech(session: Int) {}
    override fun onInterimResult(result: InterimRecognizeResult) { interim.add(result.text) }
    override fun onResult(result: RecognitionResult) { results.add(result.text) }
    override fun onVolume(session: Int, volume: Int) { volumes.add(volume) }
    override fun onError(session: Int, code: Int) { errors.add(code); failed.countDown() }
    override fun onFinished(session: Int) { finished.countDown() }
}

/**
 * Returns false on timeout instead of throwing, so callers wrap it in assertTrue.
 */
fun CountDownLatch.done(): Boolean = await(15, TimeUnit.SECONDS)

/** Waits up to 15 s for the condition to hold. */
fun waitFor(condition: () -> Boolean) {
    // Polls every 10 ms and returns quietly at the deadline, leaving the check to a later
    // assertion.
    val end = System.currentTimeMillis() + 15000
    while (!condition() && System.currentTimeMillis() < end) Thread.sleep(10)
}

/** Audio the stand-in service hears as this text. */
fun speech(text: String): ByteArray = text.toByteArray(Charsets.UTF_8)
