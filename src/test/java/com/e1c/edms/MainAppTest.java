package com.e1c.edms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.util.Base64;

import androidx.lifecycle.MutableLiveData;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** MainApp's calls as the host makes them: an object built with an activity and a call object of 0. */
@RunWith(RobolectricTestRunner.class)
public class MainAppTest {
    private Activity activity;
    private MainApp app;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        app = new MainApp(activity, 0);
    }

    @Test
    public void testZipRoundTripKeepsNamesAndContents() throws Exception {
        JSONObject files = new JSONObject()
                .put("dir/a.txt", Base64.encodeToString("alpha".getBytes(), Base64.NO_WRAP))
                .put("b.bin", Base64.encodeToString(new byte[] {0, 1, 2, (byte) 255}, Base64.NO_WRAP));
        byte[] zip = app.CompressZip(files.toString(), 9);
        assertEquals(files.toString(), new JSONObject(app.Unzip(zip)).toString());
    }

    @Test
    public void testZipRejectsBadLevelAndBadBytes() {
        assertEquals(0, app.CompressZip("{\"a.txt\": \"MTIz\"}", 10).length);
        assertEquals("", app.Unzip("no zip here".getBytes()));
    }

    @Test
    public void testSha256RsaSignaturesVerify() throws Exception {
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        String pem = "-----BEGIN PRIVATE KEY-----\n"
                + Base64.encodeToString(keys.getPrivate().getEncoded(), Base64.DEFAULT)
                + "-----END PRIVATE KEY-----\n";
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(keys.getPublic());
        verifier.update("text to sign".getBytes());
        assertTrue(verifier.verify(app.sha256rsa(pem, "text to sign")));

        byte[] data = {1, 2, 3};
        verifier.initVerify(keys.getPublic());
        verifier.update(data);
        assertTrue(verifier.verify(app.sha256rsabinary(keys.getPrivate().getEncoded(), data)));

        assertEquals(0, app.sha256rsa("-----BEGIN PRIVATE KEY-----\n!!!\n-----END PRIVATE KEY-----", "x").length);
        assertEquals(0, app.sha256rsabinary(new byte[] {1, 2}, data).length);
    }

    @Test
    public void testEnvironmentIsJson() throws Exception {
        JSONObject environment = new JSONObject(app.GetEnvironment());
        assertEquals(System.getProperty("java.home"), environment.getString("JavaHome"));
    }

    @Test
    public void testTempFilesAndApplications() {
        File temp = new File(app.CreateFileTemp());
        assertTrue(temp.isFile());
        assertEquals(activity.getCacheDir(), temp.getParentFile());
        app.DeleteFileTemp(temp.getPath());
        assertEquals("", new MainApp(null, 0).CreateFileTemp());

        assertTrue(app.AllApplication().contains("\ncom.e1c.edms"));
    }

    @Test
    public void testNativePartsFailSoftlyWithoutNativeSide() {
        app.show();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(app.IsLoad);
        app.run();
        assertFalse(app.IsLoad);

        assertFalse(app.RalvitorTest().isEmpty());
        assertTrue(ShadowLog.getLogsForTag("edms_object").stream()
                .anyMatch(log -> log.msg.startsWith("Error load edms")));
    }

    @Test
    public void testTokenCallsAnswerAnErrorEventAlsoAfterTheSelfTest() throws Exception {
        MutableLiveData<String> events = new MutableLiveData<>();
        app.liveData = events;
        app.Token();
        for (int i = 0; i < 100 && events.getValue() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(new JSONObject(events.getValue()).getBoolean("isError"));

        // With a call object the event goes to the host's native hook, which is not here.
        List<Throwable> failures = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, failure) -> failures.add(failure));
        try {
            MainApp hosted = new MainApp(activity, 1);
            hosted.RalvitorTest();
            hosted.Certificates();
            for (int i = 0; i < 100 && failures.isEmpty(); i++) Thread.sleep(50);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        assertFalse(failures.isEmpty());
        assertTrue(failures.get(0) instanceof UnsatisfiedLinkError);
        assertTrue(failures.get(0).getMessage().contains("OnEvent"));
    }

    @Test
    public void testFormAboutShowsLabelAndVersion() {
        assertEquals("", app.OpenFormAbout());
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("EDMS 1C", shadowOf(dialog).getTitle().toString());
        assertEquals("Version 1.0", shadowOf(dialog).getMessage().toString());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }
}
