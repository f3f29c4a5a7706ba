/*
 * Answers yes/no capability questions about a token session by querying Pkcs11Operations, where
 * any Pkcs11Exception from the query yields false rather than propagating.
 */
package com.e1c.edmsrutoken.pkcs11utils;

import static ru.rutoken.pkcs11jna.Pkcs11Constants.CKM_EC_KEY_PAIR_GEN;

import com.sun.jna.NativeLong;

import ru.rutoken.pkcs11jna.Pkcs11;

public final class Pkcs11TokenUtils {

    private static final int ECDSA_SECP_384_KEY_SIZE = 384;

    private Pkcs11TokenUtils() {}

    public static boolean isMechanismSupported(
            final Pkcs11 pkcs11,
            final NativeLong session,
            final long mechanism
    ) {
        try {
            // Scans the session's mechanism list and stops at the first entry whose long value
            // equals the requested mechanism.
            for (final NativeLong mechanismType : Pkcs11Operations.getMechanismList(pkcs11, session)) {
                if (mechanismType.longValue() == mechanism) {
                    return true;
                }
            }
        } catch (Pkcs11Exception ignored) {
        }
        return false;
    }

    public static boolean isLongEcdsaCurvesSupported(final Pkcs11 pkcs11, final NativeLong session) {
        try {
            // Compares the maximum key size reported for EC key pair generation with 384, so a
            // reported 256 gives false and 384 or 521 gives true.
            return Pkcs11Operations.getMechanismInfo(
                    pkcs11, session, CKM_EC_KEY_PAIR_GEN
            ).ulMaxKeySize.intValue() >= ECDSA_SECP_384_KEY_SIZE;
        } catch (Pkcs11Exception ignored) {
            return false;
        }
    }
}
