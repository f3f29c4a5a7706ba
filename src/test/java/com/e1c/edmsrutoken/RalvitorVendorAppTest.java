/*
 * Activates Ralvitor with force_use_vendor_app and checks that a Sign made while the token is out
 * is queued and answered only when the token returns. The waiting happens on a thread of the
 * backend's own, so the test polls the log with sleeps instead of idling the main looper. Order
 * matters: certificates are listed while the token is in, the token is pulled out, the test waits
 * for the queue pass that logs processPendingOperations, and only then queues Sign and plugs the
 * token back in.
 */
package com.e1c.edmsrutoken;

import static com.e1c.edmsrutoken.RalvitorTest.PIN;
import static com.e1c.edmsrutoken.RalvitorTest.meta;
import static com.e1c.edmsrutoken.RalvitorTest.receipts;
import static com.e1c.edmsrutoken.RalvitorTest.settings;
import static com.e1c.edmsrutoken.RalvitorTest.token;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import ru.ralvitor.rttransport.TokenDevice;

/**
 * The ralvitor backend in vendor-app mode, in a JVM of its own (the mode is chosen once a process):
 * a thread waits in C_WaitForSlotEvent and runs the queued operations when the token comes.
 */
@RunWith(RobolectricTestRunner.class)
public class RalvitorVendorAppTest {

    @Test
    public void queuedOperationRunsWhenTheTokenIsPluggedIn() throws Exception {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        Ralvitor ralvitor = new Ralvitor(controller.get(), 0);
        // The option in the activation JSON selects vendor-app mode; activation still answers code
        // 0.
        assertEquals(0, new JSONObject(ralvitor.activate("{\"force_use_vendor_app\":true}")).getInt("code"));
        ralvitor.CertificatesList(meta("CertificatesList"), "{\"slot\":0}");
        String fingerprint = receipts().get(0).getJSONArray("certificates").getJSONObject(0).getString("fingerprint");

        ShadowLog.clear();
        TokenDevice.pullOut();
        // The pull is a slot event too: its queue pass must be over before Sign is queued.
        for (int wait = 0; !logged("processPendingOperations " + Ralvitor.BACKEND_NAME) && wait < 100; wait++) {
            Thread.sleep(50);
        }
        ralvitor.Sign(meta("Sign"), settings(token("fingerprint", fingerprint), ",\"sign_type\":\"cms\""), PIN,
                "Hello, token".getBytes(StandardCharsets.UTF_8));
        // Sign writes no receipt while the token is out.
        assertTrue(receipts().isEmpty());

        TokenDevice.plugIn(TokenDevice.USB_READER);
        List<JSONObject> sent = receipts();
        // The receipt comes from the waiting thread, so the test polls for up to about five
        // seconds instead of reading the log once.
        for (int wait = 0; sent.isEmpty() && wait < 100; wait++) {
            Thread.sleep(50);
            sent = receipts();
        }
        assertEquals("Sign", sent.get(0).getString("operation"));
        assertTrue(sent.get(0).getJSONObject("sections").has("sign"));
        // Ends the activity's life cycle once the result has been checked.
        controller.pause().stop().destroy();
    }

    /**
     * Needs an exact match of the whole message, not a prefix.
     */
    private static boolean logged(String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PLogger")) {
            if (item.msg.equals(message)) return true;
        }
        return false;
    }
}
