package ru.ralvitor.pkcs11jna;

import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;

/** Stand-in for the vendor's JNA binding (ru.ralvitor.pkcs11jna): PKCS#11 CK_ATTRIBUTE. */
@Structure.FieldOrder({"type", "pValue", "ulValueLen"})
public class CK_ATTRIBUTE extends Structure {
    public NativeLong type;
    public Pointer pValue;
    public NativeLong ulValueLen;
}
