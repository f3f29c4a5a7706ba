package ru.ralvitor.rttransport;

import com.sun.jna.Library;
import com.sun.jna.Native;

import ru.ralvitor.rtpcscbridge.RtPcscBridge;

/**
 * Part of the stand-in for the vendor's transport and the token: the device's own act of plugging
 * the token in or pulling it out, offered to the examples and tests. It sets the token's presence
 * in the stand-in PKCS#11 library (librtpkcs11ecp) and tells the transport's observers.
 */
public final class TokenDevice {
    public static final String USB_READER = "USB token reader";
    public static final String NFC_READER = "NFC";

    private interface Device extends Library {
        void stub_token_set_present(int present);
    }

    private static Device device;
    /** The token is in the USB reader at start. */
    private static String reader = USB_READER;

    private TokenDevice() {}

    private static synchronized Device device() {
        if (device == null) device = Native.load("rtpkcs11ecp", Device.class);
        return device;
    }

    public static void plugIn(String readerName) {
        synchronized (TokenDevice.class) {
            if (reader != null) return;
            reader = readerName;
            device().stub_token_set_present(1);
        }
        RtPcscBridge.getTransport().readerAdded(readerName);
    }

    public static void pullOut() {
        String removed;
        synchronized (TokenDevice.class) {
            removed = reader;
            reader = null;
            device().stub_token_set_present(0);
        }
        if (removed != null) RtPcscBridge.getTransport().readerRemoved(removed);
    }
}
