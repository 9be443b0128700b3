package com.fenrorex.universal.player;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Stand-in for the host's PCM player: plays queued 16 kHz mono 16-bit chunks in order on its own
 * thread through AudioTrack, each taking its play time. stopPlay drops what is queued and playing;
 * the player goes on taking audio.
 */
public class PCMPlayer {
    private static final int RATE = 16000;
    private static final int PIECE = 3200;

    private final LinkedBlockingQueue<AudioData> queue = new LinkedBlockingQueue<>();
    private volatile IPlayerCallback callback;
    private volatile int generation;
    private Thread thread;
    private AudioTrack track;

    public void callback(IPlayerCallback callback) {
        this.callback = callback;
    }

    public synchronized void startPlay() {
        if (thread == null) {
            thread = new Thread(this::loop, "pcm-player");
            thread.setDaemon(true);
            thread.start();
        }
    }

    public void stopPlay() {
        generation++;
        queue.clear();
    }

    public void writeAudio(AudioData data) {
        queue.offer(data);
    }

    private void loop() {
        try {
            while (true) {
                AudioData data = queue.take();
                int result = play(data, generation);
                if (result < 0) {
                    callback.onPlayerFailure(data.sessionId, result);
                } else if (result == 0) {
                    callback.onPlayerFinished(data.sessionId);
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** 0 when played whole, 1 when stopped, an AudioTrack error code when it failed. */
    private int play(AudioData data, int gen) throws InterruptedException {
        if (track == null) {
            int size = AudioTrack.getMinBufferSize(RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
            track = new AudioTrack(AudioManager.STREAM_MUSIC, RATE, AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(size, PIECE), AudioTrack.MODE_STREAM);
            if (track.getState() != AudioTrack.STATE_INITIALIZED) {
                track.release();
                track = null;
                return AudioTrack.ERROR;
            }
            track.play();
        }
        callback.onPlayerStarted(data.sessionId);
        for (int off = 0; off < data.audio.length; off += PIECE) {
            if (gen != generation) {
                track.flush();
                return 1;
            }
            int len = Math.min(PIECE, data.audio.length - off);
            int written = track.write(data.audio, off, len);
            if (written < 0) {
                return written;
            }
            Thread.sleep(len * 1000L / (RATE * 2));
        }
        return 0;
    }
}
