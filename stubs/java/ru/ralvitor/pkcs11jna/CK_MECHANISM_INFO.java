package ru.ralvitor.pkcs11jna;

import com.sun.jna.NativeLong;
import com.sun.jna.Structure;

/** Stand-in for the vendor's JNA binding (ru.ralvitor.pkcs11jna): PKCS#11 CK_MECHANISM_INFO. */
@Structure.FieldOrder({"ulMinKeySize", "ulMaxKeySize", "flags"})
public class CK_MECHANISM_INFO extends Structure {
    public NativeLong ulMinKeySize;
    public NativeLong ulMaxKeySize;
    public NativeLong flags;

    public CK_MECHANISM_INFO() {
    }

    public CK_MECHANISM_INFO(NativeLong ulMinKeySize, NativeLong ulMaxKeySize, NativeLong flags) {
        this.ulMinKeySize = ulMinKeySize;
        this.ulMaxKeySize = ulMaxKeySize;
        this.flags = flags;
    }
}
