/*
 * Stand-in for the app's native core library "glucentralservices" (the maker's library, not
 * served). It holds a real in-process event bus behind ServerEventBus's natives, and publishes the
 * results that AndroidPlatform hands back to the core on the bus, channel
 * "#csdk.glucentralservices.platform.evt", action = the callback's name, data = {"callback": handle,
 * ...its arguments}.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define PLATFORM_CHANNEL "#csdk.glucentralservices.platform.evt"

typedef struct subscription {
    jlong token;
    jmethodID mid;
    char *id;
    char **channels; /* NULL: every channel */
    int channel_count;
    jobject data;    /* global reference to the EventHandlerData */
    struct subscription *next;
} subscription;

typedef struct {
    pthread_mutex_t lock;
    jlong next_token;
    jlong global_token;
    subscription *subs;
    jclass bus_class; /* ServerEventBus, whose static handleEvent is called back */
} event_bus;

static event_bus g_bus = { PTHREAD_MUTEX_INITIALIZER, 2, 1, NULL, NULL };

typedef struct {
    char *s;
    size_t len, cap;
} buf;

static void buf_add(buf *b, const char *s, size_t n)
{
    if (b->len + n + 1 > b->cap) {
        b->cap = (b->len + n + 1) * 2;
        b->s = realloc(b->s, b->cap);
    }
    memcpy(b->s + b->len, s, n);
    b->len += n;
    b->s[b->len] = 0;
}

static void buf_str(buf *b, const char *s) { buf_add(b, s, strlen(s)); }

static void buf_fmt(buf *b, const char *fmt, ...)
{
    char tmp[64];
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(tmp, sizeof tmp, fmt, ap);
    va_end(ap);
    buf_str(b, tmp);
}

/* A JSON string literal, or null. */
static void buf_json(buf *b, const char *s)
{
    if (s == NULL) {
        buf_str(b, "null");
        return;
    }
    buf_str(b, "\"");
    for (const unsigned char *p = (const unsigned char *)s; *p; p++) {
        if (*p == '"' || *p == '\\') {
            buf_add(b, "\\", 1);
            buf_add(b, (const char *)p, 1);
        } else if (*p < 0x20) {
            buf_fmt(b, "\\u%04x", *p);
        } else {
            buf_add(b, (const char *)p, 1);
        }
    }
    buf_str(b, "\"");
}

static char *dup_utf(JNIEnv *env, jstring s)
{
    if (s == NULL) return NULL;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    char *ret = strdup(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return ret;
}

static void buf_json_jstring(JNIEnv *env, buf *b, jstring s)
{
    char *c = dup_utf(env, s);
    buf_json(b, c);
    free(c);
}

static int listens_to(const subscription *s, const char *channel)
{
    if (s->channels == NULL) return 1;
    for (int i = 0; i < s->channel_count; i++) {
        if (channel != NULL && strcmp(s->channels[i], channel) == 0) return 1;
    }
    return 0;
}

typedef struct {
    jlong token;
    jmethodID mid;
    jstring id;
    jobject data;
} delivery;

/* Calls handleEvent for each subscription on the channel; no lock is held while Java runs. */
static void deliver(JNIEnv *env, const char *channel, jstring jchannel, jstring action, jstring sender, jstring json)
{
    delivery *targets = NULL;
    int count = 0;

    pthread_mutex_lock(&g_bus.lock);
    for (subscription *s = g_bus.subs; s != NULL; s = s->next) {
        if (listens_to(s, channel)) {
            targets = realloc(targets, sizeof(delivery) * (count + 1));
            targets[count].token = s->token;
            targets[count].mid = s->mid;
            targets[count].id = s->id ? (*env)->NewStringUTF(env, s->id) : NULL;
            targets[count].data = (*env)->NewLocalRef(env, s->data);
            count++;
        }
    }
    jclass cls = g_bus.bus_class;
    pthread_mutex_unlock(&g_bus.lock);

    for (int i = 0; i < count; i++) {
        if (!(*env)->ExceptionCheck(env)) {
            (*env)->CallStaticIntMethod(env, cls, targets[i].mid, (jlong)(intptr_t)&g_bus, targets[i].token,
                                        targets[i].id, jchannel, action, sender, json, targets[i].data);
        }
        if (targets[i].id) (*env)->DeleteLocalRef(env, targets[i].id);
        (*env)->DeleteLocalRef(env, targets[i].data);
    }
    free(targets);
}

static void deliver_json(JNIEnv *env, const char *channel, const char *action, const char *sender, const char *json)
{
    jstring jchannel = (*env)->NewStringUTF(env, channel);
    jstring jaction = (*env)->NewStringUTF(env, action);
    jstring jsender = sender ? (*env)->NewStringUTF(env, sender) : NULL;
    jstring jjson = (*env)->NewStringUTF(env, json);
    deliver(env, channel, jchannel, jaction, jsender, jjson);
    (*env)->DeleteLocalRef(env, jchannel);
    (*env)->DeleteLocalRef(env, jaction);
    if (jsender) (*env)->DeleteLocalRef(env, jsender);
    (*env)->DeleteLocalRef(env, jjson);
}

/* ServerEventBus */

JNIEXPORT jlong JNICALL Java_csdk_glucentralservices_eventbus_ServerEventBus_shared(JNIEnv *env, jclass cls)
{
    pthread_mutex_lock(&g_bus.lock);
    if (g_bus.bus_class != NULL) (*env)->DeleteGlobalRef(env, g_bus.bus_class);
    g_bus.bus_class = (*env)->NewGlobalRef(env, cls);
    pthread_mutex_unlock(&g_bus.lock);
    return (jlong)(intptr_t)&g_bus;
}

JNIEXPORT jlong JNICALL Java_csdk_glucentralservices_eventbus_ServerEventBus_getMIDHandleEvent(JNIEnv *env, jclass cls)
{
    return (jlong)(intptr_t)(*env)->GetStaticMethodID(env, cls, "handleEvent",
        "(JJLjava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;"
        "Lcsdk/glucentralservices/eventbus/EventHandlerData;)I");
}

JNIEXPORT jlong JNICALL Java_csdk_glucentralservices_eventbus_ServerEventBus_globalToken(JNIEnv *env, jclass cls, jlong bus)
{
    return ((event_bus *)(intptr_t)bus)->global_token;
}

JNIEXPORT jlong JNICALL Java_csdk_glucentralservices_eventbus_ServerEventBus_subscribe(
    JNIEnv *env, jclass cls, jlong bus, jlong token, jlong mid, jstring id, jobjectArray channels, jobject data)
{
    subscription *s = calloc(1, sizeof(subscription));
    s->mid = (jmethodID)(intptr_t)mid;
    s->id = dup_utf(env, id);
    if (channels != NULL) {
        s->channel_count = (*env)->GetArrayLength(env, channels);
        s->channels = calloc(s->channel_count > 0 ? s->channel_count : 1, sizeof(char *));
        for (int i = 0; i < s->channel_count; i++) {
            jstring c = (*env)->GetObjectArrayElement(env, channels, i);
            s->channels[i] = c ? dup_utf(env, c) : strdup("");
            if (c) (*env)->DeleteLocalRef(env, c);
        }
    }
    s->data = (*env)->NewGlobalRef(env, data);

    event_bus *b = (event_bus *)(intptr_t)bus;
    pthread_mutex_lock(&b->lock);
    s->token = b->next_token++;
    subscription **tail = &b->subs;
    while (*tail != NULL) tail = &(*tail)->next;
    *tail = s;
    pthread_mutex_unlock(&b->lock);
    return s->token;
}

JNIEXPORT void JNICALL Java_csdk_glucentralservices_eventbus_ServerEventBus_unsubscribe(JNIEnv *env, jclass cls, jlong bus, jlong token)
{
    event_bus *b = (event_bus *)(intptr_t)bus;
    subscription *found = NULL;
    pthread_mutex_lock(&b->lock);
    for (subscription **p = &b->subs; *p != NULL; p = &(*p)->next) {
        if ((*p)->token == token) {
            found = *p;
            *p = found->next;
            break;
        }
    }
    pthread_mutex_unlock(&b->lock);
    if (found == NULL) return;
    (*env)->DeleteGlobalRef(env, found->data);
    for (int i = 0; i < found->channel_count; i++) free(found->channels[i]);
    free(found->channels);
    free(found->id);
    free(found);
}

JNIEXPORT void JNICALL Java_csdk_glucentralservices_eventbus_ServerEventBus_publish(
    JNIEnv *env, jclass cls, jlong bus, jlong token, jstring channel, jstring action, jstring sender, jstring json)
{
    char *c = dup_utf(env, channel);
    deliver(env, c, channel, action, sender, json);
    free(c);
}

JNIEXPORT void JNICALL Java_csdk_glucentralservices_eventbus_ServerEventBus_publishError(
    JNIEnv *env, jclass cls, jlong bus, jlong token, jstring id, jstring errorClass, jstring errorMessage,
    jstring origChannel, jstring origAction, jstring origSender, jstring origJSONData)
{
    buf b = { 0 };
    buf_str(&b, "{\"id\":");
    buf_json_jstring(env, &b, id);
    buf_str(&b, ",\"errorClass\":");
    buf_json_jstring(env, &b, errorClass);
    buf_str(&b, ",\"errorMessage\":");
    buf_json_jstring(env, &b, errorMessage);
    buf_str(&b, ",\"channel\":");
    buf_json_jstring(env, &b, origChannel);
    buf_str(&b, ",\"action\":");
    buf_json_jstring(env, &b, origAction);
    buf_str(&b, ",\"sender\":");
    buf_json_jstring(env, &b, origSender);
    buf_str(&b, ",\"data\":");
    buf_json_jstring(env, &b, origJSONData);
    buf_str(&b, "}");
    deliver_json(env, "#eb.error", "error", "@eb", b.s);
    free(b.s);
}

/* AndroidPlatform: each result the core would resume its call with is published instead. */

static void platform_publish(JNIEnv *env, const char *action, buf *b)
{
    buf_str(b, "}");
    deliver_json(env, PLATFORM_CHANNEL, action, "@platform", b->s);
    free(b->s);
}

static buf platform_begin(jlong callback)
{
    buf b = { 0 };
    buf_fmt(&b, "{\"callback\":%lld", (long long)callback);
    return b;
}

JNIEXPORT void JNICALL Java_csdk_glucentralservices_util_AndroidPlatform_onHTTPResponse(
    JNIEnv *env, jobject self, jlong callback, jint code, jbyteArray body)
{
    buf b = platform_begin(callback);
    buf_fmt(&b, ",\"code\":%d,\"body\":", (int)code);
    /* The body is UTF-8: decoded into a Java string, it is written as the other strings are. */
    jstring text = NULL;
    if (body != NULL) {
        jclass string_class = (*env)->FindClass(env, "java/lang/String");
        jmethodID init = (*env)->GetMethodID(env, string_class, "<init>", "([BLjava/lang/String;)V");
        text = (*env)->NewObject(env, string_class, init, body, (*env)->NewStringUTF(env, "UTF-8"));
    }
    buf_json_jstring(env, &b, text);
    platform_publish(env, "onHTTPResponse", &b);
}

JNIEXPORT void JNICALL Java_csdk_glucentralservices_util_AndroidPlatform_onDownloadResponse(
    JNIEnv *env, jobject self, jlong callback, jint code, jstring fileName)
{
    buf b = platform_begin(callback);
    buf_fmt(&b, ",\"code\":%d,\"fileName\":", (int)code);
    buf_json_jstring(env, &b, fileName);
    platform_publish(env, "onDownloadResponse", &b);
}

JNIEXPORT void JNICALL Java_csdk_glucentralservices_util_AndroidPlatform_onTimerEvent(JNIEnv *env, jobject self, jlong callback)
{
    buf b = platform_begin(callback);
    platform_publish(env, "onTimerEvent", &b);
}

JNIEXPORT void JNICALL Java_csdk_glucentralservices_util_AndroidPlatform_onDeviceIdentities(
    JNIEnv *env, jobject self, jlong callback, jobjectArray identities)
{
    buf b = platform_begin(callback);
    buf_str(&b, ",\"identities\":[");
    jsize n = identities ? (*env)->GetArrayLength(env, identities) : 0;
    for (jsize i = 0; i < n; i++) {
        jstring s = (*env)->GetObjectArrayElement(env, identities, i);
        if (i > 0) buf_str(&b, ",");
        buf_json_jstring(env, &b, s);
        if (s) (*env)->DeleteLocalRef(env, s);
    }
    buf_str(&b, "]");
    platform_publish(env, "onDeviceIdentities", &b);
}

JNIEXPORT void JNICALL Java_csdk_glucentralservices_util_AndroidPlatform_onAdTrackingStatus(
    JNIEnv *env, jobject self, jlong callback, jint status)
{
    buf b = platform_begin(callback);
    buf_fmt(&b, ",\"status\":%d", (int)status);
    platform_publish(env, "onAdTrackingStatus", &b);
}

JNIEXPORT void JNICALL Java_csdk_glucentralservices_util_AndroidPlatform_onShowConsentComplete(
    JNIEnv *env, jobject self, jlong callback, jstring result)
{
    buf b = platform_begin(callback);
    buf_str(&b, ",\"result\":");
    buf_json_jstring(env, &b, result);
    platform_publish(env, "onShowConsentComplete", &b);
}

JNIEXPORT void JNICALL Java_csdk_glucentralservices_util_AndroidPlatform_onConsentEvent(
    JNIEnv *env, jobject self, jlong callback, jstring result)
{
    buf b = platform_begin(callback);
    buf_str(&b, ",\"result\":");
    buf_json_jstring(env, &b, result);
    platform_publish(env, "onConsentEvent", &b);
}

JNIEXPORT void JNICALL Java_csdk_glucentralservices_util_AndroidPlatform_deleteConsentCallbacks(
    JNIEnv *env, jobject self, jlong callback, jlong eventCallback)
{
    buf b = platform_begin(callback);
    buf_fmt(&b, ",\"eventCallback\":%lld", (long long)eventCallback);
    platform_publish(env, "deleteConsentCallbacks", &b);
}
