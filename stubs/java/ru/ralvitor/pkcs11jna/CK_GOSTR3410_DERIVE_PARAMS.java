package ru.ralvitor.pkcs11jna;

import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;

/**
 * Stand-in for the vendor's JNA binding (ru.ralvitor.pkcs11jna): PKCS#11
 * CK_GOSTR3410_DERIVE_PARAMS, the parameter of CKM_GOSTR3410_DERIVE.
 */
@Structure.FieldOrder({"kdf", "pPublicData", "ulPublicDataLen", "pUKM", "ulUKMLen"})
public class CK_GOSTR3410_DERIVE_PARAMS extends Structure {
    public NativeLong kdf;
    public Pointer pPublicData;
    public NativeLong ulPublicDataLen;
    public Pointer pUKM;
    public NativeLong ulUKMLen;
}
