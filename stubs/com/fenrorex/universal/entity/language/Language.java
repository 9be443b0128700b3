package com.fenrorex.universal.entity.language;

/**
 * Stand-in for the host's language entry.
 */
public class Language {
    public final int id;

    public Language(int id) {
        this.id = id;
    }
}
