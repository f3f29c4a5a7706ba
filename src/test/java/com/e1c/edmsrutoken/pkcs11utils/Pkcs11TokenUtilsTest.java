package com.e1c.edmsrutoken.pkcs11utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.jna.NativeLong;
import com.sun.jna.ptr.NativeLongByReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import ru.ralvitor.pkcs11jna.CK_C_INITIALIZE_ARGS;
import ru.ralvitor.pkcs11jna.RtPkcs11;

/** Through RtPkcs11Library's token (the stand-in library) and a session opened on it. */
public class Pkcs11TokenUtilsTest {
    private static final long CKM_RSA_PKCS = 0x1;
    private static final long CKM_GOSTR3410 = 0x1201;

    private RtPkcs11 pkcs11;
    private NativeLong session;

    @Before
    public void openSession() {
        pkcs11 = RtPkcs11Library.getInstance();
        assertEquals(0, pkcs11.C_Initialize(
                new CK_C_INITIALIZE_ARGS(null, null, null, null, new NativeLong(2), null)).longValue());
        NativeLongByReference handle = new NativeLongByReference();
        assertEquals(0, pkcs11.C_OpenSession(new NativeLong(0), new NativeLong(4), null, null, handle).longValue());
        session = handle.getValue();
    }

    @After
    public void finalizeLibrary() {
        pkcs11.C_Finalize(null);
    }

    @Test
    public void isMechanismSupportedAnswersFromTheTokensList() {
        assertTrue(Pkcs11TokenUtils.isMechanismSupported(pkcs11, session, CKM_GOSTR3410));
        assertFalse(Pkcs11TokenUtils.isMechanismSupported(pkcs11, session, CKM_RSA_PKCS));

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
        assertEquals(256, Pkcs11Operations.getMechanismInfo(pkcs11, session, CKM_GOSTR3410).ulMaxKeySize.intValue());
        try {
            Pkcs11Operations.getMechanismInfo(pkcs11, session, CKM_RSA_PKCS);
            fail();
        } catch (Pkcs11Exception e) {
            assertEquals(0x70, e.getCode());
            assertTrue(e.getMessage(), e.getMessage().startsWith("CKR_MECHANISM_INVALID"));
        }
    }
}
