package com.fenrorex.universal.thread;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the host's executors: one instance with a single-thread executor for recognition
 * and one for synthesis.
 */
public final class ExecutorManager {
    private static final ExecutorManager INSTANCE = new ExecutorManager();

    private final ThreadPoolExecutor recognitionThread = single();
    private final ThreadPoolExecutor synthesisThread = single();

    private ExecutorManager() {
    }

    public static ExecutorManager build() {
        return INSTANCE;
    }

    public ThreadPoolExecutor getRecognitionThread() {
        return recognitionThread;
    }

    public ThreadPoolExecutor getSynthesisThread() {
        return synthesisThread;
    }

    private static ThreadPoolExecutor single() {
        return new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>(), r -> {
            Thread t = new Thread(r);
            t.setDaemon(true);
            return t;
        });
    }
}
