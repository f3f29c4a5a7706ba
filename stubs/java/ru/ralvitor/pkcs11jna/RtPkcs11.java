package ru.ralvitor.pkcs11jna;

/**
 * Stand-in for the vendor's JNA binding of its PKCS#11 library (ru.ralvitor.pkcs11jna, which
 * cannot be had here): the standard functions of Pkcs11; this code calls none of the vendor's own.
 */
public interface RtPkcs11 extends Pkcs11 {
}
