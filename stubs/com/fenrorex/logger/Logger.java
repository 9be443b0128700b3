package com.fenrorex.logger;

/**
 * Stand-in for the host's logger: prints to standard output.
 */
public final class Logger {
    private Logger() {
    }

    public static void i(String message) {
        System.out.println("I " + message);
    }

    public static void d(String message) {
        System.out.println("D " + message);
    }

    public static void w(String message) {
        System.out.println("W " + message);
    }
}
