package com.fenrorex.universal.eval;

/**
 * Stand-in for the host's evaluation request; category, group, threshold and grade are codes.
 */
public class EvalRequest {
    public int langId;
    public int sessionId;
    public String text;
    public int category;
    public int group;
    public int threshold;
    public int grade;
}
