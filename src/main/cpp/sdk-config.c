/*
 * sdk-config: the SDK's per-server configuration, bound to the native getters of
 * RegisterPresenterImpl, UnsubscribePresenterImpl, StatusPresenterImpl and RegisterApp.
 * Each value is the Java system property "sdk-config.<name>.<server>", where server is
 * Constant.SERVERS.getValue() (1 to 3), or null when that property is not set.
 */
#include <jni.h>
#include <stdio.h>

static jstring setting(JNIEnv *env, const char *name, jint server) {
    char key[64];
    snprintf(key, sizeof key, "sdk-config.%s.%d", name, (int) server);
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID getProperty = (*env)->GetStaticMethodID(env, system, "getProperty",
                                                      "(Ljava/lang/String;)Ljava/lang/String;");
    return (jstring) (*env)->CallStaticObjectMethod(env, system, getProperty,
                                                   (*env)->NewStringUTF(env, key));
}

JNIEXPORT jstring JNICALL
Java_ir_fennolin_sdk_1notif_presenter_register_RegisterPresenterImpl_getBasePath(JNIEnv *env, jclass clazz, jint server) {
    return setting(env, "basePath", server);
}

JNIEXPORT jstring JNICALL
Java_ir_fennolin_sdk_1notif_presenter_register_UnsubscribePresenterImpl_getBasePath(JNIEnv *env, jclass clazz, jint server) {
    return setting(env, "basePath", server);
}

JNIEXPORT jstring JNICALL
Java_ir_fennolin_sdk_1notif_presenter_status_StatusPresenterImpl_getBasePath(JNIEnv *env, jclass clazz, jint server) {
    return setting(env, "basePath", server);
}

JNIEXPORT jstring JNICALL
Java_ir_fennolin_sdk_1notif_view_RegisterApp_getApiKey(JNIEnv *env, jclass clazz, jint server) {
    return setting(env, "apiKey", server);
}

JNIEXPORT jstring JNICALL
Java_ir_fennolin_sdk_1notif_view_RegisterApp_getDatabaseUrl(JNIEnv *env, jclass clazz, jint server) {
    return setting(env, "databaseUrl", server);
}

JNIEXPORT jstring JNICALL
Java_ir_fennolin_sdk_1notif_view_RegisterApp_getProjectId(JNIEnv *env, jclass clazz, jint server) {
    return setting(env, "projectId", server);
}

JNIEXPORT jstring JNICALL
Java_ir_fennolin_sdk_1notif_view_RegisterApp_getApplicationId(JNIEnv *env, jclass clazz, jint server) {
    return setting(env, "applicationId", server);
}
