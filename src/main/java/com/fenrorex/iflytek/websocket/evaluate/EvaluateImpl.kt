/*
 * Runs one speech evaluation at a time over a WSChannel, turning the integer options of an
 * EvalRequest into the string codes held in Config. startEval stops the current channel, builds a
 * new one and starts it, and pushAudio and stopEval then act on that latest channel. Results and
 * errors come back through a fixed relay callback that forwards to whichever IEvalCallback is set
 * at that moment. setCallback can therefore be called before or after starting.
 */
package com.fenrorex.iflytek.websocket.evaluate

import android.content.Context
import com.fenrorex.universal.entity.eval.EvalResultCN
import com.fenrorex.universal.entity.eval.EvalResultEN
import com.fenrorex.universal.eval.EvalRequest
import com.fenrorex.universal.eval.IEvalCallback

class EvaluateImpl {

    /**
     * Stays null until the first startEval. After that it holds the most recent channel, because
     * stopEval does not clear it.
     */
    private var channel: WSChannel? = null

    private var iCallback: IEvalCallback? = null

    /**
     * Each channel gets this relay instead of iCallback itself, so a later setCallback, including
     * one with null, reaches a session that is already running.
     */
    private val callback = object : IEvalCallback {
        override fun onCNResult(session: Int, result: EvalResultCN) {
            iCallback?.onCNResult(session, result)
        }

        override fun onENResult(session: Int, result: EvalResultEN) {
            iCallback?.onENResult(session, result)
        }

        override fun onError(session: Int, error: Int) {
            iCallback?.onError(session,error)
        }
    }

    fun startEval(context: Context, request: EvalRequest) {
        // The previous channel is stopped before it is replaced.
        stopEval()
        val config = Config(
                request.langId,
                request.sessionId,
                request.text,
                toCategory(request.category),
                toGroup(request.group),
                toThreshold(request.threshold),
                toGrade(request.grade))
        channel = WSChannel(context, config)
        channel?.iCallback = callback
        channel?.startRecognize()
    }

    fun stopEval() {
        channel?.stopRecognize()
    }

    fun pushAudio(audio: ByteArray) {
        channel?.pushAudio(audio)
    }

    fun setCallback(callback: IEvalCallback?) {
        iCallback = callback
    }

    /**
     * Indices out of range fall back to a default. For example, threshold 5 gives easy. toGrade,
     * toGroup and toCategory work the same way.
     */
    private fun toThreshold(threshold: Int): String {
        return when (threshold) {
            0 -> EvalConstants.THRESHOLD_EASY
            1 -> EvalConstants.THRESHOLD_COMMON
            2 -> EvalConstants.THRESHOLD_HARD
            else -> EvalConstants.THRESHOLD_EASY
        }
    }

    private fun toGrade(grade: Int): String{
        return when(grade){
            0 -> EvalConstants.GRADE_JUNIOR
            1 -> EvalConstants.GRADE_MIDDLE
            2 -> EvalConstants.GRADE_SENIOR
            else -> EvalConstants.GRADE_JUNIOR
        }
    }

    private fun toGroup(group: Int): String{
        return when(group){
            0 -> EvalConstants.GROUP_ADULT
            1 -> EvalConstants.GROUP_YOUTH
            2 -> EvalConstants.GROUP_PUPIL
            else -> EvalConstants.GROUP_ADULT
        }
    }

    private fun toCategory(category: Int): String{
        return when(category){
            0 -> EvalConstants.CATEGORY_SYLLABLE
            1 -> EvalConstants.CATEGORY_WORD
            2 -> EvalConstants.CATEGORY_SENTENCE
            3 -> EvalConstants.CATEGORY_CHAPTER
            else -> EvalConstants.CATEGORY_SENTENCE
        }
    }
}
