/*
 * Converts numeric PKCS #11 return codes into their CKR_ constant names, for example 0xA0 into
 * "CKR_PIN_INCORRECT". A static initializer fills a private HashMap once, when the class loads,
 * and getErrorName only reads it, so nothing has to be called first. Codes without an entry come
 * back as the fixed text "Unknown pkcs11 error" rather than null.
 */
package com.e1c.edms;

import java.util.HashMap;
import java.util.Map;

public class Pcks11Error {
    
    /**
     * Keys are boxed Long values, so a long passed to get autoboxes to an equal key. The map stays
     * mutable but is written only in the static block below, and a repeated key there would
     * overwrite the earlier name.
     */
    private static final Map<Long, String> errorMap = new HashMap<>();

    static {
        // Success, code 0, is listed as well, so any return value, including a successful one,
        // gets a printable name.
        errorMap.put(0L, "CKR_OK");
        errorMap.put(2L, "CKR_HOST_MEMORY");
        errorMap.put(3L, "CKR_SLOT_ID_INVALID");
        errorMap.put(5L, "CKR_GENERAL_ERROR");
        errorMap.put(6L, "CKR_FUNCTION_FAILED");
        errorMap.put(7L, "CKR_ARGUMENTS_BAD");
        errorMap.put(8L, "CKR_NO_EVENT");
        errorMap.put(0x13L, "CKR_ATTRIBUTE_VALUE_INVALID");
        errorMap.put(0xAL, "CKR_CANT_LOCK");
        errorMap.put(0x10L, "CKR_ATTRIBUTE_READ_ONLY");
        errorMap.put(0x11L, "CKR_ATTRIBUTE_SENSITIVE");
        errorMap.put(0x12L, "CKR_ATTRIBUTE_TYPE_INVALID");
        errorMap.put(0x20L, "CKR_DATA_INVALID");
        errorMap.put(0x30L, "CKR_DEVICE_ERROR");
        errorMap.put(0x31L, "CKR_DEVICE_MEMORY");
        errorMap.put(0x32L, "CKR_DEVICE_REMOVED");
        errorMap.put(0x41L, "CKR_ENCRYPTED_DATA_LEN_RANGE");
        errorMap.put(0x54L, "CKR_FUNCTION_NOT_SUPPORTED");
        errorMap.put(0x60L, "CKR_KEY_HANDLE_INVALID");
        errorMap.put(0x62L, "CKR_KEY_SIZE_RANGE");
        errorMap.put(0x63L, "CKR_KEY_TYPE_INCONSISTENT");
        errorMap.put(0x68L, "CKR_KEY_FUNCTION_NOT_PERMITTED");
        errorMap.put(0x69L, "CKR_KEY_NOT_WRAPPABLE");
        errorMap.put(0x70L, "CKR_MECHANISM_INVALID");
        errorMap.put(0x71L, "CKR_MECHANISM_PARAM_INVALID");
        errorMap.put(0x82L, "CKR_OBJECT_HANDLE_INVALID");
        errorMap.put(0x90L, "CKR_OPERATION_ACTIVE");
        errorMap.put(0x91L, "CKR_OPERATION_NOT_INITIALIZED");
        errorMap.put(0xA0L, "CKR_PIN_INCORRECT");
        errorMap.put(0xA1L, "CKR_PIN_INVALID");
        errorMap.put(0xA2L, "CKR_PIN_LEN_RANGE");
        errorMap.put(0xA4L, "CKR_PIN_LOCKED");
        errorMap.put(0xB0L, "CKR_SESSION_CLOSED");
        errorMap.put(0xB1L, "CKR_SESSION_COUNT");
        errorMap.put(0xB3L, "CKR_SESSION_HANDLE_INVALID");
        errorMap.put(0xB4L, "CKR_SESSION_PARALLEL_NOT_SUPPORTED");
        errorMap.put(0xB6L, "CKR_SESSION_EXISTS");
        errorMap.put(0xB7L, "CKR_SESSION_READ_ONLY_EXISTS");
        errorMap.put(0xB8L, "CKR_SESSION_READ_WRITE_SO_EXISTS");
        errorMap.put(0xC0L, "CKR_SIGNATURE_INVALID");
        errorMap.put(0xC1L, "CKR_SIGNATURE_LEN_RANGE");
        errorMap.put(0xD0L, "CKR_TEMPLATE_INCOMPLETE");
        errorMap.put(0xD1L, "CKR_TEMPLATE_INCONSISTENT");
        errorMap.put(0xE0L, "CKR_TOKEN_NOT_PRESENT");
        errorMap.put(0xE1L, "CKR_TOKEN_NOT_RECOGNIZED");
        errorMap.put(0xE2L, "CKR_TOKEN_WRITE_PROTECTED");
        errorMap.put(0x100L, "CKR_USER_ALREADY_LOGGED_IN");
        errorMap.put(0x101L, "CKR_USER_NOT_LOGGED_IN");
        errorMap.put(0x102L, "CKR_USER_PIN_NOT_INITIALIZED");
        errorMap.put(0x103L, "CKR_USER_TYPE_INVALID");
        errorMap.put(0x104L, "CKR_USER_ANOTHER_ALREADY_LOGGED_IN");
        errorMap.put(0x150L, "CKR_BUFFER_TOO_SMALL");
        errorMap.put(0x170L, "CKR_INFORMATION_SENSITIVE");
        errorMap.put(0x190L, "CKR_CRYPTOKI_NOT_INITIALIZED");
        errorMap.put(0x191L, "CKR_CRYPTOKI_ALREADY_INITIALIZED");
        errorMap.put(0x200L, "CKR_FUNCTION_REJECTED");
        // From 0x80000000 upward the codes lie in the PKCS #11 vendor-defined range. The L suffix
        // makes each one a positive long, while the same hex digits without it form a negative
        // int.
        errorMap.put(0x80000011L, "CKR_KT2_PIN_ALREADY_SET");
        errorMap.put(0x80000015L, "CKR_PUK_INCORRECT");
        errorMap.put(0x80000016L, "CKR_CANNOT_UNLOCK");
        errorMap.put(0x80000026L, "CKR_PUK_INVALID");
        errorMap.put(0x8000002aL, "CKR_SM_REQUIRED");
        errorMap.put(0x8000002cL, "CKR_PKCS7_PUBLIC_KEY_NOT_FOUND");
        errorMap.put(0xC4900003L, "CKR_NEED_MORE_DATA");

        // ICL error codes
        errorMap.put(0x8000002dL, "CKR_ICL_LIBRARY_NOT_FOUND");
        errorMap.put(0x80000041L, "CKR_ICL_JCVERIFY_NOT_FOUND");
        errorMap.put(0x80000042L, "CKR_ICL_JCVERIFY_CHECKSUM_NOT_FOUND");
        errorMap.put(0x80000043L, "CKR_ICL_CHECKSUM_NOT_FOUND");
        errorMap.put(0x80000044L, "CKR_ICL_JCVERIFY_CHECKSUM");
        errorMap.put(0x80000045L, "CKR_ICL_CHECKSUM");
        errorMap.put(0x80000046L, "CKR_ICL_NOT_ICL");

    }

    /**
     * Looks the code up and replaces a null result with the fallback text; for example, 0x101
     * gives "CKR_USER_NOT_LOGGED_IN", and 1, which has no entry, gives "Unknown pkcs11 error". An
     * int 0x80000011 passed without L widens to a negative long and misses, because every key is
     * non-negative.
     */
    public static String getErrorName(long errorCode) {
        String errorName = errorMap.get(errorCode);
        return errorName == null ? "Unknown pkcs11 error" : errorName;
    }
}
