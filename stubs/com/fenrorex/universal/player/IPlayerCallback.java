package com.fenrorex.universal.player;

/**
 * Stand-in for the host's player callback, called for each chunk.
 */
public interface IPlayerCallback {
    void onPlayerStarted(int sessionId);

    void onPlayerFinished(int sessionId);

    void onPlayerFailure(int sessionId, int error);
}
