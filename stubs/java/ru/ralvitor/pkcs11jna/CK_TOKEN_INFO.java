package ru.ralvitor.pkcs11jna;

import com.sun.jna.NativeLong;
import com.sun.jna.Structure;

import java.util.Arrays;

/** Stand-in for the vendor's JNA binding (ru.ralvitor.pkcs11jna): PKCS#11 CK_TOKEN_INFO. */
@Structure.FieldOrder({"label", "manufacturerID", "model", "serialNumber", "flags", "ulMaxSessionCount",
        "ulSessionCount", "ulMaxRwSessionCount", "ulRwSessionCount", "ulMaxPinLen", "ulMinPinLen",
        "ulTotalPublicMemory", "ulFreePublicMemory", "ulTotalPrivateMemory", "ulFreePrivateMemory",
        "hardwareVersion", "firmwareVersion", "utcTime"})
public class CK_TOKEN_INFO extends Structure {
    public byte[] label = new byte[32];
    public byte[] manufacturerID = new byte[32];
    public byte[] model = new byte[16];
    public byte[] serialNumber = new byte[16];
    public NativeLong flags;
    public NativeLong ulMaxSessionCount;
    public NativeLong ulSessionCount;
    public NativeLong ulMaxRwSessionCount;
    public NativeLong ulRwSessionCount;
    public NativeLong ulMaxPinLen;
    public NativeLong ulMinPinLen;
    public NativeLong ulTotalPublicMemory;
    public NativeLong ulFreePublicMemory;
    public NativeLong ulTotalPrivateMemory;
    public NativeLong ulFreePrivateMemory;
    public CK_VERSION hardwareVersion;
    public CK_VERSION firmwareVersion;
    public byte[] utcTime = new byte[16];

    public CK_TOKEN_INFO() {
    }

    /** The byte fields keep their PKCS#11 sizes: the given bytes fill them from the start. */
    public CK_TOKEN_INFO(byte[] label, byte[] manufacturerID, byte[] model, byte[] serialNumber,
                         NativeLong flags, NativeLong ulMaxSessionCount, NativeLong ulSessionCount,
                         NativeLong ulMaxRwSessionCount, NativeLong ulRwSessionCount,
                         NativeLong ulMaxPinLen, NativeLong ulMinPinLen,
                         NativeLong ulTotalPublicMemory, NativeLong ulFreePublicMemory,
                         NativeLong ulTotalPrivateMemory, NativeLong ulFreePrivateMemory,
                         CK_VERSION hardwareVersion, CK_VERSION firmwareVersion, byte[] utcTime) {
        fill(this.label, label);
        fill(this.manufacturerID, manufacturerID);
        fill(this.model, model);
        fill(this.serialNumber, serialNumber);
        this.flags = flags;
        this.ulMaxSessionCount = ulMaxSessionCount;
        this.ulSessionCount = ulSessionCount;
        this.ulMaxRwSessionCount = ulMaxRwSessionCount;
        this.ulRwSessionCount = ulRwSessionCount;
        this.ulMaxPinLen = ulMaxPinLen;
        this.ulMinPinLen = ulMinPinLen;
        this.ulTotalPublicMemory = ulTotalPublicMemory;
        this.ulFreePublicMemory = ulFreePublicMemory;
        this.ulTotalPrivateMemory = ulTotalPrivateMemory;
        this.ulFreePrivateMemory = ulFreePrivateMemory;
        this.hardwareVersion = hardwareVersion;
        this.firmwareVersion = firmwareVersion;
        fill(this.utcTime, utcTime);
    }

    /** PKCS#11 text fields are blank-padded. */
    static void fill(byte[] field, byte[] value) {
        Arrays.fill(field, (byte) ' ');
        System.arraycopy(value, 0, field, 0, Math.min(value.length, field.length));
    }
}
