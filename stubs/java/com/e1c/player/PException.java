/*
 * Checked exception with a code and an extended code, both 0 unless given.
 */
package com.e1c.player;

/**
 * Stand-in for the host platform's exception (com.e1c.player, which the host ships and which
 * cannot be had here): a checked exception with a code, an optional extended code and a message.
 */
public class PException extends Exception {
    private final long code;
    private final long extCode;

    public PException() {
        this(0, "");
    }

    public PException(long code, String message) {
        this(code, 0, message);
    }

    public PException(long code, long extCode, String message) {
        super(message);
        this.code = code;
        this.extCode = extCode;
    }

    public long getCode() {
        return code;
    }

    public long getExtCode() {
        return extCode;
    }
}
