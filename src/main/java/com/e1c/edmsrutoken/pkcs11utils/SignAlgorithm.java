package com.e1c.edmsrutoken.pkcs11utils;

/** The signature algorithm of a token key. */
public enum SignAlgorithm {
    GOSTR3410_2001,
    GOSTR3410_2012_256,
    GOSTR3410_2012_512,
    RSA_SHA256
}
