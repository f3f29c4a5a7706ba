/*
 * Stand-in for the token and its vendor PKCS#11 library (librtpkcs11ecp), which cannot be had
 * here. One slot (id 0) with one token, present at start. On the token: one GOST R 34.10-2012
 * 256-bit certificate and its private key, read from TOKEN_DIR/cert.pem and TOKEN_DIR/key.pem
 * (made once with openssl's gost engine). The private key is seen only after C_Login with
 * USER_PIN. Its work (CKM_GOSTR3410 signing of a digest, the CKM_GOSTR3410_DERIVE key agreement)
 * goes through OpenSSL with Debian's gost engine; nothing else of the token is rebuilt.
 * stub_token_set_present() is the device's own act of plugging in or pulling out the token.
 */
#define OPENSSL_SUPPRESS_DEPRECATED 1
#include <openssl/engine.h>
#include <openssl/evp.h>
#include <openssl/pem.h>
#include <openssl/sha.h>
#include <openssl/x509.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#ifndef TOKEN_DIR
#define TOKEN_DIR "stubs/token"
#endif
#define USER_PIN "12345678"

typedef unsigned long CK_ULONG;
typedef CK_ULONG CK_RV;

typedef struct { unsigned char major, minor; } CK_VERSION;
typedef struct {
    unsigned char slotDescription[64], manufacturerID[32];
    CK_ULONG flags;
    CK_VERSION hardwareVersion, firmwareVersion;
} CK_SLOT_INFO;
typedef struct {
    unsigned char label[32], manufacturerID[32], model[16], serialNumber[16];
    CK_ULONG flags, ulMaxSessionCount, ulSessionCount, ulMaxRwSessionCount, ulRwSessionCount,
        ulMaxPinLen, ulMinPinLen, ulTotalPublicMemory, ulFreePublicMemory, ulTotalPrivateMemory,
        ulFreePrivateMemory;
    CK_VERSION hardwareVersion, firmwareVersion;
    unsigned char utcTime[16];
} CK_TOKEN_INFO;
typedef struct { CK_ULONG slotID, state, flags, ulDeviceError; } CK_SESSION_INFO;
typedef struct { CK_ULONG ulMinKeySize, ulMaxKeySize, flags; } CK_MECHANISM_INFO;
typedef struct { CK_ULONG type; void *pValue; CK_ULONG ulValueLen; } CK_ATTRIBUTE;
typedef struct { CK_ULONG mechanism; void *pParameter; CK_ULONG ulParameterLen; } CK_MECHANISM;
typedef struct {
    CK_ULONG kdf;
    unsigned char *pPublicData;
    CK_ULONG ulPublicDataLen;
    unsigned char *pUKM;
    CK_ULONG ulUKMLen;
} CK_GOSTR3410_DERIVE_PARAMS;
typedef struct {
    void *CreateMutex, *DestroyMutex, *LockMutex, *UnlockMutex;
    CK_ULONG flags;
    void *pReserved;
} CK_C_INITIALIZE_ARGS;

enum {
    CKR_OK = 0, CKR_SLOT_ID_INVALID = 3, CKR_GENERAL_ERROR = 5, CKR_FUNCTION_FAILED = 6,
    CKR_ARGUMENTS_BAD = 7, CKR_NO_EVENT = 8, CKR_ATTRIBUTE_SENSITIVE = 0x11,
    CKR_ATTRIBUTE_TYPE_INVALID = 0x12, CKR_DATA_LEN_RANGE = 0x21, CKR_DEVICE_REMOVED = 0x32,
    CKR_KEY_HANDLE_INVALID = 0x60, CKR_MECHANISM_INVALID = 0x70,
    CKR_MECHANISM_PARAM_INVALID = 0x71, CKR_OBJECT_HANDLE_INVALID = 0x82,
    CKR_OPERATION_ACTIVE = 0x90, CKR_OPERATION_NOT_INITIALIZED = 0x91, CKR_PIN_INCORRECT = 0xA0,
    CKR_SESSION_COUNT = 0xB1, CKR_SESSION_HANDLE_INVALID = 0xB3,
    CKR_SESSION_PARALLEL_NOT_SUPPORTED = 0xB4, CKR_TOKEN_NOT_PRESENT = 0xE0,
    CKR_USER_ALREADY_LOGGED_IN = 0x100, CKR_USER_NOT_LOGGED_IN = 0x101,
    CKR_USER_TYPE_INVALID = 0x103, CKR_BUFFER_TOO_SMALL = 0x150,
    CKR_CRYPTOKI_NOT_INITIALIZED = 0x190, CKR_CRYPTOKI_ALREADY_INITIALIZED = 0x191
};
enum {
    CKA_CLASS = 0, CKA_TOKEN = 1, CKA_PRIVATE = 2, CKA_LABEL = 3, CKA_VALUE = 0x11,
    CKA_CERTIFICATE_TYPE = 0x80, CKA_KEY_TYPE = 0x100, CKA_SUBJECT = 0x101, CKA_ID = 0x102,
    CKA_SENSITIVE = 0x103, CKA_SIGN = 0x108, CKA_DERIVE = 0x10C, CKA_EXTRACTABLE = 0x162,
    CKA_GOSTR3410_PARAMS = 0x250, CKA_GOSTR3411_PARAMS = 0x251
};
enum { CKO_CERTIFICATE = 1, CKO_PRIVATE_KEY = 3, CKO_SECRET_KEY = 4 };
enum { CKK_GOSTR3410 = 0x30, CKK_GOST28147 = 0x32, CKD_NULL = 1 };
enum { CKM_GOSTR3410 = 0x1201, CKM_GOSTR3410_DERIVE = 0x1204 };
enum { CKF_TOKEN_PRESENT = 1, CKF_REMOVABLE_DEVICE = 2, CKF_HW_SLOT = 4 };
enum { CKF_LOGIN_REQUIRED = 4, CKF_USER_PIN_INITIALIZED = 8, CKF_TOKEN_INITIALIZED = 0x400 };
enum { CKF_RW_SESSION = 2, CKF_SERIAL_SESSION = 4, CKF_DONT_BLOCK = 1, CKU_USER = 1 };
enum { CKF_HW = 1, CKF_SIGN = 0x800, CKF_DERIVE = 0x80000 };

#define MAX_SESSIONS 16
#define MAX_OBJECTS 32
#define MAX_ATTRS 16
#define SIGNATURE_LEN 64

typedef struct {
    CK_ULONG type, len;
    unsigned char *value;
    int sensitive;
} attr_t;

typedef struct {
    int used, is_private, session; /* session 0: a token object */
    attr_t attrs[MAX_ATTRS];
    int count;
} object_t;

typedef struct {
    int open, removed;
    CK_ULONG flags;
    int find_active, found_count, found_pos;
    CK_ULONG found[MAX_OBJECTS];
    int sign_active;
    CK_ULONG sign_key;
} session_t;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t slot_event = PTHREAD_COND_INITIALIZER;
static int initialized, logged_in, event_pending, finalize_count, loaded;
static int present = 1;
static session_t sessions[MAX_SESSIONS + 1];  /* handle = index, 0 unused */
static object_t objects[MAX_OBJECTS + 1];     /* handle = index, 0 unused */
static EVP_PKEY *private_key;

static const CK_ULONG mechanisms[] = { CKM_GOSTR3410, CKM_GOSTR3410_DERIVE };

static void add_attr(object_t *o, CK_ULONG type, const void *value, CK_ULONG len, int sensitive)
{
    attr_t *a = &o->attrs[o->count++];
    a->type = type;
    a->len = len;
    a->value = malloc(len ? len : 1);
    if (value) memcpy(a->value, value, len);
    a->sensitive = sensitive;
}

static void add_ulong(object_t *o, CK_ULONG type, CK_ULONG value)
{
    add_attr(o, type, &value, sizeof value, 0);
}

static void add_bool(object_t *o, CK_ULONG type, unsigned char value)
{
    add_attr(o, type, &value, 1, 0);
}

static attr_t *find_attr(object_t *o, CK_ULONG type)
{
    for (int i = 0; i < o->count; i++)
        if (o->attrs[i].type == type) return &o->attrs[i];
    return NULL;
}

static void free_object(object_t *o)
{
    for (int i = 0; i < o->count; i++) free(o->attrs[i].value);
    memset(o, 0, sizeof *o);
}

static int new_object(int session)
{
    for (int h = 1; h <= MAX_OBJECTS; h++)
        if (!objects[h].used) {
            objects[h].used = 1;
            objects[h].session = session;
            return h;
        }
    return 0;
}

/* The i-th TLV inside the contents of a DER SEQUENCE, or 0 bytes where it has none. */
static int der_element(const unsigned char *seq, int seq_len, int index, const unsigned char **out)
{
    int pos = 0;
    for (int i = 0; pos + 2 <= seq_len; i++) {
        int len = seq[pos + 1] + 2;
        if (i == index) { *out = seq + pos; return len; }
        pos += len;
    }
    return 0;
}

/* Reads the certificate and the key once and puts them on the token as objects 1 and 2. */
static int load_token(void)
{
    static const unsigned char oid_3411_2012_256[] = {
        0x06, 0x08, 0x2A, 0x85, 0x03, 0x07, 0x01, 0x01, 0x02, 0x02 };
    if (loaded) return 1;
    ENGINE_load_builtin_engines();
    ENGINE *engine = ENGINE_by_id("gost");
    if (!engine || !ENGINE_init(engine) || !ENGINE_set_default(engine, ENGINE_METHOD_ALL)) {
        fprintf(stderr, "rtpkcs11ecp stand-in: no gost engine\n");
        return 0;
    }
    FILE *f = fopen(TOKEN_DIR "/cert.pem", "r");
    X509 *cert = f ? PEM_read_X509(f, NULL, NULL, NULL) : NULL;
    if (f) fclose(f);
    f = fopen(TOKEN_DIR "/key.pem", "r");
    private_key = f ? PEM_read_PrivateKey(f, NULL, NULL, NULL) : NULL;
    if (f) fclose(f);
    if (!cert || !private_key) {
        fprintf(stderr, "rtpkcs11ecp stand-in: cannot read " TOKEN_DIR "\n");
        return 0;
    }

    unsigned char *der = NULL, *subject = NULL, id[SHA_DIGEST_LENGTH];
    unsigned int id_len = 0;
    int der_len = i2d_X509(cert, &der);
    int subject_len = i2d_X509_NAME(X509_get_subject_name(cert), &subject);
    X509_pubkey_digest(cert, EVP_sha1(), id, &id_len);
    /* The key's parameters: SEQUENCE { curve OID, digest OID }. */
    const void *param = NULL;
    int param_type = 0;
    const X509_ALGOR *algorithm = NULL;
    X509_PUBKEY_get0_param(NULL, NULL, NULL, (X509_ALGOR **) &algorithm, X509_get_X509_PUBKEY(cert));
    X509_ALGOR_get0(NULL, &param_type, &param, algorithm);
    const ASN1_STRING *params = param_type == V_ASN1_SEQUENCE ? param : NULL;
    const unsigned char *seq = params ? ASN1_STRING_get0_data(params) + 2 : NULL;
    int seq_len = params ? ASN1_STRING_length(params) - 2 : 0;
    const unsigned char *curve = NULL, *digest = oid_3411_2012_256;
    int curve_len = der_element(seq, seq_len, 0, &curve);
    int digest_len = der_element(seq, seq_len, 1, &digest);
    if (!digest_len) { digest = oid_3411_2012_256; digest_len = sizeof oid_3411_2012_256; }

    static const char label[] = "Test token user";
    object_t *c = &objects[new_object(0)];
    add_ulong(c, CKA_CLASS, CKO_CERTIFICATE);
    add_bool(c, CKA_TOKEN, 1);
    add_bool(c, CKA_PRIVATE, 0);
    add_attr(c, CKA_LABEL, label, sizeof label - 1, 0);
    add_ulong(c, CKA_CERTIFICATE_TYPE, 0); /* CKC_X_509 */
    add_attr(c, CKA_SUBJECT, subject, subject_len, 0);
    add_attr(c, CKA_ID, id, id_len, 0);
    add_attr(c, CKA_VALUE, der, der_len, 0);

    object_t *k = &objects[new_object(0)];
    k->is_private = 1;
    add_ulong(k, CKA_CLASS, CKO_PRIVATE_KEY);
    add_bool(k, CKA_TOKEN, 1);
    add_bool(k, CKA_PRIVATE, 1);
    add_attr(k, CKA_LABEL, label, sizeof label - 1, 0);
    add_ulong(k, CKA_KEY_TYPE, CKK_GOSTR3410);
    add_attr(k, CKA_ID, id, id_len, 0);
    add_bool(k, CKA_SIGN, 1);
    add_bool(k, CKA_DERIVE, 1);
    add_bool(k, CKA_SENSITIVE, 1);
    add_bool(k, CKA_EXTRACTABLE, 0);
    add_attr(k, CKA_GOSTR3410_PARAMS, curve, curve_len, 0);
    add_attr(k, CKA_GOSTR3411_PARAMS, digest, digest_len, 0);
    add_attr(k, CKA_VALUE, NULL, 0, 1);

    OPENSSL_free(der);
    OPENSSL_free(subject);
    X509_free(cert);
    loaded = 1;
    return 1;
}

static void close_session(CK_ULONG h)
{
    for (int o = 1; o <= MAX_OBJECTS; o++)
        if (objects[o].used && objects[o].session == (int) h) free_object(&objects[o]);
    memset(&sessions[h], 0, sizeof sessions[h]);
    for (int s = 1; s <= MAX_SESSIONS; s++)
        if (sessions[s].open) return;
    logged_in = 0; /* closing the last session logs the user out */
}

static CK_RV check_slot(CK_ULONG slot, int token_needed)
{
    if (!initialized) return CKR_CRYPTOKI_NOT_INITIALIZED;
    if (slot != 0) return CKR_SLOT_ID_INVALID;
    if (token_needed && !present) return CKR_TOKEN_NOT_PRESENT;
    return CKR_OK;
}

static CK_RV get_session(CK_ULONG h, session_t **out)
{
    if (!initialized) return CKR_CRYPTOKI_NOT_INITIALIZED;
    if (h < 1 || h > MAX_SESSIONS || !sessions[h].open) return CKR_SESSION_HANDLE_INVALID;
    if (sessions[h].removed) return CKR_DEVICE_REMOVED;
    *out = &sessions[h];
    return CKR_OK;
}

static object_t *visible_object(CK_ULONG h)
{
    if (h < 1 || h > MAX_OBJECTS || !objects[h].used) return NULL;
    if (objects[h].is_private && !logged_in) return NULL;
    return &objects[h];
}

static void pad(unsigned char *field, size_t size, const char *text)
{
    memset(field, ' ', size);
    memcpy(field, text, strlen(text) < size ? strlen(text) : size);
}

#define LOCKED(body) do { pthread_mutex_lock(&lock); CK_RV rv_ = (body); \
    pthread_mutex_unlock(&lock); return rv_; } while (0)

static CK_RV initialize(CK_C_INITIALIZE_ARGS *args)
{
    if (args && args->pReserved) return CKR_ARGUMENTS_BAD;
    if (initialized) return CKR_CRYPTOKI_ALREADY_INITIALIZED;
    if (!load_token()) return CKR_GENERAL_ERROR;
    initialized = 1;
    event_pending = 0;
    return CKR_OK;
}
CK_RV C_Initialize(CK_C_INITIALIZE_ARGS *args) { LOCKED(initialize(args)); }

static CK_RV finalize(void *reserved)
{
    if (reserved) return CKR_ARGUMENTS_BAD;
    if (!initialized) return CKR_CRYPTOKI_NOT_INITIALIZED;
    for (CK_ULONG s = 1; s <= MAX_SESSIONS; s++)
        if (sessions[s].open) close_session(s);
    initialized = 0;
    finalize_count++;
    pthread_cond_broadcast(&slot_event);
    return CKR_OK;
}
CK_RV C_Finalize(void *reserved) { LOCKED(finalize(reserved)); }

static CK_RV get_slot_list(unsigned char token_present, CK_ULONG *list, CK_ULONG *count)
{
    if (!initialized) return CKR_CRYPTOKI_NOT_INITIALIZED;
    if (!count) return CKR_ARGUMENTS_BAD;
    CK_ULONG n = (token_present && !present) ? 0 : 1;
    if (list && *count < n) { *count = n; return CKR_BUFFER_TOO_SMALL; }
    if (list && n) list[0] = 0;
    *count = n;
    return CKR_OK;
}
CK_RV C_GetSlotList(unsigned char token_present, CK_ULONG *list, CK_ULONG *count)
{
    LOCKED(get_slot_list(token_present, list, count));
}

static CK_RV get_slot_info(CK_ULONG slot, CK_SLOT_INFO *info)
{
    CK_RV rv = check_slot(slot, 0);
    if (rv != CKR_OK) return rv;
    if (!info) return CKR_ARGUMENTS_BAD;
    pad(info->slotDescription, sizeof info->slotDescription, "Token reader stand-in");
    pad(info->manufacturerID, sizeof info->manufacturerID, "Security stand-in");
    info->flags = CKF_REMOVABLE_DEVICE | CKF_HW_SLOT | (present ? CKF_TOKEN_PRESENT : 0);
    info->hardwareVersion = (CK_VERSION) { 1, 0 };
    info->firmwareVersion = (CK_VERSION) { 1, 0 };
    return CKR_OK;
}
CK_RV C_GetSlotInfo(CK_ULONG slot, CK_SLOT_INFO *info) { LOCKED(get_slot_info(slot, info)); }

static CK_RV get_token_info(CK_ULONG slot, CK_TOKEN_INFO *info)
{
    CK_RV rv = check_slot(slot, 1);
    if (rv != CKR_OK) return rv;
    if (!info) return CKR_ARGUMENTS_BAD;
    CK_ULONG open = 0, rw = 0;
    for (int s = 1; s <= MAX_SESSIONS; s++) {
        open += sessions[s].open;
        rw += sessions[s].open && (sessions[s].flags & CKF_RW_SESSION);
    }
    pad(info->label, sizeof info->label, "Test token");
    pad(info->manufacturerID, sizeof info->manufacturerID, "Security stand-in");
    pad(info->model, sizeof info->model, "Stand-in");
    pad(info->serialNumber, sizeof info->serialNumber, "0000000000000001");
    info->flags = CKF_LOGIN_REQUIRED | CKF_USER_PIN_INITIALIZED | CKF_TOKEN_INITIALIZED;
    info->ulMaxSessionCount = info->ulMaxRwSessionCount = MAX_SESSIONS;
    info->ulSessionCount = open;
    info->ulRwSessionCount = rw;
    info->ulMaxPinLen = 32;
    info->ulMinPinLen = 6;
    info->ulTotalPublicMemory = info->ulTotalPrivateMemory = 65536;
    info->ulFreePublicMemory = info->ulFreePrivateMemory = 32768;
    info->hardwareVersion = (CK_VERSION) { 1, 0 };
    info->firmwareVersion = (CK_VERSION) { 1, 0 };
    pad(info->utcTime, sizeof info->utcTime, "");
    return CKR_OK;
}
CK_RV C_GetTokenInfo(CK_ULONG slot, CK_TOKEN_INFO *info) { LOCKED(get_token_info(slot, info)); }

static CK_RV get_mechanism_list(CK_ULONG slot, CK_ULONG *list, CK_ULONG *count)
{
    CK_RV rv = check_slot(slot, 1);
    if (rv != CKR_OK) return rv;
    if (!count) return CKR_ARGUMENTS_BAD;
    CK_ULONG n = sizeof mechanisms / sizeof mechanisms[0];
    if (list && *count < n) { *count = n; return CKR_BUFFER_TOO_SMALL; }
    if (list) memcpy(list, mechanisms, sizeof mechanisms);
    *count = n;
    return CKR_OK;
}
CK_RV C_GetMechanismList(CK_ULONG slot, CK_ULONG *list, CK_ULONG *count)
{
    LOCKED(get_mechanism_list(slot, list, count));
}

static CK_RV get_mechanism_info(CK_ULONG slot, CK_ULONG type, CK_MECHANISM_INFO *info)
{
    CK_RV rv = check_slot(slot, 1);
    if (rv != CKR_OK) return rv;
    if (!info) return CKR_ARGUMENTS_BAD;
    if (type != CKM_GOSTR3410 && type != CKM_GOSTR3410_DERIVE) return CKR_MECHANISM_INVALID;
    info->ulMinKeySize = info->ulMaxKeySize = 256;
    info->flags = CKF_HW | (type == CKM_GOSTR3410 ? CKF_SIGN : CKF_DERIVE);
    return CKR_OK;
}
CK_RV C_GetMechanismInfo(CK_ULONG slot, CK_ULONG type, CK_MECHANISM_INFO *info)
{
    LOCKED(get_mechanism_info(slot, type, info));
}

static CK_RV open_session(CK_ULONG slot, CK_ULONG flags, CK_ULONG *handle)
{
    CK_RV rv = check_slot(slot, 0);
    if (rv != CKR_OK) return rv;
    if (!(flags & CKF_SERIAL_SESSION)) return CKR_SESSION_PARALLEL_NOT_SUPPORTED;
    if (!handle) return CKR_ARGUMENTS_BAD;
    if (!present) return CKR_TOKEN_NOT_PRESENT;
    for (CK_ULONG h = 1; h <= MAX_SESSIONS; h++)
        if (!sessions[h].open) {
            sessions[h].open = 1;
            sessions[h].flags = flags;
            *handle = h;
            return CKR_OK;
        }
    return CKR_SESSION_COUNT;
}
CK_RV C_OpenSession(CK_ULONG slot, CK_ULONG flags, void *application, void *notify, CK_ULONG *handle)
{
    LOCKED(open_session(slot, flags, handle));
}

static CK_RV close_session_checked(CK_ULONG h)
{
    session_t *s;
    CK_RV rv = get_session(h, &s);
    if (rv == CKR_DEVICE_REMOVED) close_session(h);
    if (rv != CKR_OK) return rv;
    close_session(h);
    return CKR_OK;
}
CK_RV C_CloseSession(CK_ULONG h) { LOCKED(close_session_checked(h)); }

static CK_RV get_session_info(CK_ULONG h, CK_SESSION_INFO *info)
{
    session_t *s;
    CK_RV rv = get_session(h, &s);
    if (rv != CKR_OK) return rv;
    if (!info) return CKR_ARGUMENTS_BAD;
    info->slotID = 0;
    info->state = (s->flags & CKF_RW_SESSION ? 2 : 0) + (logged_in ? 1 : 0);
    info->flags = s->flags;
    info->ulDeviceError = 0;
    return CKR_OK;
}
CK_RV C_GetSessionInfo(CK_ULONG h, CK_SESSION_INFO *info) { LOCKED(get_session_info(h, info)); }

static CK_RV login(CK_ULONG h, CK_ULONG user, const unsigned char *pin, CK_ULONG pin_len)
{
    session_t *s;
    CK_RV rv = get_session(h, &s);
    if (rv != CKR_OK) return rv;
    if (user != CKU_USER) return CKR_USER_TYPE_INVALID;
    if (logged_in) return CKR_USER_ALREADY_LOGGED_IN;
    if (!pin || pin_len != strlen(USER_PIN) || memcmp(pin, USER_PIN, pin_len) != 0)
        return CKR_PIN_INCORRECT;
    logged_in = 1;
    return CKR_OK;
}
CK_RV C_Login(CK_ULONG h, CK_ULONG user, unsigned char *pin, CK_ULONG pin_len)
{
    LOCKED(login(h, user, pin, pin_len));
}

static CK_RV logout(CK_ULONG h)
{
    session_t *s;
    CK_RV rv = get_session(h, &s);
    if (rv != CKR_OK) return rv;
    if (!logged_in) return CKR_USER_NOT_LOGGED_IN;
    logged_in = 0;
    return CKR_OK;
}
CK_RV C_Logout(CK_ULONG h) { LOCKED(logout(h)); }

static int matches(object_t *o, CK_ATTRIBUTE *template, CK_ULONG count)
{
    for (CK_ULONG i = 0; i < count; i++) {
        attr_t *a = find_attr(o, template[i].type);
        if (!a || a->sensitive || a->len != template[i].ulValueLen
            || (a->len && memcmp(a->value, template[i].pValue, a->len) != 0))
            return 0;
    }
    return 1;
}

static CK_RV find_objects_init(CK_ULONG h, CK_ATTRIBUTE *template, CK_ULONG count)
{
    session_t *s;
    CK_RV rv = get_session(h, &s);
    if (rv != CKR_OK) return rv;
    if (s->find_active) return CKR_OPERATION_ACTIVE;
    if (!template && count) return CKR_ARGUMENTS_BAD;
    s->find_active = 1;
    s->found_count = s->found_pos = 0;
    for (CK_ULONG o = 1; o <= MAX_OBJECTS; o++)
        if (visible_object(o) && matches(&objects[o], template, count))
            s->found[s->found_count++] = o;
    return CKR_OK;
}
CK_RV C_FindObjectsInit(CK_ULONG h, CK_ATTRIBUTE *template, CK_ULONG count)
{
    LOCKED(find_objects_init(h, template, count));
}

static CK_RV find_objects(CK_ULONG h, CK_ULONG *found, CK_ULONG max, CK_ULONG *count)
{
    session_t *s;
    CK_RV rv = get_session(h, &s);
    if (rv != CKR_OK) return rv;
    if (!s->find_active) return CKR_OPERATION_NOT_INITIALIZED;
    if (!found || !count) return CKR_ARGUMENTS_BAD;
    CK_ULONG n = 0;
    while (n < max && s->found_pos < s->found_count) found[n++] = s->found[s->found_pos++];
    *count = n;
    return CKR_OK;
}
CK_RV C_FindObjects(CK_ULONG h, CK_ULONG *found, CK_ULONG max, CK_ULONG *count)
{
    LOCKED(find_objects(h, found, max, count));
}

static CK_RV find_objects_final(CK_ULONG h)
{
    session_t *s;
    CK_RV rv = get_session(h, &s);
    if (rv != CKR_OK) return rv;
    if (!s->find_active) return CKR_OPERATION_NOT_INITIALIZED;
    s->find_active = 0;
    return CKR_OK;
}
CK_RV C_FindObjectsFinal(CK_ULONG h) { LOCKED(find_objects_final(h)); }

static CK_RV get_attribute_value(CK_ULONG h, CK_ULONG handle, CK_ATTRIBUTE *template, CK_ULONG count)
{
    session_t *s;
    CK_RV rv = get_session(h, &s);
    if (rv != CKR_OK) return rv;
    object_t *o = visible_object(handle);
    if (!o) return CKR_OBJECT_HANDLE_INVALID;
    if (!template && count) return CKR_ARGUMENTS_BAD;
    for (CK_ULONG i = 0; i < count; i++) {
        attr_t *a = find_attr(o, template[i].type);
        CK_RV error = !a ? CKR_ATTRIBUTE_TYPE_INVALID : a->sensitive ? CKR_ATTRIBUTE_SENSITIVE
            : (template[i].pValue && template[i].ulValueLen < a->len) ? CKR_BUFFER_TOO_SMALL : CKR_OK;
        if (error != CKR_OK) {
            template[i].ulValueLen = (CK_ULONG) -1;
            rv = error;
            continue;
        }
        if (template[i].pValue) memcpy(template[i].pValue, a->value, a->len);
        template[i].ulValueLen = a->len;
    }
    return rv;
}
CK_RV C_GetAttributeValue(CK_ULONG h, CK_ULONG handle, CK_ATTRIBUTE *template, CK_ULONG count)
{
    LOCKED(get_attribute_value(h, handle, template, count));
}

/* A private key of the token that may do the given work (CKA_SIGN or CKA_DERIVE). */
static object_t *usable_key(CK_ULONG handle, CK_ULONG usage)
{
    object_t *o = visible_object(handle);
    attr_t *a = o ? find_attr(o, usage) : NULL;
    return a && a->value[0] && o->session == 0 && o->is_private ? o : NULL;
}

static CK_RV sign_init(CK_ULONG h, CK_MECHANISM *mechanism, CK_ULONG key)
{
    session_t *s;
    CK_RV rv = get_session(h, &s);
    if (rv != CKR_OK) return rv;
    if (s->sign_active) return CKR_OPERATION_ACTIVE;
    if (!mechanism) return CKR_ARGUMENTS_BAD;
    if (mechanism->mechanism != CKM_GOSTR3410) return CKR_MECHANISM_INVALID;
    if (!usable_key(key, CKA_SIGN)) return CKR_KEY_HANDLE_INVALID;
    s->sign_active = 1;
    s->sign_key = key;
    return CKR_OK;
}
CK_RV C_SignInit(CK_ULONG h, CK_MECHANISM *mechanism, CK_ULONG key)
{
    LOCKED(sign_init(h, mechanism, key));
}

/* Signs a 32-byte GOST R 34.11-2012 digest: 64 bytes, s || r, each half big-endian. */
static CK_RV sign(CK_ULONG h, const unsigned char *data, CK_ULONG data_len,
                  unsigned char *signature, CK_ULONG *signature_len)
{
    session_t *s;
    CK_RV rv = get_session(h, &s);
    if (rv != CKR_OK) return rv;
    if (!s->sign_active) return CKR_OPERATION_NOT_INITIALIZED;
    if (!signature_len || !data) return CKR_ARGUMENTS_BAD;
    if (!signature) { *signature_len = SIGNATURE_LEN; return CKR_OK; }
    if (*signature_len < SIGNATURE_LEN) { *signature_len = SIGNATURE_LEN; return CKR_BUFFER_TOO_SMALL; }
    s->sign_active = 0;
    if (data_len != 32) return CKR_DATA_LEN_RANGE;
    EVP_PKEY_CTX *ctx = EVP_PKEY_CTX_new(private_key, NULL);
    size_t len = *signature_len;
    int ok = ctx && EVP_PKEY_sign_init(ctx) > 0 && EVP_PKEY_sign(ctx, signature, &len, data, data_len) > 0;
    EVP_PKEY_CTX_free(ctx);
    if (!ok) return CKR_FUNCTION_FAILED;
    *signature_len = len;
    return CKR_OK;
}
CK_RV C_Sign(CK_ULONG h, unsigned char *data, CK_ULONG data_len, unsigned char *signature,
             CK_ULONG *signature_len)
{
    LOCKED(sign(h, data, data_len, signature, signature_len));
}

/*
 * VKO GOST R 34.10-2012 with the token's key and the peer's raw public value (X || Y, each
 * little-endian, kdf CKD_NULL) and the UKM: the 32-byte key encryption key, kept as a session
 * object of class CKO_SECRET_KEY whose CKA_VALUE can be read.
 */
static CK_RV derive_key(CK_ULONG h, CK_MECHANISM *mechanism, CK_ULONG base, CK_ATTRIBUTE *template,
                        CK_ULONG count, CK_ULONG *key)
{
    session_t *s;
    CK_RV rv = get_session(h, &s);
    if (rv != CKR_OK) return rv;
    if (!mechanism || !key || (!template && count)) return CKR_ARGUMENTS_BAD;
    if (mechanism->mechanism != CKM_GOSTR3410_DERIVE) return CKR_MECHANISM_INVALID;
    CK_GOSTR3410_DERIVE_PARAMS *params = mechanism->pParameter;
    if (!params || mechanism->ulParameterLen != sizeof *params || params->kdf != CKD_NULL
        || params->ulPublicDataLen != 64 || !params->pPublicData || !params->pUKM
        || params->ulUKMLen != 8)
        return CKR_MECHANISM_PARAM_INVALID;
    if (!usable_key(base, CKA_DERIVE)) return CKR_KEY_HANDLE_INVALID;

    unsigned char *spki = NULL, kek[32];
    int spki_len = i2d_PUBKEY(private_key, &spki);
    if (spki_len < 64) { OPENSSL_free(spki); return CKR_FUNCTION_FAILED; }
    memcpy(spki + spki_len - 64, params->pPublicData, 64);
    const unsigned char *p = spki;
    EVP_PKEY *peer = d2i_PUBKEY(NULL, &p, spki_len);
    OPENSSL_free(spki);
    EVP_PKEY_CTX *ctx = peer ? EVP_PKEY_CTX_new(private_key, NULL) : NULL;
    size_t kek_len = sizeof kek;
    int ok = ctx && EVP_PKEY_derive_init(ctx) > 0 && EVP_PKEY_derive_set_peer(ctx, peer) > 0
        && EVP_PKEY_CTX_ctrl(ctx, -1, -1, EVP_PKEY_CTRL_SET_IV, 8, params->pUKM) > 0
        && EVP_PKEY_derive(ctx, kek, &kek_len) > 0;
    EVP_PKEY_CTX_free(ctx);
    EVP_PKEY_free(peer);
    if (!ok) return CKR_FUNCTION_FAILED;

    int handle = new_object((int) h);
    if (!handle) return CKR_GENERAL_ERROR;
    object_t *o = &objects[handle];
    add_ulong(o, CKA_CLASS, CKO_SECRET_KEY);
    add_ulong(o, CKA_KEY_TYPE, CKK_GOST28147);
    add_bool(o, CKA_TOKEN, 0);
    add_attr(o, CKA_VALUE, kek, kek_len, 0);
    for (CK_ULONG i = 0; i < count; i++)
        if (!find_attr(o, template[i].type) && o->count < MAX_ATTRS)
            add_attr(o, template[i].type, template[i].pValue, template[i].ulValueLen, 0);
    *key = handle;
    return CKR_OK;
}
CK_RV C_DeriveKey(CK_ULONG h, CK_MECHANISM *mechanism, CK_ULONG base, CK_ATTRIBUTE *template,
                  CK_ULONG count, CK_ULONG *key)
{
    LOCKED(derive_key(h, mechanism, base, template, count, key));
}

/* Blocks until the token is plugged in or pulled out (unless CKF_DONT_BLOCK), or C_Finalize. */
CK_RV C_WaitForSlotEvent(CK_ULONG flags, CK_ULONG *slot, void *reserved)
{
    pthread_mutex_lock(&lock);
    CK_RV rv = CKR_OK;
    int generation = finalize_count;
    if (!initialized) rv = CKR_CRYPTOKI_NOT_INITIALIZED;
    else if (!slot || reserved) rv = CKR_ARGUMENTS_BAD;
    else if (!event_pending && (flags & CKF_DONT_BLOCK)) rv = CKR_NO_EVENT;
    while (rv == CKR_OK && !event_pending && generation == finalize_count)
        pthread_cond_wait(&slot_event, &lock);
    if (rv == CKR_OK && generation != finalize_count) rv = CKR_CRYPTOKI_NOT_INITIALIZED;
    if (rv == CKR_OK) { event_pending = 0; *slot = 0; }
    pthread_mutex_unlock(&lock);
    return rv;
}

/* The device's own act: the token is plugged in (1) or pulled out (0). */
void stub_token_set_present(int now_present)
{
    pthread_mutex_lock(&lock);
    if (present != !!now_present) {
        present = !!now_present;
        if (!present) {
            logged_in = 0;
            for (int s = 1; s <= MAX_SESSIONS; s++) {
                if (!sessions[s].open) continue;
                sessions[s].removed = 1;
                for (int o = 1; o <= MAX_OBJECTS; o++)
                    if (objects[o].used && objects[o].session == s) free_object(&objects[o]);
            }
        }
        if (initialized) {
            event_pending = 1;
            pthread_cond_broadcast(&slot_event);
        }
    }
    pthread_mutex_unlock(&lock);
}
