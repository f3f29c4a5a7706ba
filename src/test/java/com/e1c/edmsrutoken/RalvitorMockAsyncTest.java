package com.e1c.edmsrutoken;

import static com.e1c.edmsrutoken.RalvitorTest.meta;
import static com.e1c.edmsrutoken.RalvitorTest.receipts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.widget.TextView;

import com.e1c.edms.GifView;
import com.e1c.edms.R;
import com.e1c.edms.RalviTorLifeCycle;
import com.e1c.edms.Utility;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNfcAdapter;

import ru.ralvitor.rttransport.TokenDevice;

/** The asynchronous mock backend and the operation screen that it starts. */
@RunWith(RobolectricTestRunner.class)
public class RalvitorMockAsyncTest {
    private static final String SLOTS = "{\"token_preset\":\"true\"}";
    private static final String ERROR = "Ошибка во время выполнения операции";

    private Activity host;
    private RalvitorMockAsync backend;

    @Before
    public void create() {
        host = Robolectric.buildActivity(Activity.class).setup().get();
        backend = new RalvitorMockAsync(host, 0);
        ShadowLog.clear();
    }

    /** Lets every screen of the test end before the token is back in the USB reader. */
    @After
    public void endScreens() {
        pass(2000);
        TokenDevice.plugIn(TokenDevice.USB_READER);
    }

    /** The screen that the last call asked for, started as the system starts it. */
    private ActivityController<RalviTorLifeCycle> screen() {
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(RalviTorLifeCycle.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(RalviTorLifeCycle.class, intent).setup();
    }

    private static void pass(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static int image(Activity screen) {
        return ((GifView) screen.findViewById(R.id.imageview)).getGIFResource();
    }

    private static boolean logged(String text) {
        return ShadowLog.getLogsForTag("PLogger").stream().anyMatch(item -> item.msg.contains(text));
    }

    @Test
    public void operationRunsWhenTheSimulatedDeviceConnects() throws Exception {
        backend.Sign(meta("Sign"), "{\"slot\":0,\"sign_type\":\"cms\",\"certificates\":[{\"type\":\"token\","
                + "\"value_type\":\"serial\",\"value\":\"12345\"}]}", "1234", "data".getBytes());
        RalviTorLifeCycle screen = screen().get();
        assertEquals(R.drawable.state_0, image(screen));
        GifView gif = screen.findViewById(R.id.imageview);
        gif.draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
        pass(1000);
        assertEquals("Подключено: TestToken", text(screen, R.id.label));
        // The working state's image is drawn anew.
        assertTrue(gif.isDirty());
        pass(300);
        JSONObject receipt = receipts().get(0);
        assertEquals("Sign", receipt.getString("operation"));
        assertEquals(-1, receipt.getInt("code"));
        assertEquals("Операция завершена", text(screen, R.id.conentoperation));
        assertEquals(R.drawable.state_3, image(screen));
        assertFalse(screen.isFinishing());
        pass(500);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void eachOperationReachesItsRequestMethod() throws Exception {
        backend.VerifySign(meta("VerifySign"), "{\"slot\":0}", "c2ln", "data".getBytes());
        screen();
        backend.Decrypt(meta("Decrypt"), "{\"slot\":0}", "ZW5j", "1234");
        screen();
        pass(1300);
        assertEquals("VerifySign", receipts().get(0).getString("operation"));
        assertEquals("123", receipts().get(1).getJSONObject("sections").getJSONArray("decrypted").getJSONObject(0)
                .getString("data"));
    }

    @Test
    public void cancelControlAndBackEndTheScreenWith105() {
        for (int i = 0; i < 2; i++) {
            backend.SlotsList(meta("SlotsList"), SLOTS);
            RalviTorLifeCycle screen = screen().get();
            if (i == 0) screen.findViewById(R.id.imageButton3).performClick();
            else screen.onBackPressed();
            assertEquals(ERROR, text(screen, R.id.conentoperation));
            assertEquals(R.drawable.state_2, image(screen));
            pass(500);
            assertTrue(screen.isFinishing());
        }
        assertTrue(logged("SetMessage: Пользователь отменил операцию:" + ERROR));
    }

    @Test
    public void noOperationWithinTheTimeoutEndsWith99() {
        Utility.performAsyncOperation(host, 0, 1, RalviTorLifeCycle.class, "no device", meta("SlotsList"), SLOTS,
                "", "", new byte[0]);
        RalviTorLifeCycle screen = screen().get();
        pass(1000);
        assertEquals(ERROR, text(screen, R.id.conentoperation));
        assertTrue(logged("SetMessage: Время ожидания истекло:" + ERROR));
    }

    @Test
    public void unknownOperationEndsWithCode2() {
        backend.SlotsList("{\"operation\":\"Format\",\"operationId\":\"9\"}", SLOTS);
        RalviTorLifeCycle screen = screen().get();
        pass(1300);
        assertEquals(ERROR, text(screen, R.id.conentoperation));
        assertTrue(logged("SetMessage: Операция не поддерживается:" + ERROR));
    }

    @Test
    public void readersAddedAndRemovedThroughTheTransport() throws Exception {
        TokenDevice.pullOut();
        backend.SlotsList(meta("SlotsList"), SLOTS);
        RalviTorLifeCycle added = screen().get();
        TokenDevice.plugIn(TokenDevice.USB_READER);
        assertEquals("Подключено: " + TokenDevice.USB_READER, text(added, R.id.label));
        pass(300);
        assertEquals("SlotsList", receipts().get(0).getString("operation"));

        Utility.performAsyncOperation(host, 0, 1, RalviTorLifeCycle.class, RalvitorMockAsync.BACKEND_NAME,
                meta("SlotsList"), SLOTS, "", "", new byte[0]);
        RalviTorLifeCycle removed = screen().get();
        Thread.sleep(1100);
        TokenDevice.pullOut();
        assertEquals("", text(removed, R.id.label));
        assertTrue(logged("SetMessage: Время операции истекло:" + ERROR));
    }

    @Test
    public void nfcIntentReachesTheTransport() {
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(host.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        TokenDevice.pullOut();
        backend.SlotsList(meta("SlotsList"), SLOTS);
        ActivityController<RalviTorLifeCycle> screen = screen();
        screen.newIntent(new Intent(NfcAdapter.ACTION_TECH_DISCOVERED));
        assertEquals("Подключено: " + TokenDevice.NFC_READER, text(screen.get(), R.id.label));
    }
}
