/*
 * Exercises the real Ralvitor backend in bridge mode against the TokenDevice token under
 * Robolectric, calling it as the host does and reading each answer from the receipts logged under
 * the PLogger tag. Before each test a fresh activity is built, a backend is activated on it and
 * the log is cleared, so only that test's receipts are counted. Afterwards the token is plugged
 * back into the USB reader, because several tests pull it out through static TokenDevice calls.
 * The static helpers receipts, last, meta, settings, token and PIN are shared with the mock and
 * vendor-app tests.
 */
package com.e1c.edmsrutoken;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.util.Base64;

import com.e1c.edms.Utility;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.util.Arrays;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNfcAdapter;

import ru.ralvitor.rttransport.TokenDevice;

/** The ralvitor backend in bridge mode, called as the host calls it, on the stand-in token. */
@RunWith(RobolectricTestRunner.class)
public class RalvitorTest {
    /**
     * The PIN the token accepts for Sign and Decrypt; a wrong one such as 87654321 gets code 0xA0,
     * which is CKR_PIN_INCORRECT in PKCS#11.
     */
    static final String PIN = "12345678";
    private static final byte[] DATA = "Hello, token".getBytes(StandardCharsets.UTF_8);

    /**
     * Kept so the NFC test can drive the activity through pause, resume and destroy after
     * activation.
     */
    private ActivityController<Activity> controller;
    private Activity activity;
    private Ralvitor ralvitor;

    @Before
    public void activate() throws Exception {
        ralvitor = activated(false);
    }

    @After
    public void plugTokenBackIn() {
        // Runs after every test, so a test that ends with the token pulled out does not leave
        // later tests waiting for it.
        TokenDevice.plugIn(TokenDevice.USB_READER);
    }

    private Ralvitor activated(boolean nfc) throws Exception {
        // NFC hardware and the system feature are set before the activity is built, so the backend
        // sees NFC as present or absent when it activates.
        ShadowNfcAdapter.setNfcHardwareExists(nfc);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, nfc);
        controller = Robolectric.buildActivity(Activity.class).setup();
        activity = controller.get();
        Ralvitor backend = new Ralvitor(activity, 0);
        JSONObject receipt = new JSONObject(backend.activate("{}"));
        assertEquals(receipt.toString(), 0, receipt.getInt("code"));
        assertEquals("Initialize", receipt.getString("operation"));
        // Clears activation's own log lines, so receipts() and last() only see what the test calls
        // afterwards.
        ShadowLog.clear();
        return backend;
    }

    /** The receipts that Utility.SendReceipt has written since the last clear. */
    static List<JSONObject> receipts() throws Exception {
        // Idles the main looper first, so receipts posted to it are written before the log is
        // read; only PLogger lines that begin as a JSON object with a backend key count, and other
        // PLogger lines are skipped.
        shadowOf(Looper.getMainLooper()).idle();
        List<JSONObject> receipts = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PLogger")) {
            if (item.msg.startsWith("{\"backend\"")) receipts.add(new JSONObject(item.msg));
        }
        return receipts;
    }

    /**
     * With no receipt logged, get(-1) throws and fails the test.
     */
    static JSONObject last() throws Exception {
        List<JSONObject> receipts = receipts();
        return receipts.get(receipts.size() - 1);
    }

    /**
     * Every call in these tests carries the fixed operationId 9.
     */
    static String meta(String operation) {
        return "{\"operation\":\"" + operation + "\",\"operationId\":\"9\"}";
    }

    /**
     * more is appended raw, so it must start with a comma when it is not empty: for example, more
     * ",\"detached\":true" gives {"slot":0,"certificates":[...],"detached":true}.
     */
    static String settings(String certificates, String more) {
        return "{\"slot\":0,\"certificates\":" + certificates + more + "}";
    }

    /**
     * Built with JSONArray, so unlike the string-pasted settings the value is escaped; the result
     * is a one-element certificates array of type token.
     */
    static String token(String valueType, String value) throws Exception {
        return new JSONArray().put(new JSONObject().put("type", "token").put("value_type", valueType)
                .put("value", value)).toString();
    }

    /**
     * Takes the first certificate that CertificatesList reports on slot 0, which has a value,
     * serial and fingerprint for the later calls to select by.
     */
    private JSONObject certificate() throws Exception {
        ralvitor.CertificatesList(meta("CertificatesList"), "{\"slot\":0}");
        return last().getJSONArray("certificates").getJSONObject(0);
    }

    /**
     * Fails unless the Sign receipt has code -1, then returns the Base64 signature from the first
     * entry of its sign section.
     */
    private String sign(String signType, boolean detached, String certificates, String pin) throws Exception {
        ralvitor.Sign(meta("Sign"), settings(certificates, ",\"sign_type\":\"" + signType + "\",\"detached\":" + detached),
                pin, DATA);
        JSONObject receipt = last();
        assertEquals(receipt.toString(), -1, receipt.getInt("code"));
        return receipt.getJSONObject("sections").getJSONArray("sign").getJSONObject(0).getString("value");
    }

    private JSONObject verify(String signature, byte[] data) throws Exception {
        ralvitor.VerifySign(meta("VerifySign"), "{\"slot\":0,\"sign_type\":\"cms\"}", signature, data);
        return last().getJSONObject("sections").getJSONArray("verification").getJSONObject(0);
    }

    @Test
    public void activationAndAnObjectNotActivated() throws Exception {
        // The static activate succeeds, but a new instance stays "Ralvitor not ready" (code 1)
        // until its own activate returns code 0.
        assertTrue(Ralvitor.activate(activity, "{}"));
        Ralvitor other = new Ralvitor(activity, 0);
        other.SlotsList(meta("SlotsList"), "{\"token_preset\":\"true\"}");
        assertEquals(1, last().getInt("code"));
        assertEquals("Ralvitor not ready", last().getString("message"));

        assertEquals(0, new JSONObject(other.activate("{}")).getInt("code"));
    }

    @Test
    public void slotsInformationCertificatesAndCheck() throws Exception {
        // Slot 0 is listed whether token_preset is true or false.
        for (String present : new String[] {"true", "false"}) {
            ralvitor.SlotsList(meta("SlotsList"), "{\"token_preset\":\"" + present + "\"}");
            assertEquals("[0]", last().getJSONArray("slots").toString());
        }
        ralvitor.Information(meta("Information"), "{\"slot\":0}");
        JSONObject all = last().getJSONObject("sections").getJSONArray("information").getJSONObject(0);
        for (String topic : new String[] {"slot", "token", "mechanisms", "env"}) assertTrue(topic, all.has(topic));
        // Naming the mechs topic narrows the answer to the mechanisms key alone, where the whole
        // set of topics gives slot, token, mechanisms and env.
        ralvitor.Information(meta("Information"), "{\"slot\":0,\"topics\":[\"mechs\"]}");
        JSONObject mechs = last().getJSONObject("sections").getJSONArray("information").getJSONObject(0);
        assertEquals(1, mechs.length());
        assertEquals("CKM_GOSTR3410_256",
                mechs.getJSONObject("mechanisms").getJSONArray("mechanisms").getJSONObject(0).getString("name"));

        JSONObject certificate = certificate();
        assertEquals("GOSTR3410_2012_256", certificate.getString("sign_algorithm"));
        // The reported fingerprint is Utility.makeFingerprint applied to the DER bytes decoded
        // from the certificate's Base64 value.
        assertEquals(Utility.makeFingerprint(Base64.decode(certificate.getString("value"), Base64.DEFAULT)),
                certificate.getString("fingerprint"));

        String certificates = token("fingerprint", certificate.getString("fingerprint"));
        // The default check gives status 1; turning simplified_check off makes the whole call fail
        // with code 2, yet the object stays ready for later calls.
        ralvitor.CheckCertificates(meta("CheckCertificates"), settings(certificates, ""));
        assertEquals(1, last().getJSONArray("check").getJSONObject(0).getInt("status"));
        ralvitor.CheckCertificates(meta("CheckCertificates"), settings(certificates, ",\"simplified_check\":false"));
        assertEquals(2, last().getInt("code"));
        // After a check the object is still ready.
        ralvitor.SlotsList(meta("SlotsList"), "{\"token_preset\":\"true\"}");
        assertEquals(-1, last().getInt("code"));
    }

    @Test
    public void signByFingerprintSerialOrDataAndItsErrors() throws Exception {
        JSONObject certificate = certificate();
        // Attached CMS selected by fingerprint carries DATA as its content; detached CAdES-BES
        // selected by serial has no content and does have the signingCertificateV2 signed
        // attribute; a certificate passed as data also signs.
        CMSSignedData cms = new CMSSignedData(Base64.decode(
                sign("cms", false, token("fingerprint", certificate.getString("fingerprint")), PIN), Base64.DEFAULT));
        assertTrue(Arrays.areEqual(DATA, (byte[]) cms.getSignedContent().getContent()));
        CMSSignedData cades = new CMSSignedData(Base64.decode(
                sign("cadesbes", true, token("serial", certificate.getString("serial")), PIN), Base64.DEFAULT));
        assertEquals(null, cades.getSignedContent());
        SignerInformation signer = cades.getSignerInfos().getSigners().iterator().next();
        assertNotNull(signer.getSignedAttributes().get(PKCSObjectIdentifiers.id_aa_signingCertificateV2));
        sign("cms", true, token("data", certificate.getString("value")), PIN);

        ralvitor.Sign(meta("Sign"), settings(token("serial", certificate.getString("serial")), ",\"sign_type\":\"cms\""),
                "87654321", DATA);
        assertEquals(0xA0, last().getInt("code"));
        // A fingerprint that matches nothing fails before the token is asked, with code 1 and the
        // message "Sign: no certs specified".
        ralvitor.Sign(meta("Sign"), settings(token("fingerprint", "no such"), ",\"sign_type\":\"cms\""), PIN, DATA);
        assertEquals(1, last().getInt("code"));
        assertEquals("Sign: no certs specified", last().getString("message"));
    }

    @Test
    public void verifySignAttachedAndDetached() throws Exception {
        JSONObject certificate = certificate();
        String certificates = token("fingerprint", certificate.getString("fingerprint"));
        String attached = sign("cms", false, certificates, PIN);
        // Attached signatures verify with empty data and report the signer's fingerprint; detached
        // ones need the signed bytes, so one changed character in the data gives status false.
        JSONObject verified = verify(attached, new byte[0]);
        assertTrue(verified.getBoolean("status"));
        assertEquals(certificate.getString("fingerprint"),
                verified.getJSONArray("certificates").getJSONObject(0).getString("fingerprint"));
        String detached = sign("cadesbes", true, certificates, PIN);
        assertTrue(verify(detached, DATA).getBoolean("status"));

        assertFalse(verify(detached, "Hello, tokem".getBytes(StandardCharsets.UTF_8)).getBoolean("status"));
        byte[] changed = Base64.decode(attached, Base64.DEFAULT);
        byte[] value = new CMSSignedData(changed).getSignerInfos().getSigners().iterator().next().getSignature();
        // Flips the lowest bit of the byte 10 into the raw signature value inside the encoded CMS;
        // the structure still parses, but the signature no longer verifies.
        changed[indexOf(changed, value) + 10] ^= 1;
        assertFalse(verify(Base64.encodeToString(changed, Base64.DEFAULT), new byte[0]).getBoolean("status"));
    }

    /**
     * Naive search for the first offset where part occurs in full inside in; an absent part fails
     * the test with an AssertionError.
     */
    private static int indexOf(byte[] in, byte[] part) {
        for (int i = 0; i + part.length <= in.length; i++) {
            if (Arrays.areEqual(Arrays.copyOfRange(in, i, i + part.length), part)) return i;
        }
        throw new AssertionError("not found");
    }

    @Test
    public void encryptToTheTokenOrDataCertificateAndDecrypt() throws Exception {
        JSONObject certificate = certificate();
        String onToken = token("fingerprint", certificate.getString("fingerprint"));
        // The same certificate passed inline as data rather than looked up on the token, so
        // encryption works from the bytes alone.
        String asData = new JSONArray().put(new JSONObject().put("type", "data").put("value_type", "data")
                .put("value", certificate.getString("value"))).toString();
        // An unknown cipher falls back to GOST28147_GCFB.
        for (String recipients : new String[] {onToken, asData}) {
            // The loop picks the cipher by comparing the current recipient string with onToken by
            // reference; the data recipient gets an unknown name, and the receipt shows the
            // fallback as actual_cypher.
            String cipher = recipients == onToken ? "GOST28147_GCFB" : "no such";
            ralvitor.Encrypt(meta("Encrypt"),
                    settings(recipients, ",\"encrypt_type\":\"cms\",\"cypher\":\"" + cipher + "\""), "", DATA);
            JSONObject encrypted = last().getJSONObject("sections").getJSONArray("encrypted").getJSONObject(0);
            assertEquals("GOST28147_GCFB", encrypted.getString("actual_cypher"));
            // Decryption always names the token certificate and the PIN, since the key is used on
            // the token; the Base64 result must equal DATA for both recipient forms.
            ralvitor.Decrypt(meta("Decrypt"), settings(onToken, ""), encrypted.getString("data"), PIN);
            String decrypted = last().getJSONObject("sections").getJSONArray("decrypted").getJSONObject(0).getString("data");
            assertTrue(Arrays.areEqual(DATA, Base64.decode(decrypted, Base64.DEFAULT)));
        }
    }

    @Test
    public void withoutTheTokenOperationsWaitUntilPluggedInOrCancelled() throws Exception {
        // The fingerprint is read while the token is still in, because CertificatesList would
        // itself wait once the token is pulled.
        String certificates = token("fingerprint", certificate().getString("fingerprint"));
        TokenDevice.pullOut();
        ShadowLog.clear();
        ralvitor.Sign(meta("Sign"), settings(certificates, ",\"sign_type\":\"cms\""), PIN, DATA);
        // With the token out, Sign writes no receipt and instead shows the waitForTokenDialog
        // fragment.
        assertTrue(receipts().isEmpty());
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("waitForTokenDialog");
        assertTrue(dialog.getDialog().isShowing());

        // Plugging the token in runs the waiting Sign, which succeeds with code -1, and removes
        // the dialog.
        TokenDevice.plugIn(TokenDevice.USB_READER);
        assertEquals("Sign", last().getString("operation"));
        assertEquals(-1, last().getInt("code"));
        assertFalse(dialog.isAdded());

        TokenDevice.pullOut();
        ShadowLog.clear();
        ralvitor.SlotsList(meta("SlotsList"), "{\"token_preset\":\"true\"}");
        ralvitor.CertificatesList(meta("CertificatesList"), "{\"slot\":0}");
        // Idles the looper so both calls are waiting and the dialog is shown before its cancel
        // button is clicked.
        receipts();
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        List<JSONObject> cancelled = receipts();
        // Cancelling answers every waiting call, here SlotsList and CertificatesList, with code
        // 105.
        assertEquals(2, cancelled.size());
        for (JSONObject receipt : cancelled) assertEquals(105, receipt.getInt("code"));
    }

    @Test
    public void nfcTagReachesTheTransportAndTheActivityCallbacksDriveIt() throws Exception {
        // Rebuilds the activity and backend with NFC present, replacing the ones made before the
        // test.
        ralvitor = activated(true);
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(activity);
        TokenDevice.pullOut();
        ralvitor.SlotsList(meta("SlotsList"), "{\"token_preset\":\"true\"}");
        assertTrue(receipts().isEmpty());
        // Broadcasting ACTION_TECH_DISCOVERED lets the waiting SlotsList reach the token and
        // answer slot 0.
        activity.sendBroadcast(new Intent(NfcAdapter.ACTION_TECH_DISCOVERED));
        assertEquals("[0]", last().getJSONArray("slots").toString());

        // Pausing the activity hands it to the adapter as disabled, and resuming hands it back as
        // enabled; once it is destroyed the backend answers "Ralvitor not ready".
        controller.pause();
        assertSame(activity, shadowOf(adapter).getDisabledActivity());
        controller.resume();
        assertSame(activity, shadowOf(adapter).getEnabledActivity());
        controller.pause().stop().destroy();
        ralvitor.SlotsList(meta("SlotsList"), "{\"token_preset\":\"true\"}");
        assertEquals("Ralvitor not ready", last().getString("message"));
    }
}
