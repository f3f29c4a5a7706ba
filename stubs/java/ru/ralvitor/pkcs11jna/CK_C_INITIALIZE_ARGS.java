package ru.ralvitor.pkcs11jna;

import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;

/** Stand-in for the vendor's JNA binding (ru.ralvitor.pkcs11jna): PKCS#11 CK_C_INITIALIZE_ARGS. */
@Structure.FieldOrder({"CreateMutex", "DestroyMutex", "LockMutex", "UnlockMutex", "flags", "pReserved"})
public class CK_C_INITIALIZE_ARGS extends Structure {
    public Pointer CreateMutex;
    public Pointer DestroyMutex;
    public Pointer LockMutex;
    public Pointer UnlockMutex;
    public NativeLong flags;
    public Pointer pReserved;

    public CK_C_INITIALIZE_ARGS(Pointer createMutex, Pointer destroyMutex, Pointer lockMutex,
                                Pointer unlockMutex, NativeLong flags, Pointer pReserved) {
        this.CreateMutex = createMutex;
        this.DestroyMutex = destroyMutex;
        this.LockMutex = lockMutex;
        this.UnlockMutex = unlockMutex;
        this.flags = flags;
        this.pReserved = pReserved;
    }
}
