/*
 * Fixed error codes, each pairing a numeric code with an English title; the constructor sets both
 * and afterwards they are only read, through code() and title().
 */
package com.e1c.edms;

/** Error codes of the backends' receipts. */
public enum Error {
    ActivityNotSet(100, "Activity is not set"),
    /** The user cancelled the operation, in the waiting dialog or on the operation screen. */
    UserDismissOperation(105, "User dismissed the operation");

    private final long code;
    private final String title;

    Error(long code, String title) {
        this.code = code;
        this.title = title;
    }

    public long code() {
        return code;
    }

    public String title() {
        return title;
    }
}
