/*
 * JNA mapping of the mechanism parameter handed to C_DeriveKey; the FieldOrder list fixes the
 * native layout, so the fields must keep that order and their native long and pointer types.
 */
package com.e1c.edmsrutoken.cmsoperations;

import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import ru.rutoken.pkcs11jna.Pkcs11Structure;

/**
 * PKCS#11 CK_GOSTR3410_DERIVE_PARAMS, the parameter of CKM_GOSTR3410_DERIVE, which the vendor's
 * JNA binding does not hold.
 */
@Structure.FieldOrder({"kdf", "pPublicData", "ulPublicDataLen", "pUKM", "ulUKMLen"})
public class CK_GOSTR3410_DERIVE_PARAMS extends Pkcs11Structure {
    public NativeLong kdf;
    public Pointer pPublicData;
    public NativeLong ulPublicDataLen;
    public Pointer pUKM;
    public NativeLong ulUKMLen;
}
