/*
 * Translates numeric PKCS #11 mechanism type codes into their CKM_ constant names, for example
 * 0x250 into "CKM_SHA256". A static initializer fills a private map once, when the class loads,
 * and then freezes it. The single static lookup method only reads that map, so there is no
 * instance state and no call order to keep.
 */
package com.e1c.edms;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class MechanismsNamesResolver {
    /**
     * Keys are boxed Long values, so a long argument autoboxes to an equal key. The map is
     * read-only once the static block ends, and any later put throws
     * UnsupportedOperationException.
     */
    private static final Map<Long, String> VALUE_TO_NAME_MAP;

    static {
        // A plain HashMap is filled first because the unmodifiable wrapper made at the end rejects
        // put. Insertion order does not matter, and a repeated key keeps the last value written.
        Map<Long, String> map = new HashMap<>();
        map.put(0x0L,"CKM_RSA_PKCS_KEY_PAIR_GEN");
        map.put(0x1L,"CKM_RSA_PKCS");
        map.put(0x3L,"CKM_RSA_X_509");
        map.put(0x9L,"CKM_RSA_PKCS_OAEP");
        map.put(0xDL,"CKM_RSA_PKCS_PSS");


        map.put(0x5L,"CKM_MD5_RSA_PKCS");
        map.put(0x6L,"CKM_SHA1_RSA_PKCS");

        map.put(0x46L,"CKM_SHA224_RSA_PKCS");
        map.put(0x40L,"CKM_SHA256_RSA_PKCS");
        map.put(0x41L,"CKM_SHA384_RSA_PKCS");
        map.put(0x42L,"CKM_SHA512_RSA_PKCS");

        map.put(0xEL,"CKM_SHA1_RSA_PKCS_PSS");
        map.put(0x47L,"CKM_SHA224_RSA_PKCS_PSS");
        map.put(0x43L,"CKM_SHA256_RSA_PKCS_PSS");
        map.put(0x44L,"CKM_SHA384_RSA_PKCS_PSS");
        map.put(0x45L,"CKM_SHA512_RSA_PKCS_PSS");

        map.put(0x210L,"CKM_MD5");
        map.put(0x220L,"CKM_SHA_1");

        map.put(0x255L,"CKM_SHA224");
        map.put(0x250L,"CKM_SHA256");
        map.put(0x260L,"CKM_SHA384");
        map.put(0x270L,"CKM_SHA512");

        map.put(0x1200L,"CKM_GOSTR3410_256_KEY_PAIR_GEN");
        map.put(0x1201L,"CKM_GOSTR3410_256");
        map.put(0x1204L,"CKM_GOSTR3410_DERIVE");

        // Codes from 0x80000000 upward lie in the range PKCS #11 reserves for vendor-defined
        // mechanisms. The L suffix makes each one a positive long, while the same hex digits
        // without it form a negative int.
        map.put(0xD4321005L,"CKM_GOSTR3410_512_KEY_PAIR_GEN");
        map.put(0xD4321006L,"CKM_GOSTR3410_512");
        map.put(0xD4321007L,"CKM_GOSTR3410_12_DERIVE");
        // Codes mapped to the literal "Unknown type" differ from the "Unknown" fallback of
        // getMechanismNameBy, so a listed code without a name can be told apart from an unlisted
        // one.
        map.put(0xD4321038L,"Unknown type");

        map.put(0x1210L,"CKM_GOSTR3411");
        map.put(0xD4321012L,"CKM_GOSTR3411_12_256");
        map.put(0xD4321013L,"CKM_GOSTR3411_12_512");

        map.put(0x1202L,"CKM_GOSTR3410_WITH_GOSTR3411");
        map.put(0xD4321008L,"CKM_GOSTR3410_WITH_GOSTR3411_12_256");
        map.put(0xD4321009L,"CKM_GOSTR3410_WITH_GOSTR3411_12_512");

        map.put(0x1224L,"CKM_GOST28147_KEY_WRAP");
        map.put(0x1221L,"CKM_GOST28147_ECB");
        map.put(0x1222L,"CKM_GOST28147");
        map.put(0x1220L,"CKM_GOST28147_KEY_GEN");
        map.put(0x1223L,"CKM_GOST28147_MAC");

        map.put(0xD4321034L,"CKM_MAGMA_KEY_GEN");
        map.put(0xD4321030L,"CKM_KUZNECHIK_KEY_GEN");

        map.put(0xD4321035L,"CKM_MAGMA_ECB");
        map.put(0xD4321031L,"CKM_KUZNECHIK_ECB");

        map.put(0xD4321036L,"CKM_MAGMA_CTR_ACPKM");
        map.put(0xD4321032L,"CKM_KUZNECHIK_CTR_ACPKM");

        map.put(0xD432102EL,"CKM_MAGMA_MGM");
        map.put(0xD432102DL,"CKM_KUZNECHIK_MGM");

        map.put(0xD4321037L,"CKM_MAGMA_MAC");
        map.put(0x80000004L,"Unknown type");
        map.put(0x80000005L,"Unknown type");
        map.put(0xD4321033L,"CKM_KUZNECHIK_MAC");

        map.put(0xD4321014L,"CKM_GOSTR3411_12_256_HMAC");
        map.put(0xD4321015L,"CKM_GOSTR3411_12_512_HMAC");
        map.put(0x1211L,"CKM_GOSTR3411_HMAC");

        map.put(0x1040L,"CKM_EC_KEY_PAIR_GEN");
        map.put(0x1041L,"CKM_ECDSA");
        map.put(0x1042L,"CKM_ECDSA_SHA1");
        map.put(0x1043L,"Unknown type");
        map.put(0x1044L,"Unknown type");
        map.put(0x1045L,"Unknown type");
        map.put(0x1046L,"Unknown type");
        map.put(0xD4321028L,"CKM_KDF_TREE_GOSTR3411_2012_256");

        map.put(0x360L,"CKM_CONCATENATE_BASE_AND_KEY");
        // This code carries the same name as 0xD4321028, so a name does not lead back to a single
        // code.
        map.put(0xD432102AL,"CKM_KDF_TREE_GOSTR3411_2012_256");
        map.put(0xD4321039L,"Unknown type");
        map.put(0x1050L,"CKM_ECDH1_DERIVE");
        map.put(0xD432102BL,"CKM_KUZNECHIK_KEXP_15_WRAP");
        map.put(0xD432102CL,"CKM_MAGMA_KEXP_15_WRAP");

        map.put(0x80000003L,"Unknown type");

        map.put(0x350L,"CKM_GENERIC_SECRET_KEY_GEN");

        VALUE_TO_NAME_MAP = Collections.unmodifiableMap(map);
    }

    /**
     * Returns the mapped name, or "Unknown" for any unlisted code; for example, 0x1041 gives
     * "CKM_ECDSA" and 0x2 gives "Unknown". An int such as 0xD4321005 passed without L widens to a
     * negative long and misses, because every key is non-negative.
     */
    public static String getMechanismNameBy(long value) {
        return VALUE_TO_NAME_MAP.getOrDefault(value, "Unknown");
    }
}
