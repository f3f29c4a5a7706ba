/*
 * Constant encodings of hash-parameter object identifiers, kept as raw bytes so they can be
 * compared with, or written as, a token attribute value without an ASN.1 encoder.
 */
package com.e1c.edms;

/** The DER of the GOST hash-parameter OIDs, as CKA_GOSTR3411_PARAMS holds them. */
public final class GostOids {
    /** 1.2.643.2.2.30.1, GOST R 34.11-94 with the CryptoPro parameters. */
    public static final byte[] OID_3411_1994 = {0x06, 0x07, 0x2A, (byte) 0x85, 0x03, 0x02, 0x02, 0x1E, 0x01};
    /** 1.2.643.7.1.1.2.2, GOST R 34.11-2012 256 bit. */
    public static final byte[] OID_3411_2012_256 = {0x06, 0x08, 0x2A, (byte) 0x85, 0x03, 0x07, 0x01, 0x01, 0x02, 0x02};
    /** 1.2.643.7.1.1.2.3, GOST R 34.11-2012 512 bit. */
    public static final byte[] OID_3411_2012_512 = {0x06, 0x08, 0x2A, (byte) 0x85, 0x03, 0x07, 0x01, 0x01, 0x02, 0x03};

    /**
     * Private, so the class cannot be instantiated.
     */
    private GostOids() {}
}
