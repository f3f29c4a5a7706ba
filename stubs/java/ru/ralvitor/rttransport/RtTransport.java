package ru.ralvitor.rttransport;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.tech.IsoDep;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the vendor's PC/SC transport for USB and NFC readers (ru.ralvitor.rttransport,
 * which cannot be had here). It keeps its observers and, while initialized, tells them each time
 * the token is plugged in or pulled out after they registered, with the reader's name; an NFC tag
 * intent counts as the token tapped over NFC (reader "NFC"). Plugging in and pulling out is the
 * device's own act: TokenDevice does it.
 */
public class RtTransport {

    /** Told of readers (with their token) that appear and go. */
    public interface PcscReaderObserver {
        void onReaderAdded(PcscReader reader);

        void onReaderRemoved(PcscReader reader);
    }

    /** A reader with the token in it. */
    public static class PcscReader {
        public final String name;

        public PcscReader(String name) {
            this.name = name;
        }
    }

    private final List<PcscReaderObserver> observers = new CopyOnWriteArrayList<>();
    private volatile boolean initialized;

    public boolean initialize(Context context) {
        initialized = true;
        return true;
    }

    public boolean finalize(Context context) {
        initialized = false;
        return true;
    }

    public boolean addPcscReaderObserver(PcscReaderObserver observer) {
        return observers.add(observer);
    }

    void readerAdded(String name) {
        for (PcscReaderObserver observer : observers) {
            if (initialized) observer.onReaderAdded(new PcscReader(name));
        }
    }

    void readerRemoved(String name) {
        for (PcscReaderObserver observer : observers) {
            if (initialized) observer.onReaderRemoved(new PcscReader(name));
        }
    }

    public IntentFilter[] getNfcIntentFilters() {
        return new IntentFilter[] {new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED)};
    }

    public String[][] getNfcTagTechLists() {
        return new String[][] {{IsoDep.class.getName()}};
    }

    /** Sends the activity the NFC tag intents while it is in front; false without an NFC adapter. */
    public boolean enableNfcForegroundDispatch(Activity activity) {
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(activity);
        if (adapter == null) return false;
        Intent intent = new Intent(activity, activity.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(activity, 0, intent, PendingIntent.FLAG_MUTABLE);
        adapter.enableForegroundDispatch(activity, pendingIntent, getNfcIntentFilters(), getNfcTagTechLists());
        return true;
    }

    public boolean disableNfcForegroundDispatch(Activity activity) {
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(activity);
        if (adapter == null) return false;
        adapter.disableForegroundDispatch(activity);
        return true;
    }

    /** An NFC tag intent puts the token on the reader "NFC"; any other intent is not handled. */
    public boolean handleNfcIntent(Intent intent) {
        String action = intent == null ? null : intent.getAction();
        if (!NfcAdapter.ACTION_TECH_DISCOVERED.equals(action) && !NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)
                && !NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {
            return false;
        }
        TokenDevice.plugIn(TokenDevice.NFC_READER);
        return true;
    }
}
