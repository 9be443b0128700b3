package com.fenrorex.universal.entity.eval;

/**
 * Stand-in for the host's Chinese evaluation result: the scores of the service's XML.
 */
public class EvalResultCN {
    public float totalScore;
    public float phoneScore;
    public float toneScore;
    public float fluencyScore;
    public float integrityScore;
}
