/*
 * Drives the mock backend in the order the host uses and reads each answer back through
 * RalvitorTest.last, which parses the newest receipt logged under the PLogger tag. Activation is
 * the only call that returns its receipt as a string; every later call is checked through the log.
 * The certificate fingerprint taken from CertificatesList is fed back into Sign and
 * CheckCertificates, so those calls depend on the listing that runs before them. The rest pins
 * down the mock's fixed answers: which selectors sign, which settings are refused, and the
 * constant verify, encrypt and decrypt results.
 */
package com.e1c.edmsrutoken;

import static com.e1c.edmsrutoken.RalvitorTest.last;
import static com.e1c.edmsrutoken.RalvitorTest.meta;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The mock backend's fixed answers, called as the host calls it. */
@RunWith(RobolectricTestRunner.class)
public class RalvitorMockTest {
    private static final byte[] DATA = "data".getBytes();

    /**
     * Builds slot-0 CMS signing settings that name one token certificate by value_type and value;
     * the value is pasted in without escaping, so it must hold no quote or backslash.
     */
    private static String certificate(String valueType, String value) {
        return "{\"slot\":0,\"sign_type\":\"cms\",\"certificates\":[{\"type\":\"token\",\"value_type\":\"" + valueType
                + "\",\"value\":\"" + value + "\"}]}";
    }

    @Test
    public void eachCallSendsItsReceipt() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The static activate already answers true before any instance of the mock has been made.
        assertTrue(RalvitorMock.activate(activity, "{}"));
        RalvitorMock mock = new RalvitorMock(activity, 0);
        // The instance activate returns its receipt directly, reported as operation Initialize
        // with code 0, rather than logging it.
        JSONObject activated = new JSONObject(mock.activate("{}"));
        assertEquals("Initialize", activated.getString("operation"));
        assertEquals(0, activated.getInt("code"));
        // After activation, a further Initialize is refused: its logged receipt carries code 1.
        mock.Initialize("{}", "{}");
        assertEquals(1, last().getInt("code"));

        mock.SlotsList(meta("SlotsList"), "{\"token_preset\":\"true\"}");
        assertEquals("[1,2]", last().getJSONArray("slots").toString());
        mock.Information(meta("Information"), "{\"slot\":1}");
        JSONObject information = last().getJSONObject("sections").getJSONArray("information").getJSONObject(0);
        assertEquals(4, information.length());
        assertEquals("slot desc", information.getJSONObject("slot").getJSONObject("slot").getString("slotDescription").trim());
        mock.CertificatesList(meta("CertificatesList"), "{\"slot\":1}");
        String fingerprint = last().getJSONArray("certificates").getJSONObject(0).getString("fingerprint");

        // A certificate given by serial 12345, by the fingerprint just listed or as inline data
        // all sign with code -1 and the same fixed value; serial 54321 in the next call gets code
        // 1.
        for (String settings : new String[] {certificate("serial", "12345"), certificate("fingerprint", fingerprint),
                certificate("data", "anything")}) {
            mock.Sign(meta("Sign"), settings, "1234", DATA);
            assertEquals(-1, last().getInt("code"));
            assertEquals("SIGNATURE_VALUE_1",
                    last().getJSONObject("sections").getJSONArray("sign").getJSONObject(0).getString("value"));
        }
        mock.Sign(meta("Sign"), certificate("serial", "54321"), "1234", DATA);
        assertEquals(1, last().getInt("code"));

        mock.VerifySign(meta("VerifySign"), "{\"slot\":1}", "c2ln", DATA);
        assertTrue(last().getJSONObject("sections").getJSONArray("verification").getJSONObject(0).getBoolean("status"));
        // The mock echoes the enctypt_type and cypher keys into its encrypted section; the next
        // call leaves enctypt_type out and gets code 1 instead.
        mock.Encrypt(meta("Encrypt"), "{\"slot\":1,\"enctypt_type\":\"cms\",\"cypher\":\"GOST28147_GCFB\"}", "", DATA);
        JSONObject encrypted = last().getJSONObject("sections").getJSONArray("encrypted").getJSONObject(0);
        assertEquals("cms", encrypted.getString("enctypt_type"));
        assertEquals("GOST28147_GCFB", encrypted.getString("cypher"));
        mock.Encrypt(meta("Encrypt"), "{\"slot\":1,\"cypher\":\"GOST28147_GCFB\"}", "", DATA);
        assertEquals(1, last().getInt("code"));
        mock.Decrypt(meta("Decrypt"), "{\"slot\":1}", "ZW5j", "1234");
        assertEquals("123", last().getJSONObject("sections").getJSONArray("decrypted").getJSONObject(0).getString("data"));
        mock.CheckCertificates(meta("CheckCertificates"), certificate("fingerprint", fingerprint));
        assertEquals(1, last().getJSONArray("check").getJSONObject(0).getInt("status"));
    }
}
