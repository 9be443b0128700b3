package com.fenrorex.universal.entity.eval;

/**
 * Stand-in for the host's English evaluation result: the scores of the service's XML.
 */
public class EvalResultEN {
    public float totalScore;
    public float accuracyScore;
    public float fluencyScore;
    public float integrityScore;
    public float standardScore;
}
