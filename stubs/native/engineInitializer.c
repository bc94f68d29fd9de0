/*
 * Stand-in for the app's native library engineInitializer, which is not to be had here. It
 * backs the three native methods of MusicService's MusicDjMixInitializer: no native set-up to do, a
 * remote-media configuration that names the local catalogue folder of the remote-service
 * stand-in, and a plain application id.
 */
#include <jni.h>

JNIEXPORT void JNICALL
Java_com_evlevan_crossdj_services_MusicService_00024MusicDjMixInitializer_doInitialisation(JNIEnv *env, jobject self) {
}

JNIEXPORT jobjectArray JNICALL
Java_com_evlevan_crossdj_services_MusicService_00024MusicDjMixInitializer_getRemoteMediaConfiguration(JNIEnv *env, jobject self) {
    jclass rowClass = (*env)->FindClass(env, "[Ljava/lang/String;");
    jclass stringClass = (*env)->FindClass(env, "java/lang/String");
    jobjectArray configuration = (*env)->NewObjectArray(env, 1, rowClass, NULL);
    jobjectArray row = (*env)->NewObjectArray(env, 2, stringClass, NULL);
    (*env)->SetObjectArrayElement(env, row, 0, (*env)->NewStringUTF(env, "catalogue"));
    (*env)->SetObjectArrayElement(env, row, 1, (*env)->NewStringUTF(env, "RemoteCatalogue"));
    (*env)->SetObjectArrayElement(env, configuration, 0, row);
    return configuration;
}

JNIEXPORT jstring JNICALL
Java_com_evlevan_crossdj_services_MusicService_00024MusicDjMixInitializer_getUniqueAppId(JNIEnv *env, jobject self) {
    return (*env)->NewStringUTF(env, "crossdj-standin");
}
