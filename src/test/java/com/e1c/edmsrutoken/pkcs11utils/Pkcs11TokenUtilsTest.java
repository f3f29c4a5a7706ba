/*
 * Calls Pkcs11TokenUtils and Pkcs11Operations through the RtPkcs11Library instance, with a session
 * opened on slot 0 before each test and the library finalized after it. isMechanismSupported
 * answers from the token's mechanism list and gives false when that query fails.
 * isLongEcdsaCurvesSupported is false when the token lacks CKM_EC_KEY_PAIR_GEN. getMechanismInfo
 * either returns the mechanism's limits or throws a Pkcs11Exception carrying the PKCS#11 code,
 * with a message that starts with that code's name.
 */
package com.e1c.edmsrutoken.pkcs11utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static ru.rutoken.pkcs11jna.Pkcs11Constants.CKF_OS_LOCKING_OK;
import static ru.rutoken.pkcs11jna.Pkcs11Constants.CKF_SERIAL_SESSION;
import static ru.rutoken.pkcs11jna.Pkcs11Constants.CKM_GOSTR3410;
import static ru.rutoken.pkcs11jna.Pkcs11Constants.CKM_RSA_PKCS;
import static ru.rutoken.pkcs11jna.Pkcs11Constants.CKR_MECHANISM_INVALID;

import com.sun.jna.NativeLong;
import com.sun.jna.ptr.NativeLongByReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import ru.rutoken.pkcs11jna.CK_C_INITIALIZE_ARGS;
import ru.rutoken.pkcs11jna.RtPkcs11;

/** Through RtPkcs11Library's token (the stand-in library) and a session opened on it. */
public class Pkcs11TokenUtilsTest {
    private RtPkcs11 pkcs11;
    private NativeLong session;

    @Before
    public void openSession() {
        pkcs11 = RtPkcs11Library.getInstance();
        // CKF_OS_LOCKING_OK with null mutex callbacks lets the library use the operating system's
        // locking; a return of 0 is CKR_OK.
        assertEquals(0, pkcs11.C_Initialize(
                new CK_C_INITIALIZE_ARGS(null, null, null, null, new NativeLong(CKF_OS_LOCKING_OK), null)).longValue());
        NativeLongByReference handle = new NativeLongByReference();
        // PKCS#11 requires CKF_SERIAL_SESSION to be set when a session is opened; the handle is
        // read back from the reference.
        assertEquals(0, pkcs11.C_OpenSession(new NativeLong(0), new NativeLong(CKF_SERIAL_SESSION), null, null, handle).longValue());
        session = handle.getValue();
    }

    @After
    public void finalizeLibrary() {
        // Each test starts with C_Initialize, and PKCS#11 refuses a second C_Initialize until
        // C_Finalize has been called.
        pkcs11.C_Finalize(null);
    }

    @Test
    public void isMechanismSupportedAnswersFromTheTokensList() {
        assertTrue(Pkcs11TokenUtils.isMechanismSupported(pkcs11, session, CKM_GOSTR3410));
        assertFalse(Pkcs11TokenUtils.isMechanismSupported(pkcs11, session, CKM_RSA_PKCS));

        // Once the session is closed its handle is invalid, so the list query fails and the answer
        // is false even for a supported mechanism.
        pkcs11.C_CloseSession(session);
        assertFalse("a failed list query", Pkcs11TokenUtils.isMechanismSupported(pkcs11, session, CKM_GOSTR3410));
    }

    @Test
    public void isLongEcdsaCurvesSupportedIsFalseWhenTheQueryFails() {
        // The token does not list CKM_EC_KEY_PAIR_GEN.
        assertFalse(Pkcs11TokenUtils.isLongEcdsaCurvesSupported(pkcs11, session));
    }

    @Test
    public void mechanismInfoComesFromTheSessionsSlotAndFailuresCarryTheirCode() throws Exception {
        // The slot is found from the session, and CKM_GOSTR3410 reports a maximum key size of 256.
        assertEquals(256, Pkcs11Operations.getMechanismInfo(pkcs11, session, CKM_GOSTR3410).ulMaxKeySize.intValue());
        try {
            Pkcs11Operations.getMechanismInfo(pkcs11, session, CKM_RSA_PKCS);
            fail();
        } catch (Pkcs11Exception e) {
            assertEquals(CKR_MECHANISM_INVALID, e.getCode());
            assertTrue(e.getMessage(), e.getMessage().startsWith("CKR_MECHANISM_INVALID"));
        }
    }
}
