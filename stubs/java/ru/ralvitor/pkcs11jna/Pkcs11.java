package ru.ralvitor.pkcs11jna;

import com.sun.jna.Library;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.NativeLongByReference;

/**
 * Stand-in for the vendor's JNA binding of PKCS#11 (ru.ralvitor.pkcs11jna, which cannot be had
 * here): the C_ functions that this code calls, in their PKCS#11 signatures, NativeLong for
 * CK_ULONG.
 */
public interface Pkcs11 extends Library {
    NativeLong C_Initialize(CK_C_INITIALIZE_ARGS pInitArgs);

    NativeLong C_Finalize(Pointer pReserved);

    NativeLong C_GetSlotList(byte tokenPresent, NativeLong[] pSlotList, NativeLongByReference pulCount);

    NativeLong C_GetSlotInfo(NativeLong slotID, CK_SLOT_INFO pInfo);

    NativeLong C_GetTokenInfo(NativeLong slotID, CK_TOKEN_INFO pInfo);

    NativeLong C_GetMechanismList(NativeLong slotID, NativeLong[] pMechanismList, NativeLongByReference pulCount);

    NativeLong C_GetMechanismInfo(NativeLong slotID, NativeLong type, CK_MECHANISM_INFO pInfo);

    NativeLong C_OpenSession(NativeLong slotID, NativeLong flags, Pointer pApplication, Pointer notify,
                             NativeLongByReference phSession);

    NativeLong C_CloseSession(NativeLong hSession);

    NativeLong C_GetSessionInfo(NativeLong hSession, CK_SESSION_INFO pInfo);

    NativeLong C_Login(NativeLong hSession, NativeLong userType, byte[] pPin, NativeLong ulPinLen);

    NativeLong C_Logout(NativeLong hSession);

    NativeLong C_GetAttributeValue(NativeLong hSession, NativeLong hObject, CK_ATTRIBUTE[] pTemplate,
                                   NativeLong ulCount);

    NativeLong C_FindObjectsInit(NativeLong hSession, CK_ATTRIBUTE[] pTemplate, NativeLong ulCount);

    NativeLong C_FindObjects(NativeLong hSession, NativeLong[] phObject, NativeLong ulMaxObjectCount,
                             NativeLongByReference pulObjectCount);

    NativeLong C_FindObjectsFinal(NativeLong hSession);

    NativeLong C_SignInit(NativeLong hSession, CK_MECHANISM pMechanism, NativeLong hKey);

    NativeLong C_Sign(NativeLong hSession, byte[] pData, NativeLong ulDataLen, byte[] pSignature,
                      NativeLongByReference pulSignatureLen);

    NativeLong C_DeriveKey(NativeLong hSession, CK_MECHANISM pMechanism, NativeLong hBaseKey,
                           CK_ATTRIBUTE[] pTemplate, NativeLong ulAttributeCount, NativeLongByReference phKey);

    NativeLong C_WaitForSlotEvent(NativeLong flags, NativeLongByReference pSlot, Pointer pReserved);
}
