/*
 * Plain holder for one certificate, kept both parsed and as raw bytes, with its token data; the
 * public fields carry no checks, so any of them may be unset and readers must allow for null.
 */
package com.e1c.edms;

import com.e1c.edmsrutoken.pkcs11utils.SignAlgorithm;
import com.sun.jna.NativeLong;

import java.math.BigInteger;
import java.security.cert.X509Certificate;

/** A certificate as the backends read it from the token or from a request. */
public class Certificate {
    public X509Certificate X509;
    public String Fingerprint;
    public byte[] Content;
    /** The token object; null for a certificate given as data. */
    public NativeLong Handle;
    /** Hex of the DER of the public key. */
    public String PublicKey;
    public BigInteger Serial;
    public SignAlgorithm SignAlgorithm;
}
