/* Stand-in for the game engine's native library (libtart), which is not part of this project.
 * It answers the native methods that the Java side declares and records each call in a Java
 * system property "tart.<method>", so that a run can see what the engine was told. */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>

static void record(JNIEnv *env, const char *name, jstring value) {
    char key[64];
    snprintf(key, sizeof key, "tart.%s", name);
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID setProperty = (*env)->GetStaticMethodID(env, system, "setProperty",
            "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
    (*env)->CallStaticObjectMethod(env, system, setProperty, (*env)->NewStringUTF(env, key),
            value != NULL ? value : (*env)->NewStringUTF(env, ""));
}

static void count(JNIEnv *env, const char *name) {
    static long vsyncs = 0;
    char text[32];
    snprintf(text, sizeof text, "%ld", ++vsyncs);
    record(env, name, (*env)->NewStringUTF(env, text));
}

JNIEXPORT void JNICALL Java_com_telvaza_app_TartNativeActivity_vsyncCallback(JNIEnv *env, jclass cls) {
    count(env, "vsyncCallback");
}

JNIEXPORT void JNICALL Java_com_telvaza_gsf_GSwebView_00024PageDelegate_onLoadError(JNIEnv *env, jobject self, jstring url) {
    record(env, "onLoadError", url);
}

JNIEXPORT void JNICALL Java_com_telvaza_gsf_GSwebView_00024PageDelegate_onBeginLoading(JNIEnv *env, jobject self) {
    record(env, "onBeginLoading", NULL);
}

JNIEXPORT void JNICALL Java_com_telvaza_gsf_GSwebView_00024PageDelegate_onEndLoading(JNIEnv *env, jobject self, jstring url) {
    record(env, "onEndLoading", url);
}

JNIEXPORT jboolean JNICALL Java_com_telvaza_gsf_GSwebView_00024PageDelegate_allowURLLoading(JNIEnv *env, jobject self, jstring url) {
    record(env, "allowURLLoading", url);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_telvaza_gsf_GSwebView_00024PageDelegate_onRequestClose(JNIEnv *env, jobject self) {
    record(env, "onRequestClose", NULL);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_telvaza_gsf_GSwebView_00024PageDelegate_onClose(JNIEnv *env, jobject self) {
    record(env, "onClose", NULL);
}
