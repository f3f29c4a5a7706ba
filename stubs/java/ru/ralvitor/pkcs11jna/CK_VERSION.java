package ru.ralvitor.pkcs11jna;

import com.sun.jna.Structure;

/** Stand-in for the vendor's JNA binding (ru.ralvitor.pkcs11jna): PKCS#11 CK_VERSION. */
@Structure.FieldOrder({"major", "minor"})
public class CK_VERSION extends Structure {
    public byte major;
    public byte minor;

    public CK_VERSION() {
    }

    public CK_VERSION(int major, int minor) {
        this.major = (byte) major;
        this.minor = (byte) minor;
    }

    @Override
    public String toString() {
        return (major & 0xFF) + "." + (minor & 0xFF);
    }
}
