package com.fenrorex.universal.eval;

import com.fenrorex.universal.entity.eval.EvalResultCN;
import com.fenrorex.universal.entity.eval.EvalResultEN;

/**
 * Stand-in for the host's evaluation callback.
 */
public interface IEvalCallback {
    void onCNResult(int session, EvalResultCN result);

    void onENResult(int session, EvalResultEN result);

    void onError(int session, int error);
}
