/*
 * Stand-in for the app's native library engineInitializer, which is not to be had here. It
 * backs the three native methods of MusicService's DjMixInitializer: no native set-up to do, an
 * empty remote-media configuration and a plain application id.
 */
#include <jni.h>

JNIEXPORT void JNICALL
Java_com_evlevan_crossdj_services_MusicService_00024MusicDjMixInitializer_doInitialisation(JNIEnv *env, jobject self) {
}

JNIEXPORT jobjectArray JNICALL
Java_com_evlevan_crossdj_services_MusicService_00024MusicDjMixInitializer_getRemoteMediaConfiguration(JNIEnv *env, jobject self) {
    jclass rowClass = (*env)->FindClass(env, "[Ljava/lang/String;");
    return (*env)->NewObjectArray(env, 0, rowClass, NULL);
}

JNIEXPORT jstring JNICALL
Java_com_evlevan_crossdj_services_MusicService_00024MusicDjMixInitializer_getUniqueAppId(JNIEnv *env, jobject self) {
    return (*env)->NewStringUTF(env, "crossdj-standin");
}
