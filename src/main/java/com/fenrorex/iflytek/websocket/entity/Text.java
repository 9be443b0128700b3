package com.fenrorex.iflytek.websocket.entity;

/**
 * One result segment: its index sn, how it applies (pgs "apd" appends, "rpl" replaces the segments
 * in rg[0]..rg[1]), its words joined, and whether a later segment has replaced it.
 */
public class Text {
    private final int sn;
    private final String pgs;
    private final int[] rg;
    private final String text;
    private boolean deleted = false;

    public Text(int sn, String pgs, int[] rg, String text) {
        this.sn = sn;
        this.pgs = pgs;
        this.rg = rg;
        this.text = text;
    }

    public int getSn() {
        return sn;
    }

    public String getPgs() {
        return pgs;
    }

    public int[] getRg() {
        return rg;
    }

    public String getText() {
        return text;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }
}
