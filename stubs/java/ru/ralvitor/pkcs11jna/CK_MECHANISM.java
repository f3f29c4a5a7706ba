package ru.ralvitor.pkcs11jna;

import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;

/** Stand-in for the vendor's JNA binding (ru.ralvitor.pkcs11jna): PKCS#11 CK_MECHANISM. */
@Structure.FieldOrder({"mechanism", "pParameter", "ulParameterLen"})
public class CK_MECHANISM extends Structure {
    public NativeLong mechanism;
    public Pointer pParameter;
    public NativeLong ulParameterLen;

    public CK_MECHANISM() {
    }

    public CK_MECHANISM(NativeLong mechanism, Pointer pParameter, NativeLong ulParameterLen) {
        this.mechanism = mechanism;
        this.pParameter = pParameter;
        this.ulParameterLen = ulParameterLen;
    }
}
