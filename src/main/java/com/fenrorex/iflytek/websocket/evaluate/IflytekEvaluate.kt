/*
 * Adapts EvaluateImpl to the IEvaluate interface and passes each call straight through, using the
 * context given at construction.
 */
package com.fenrorex.iflytek.websocket.evaluate

import android.content.Context
import com.fenrorex.universal.eval.EvalRequest
import com.fenrorex.universal.eval.IEvalCallback
import com.fenrorex.universal.eval.IEvaluate

class IflytekEvaluate(private val context: Context) : IEvaluate {

    private val evaluate = EvaluateImpl()


    override fun startEvaluate(request: EvalRequest) {
        evaluate.startEval(context,request)
    }

    override fun stopEvaluate() {
        evaluate.stopEval()
    }

    override fun setCallback(callback: IEvalCallback?) {
        evaluate.setCallback(callback)
    }

    override fun pushAudio(audio: ByteArray) {
        evaluate.pushAudio(audio)
    }

    /**
     * File input is ignored, so only audio supplied through pushAudio is evaluated.
     */
    override fun pushFile(filePath: String) {
        //do nothing
    }

    /**
     * Only stops the current evaluation and keeps the EvaluateImpl, so startEvaluate can still
     * begin another session afterwards.
     */
    override fun destroy() {
        evaluate.stopEval()
    }

}
