/*
 * Checked exception for a failed PKCS#11 return code; the code is kept for callers to read.
 */
package com.e1c.edmsrutoken.pkcs11utils;

import com.e1c.edms.Pcks11Error;

/**
 * A PKCS#11 call that did not return CKR_OK: carries its CKR code, and its message names it.
 */
public class Pkcs11Exception extends Exception {

    private final long code;

    public Pkcs11Exception(final long code) {
        // The message is the code's name followed by its lowercase hex value, for example "...
        // (0x60)" for a code of 96.
        super(Pcks11Error.getErrorName(code) + " (0x" + Long.toHexString(code) + ")");
        this.code = code;
    }

    public long getCode() {
        return code;
    }
}
