/* Stand-in for the cocos2d-x engine's native library libcocos2dcpp, which can't be had here: the native
 * methods that the Java side declares, with no engine behind them. Built with gcc by the Maven build. */
#include <jni.h>
#include <stdio.h>

static jlong texture_memory = 64L * 1024 * 1024;

static void say(const char *call, const char *argument) {
    printf("libcocos2dcpp stand-in: %s(%s)\n", call, argument);
    fflush(stdout);
}

/* Base64 text of this stand-in's own key */
JNIEXPORT jstring JNICALL Java_com_pelvidor_release_MainActivity_getKey(JNIEnv *env, jobject self) {
    return (*env)->NewStringUTF(env, "c3RhbmQtaW4ga2V5");
}

JNIEXPORT jobjectArray JNICALL Java_com_pelvidor_release_pelvidor_getEmojiList(JNIEnv *env, jclass cls) {
    static const jlong codes[] = {0x1F600, 0x1F602, 0x1F60D};
    jclass item_class = (*env)->FindClass(env, "com/pelvidor/release/EmojiItem");
    jmethodID init = (*env)->GetMethodID(env, item_class, "<init>", "()V");
    jfieldID emoji_code = (*env)->GetFieldID(env, item_class, "emojiCode", "J");
    jobjectArray list = (*env)->NewObjectArray(env, 3, item_class, NULL);
    for (int i = 0; i < 3; i++) {
        jobject item = (*env)->NewObject(env, item_class, init);
        (*env)->SetLongField(env, item, emoji_code, codes[i]);
        (*env)->SetObjectArrayElement(env, list, i, item);
    }
    return list;
}

JNIEXPORT jlong JNICALL Java_com_pelvidor_release_pelvidor_getTextureMemoryUsage(JNIEnv *env, jclass cls) {
    return texture_memory;
}

JNIEXPORT void JNICALL Java_com_pelvidor_release_pelvidor_requestFreeMemory(JNIEnv *env, jclass cls) {
    texture_memory = 0;
    say("requestFreeMemory", "");
}

JNIEXPORT void JNICALL Java_com_pelvidor_release_pelvidor_onCaptchaSuccess(JNIEnv *env, jclass cls) {
    say("onCaptchaSuccess", "");
}

JNIEXPORT void JNICALL Java_com_pelvidor_release_pelvidor_callback(JNIEnv *env, jclass cls, jboolean ok) {
    say("callback", ok ? "true" : "false");
}

JNIEXPORT void JNICALL Java_com_pelvidor_release_pelvidor_permissionCallback(JNIEnv *env, jclass cls, jboolean isSuccess) {
    say("permissionCallback", isSuccess ? "true" : "false");
}
