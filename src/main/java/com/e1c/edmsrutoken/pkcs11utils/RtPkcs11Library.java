/*
 * Loads the rtpkcs11ecp native library once through JNA and hands the same lazily created instance
 * to every caller.
 */
package com.e1c.edmsrutoken.pkcs11utils;

import com.sun.jna.Native;

import ru.rutoken.pkcs11jna.RtPkcs11;

public class RtPkcs11Library {

    private static volatile RtPkcs11 instance;

    public static RtPkcs11 getInstance() {
        // Double-checked locking: the volatile field is read once outside the lock and rechecked
        // inside, so only one thread runs Native.load.
        RtPkcs11 localInstance = instance;
        if (localInstance == null) {
            synchronized (RtPkcs11Library.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = Native.load("rtpkcs11ecp", RtPkcs11.class);
                }
            }
        }
        return localInstance;
    }
}
