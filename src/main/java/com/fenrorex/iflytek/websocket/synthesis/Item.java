/*
 * Holds one item's synthesis and playback state: audio pieces received, pieces played, whether
 * synthesis ended, and a validity flag. All fields start at zero, false, or valid.
 */
package com.fenrorex.iflytek.websocket.synthesis;

public class Item {
    private int audioCount = 0;
    private boolean isSynthesisEnd = false;
    private int playCount = 0;
    private boolean isValid = true;

    public int getAudioCount() {
        return audioCount;
    }

    public void setAudioCount(int audioCount) {
        this.audioCount = audioCount;
    }

    public boolean isSynthesisEnd() {
        return isSynthesisEnd;
    }

    public void setSynthesisEnd(boolean synthesisEnd) {
        isSynthesisEnd = synthesisEnd;
    }

    public int getPlayCount() {
        return playCount;
    }

    public void setPlayCount(int playCount) {
        this.playCount = playCount;
    }

    public boolean isValid() {
        return isValid;
    }

    public void setValid(boolean valid) {
        isValid = valid;
    }

    /**
     * Both tests are needed, because equal counts alone can occur mid-synthesis: 3 received and 3
     * played, with the end flag still false, is not finished.
     */
    public boolean isFinished() {
        return isSynthesisEnd && audioCount == playCount;
    }
}
