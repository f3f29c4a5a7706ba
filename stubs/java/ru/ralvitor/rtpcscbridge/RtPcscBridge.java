/*
 * Keeps the application context, reporting whether it is non-null, and returns one shared
 * transport.
 */
package ru.ralvitor.rtpcscbridge;

import android.content.Context;

import ru.ralvitor.rttransport.RtTransport;

/**
 * Stand-in for the vendor's PC/SC bridge (ru.ralvitor.rtpcscbridge, which cannot be had here): it
 * keeps the application context and hands out the one transport of the process.
 */
public final class RtPcscBridge {
    private static final RtTransport transport = new RtTransport();
    private static volatile Context appContext;

    private RtPcscBridge() {}

    /** The stand-in writes no transport logs of its own, so there is nothing to turn on. */
    public static void enableDebugLogs() {
    }

    public static boolean setAppContext(Context context) {
        appContext = context.getApplicationContext();
        return appContext != null;
    }

    public static RtTransport getTransport() {
        return transport;
    }
}
