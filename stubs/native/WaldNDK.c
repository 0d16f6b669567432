/*
 * Stand-in for the native library libWaldNDK.so used by the Java class
 * com.mimerex.stamp.WaldNDK. The original native library can't be had here,
 * so the project's build compiles this file with gcc instead.
 *
 * What it does:
 *  - The URL getters build URLs from one setting, the environment variable
 *    STAMP_SERVER_URL (default "http://127.0.0.1:18080/"; a missing trailing
 *    "/" is added). getUrlFromUrl joins its arguments without the base.
 *  - The getSig* methods return a java.util.HashMap with one entry per
 *    parameter, keyed by the Java parameter name, plus "sig": a lowercase,
 *    zero-padded 16-hex-digit FNV-1a 64-bit hash over the bytes of
 *    "wald-stand-in" followed by "|" + value for each parameter in order.
 *    The stand-in server checks it the same way.
 *  - check, checkPattern and the getUser*Url methods are not implemented
 *    (nothing calls them).
 *
 * A null String argument counts as "". Plain C99; needs only JNI and libc.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#define DEFAULT_BASE "http://127.0.0.1:18080/"
#define SIG_SEED "wald-stand-in"
#define MAX_ARGS 9

/* Pieces of a string being built: each is a C literal or a Java string. */
typedef struct {
    const char *lit; /* used when js is NULL */
    jstring js;
} piece;

/* Joins the pieces (optionally after the base URL) into a new Java string. */
static jstring build(JNIEnv *env, int with_base, int n, const piece *p)
{
    const char *c[MAX_ARGS + 2];
    const char *got[MAX_ARGS];
    size_t len = 2, pos = 0;
    char *buf;
    jstring res = NULL;
    int i, k = 0;

    if (with_base) {
        const char *b = getenv("STAMP_SERVER_URL");
        if (b == NULL || *b == '\0')
            b = DEFAULT_BASE;
        c[k++] = b;
        if (b[strlen(b) - 1] != '/')
            c[k++] = "/";
    }
    for (i = 0; i < n; i++) {
        got[i] = p[i].js != NULL ? (*env)->GetStringUTFChars(env, p[i].js, NULL) : NULL;
        c[k++] = p[i].js != NULL ? (got[i] != NULL ? got[i] : "") : p[i].lit;
    }
    for (i = 0; i < k; i++)
        len += strlen(c[i]);
    buf = malloc(len);
    if (buf != NULL) {
        for (i = 0; i < k; i++) {
            size_t l = strlen(c[i]);
            memcpy(buf + pos, c[i], l);
            pos += l;
        }
        buf[pos] = '\0';
        res = (*env)->NewStringUTF(env, buf);
        free(buf);
    }
    for (i = 0; i < n; i++)
        if (got[i] != NULL)
            (*env)->ReleaseStringUTFChars(env, p[i].js, got[i]);
    return res;
}

static jstring fixed_url(JNIEnv *env, const char *path)
{
    piece p[1] = { { path, NULL } };
    return build(env, 1, 1, p);
}

JNIEXPORT jstring JNICALL Java_com_mimerex_stamp_WaldNDK_getURL(JNIEnv *env, jobject thiz)
{ (void)thiz; return fixed_url(env, "api/stamp.php"); }

JNIEXPORT jstring JNICALL Java_com_mimerex_stamp_WaldNDK_getURL2(JNIEnv *env, jobject thiz)
{ (void)thiz; return fixed_url(env, "api/stamp2.php"); }

JNIEXPORT jstring JNICALL Java_com_mimerex_stamp_WaldNDK_getUseURL(JNIEnv *env, jobject thiz)
{ (void)thiz; return fixed_url(env, "api/coupon_use.php"); }

JNIEXPORT jstring JNICALL Java_com_mimerex_stamp_WaldNDK_getUseURL2(JNIEnv *env, jobject thiz)
{ (void)thiz; return fixed_url(env, "api/coupon_use2.php"); }

JNIEXPORT jstring JNICALL Java_com_mimerex_stamp_WaldNDK_getInitCodeUrl(JNIEnv *env, jobject thiz)
{ (void)thiz; return fixed_url(env, "api/app_info.php"); }

JNIEXPORT jstring JNICALL Java_com_mimerex_stamp_WaldNDK_getRegisterUrl(JNIEnv *env, jobject thiz)
{ (void)thiz; return fixed_url(env, "api/register_token.php"); }

JNIEXPORT jstring JNICALL Java_com_mimerex_stamp_WaldNDK_getOrderHistoryUrl(JNIEnv *env, jobject thiz)
{ (void)thiz; return fixed_url(env, "api/order_history.php"); }

JNIEXPORT jstring JNICALL Java_com_mimerex_stamp_WaldNDK_getOrderHistoryAddrUrl(JNIEnv *env, jobject thiz)
{ (void)thiz; return fixed_url(env, "api/order_history_addr.php"); }

JNIEXPORT jstring JNICALL Java_com_mimerex_stamp_WaldNDK_getLicenseURL(JNIEnv *env, jobject thiz)
{ (void)thiz; return fixed_url(env, "api/license.php"); }

/* base + "webui/cert.php?pid=" + companyId */
JNIEXPORT jstring JNICALL Java_com_mimerex_stamp_WaldNDK_getCertURL(JNIEnv *env, jobject thiz,
                                                                   jstring companyId)
{
    piece p[2] = { { "webui/cert.php?pid=", NULL }, { "", companyId } };
    (void)thiz;
    return build(env, 1, 2, p);
}

/* base + "webui/main.php?pid=" + a + "&uid=" + b + "&ver=" + c
   (called as storeCode, userId, appVersion) */
JNIEXPORT jstring JNICALL Java_com_mimerex_stamp_WaldNDK_getMainURL(JNIEnv *env, jobject thiz,
                                                                   jstring a, jstring b, jstring c)
{
    piece p[6] = { { "webui/main.php?pid=", NULL }, { "", a },
                   { "&uid=", NULL }, { "", b },
                   { "&ver=", NULL }, { "", c } };
    (void)thiz;
    return build(env, 1, 6, p);
}

/* url + a + "&uid=" + b, without the base (the caller puts base + "webui/" before it) */
JNIEXPORT jstring JNICALL Java_com_mimerex_stamp_WaldNDK_getUrlFromUrl(JNIEnv *env, jobject thiz,
                                                                      jstring url, jstring a, jstring b)
{
    piece p[4] = { { "", url }, { "", a }, { "&uid=", NULL }, { "", b } };
    (void)thiz;
    return build(env, 0, 4, p);
}

/* ---- signature maps ---- */

static uint64_t fnv1a(uint64_t h, const char *s)
{
    const unsigned char *p = (const unsigned char *)s;
    while (*p != '\0') {
        h ^= (uint64_t)*p++;
        h *= UINT64_C(0x100000001b3);
    }
    return h;
}

/* New HashMap {names[i] -> values[i] (null -> ""), "sig" -> hash}; NULL on failure
   (with a Java exception pending). */
static jobject sig_map(JNIEnv *env, int n, const char *const names[], const jstring values[])
{
    static const char hex[] = "0123456789abcdef";
    const char *got[MAX_ARGS];
    const char *val[MAX_ARGS];
    char sig[17];
    uint64_t h = UINT64_C(0xcbf29ce484222325);
    jclass cls;
    jmethodID ctor, put;
    jobject map = NULL;
    int i;

    for (i = 0; i < n; i++) {
        got[i] = values[i] != NULL ? (*env)->GetStringUTFChars(env, values[i], NULL) : NULL;
        val[i] = got[i] != NULL ? got[i] : "";
    }

    h = fnv1a(h, SIG_SEED);
    for (i = 0; i < n; i++) {
        h = fnv1a(h, "|");
        h = fnv1a(h, val[i]);
    }
    for (i = 15; i >= 0; i--) {
        sig[i] = hex[h & 0xf];
        h >>= 4;
    }
    sig[16] = '\0';

    cls = (*env)->FindClass(env, "java/util/HashMap");
    if (cls != NULL) {
        ctor = (*env)->GetMethodID(env, cls, "<init>", "()V");
        put = (*env)->GetMethodID(env, cls, "put",
                                  "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;");
        if (ctor != NULL && put != NULL)
            map = (*env)->NewObject(env, cls, ctor);
        for (i = 0; map != NULL && i <= n; i++) {
            jstring k = (*env)->NewStringUTF(env, i < n ? names[i] : "sig");
            jstring v = k != NULL ? (*env)->NewStringUTF(env, i < n ? val[i] : sig) : NULL;
            if (v != NULL) {
                jobject old = (*env)->CallObjectMethod(env, map, put, k, v);
                if (old != NULL)
                    (*env)->DeleteLocalRef(env, old);
            }
            if (k != NULL)
                (*env)->DeleteLocalRef(env, k);
            if (v != NULL)
                (*env)->DeleteLocalRef(env, v);
            if ((*env)->ExceptionCheck(env)) {
                (*env)->DeleteLocalRef(env, map);
                map = NULL;
            }
        }
        (*env)->DeleteLocalRef(env, cls);
    }

    for (i = 0; i < n; i++)
        if (got[i] != NULL)
            (*env)->ReleaseStringUTFChars(env, values[i], got[i]);
    return map;
}

#define NARGS(a) ((int)(sizeof(a) / sizeof((a)[0])))

JNIEXPORT jobject JNICALL Java_com_mimerex_stamp_WaldNDK_getSigForRegisterToken(
    JNIEnv *env, jobject thiz, jstring userId, jstring companyId, jstring storeId, jstring token)
{
    static const char *const names[] = { "userId", "companyId", "storeId", "token" };
    const jstring v[] = { userId, companyId, storeId, token };
    (void)thiz;
    return sig_map(env, NARGS(v), names, v);
}

JNIEXPORT jobject JNICALL Java_com_mimerex_stamp_WaldNDK_getSig(
    JNIEnv *env, jobject thiz, jstring shopCode, jstring userID, jstring strMonth, jstring strDate)
{
    static const char *const names[] = { "shopCode", "userID", "strMonth", "strDate" };
    const jstring v[] = { shopCode, userID, strMonth, strDate };
    (void)thiz;
    return sig_map(env, NARGS(v), names, v);
}

JNIEXPORT jobject JNICALL Java_com_mimerex_stamp_WaldNDK_getSig2(
    JNIEnv *env, jobject thiz, jstring shopCode, jstring userID, jstring strMonth, jstring strDate,
    jstring strDndNo)
{
    static const char *const names[] = { "shopCode", "userID", "strMonth", "strDate", "strDndNo" };
    const jstring v[] = { shopCode, userID, strMonth, strDate, strDndNo };
    (void)thiz;
    return sig_map(env, NARGS(v), names, v);
}

JNIEXPORT jobject JNICALL Java_com_mimerex_stamp_WaldNDK_getSigForOrderHistory(
    JNIEnv *env, jobject thiz, jstring shopCode, jstring userID, jstring strMonth, jstring strDate,
    jstring strTime)
{
    static const char *const names[] = { "shopCode", "userID", "strMonth", "strDate", "strTime" };
    const jstring v[] = { shopCode, userID, strMonth, strDate, strTime };
    (void)thiz;
    return sig_map(env, NARGS(v), names, v);
}

JNIEXPORT jobject JNICALL Java_com_mimerex_stamp_WaldNDK_getSigForOrderHistoryAddr(
    JNIEnv *env, jobject thiz, jstring shopCode, jstring uid, jstring y, jstring m, jstring d,
    jstring notPayCheck, jstring addr, jstring startRow, jstring endRow)
{
    static const char *const names[] = { "shopCode", "uid", "y", "m", "d",
                                         "notPayCheck", "addr", "startRow", "endRow" };
    const jstring v[] = { shopCode, uid, y, m, d, notPayCheck, addr, startRow, endRow };
    (void)thiz;
    return sig_map(env, NARGS(v), names, v);
}

JNIEXPORT jobject JNICALL Java_com_mimerex_stamp_WaldNDK_getSigForUse(
    JNIEnv *env, jobject thiz, jstring shopCode, jstring userID, jstring orderNum, jstring itemId,
    jstring over18)
{
    static const char *const names[] = { "shopCode", "userID", "orderNum", "itemId", "over18" };
    const jstring v[] = { shopCode, userID, orderNum, itemId, over18 };
    (void)thiz;
    return sig_map(env, NARGS(v), names, v);
}

JNIEXPORT jobject JNICALL Java_com_mimerex_stamp_WaldNDK_getSigForUse2(
    JNIEnv *env, jobject thiz, jstring shopCode, jstring userID, jstring orderNum, jstring posNum,
    jstring itemId, jstring over18)
{
    static const char *const names[] = { "shopCode", "userID", "orderNum", "posNum", "itemId",
                                         "over18" };
    const jstring v[] = { shopCode, userID, orderNum, posNum, itemId, over18 };
    (void)thiz;
    return sig_map(env, NARGS(v), names, v);
}

JNIEXPORT jobject JNICALL Java_com_mimerex_stamp_WaldNDK_getSigForAppInfo(
    JNIEnv *env, jobject thiz, jstring guid, jstring requestTime)
{
    static const char *const names[] = { "guid", "requestTime" };
    const jstring v[] = { guid, requestTime };
    (void)thiz;
    return sig_map(env, NARGS(v), names, v);
}
