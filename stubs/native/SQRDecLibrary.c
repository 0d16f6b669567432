/*
 * Stand-in for the native library libSQRDecLibrary.so used by the Java class
 * com.soldatra.soundqr.dec.sdk.SQRDecClass. The original native library
 * (microphone capture + sound-code decoder) can't be had here, so the
 * project's build compiles this file with gcc instead.
 *
 * What it does: instead of listening, each start call reads the code it
 * "hears" from the Java system property "sqr.code" (read on every call) and
 * reports it synchronously, on the calling thread, through the class's static
 * postEventFromNative(ref, what, arg1, arg2, obj):
 *   property set and non-empty -> (ref, 200, 0, 0, code)   a result
 *   unset or empty             -> (ref, -200, 0, 0, null)  a timeout
 * where ref is the object given to _native_init for that instance.
 * _StopDecoder only marks the instance stopped; _native_finalize drops its refs.
 *
 * Plain C99; needs only JNI and libc (pthread mutex guards the instance table).
 */
#include <jni.h>
#include <pthread.h>
#include <stddef.h>

#define MAX_INSTANCES 64
#define EVENT_RESULT 200
#define EVENT_TIMEOUT (-200)

typedef struct {
    jweak self;   /* weak global ref to the SQRDecClass instance; NULL = free slot */
    jobject ref;  /* global ref to the object given to _native_init */
    int running;
} instance;

static instance table[MAX_INSTANCES];
static pthread_mutex_t table_lock = PTHREAD_MUTEX_INITIALIZER;

static void clear_slot(JNIEnv *env, instance *e)
{
    if (e->self != NULL)
        (*env)->DeleteWeakGlobalRef(env, e->self);
    if (e->ref != NULL)
        (*env)->DeleteGlobalRef(env, e->ref);
    e->self = NULL;
    e->ref = NULL;
    e->running = 0;
}

/* Slot of thiz, or NULL. Call with table_lock held. */
static instance *find(JNIEnv *env, jobject thiz)
{
    int i;
    for (i = 0; i < MAX_INSTANCES; i++)
        if (table[i].self != NULL && (*env)->IsSameObject(env, table[i].self, thiz))
            return &table[i];
    return NULL;
}

JNIEXPORT void JNICALL Java_com_soldatra_soundqr_dec_sdk_SQRDecClass__1native_1init(
    JNIEnv *env, jobject thiz, jobject weakRef, jstring path)
{
    instance *e;
    int i;
    (void)path;
    pthread_mutex_lock(&table_lock);
    e = find(env, thiz);
    if (e == NULL) {
        for (i = 0; i < MAX_INSTANCES; i++) {
            /* reuse free slots and slots whose instance was collected without finalize */
            if (table[i].self == NULL || (*env)->IsSameObject(env, table[i].self, NULL)) {
                clear_slot(env, &table[i]);
                e = &table[i];
                break;
            }
        }
        if (e != NULL)
            e->self = (*env)->NewWeakGlobalRef(env, thiz);
    }
    if (e != NULL && e->self != NULL) {
        if (e->ref != NULL)
            (*env)->DeleteGlobalRef(env, e->ref);
        e->ref = weakRef != NULL ? (*env)->NewGlobalRef(env, weakRef) : NULL;
        e->running = 0;
    }
    /* table full: the instance gets no entry and its start calls do nothing */
    pthread_mutex_unlock(&table_lock);
}

JNIEXPORT void JNICALL Java_com_soldatra_soundqr_dec_sdk_SQRDecClass__1native_1finalize(
    JNIEnv *env, jobject thiz)
{
    instance *e;
    pthread_mutex_lock(&table_lock);
    e = find(env, thiz);
    if (e != NULL)
        clear_slot(env, e);
    pthread_mutex_unlock(&table_lock);
}

/* Value of System.getProperty("sqr.code") if non-empty, else NULL (local ref). */
static jstring heard_code(JNIEnv *env)
{
    jclass sys;
    jmethodID get;
    jstring key, val = NULL;

    sys = (*env)->FindClass(env, "java/lang/System");
    if (sys == NULL)
        goto fail;
    get = (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    key = get != NULL ? (*env)->NewStringUTF(env, "sqr.code") : NULL;
    if (key != NULL) {
        val = (jstring)(*env)->CallStaticObjectMethod(env, sys, get, key);
        (*env)->DeleteLocalRef(env, key);
    }
    (*env)->DeleteLocalRef(env, sys);
    if ((*env)->ExceptionCheck(env))
        goto fail;
    if (val != NULL && (*env)->GetStringLength(env, val) == 0) {
        (*env)->DeleteLocalRef(env, val);
        val = NULL;
    }
    return val;

fail:
    (*env)->ExceptionClear(env); /* treat as "nothing heard" */
    if (val != NULL)
        (*env)->DeleteLocalRef(env, val);
    return NULL;
}

/* One decode pass: report the heard code or a timeout to postEventFromNative. */
static void decode_pass(JNIEnv *env, jobject thiz)
{
    instance *e;
    jobject ref = NULL;
    int found = 0;
    jclass cls;
    jmethodID post;
    jstring code;

    pthread_mutex_lock(&table_lock);
    e = find(env, thiz);
    if (e != NULL) {
        found = 1;
        e->running = 1;
        if (e->ref != NULL)
            ref = (*env)->NewLocalRef(env, e->ref);
    }
    pthread_mutex_unlock(&table_lock);
    if (!found)
        return;

    /* called without the lock, so the callback may re-enter the natives */
    cls = (*env)->GetObjectClass(env, thiz);
    post = (*env)->GetStaticMethodID(env, cls, "postEventFromNative",
                                     "(Ljava/lang/Object;IIILjava/lang/String;)V");
    if (post == NULL) {
        (*env)->ExceptionClear(env);
    } else {
        code = heard_code(env);
        if (code != NULL)
            (*env)->CallStaticVoidMethod(env, cls, post, ref, (jint)EVENT_RESULT, (jint)0, (jint)0, code);
        else
            (*env)->CallStaticVoidMethod(env, cls, post, ref, (jint)EVENT_TIMEOUT, (jint)0, (jint)0,
                                         (jstring)NULL);
        if ((*env)->ExceptionCheck(env)) {
            /* a decoder thread has no Java caller to hand this to: log and drop it */
            (*env)->ExceptionDescribe(env);
            (*env)->ExceptionClear(env);
        }
        if (code != NULL)
            (*env)->DeleteLocalRef(env, code);
    }
    (*env)->DeleteLocalRef(env, cls);
    if (ref != NULL)
        (*env)->DeleteLocalRef(env, ref);
}

JNIEXPORT void JNICALL Java_com_soldatra_soundqr_dec_sdk_SQRDecClass__1StartDecoder(
    JNIEnv *env, jobject thiz, jboolean sensing)
{
    (void)sensing;
    decode_pass(env, thiz);
}

JNIEXPORT void JNICALL Java_com_soldatra_soundqr_dec_sdk_SQRDecClass__1StartUpLinkDecoder(
    JNIEnv *env, jobject thiz)
{
    decode_pass(env, thiz);
}

JNIEXPORT void JNICALL Java_com_soldatra_soundqr_dec_sdk_SQRDecClass__1StartDownLinkDecoder(
    JNIEnv *env, jobject thiz)
{
    decode_pass(env, thiz);
}

JNIEXPORT void JNICALL Java_com_soldatra_soundqr_dec_sdk_SQRDecClass__1StopDecoder(
    JNIEnv *env, jobject thiz)
{
    instance *e;
    pthread_mutex_lock(&table_lock);
    e = find(env, thiz);
    if (e != NULL)
        e->running = 0;
    pthread_mutex_unlock(&table_lock);
}
