/*
 * Exposes the backend's token operations twice. Static request methods build a fresh RalvitorMock
 * for each call and return its sync result. Instance methods can be used once the constructor has
 * stored the activity and call object; they log their inputs and queue the work. Every queued call
 * uses operation code 10, the RalviTorLifeCycle class and BACKEND_NAME, and passes the PIN, the
 * string payload and the byte payload in that order. Initialize alone answers at once, sending an
 * unsupported-method error receipt to the same call object.
 */
package com.e1c.edmsrutoken;

import android.app.Activity;

import com.e1c.edms.Receipt;
import com.e1c.edms.RalviTorLifeCycle;
import com.e1c.edms.Utility;
import com.e1c.player.PException;
import com.e1c.player.PLibLoader;
import com.e1c.player.PLogger;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.json.JSONArray;

/**
 * Static request methods answer synchronously through a RalvitorMock. Instance methods pass the
 * same operations to Utility.performAsyncOperation along with m_CallObject.
 */
public class RalvitorMockAsync {

	/**
	 * Passed as the backend name to every performAsyncOperation call and to the receipt built in
	 * Initialize; it is not final, so reassigning it changes both.
	 */
	public static String BACKEND_NAME = "ralvitor_mock_async";

	/**
	 * Caller handle that both performAsyncOperation and SendReceipt route their answers to; it
	 * stays 0L unless the constructor sets it.
	 */
	protected long m_CallObject = 0L;
	protected Activity m_Activity = null;

	// ---------------------------------------------------------------------
	public RalvitorMockAsync(Activity activity, long CallObject) {
		PLogger.write("RalvitorMock");
		// Any Throwable raised here is logged and not rethrown, so construction itself never fails
		// through this block.
		try {
			this.m_Activity = activity;
			this.m_CallObject = CallObject;
		} catch (Throwable ex) {
			PLogger.write("RalvitorMock:" + ex);
		}
	}

	// ---------------------------------------------------------------------
	public static boolean activate(Activity activity, String settings) {
		PLogger.write("activate");
		// Libraries are loaded before Ralvitor.activate runs; the method then returns true without
		// checking any outcome, and exceptions from either call propagate.
		PLibLoader.loadDelayed();
		Ralvitor.activate(activity, settings);
		return true;
	}
	
	// ---------------------------------------------------------------------
	public static Receipt requestSlotList(Activity activity, long callObject, String jOpMetadata, String jSettings) {
		// A new RalvitorMock is created per request, so no state is shared between successive
		// static calls.
		return new RalvitorMock(activity, callObject).syncSlotList(jOpMetadata, jSettings);
	}

	// ---------------------------------------------------------------------
	public static Receipt requestCertificatesList(Activity activity, long callObject, String jOpMetadata, String jSettings) {
		return new RalvitorMock(activity, callObject).syncCertificatesList(jOpMetadata, jSettings);
	}

	// ---------------------------------------------------------------------
	public static Receipt requestInformation(Activity activity, long callObject, String jOpMetadata, String jSettings) {
		return new RalvitorMock(activity, callObject).syncInformation(jOpMetadata, jSettings);
	}

	// ---------------------------------------------------------------------
	public static Receipt requestSign(Activity activity, long callObject, String jOpMetadata, String jSettings, String pinCode, byte[] data) {
		return new RalvitorMock(activity, callObject).syncSign(jOpMetadata, jSettings, pinCode, data);
	}

	// ---------------------------------------------------------------------
	public static Receipt requestVerifySign(Activity activity, long callObject, String jOpMetadata, String jSettings, String sdata, byte[] data,
			String pinCode) {
		return new RalvitorMock(activity,callObject).syncVerifySign(jOpMetadata, jSettings, sdata, data);
	}

	// ---------------------------------------------------------------------
	public static Receipt requestEncrypt(Activity activity, long callObject, String jOpMetadata, String jSettings, String pinCode, byte[] data) {
		return new RalvitorMock(activity, callObject).syncEncrypt(jOpMetadata, jSettings, pinCode, data);
	}

	// ---------------------------------------------------------------------
	public static Receipt requestDecrypt(Activity activity, long callObject, String jOpMetadata, String jSettings,
			String sdata, String pinCode) {
		return new RalvitorMock(activity, callObject).syncDecrypt(jOpMetadata, jSettings, sdata, pinCode);
	}

	// ---------------------------------------------------------------------
	public static Receipt requestCheckCertificates(Activity activity, long callObject, String jOpMetadata, String jSettings) {
		return new RalvitorMock(activity, callObject).syncCheckCertificates(jOpMetadata, jSettings);
	}


	// ---------------------------------------------------------------------
	void Initialize(String jOpMetadata, String jSettings) {
		PLogger.write("RalvitorMock: Initialize");
		String jReceipt = "";
		HashMap<String, JSONArray> results = new HashMap<String, JSONArray>();

		// Throwing and at once catching a PException sends the unsupported-method error through
		// the normal receipt path: status 1, the exception's toString as the message, and an empty
		// results map.
		try {
			throw new PException(2L, "Method unsupported");
		} catch (Throwable ex) {
			jReceipt = Utility.makeReceipt(BACKEND_NAME, "", "", 1, "" + ex, results);
		}
		// The receipt is always sent, because the catch above always runs and fills jReceipt.
		Utility.SendReceipt(m_CallObject, jReceipt);

		PLogger.write("RalvitorMock: Initialize end");
	}

	/**
	 * The query operations fill the PIN and string-payload slots with "" and pass a zero-length
	 * byte array rather than null.
	 */
	void SlotsList(String jOpMetadata, String jSettings) {
		PLogger.write("SlotsList:" + jOpMetadata + jSettings);
		// After the settings come the PIN, the string payload and the byte payload.
		Utility.performAsyncOperation(m_Activity, m_CallObject, 10L, RalviTorLifeCycle.class, BACKEND_NAME, jOpMetadata, jSettings,
				"", "",  new byte[0]);
	}

	// ---------------------------------------------------------------------
	void Information(String jOpMetadata, String jSettings) {
		PLogger.write("Information:" + jOpMetadata + jSettings);
		Utility.performAsyncOperation(m_Activity, m_CallObject, 10L, RalviTorLifeCycle.class, BACKEND_NAME, jOpMetadata, jSettings,
				"", "",  new byte[0]);
	}

	// ---------------------------------------------------------------------
	void CertificatesList(String jOpMetadata, String jSettings) {
		PLogger.write("CertificatesList:" + jOpMetadata + jSettings);
		Utility.performAsyncOperation(m_Activity, m_CallObject, 10L, RalviTorLifeCycle.class, BACKEND_NAME, jOpMetadata, jSettings,
				"", "",  new byte[0]);
	}

	// ---------------------------------------------------------------------
	void Sign(String jOpMetadata, String jSettings, String pinCode, byte[] data) {
		// the PIN code is masked in the log
		PLogger.write("Sign" + jOpMetadata + jSettings + "|" + "***" + "|"
				+ new String(data, StandardCharsets.UTF_8));
		// The PIN takes the first payload slot and the string slot stays empty; the logged data is
		// decoded as UTF-8, so binary input shows as replacement characters.
		Utility.performAsyncOperation(m_Activity, m_CallObject, 10L, RalviTorLifeCycle.class, BACKEND_NAME, jOpMetadata, jSettings,
				pinCode, "",  data);
	}

	// ---------------------------------------------------------------------
	void VerifySign(String jOpMetadata, String jSettings, String sdata, byte[] data) {
		PLogger.write("VerifySign:" + jOpMetadata + jSettings + "|" + sdata + "|"
				+ new String(data, StandardCharsets.UTF_8));
		// Unlike Sign, the PIN slot is empty here and sdata fills the string slot beside the byte
		// data.
		Utility.performAsyncOperation(m_Activity, m_CallObject, 10L, RalviTorLifeCycle.class, BACKEND_NAME, jOpMetadata, jSettings,
				"", sdata,  data);
	}

	// ---------------------------------------------------------------------
	void Encrypt(String jOpMetadata, String jSettings, String pinCode, byte[] data) {
		// This log line carries the data but no PIN field at all.
		PLogger.write("Encrypt:" + jOpMetadata + jSettings + new String(data, StandardCharsets.UTF_8));
		Utility.performAsyncOperation(m_Activity, m_CallObject, 10L, RalviTorLifeCycle.class, BACKEND_NAME, jOpMetadata, jSettings,
				pinCode, "",  data);
	}

	// ---------------------------------------------------------------------
	void Decrypt(String jOpMetadata, String jSettings, String sdata, String pinCode) {
		PLogger.write("Dencrypt:" + jOpMetadata + jSettings + "|" + sdata);
		// Here both the PIN and sdata are passed, and since no byte input exists, an empty array
		// fills that slot.
		Utility.performAsyncOperation(m_Activity, m_CallObject, 10L, RalviTorLifeCycle.class, BACKEND_NAME, jOpMetadata, jSettings,
				pinCode, sdata,  new byte[0]);
	}

	// ---------------------------------------------------------------------
	void CheckCertificates(String jOpMetadata, String jSettings) {
		PLogger.write("CheckCertificates:" + jOpMetadata + jSettings);
		// Same argument shape as the other query operations; only jOpMetadata and jSettings carry
		// information.
		Utility.performAsyncOperation(m_Activity, m_CallObject, 10L, RalviTorLifeCycle.class, BACKEND_NAME, jOpMetadata, jSettings,
				"", "",  new byte[0]);
	}

}
