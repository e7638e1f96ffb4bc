/*
 * Stand-in for the app's C++ core (Qt and C++, driving the speakers), which is not here. Each JNI
 * method writes its call and its arguments to android.util.Log under the tag SparkCore.
 */
#include <jni.h>
#include <stdio.h>

static void core_log(JNIEnv *env, const char *text)
{
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log, info, (*env)->NewStringUTF(env, "SparkCore"),
                                (*env)->NewStringUTF(env, text));
}

static void log_handle(JNIEnv *env, const char *call, jlong handle)
{
    char text[64];
    snprintf(text, sizeof text, "%s %lld", call, (long long) handle);
    core_log(env, text);
}

JNIEXPORT void JNICALL Java_com_teldatra_spark_UrlParser_receivedUri(JNIEnv *env, jclass cls, jobject uri)
{
    jmethodID toString = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, uri), "toString", "()Ljava/lang/String;");
    jstring text = (jstring) (*env)->CallObjectMethod(env, uri, toString);
    const char *chars = (*env)->GetStringUTFChars(env, text, NULL);
    char line[1024];
    snprintf(line, sizeof line, "receivedUri %s", chars);
    (*env)->ReleaseStringUTFChars(env, text, chars);
    core_log(env, line);
}

JNIEXPORT void JNICALL Java_com_teldatra_spark_VolumeController_volumeUp(JNIEnv *env, jobject thiz, jlong controller)
{
    log_handle(env, "volumeUp", controller);
}

JNIEXPORT void JNICALL Java_com_teldatra_spark_VolumeController_volumeDown(JNIEnv *env, jobject thiz, jlong controller)
{
    log_handle(env, "volumeDown", controller);
}

JNIEXPORT void JNICALL Java_com_teldatra_spark_NotificationService_nativeStart(JNIEnv *env, jobject thiz)
{
    jfieldID field = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, thiz), "_cppThiz", "J");
    log_handle(env, "NotificationService.nativeStart", (*env)->GetLongField(env, thiz, field));
}

JNIEXPORT void JNICALL Java_com_teldatra_spark_NotificationService_play(JNIEnv *env, jobject thiz)
{
    core_log(env, "play");
}

JNIEXPORT void JNICALL Java_com_teldatra_spark_NotificationService_pause(JNIEnv *env, jobject thiz)
{
    core_log(env, "pause");
}

JNIEXPORT void JNICALL Java_com_teldatra_spark_NotificationService_next(JNIEnv *env, jobject thiz)
{
    core_log(env, "next");
}

JNIEXPORT void JNICALL Java_com_teldatra_spark_NotificationService_previous(JNIEnv *env, jobject thiz)
{
    core_log(env, "previous");
}

JNIEXPORT jlong JNICALL Java_com_teldatra_spark_BackgroundService_nativeStart(JNIEnv *env, jobject thiz, jlong caller)
{
    static jlong handles = 0;
    jlong handle = ++handles;
    char text[96];
    snprintf(text, sizeof text, "BackgroundService.nativeStart %lld -> %lld", (long long) caller, (long long) handle);
    core_log(env, text);
    return handle;
}
