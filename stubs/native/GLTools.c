/*
 * Stand-in for the native GLTools texture loader (jp.co.daldaro.AnKShogi.GLTools).
 * There is no GL here: genTexture and LoadTextureWithMemory hand out fresh texture ids, and
 * setTextureWithMemory uploads nothing.
 */
#include <jni.h>

#define FN(name) Java_jp_co_daldaro_AnKShogi_GLTools_##name

static jint nextTexture = 1;

JNIEXPORT jint JNICALL FN(genTexture)(JNIEnv *env, jclass cls) {
    return nextTexture++;
}

JNIEXPORT jint JNICALL FN(LoadTextureWithMemory)(JNIEnv *env, jclass cls, jintArray pixels, jint w, jint h) {
    return nextTexture++;
}

JNIEXPORT void JNICALL FN(setTextureWithMemory)(JNIEnv *env, jclass cls, jint tex, jintArray pixels, jint w, jint h) {}
