package com.fenrorex.universal.utils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Stand-in for the host's file helper.
 */
public final class FileUtils {
    private FileUtils() {
    }

    /** The file's bytes, or null when it can't be read. */
    public static byte[] fileToBytes(String path) {
        try {
            return Files.readAllBytes(Paths.get(path));
        } catch (IOException e) {
            return null;
        }
    }
}
