/*
 * Only keeps the given context's application context.
 */
package ru.ralvitor.rtpcsc;

import android.content.Context;

/**
 * Stand-in for the vendor's PC/SC client of its integration app (ru.ralvitor.rtpcsc, which cannot
 * be had here): it keeps the application context; the token is then reached through the PKCS#11
 * library alone.
 */
public final class RtPcsc {
    private static volatile Context appContext;

    private RtPcsc() {}

    public static void setAppContext(Context context) {
        appContext = context.getApplicationContext();
    }
}
