package com.e1c.edmsrutoken.pkcs11utils;

import com.sun.jna.NativeLong;
import com.sun.jna.ptr.NativeLongByReference;

import java.util.Arrays;

import ru.ralvitor.pkcs11jna.CK_MECHANISM_INFO;
import ru.ralvitor.pkcs11jna.CK_SESSION_INFO;
import ru.ralvitor.pkcs11jna.Pkcs11;

/**
 * PKCS#11 calls on the token of an open session; a return code other than CKR_OK throws a
 * Pkcs11Exception.
 */
public final class Pkcs11Operations {

    private Pkcs11Operations() {}

    /** The mechanisms that the token in the session's slot lists. */
    public static NativeLong[] getMechanismList(final Pkcs11 pkcs11, final NativeLong session)
            throws Pkcs11Exception {
        final NativeLong slotId = getSlotId(pkcs11, session);
        final NativeLongByReference count = new NativeLongByReference(new NativeLong(0));
        throwIfNotOk(pkcs11.C_GetMechanismList(slotId, null, count));
        if (count.getValue().intValue() == 0) {
            return new NativeLong[0];
        }
        final NativeLong[] mechanisms = new NativeLong[count.getValue().intValue()];
        throwIfNotOk(pkcs11.C_GetMechanismList(slotId, mechanisms, count));
        return Arrays.copyOf(mechanisms, count.getValue().intValue());
    }

    /** What the token in the session's slot tells of the mechanism. */
    public static CK_MECHANISM_INFO getMechanismInfo(
            final Pkcs11 pkcs11,
            final NativeLong session,
            final long mechanism
    ) throws Pkcs11Exception {
        final CK_MECHANISM_INFO info = new CK_MECHANISM_INFO();
        throwIfNotOk(pkcs11.C_GetMechanismInfo(getSlotId(pkcs11, session), new NativeLong(mechanism), info));
        return info;
    }

    private static NativeLong getSlotId(final Pkcs11 pkcs11, final NativeLong session) throws Pkcs11Exception {
        final CK_SESSION_INFO info = new CK_SESSION_INFO();
        throwIfNotOk(pkcs11.C_GetSessionInfo(session, info));
        return info.slotID;
    }

    private static void throwIfNotOk(final NativeLong rv) throws Pkcs11Exception {
        if (rv.longValue() != 0) {
            throw new Pkcs11Exception(rv.longValue());
        }
    }
}
