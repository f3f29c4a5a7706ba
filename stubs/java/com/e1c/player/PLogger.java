/*
 * Logs messages at info, tag PLogger.
 */
package com.e1c.player;

import android.util.Log;

/**
 * Stand-in for the host platform's logger (com.e1c.player, which the host ships and which cannot
 * be had here): writes each line to android.util.Log.
 */
public class PLogger {
    public static final String TAG = "PLogger";

    public static void write(String message) {
        Log.i(TAG, message);
    }
}
