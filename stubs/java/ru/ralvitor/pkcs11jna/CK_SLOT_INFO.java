package ru.ralvitor.pkcs11jna;

import com.sun.jna.NativeLong;
import com.sun.jna.Structure;

/** Stand-in for the vendor's JNA binding (ru.ralvitor.pkcs11jna): PKCS#11 CK_SLOT_INFO. */
@Structure.FieldOrder({"slotDescription", "manufacturerID", "flags", "hardwareVersion", "firmwareVersion"})
public class CK_SLOT_INFO extends Structure {
    public byte[] slotDescription = new byte[64];
    public byte[] manufacturerID = new byte[32];
    public NativeLong flags;
    public CK_VERSION hardwareVersion;
    public CK_VERSION firmwareVersion;

    public CK_SLOT_INFO() {
    }

    /** The byte fields keep their PKCS#11 sizes: the given bytes fill them from the start. */
    public CK_SLOT_INFO(byte[] slotDescription, byte[] manufacturerID, NativeLong flags,
                        CK_VERSION hardwareVersion, CK_VERSION firmwareVersion) {
        CK_TOKEN_INFO.fill(this.slotDescription, slotDescription);
        CK_TOKEN_INFO.fill(this.manufacturerID, manufacturerID);
        this.flags = flags;
        this.hardwareVersion = hardwareVersion;
        this.firmwareVersion = firmwareVersion;
    }
}
