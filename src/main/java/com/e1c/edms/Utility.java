/*
 * Turns an operation's outcome into a JSON receipt, logs it and passes it to the host, and starts
 * the activity that runs an operation asynchronously. receipt() builds every JSON form; the four
 * makeReceipt variants only choose whether sections nest under "sections" and whether an extended
 * code is added. SendReceipt is the single path to the host. The remaining helpers map CMS cipher
 * names to OIDs, turn PKCS#11 return codes into PException and fingerprint bytes with SHA-1.
 */
package com.e1c.edms;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;

import com.e1c.player.PException;
import com.e1c.player.PLogger;
import com.sun.jna.NativeLong;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.cms.CMSAlgorithm;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receipts for the host, the asynchronous operation screen, and the helpers the backends share.
 */
public class Utility {

    /** BouncyCastle's CMS content ciphers by name. */
    public static final Map<String, ASN1ObjectIdentifier> g_algByName;

    static {
        // LinkedHashMap keeps insertion order, so iterating g_algByName lists the ciphers in the
        // order below; the unmodifiable wrapper stops callers from changing the shared table.
        Map<String, ASN1ObjectIdentifier> algorithms = new LinkedHashMap<>();
        algorithms.put("GOST28147_GCFB", CMSAlgorithm.GOST28147_GCFB);
        algorithms.put("AES128_CBC", CMSAlgorithm.AES128_CBC);
        algorithms.put("AES192_CBC", CMSAlgorithm.AES192_CBC);
        algorithms.put("AES256_CBC", CMSAlgorithm.AES256_CBC);
        algorithms.put("DES_EDE3_CBC", CMSAlgorithm.DES_EDE3_CBC);
        g_algByName = Collections.unmodifiableMap(algorithms);
    }

    /** The status of one certificate in a check; ex carries the check's message. */
    public static class CertificateCheckStatus {
        public final Certificate cert;
        public final long status;
        /**
         * Each status gets its own empty PException at construction; the field is final, so
         * callers can fill in this object but never replace it.
         */
        public final PException ex = new PException();

        public CertificateCheckStatus(Certificate certificate, long status) {
            this.cert = certificate;
            this.status = status;
        }
    }

    /** Null for a name that is not known. */
    public static ASN1ObjectIdentifier cmsAlgorithmByName(String name) {
        // The lookup is exact and case-sensitive: "aes128_cbc" gives null, while "AES128_CBC"
        // gives the OID.
        return g_algByName.get(name);
    }

    /** The receipt with each section at the top level. */
    public static String makeReceipt(String backend, String operation, String operationId, int code,
                                     String message, Map<String, JSONArray> sections) {
        return receipt(backend, operation, operationId, code, message, sections, false, null);
    }

    /** The receipt with the sections under "sections". */
    public static String makeReceiptSectioned(String backend, String operation, String operationId, int code,
                                              String message, Map<String, JSONArray> sections) {
        return receipt(backend, operation, operationId, code, message, sections, true, null);
    }

    public static String makeReceiptEx(String backend, String operation, String operationId, int code,
                                       String message, Map<String, JSONArray> sections, PException ex) {
        return receipt(backend, operation, operationId, code, message, sections, false, ex);
    }

    public static String makeReceiptSectionedEx(String backend, String operation, String operationId, int code,
                                                String message, Map<String, JSONArray> sections, PException ex) {
        return receipt(backend, operation, operationId, code, message, sections, true, ex);
    }

    /**
     * Shared builder. Example: backend "b", operation "sign", code 0, message null and one section
     * "certs" gives {"backend":"b",...,"code":0,"message":"","certs":[...]} in flat form, or the
     * same header with "sections":{"certs":[...]} when sectioned.
     */
    private static String receipt(String backend, String operation, String operationId, int code, String message,
                                  Map<String, JSONArray> sections, boolean sectioned, PException ex) {
        try {
            JSONObject receipt = new JSONObject();
            receipt.put("backend", backend);
            receipt.put("operation", operation);
            receipt.put("operationId", operationId);
            receipt.put("code", code);
            // A null message becomes an empty string so the field is always present;
            // JSONObject.put with a null value would drop the key instead.
            receipt.put("message", message == null ? "" : message);
            // extCode appears only for a PException whose extended code is non-zero; a zero code
            // and a null ex give the same receipt.
            if (ex != null && ex.getExtCode() != 0) {
                receipt.put("extCode", ex.getExtCode());
            }
            JSONObject target = receipt;
            if (sectioned) {
                target = new JSONObject();
                receipt.put("sections", target);
            }
            // In flat form the sections go into the header's own object, so a section keyed like a
            // header field, say "code", replaces that field.
            for (Map.Entry<String, JSONArray> section : sections.entrySet()) {
                target.put(section.getKey(), section.getValue());
            }
            return receipt.toString();
        } catch (JSONException e) {
            // JSONException is checked; it is rethrown unchecked so callers need no try block.
            throw new IllegalStateException(e);
        }
    }

    /** Logs the receipt and, for a host call object, hands it to the host's native side. */
    public static void SendReceipt(long callObject, String receipt) {
        PLogger.write(receipt);
        // The receipt is logged in every case; a call object of 0 means there is no host caller,
        // so the receipt is then only logged.
        if (callObject != 0) {
            try {
                // Throwable is caught because the native hand-off can fail with errors as well as
                // exceptions; a failed delivery is only logged, so the caller's flow goes on.
                MainApp.OnEvent(callObject, receipt);
            } catch (Throwable t) {
                PLogger.write("SendReceipt: " + t);
            }
        }
    }

    /** Starts the operation screen, which runs the operation and sends its receipt. */
    public static void performAsyncOperation(Activity activity, long callObject, long timeout, Class<?> activityClass,
                                             String implementation, String jOpMetadata, String jSettings,
                                             String pincode, String sdata, byte[] data) {
        // Every argument travels as an Intent extra under a fixed key, and the started
        // activityClass must read the same keys, so renaming a key here breaks the screen.
        Intent intent = new Intent(activity, activityClass);
        intent.putExtra("callobj", callObject);
        intent.putExtra("timeout", timeout);
        intent.putExtra("implementation", implementation);
        intent.putExtra("opMetadata", jOpMetadata);
        intent.putExtra("settings", jSettings);
        intent.putExtra("pincode", pincode);
        intent.putExtra("sdata", sdata);
        intent.putExtra("data", data);
        // startActivity returns at once; the result arrives later, as the receipt the started
        // screen sends.
        activity.startActivity(intent);
    }

    /** Throws PException(rv, the CKR name) unless rv is CKR_OK. */
    public static void throwIfNotOk(long rv) throws PException {
        // CKR_OK is 0; any other value is thrown together with its name from Pcks11Error.
        if (rv != 0) {
            throw new PException(rv, Pcks11Error.getErrorName(rv));
        }
    }

    public static void throwIfNotOk(NativeLong rv) throws PException {
        throwIfNotOk(rv.longValue());
    }

    /** Base64 of the SHA-1 of the bytes, on one line. */
    public static String makeFingerprint(byte[] bytes) {
        try {
            // SHA-1 gives 20 bytes, which Base64 turns into 28 characters ending in one padding
            // sign; NO_WRAP leaves out the line break that Android's default Base64 adds.
            return Base64.encodeToString(MessageDigest.getInstance("SHA-1").digest(bytes), Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            // Java platforms must provide SHA-1, so this path is not expected; it is rethrown
            // unchecked so the method declares no checked exception.
            throw new IllegalStateException(e);
        }
    }
}
