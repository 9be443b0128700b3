package com.fenrorex.universal.common;

import java.io.File;

/**
 * Stand-in for the host's constants.
 */
public final class Constant {
    /** Where synthesis saves its audio: a writable file under the temporary folder. */
    public static final String PATH_SYNTHESIS_AUDIO =
            System.getProperty("java.io.tmpdir") + File.separator + "synthesis" + File.separator + "audio.pcm";

    private Constant() {
    }
}
