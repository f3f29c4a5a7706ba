/*
 * Helpers over a JNA PKCS#11 binding that work through an open session: they list and describe the
 * mechanisms of the session's token and find the private key that pairs with a certificate.
 * Slot-level calls first resolve the slot through C_GetSessionInfo. Every native return code
 * passes through throwIfNotOk, so each helper either returns a result or throws Pkcs11Exception.
 */
package com.e1c.edmsrutoken.pkcs11utils;

import static ru.rutoken.pkcs11jna.Pkcs11Constants.CKA_CLASS;
import static ru.rutoken.pkcs11jna.Pkcs11Constants.CKA_ID;
import static ru.rutoken.pkcs11jna.Pkcs11Constants.CKA_VALUE;
import static ru.rutoken.pkcs11jna.Pkcs11Constants.CKO_CERTIFICATE;
import static ru.rutoken.pkcs11jna.Pkcs11Constants.CKO_PRIVATE_KEY;
import static ru.rutoken.pkcs11jna.Pkcs11Constants.CKR_KEY_HANDLE_INVALID;

import com.sun.jna.Memory;
import com.sun.jna.NativeLong;
import com.sun.jna.ptr.NativeLongByReference;

import java.util.Arrays;

import ru.rutoken.pkcs11jna.CK_ATTRIBUTE;
import ru.rutoken.pkcs11jna.CK_MECHANISM_INFO;
import ru.rutoken.pkcs11jna.CK_SESSION_INFO;
import ru.rutoken.pkcs11jna.Pkcs11;

/**
 * PKCS#11 calls on the token of an open session; a return code other than CKR_OK throws a
 * Pkcs11Exception.
 */
public final class Pkcs11Operations {

    private Pkcs11Operations() {}

    /** The mechanisms that the token in the session's slot lists. */
    public static NativeLong[] getMechanismList(final Pkcs11 pkcs11, final NativeLong session)
            throws Pkcs11Exception {
        // Mechanism queries work per slot, so the slot is taken from the session first.
        final NativeLong slotId = getSlotId(pkcs11, session);
        final NativeLongByReference count = new NativeLongByReference(new NativeLong(0));
        // Two-call pattern: a null array asks only for the count.
        throwIfNotOk(pkcs11.C_GetMechanismList(slotId, null, count));
        // A token with no mechanisms returns an empty array without a second call.
        if (count.getValue().intValue() == 0) {
            return new NativeLong[0];
        }
        final NativeLong[] mechanisms = new NativeLong[count.getValue().intValue()];
        throwIfNotOk(pkcs11.C_GetMechanismList(slotId, mechanisms, count));
        // The second call may report fewer entries than the first, and copyOf trims the array to
        // that count.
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

    /**
     * The private key of the token's certificate whose CKA_VALUE is certificateValue: the key
     * object with the certificate's CKA_ID. CKR_KEY_HANDLE_INVALID where there is none.
     */
    public static NativeLong findPrivateKeyByCertificateValue(
            final Pkcs11 pkcs11,
            final NativeLong session,
            final byte[] certificateValue
    ) throws Pkcs11Exception {
        // Looks up the certificate object by its exact DER bytes; a missing certificate throws
        // with CKR_KEY_HANDLE_INVALID from findObject.
        final NativeLong certificate = findObject(pkcs11, session, CKO_CERTIFICATE, CKA_VALUE, certificateValue);
        final CK_ATTRIBUTE[] id = (CK_ATTRIBUTE[]) new CK_ATTRIBUTE().toArray(1);
        id[0].type = new NativeLong(CKA_ID);
        // This first read, without a buffer, gives only the length of CKA_ID.
        throwIfNotOk(pkcs11.C_GetAttributeValue(session, certificate, id, new NativeLong(1)));
        // At least one byte is allocated because JNA Memory cannot have size 0; an empty CKA_ID
        // still reads back as zero bytes.
        id[0].pValue = new Memory(Math.max(1, id[0].ulValueLen.longValue()));
        throwIfNotOk(pkcs11.C_GetAttributeValue(session, certificate, id, new NativeLong(1)));
        final byte[] keyId = id[0].pValue.getByteArray(0, id[0].ulValueLen.intValue());
        // The key is the first private key with the same CKA_ID; when several exist, the token
        // decides which one comes first.
        return findObject(pkcs11, session, CKO_PRIVATE_KEY, CKA_ID, keyId);
    }

    /** The first object of the class whose attribute holds value. */
    private static NativeLong findObject(
            final Pkcs11 pkcs11,
            final NativeLong session,
            final long objectClass,
            final long attribute,
            final byte[] value
    ) throws Pkcs11Exception {
        // Template of two attributes: CKA_CLASS as a native long, and the searched attribute as
        // raw bytes.
        final CK_ATTRIBUTE[] template = (CK_ATTRIBUTE[]) new CK_ATTRIBUTE().toArray(2);
        template[0].type = new NativeLong(CKA_CLASS);
        template[0].pValue = new Memory(NativeLong.SIZE);
        template[0].pValue.setNativeLong(0, new NativeLong(objectClass));
        template[0].ulValueLen = new NativeLong(NativeLong.SIZE);
        template[1].type = new NativeLong(attribute);
        // The buffer has at least one byte for the same reason as the CKA_ID buffer, while
        // ulValueLen keeps the true length, so an empty value searches for an empty attribute.
        template[1].pValue = new Memory(Math.max(1, value.length));
        template[1].pValue.write(0, value, 0, value.length);
        template[1].ulValueLen = new NativeLong(value.length);
        throwIfNotOk(pkcs11.C_FindObjectsInit(session, template, new NativeLong(template.length)));
        final NativeLong[] found = new NativeLong[1];
        final NativeLongByReference count = new NativeLongByReference(new NativeLong(0));
        // Only one handle is requested, so any other matches are ignored.
        final NativeLong rv = pkcs11.C_FindObjects(session, found, new NativeLong(1), count);
        // The search is closed before rv is checked, so a failing C_FindObjects still leaves the
        // session free for the next C_FindObjectsInit.
        throwIfNotOk(pkcs11.C_FindObjectsFinal(session));
        throwIfNotOk(rv);
        if (count.getValue().intValue() == 0) {
            // No match is reported as CKR_KEY_HANDLE_INVALID, for certificates as well as keys.
            throw new Pkcs11Exception(CKR_KEY_HANDLE_INVALID);
        }
        return found[0];
    }

    private static NativeLong getSlotId(final Pkcs11 pkcs11, final NativeLong session) throws Pkcs11Exception {
        final CK_SESSION_INFO info = new CK_SESSION_INFO();
        throwIfNotOk(pkcs11.C_GetSessionInfo(session, info));
        return info.slotID;
    }

    public static void throwIfNotOk(final NativeLong rv) throws Pkcs11Exception {
        // Any code other than 0, which is CKR_OK, becomes a Pkcs11Exception carrying that code.
        if (rv.longValue() != 0) {
            throw new Pkcs11Exception(rv.longValue());
        }
    }
}
