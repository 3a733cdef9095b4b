/*
 * Stand-in for the native GLDraw renderer (jp.co.daldaro.AnKShogi.DrawObject.GLDraw).
 * There is no GL here: it only keeps the bookkeeping the Java side relies on. init returns a
 * handle (its argument is the number of drawing layers, not of objects), createObject hands out a
 * fresh id for every object, growing its table as needed, deleteObject frees one; the setters,
 * draw and the texture manager do nothing.
 */
#include <jni.h>
#include <stdlib.h>

#define FN(name) Java_jp_co_daldaro_AnKShogi_DrawObject_GLDraw_##name

typedef struct {
    int count;
    unsigned char *used;
} Objects;

static Objects *handles[256];

static Objects *find(jint self) {
    return (self > 0 && self < 256) ? handles[self] : NULL;
}

JNIEXPORT jint JNICALL FN(init)(JNIEnv *env, jclass cls, jint max) {
    for (int h = 1; h < 256; h++) {
        if (!handles[h]) {
            handles[h] = calloc(1, sizeof(Objects));
            return h;
        }
    }
    return 0;
}

JNIEXPORT void JNICALL FN(delete)(JNIEnv *env, jclass cls, jint self) {
    Objects *o = find(self);
    if (o) {
        free(o->used);
        free(o);
        handles[self] = NULL;
    }
}

JNIEXPORT jint JNICALL FN(createObject)(JNIEnv *env, jclass cls, jint self, jint kind) {
    Objects *o = find(self);
    if (!o) return 0;
    int i = 0;
    while (i < o->count && o->used[i]) i++;
    if (i == o->count) {
        int count = o->count ? o->count * 2 : 16;
        unsigned char *used = realloc(o->used, count);
        if (!used) return 0;
        for (int j = o->count; j < count; j++) used[j] = 0;
        o->used = used;
        o->count = count;
    }
    o->used[i] = 1;
    return i + 1;
}

JNIEXPORT jboolean JNICALL FN(deleteObject)(JNIEnv *env, jclass cls, jint self, jint id) {
    Objects *o = find(self);
    if (!o || id < 1 || id > o->count || !o->used[id - 1]) return JNI_FALSE;
    o->used[id - 1] = 0;
    return JNI_TRUE;
}

JNIEXPORT void JNICALL FN(draw)(JNIEnv *env, jclass cls, jint self) {}
JNIEXPORT void JNICALL FN(DrawObjectSetAngle)(JNIEnv *env, jclass cls, jint self, jint id, jfloat a) {}
JNIEXPORT void JNICALL FN(DrawObjectSetTrans)(JNIEnv *env, jclass cls, jint self, jint id, jfloat x, jfloat y) {}
JNIEXPORT void JNICALL FN(DrawObjectSetHide)(JNIEnv *env, jclass cls, jint self, jint id, jboolean hide) {}
JNIEXPORT void JNICALL FN(DrawObjectSetZOrder)(JNIEnv *env, jclass cls, jint self, jint id, jint order) {}
JNIEXPORT void JNICALL FN(DrawObjectSetScale)(JNIEnv *env, jclass cls, jint self, jint id, jfloat sx, jfloat sy) {}
JNIEXPORT void JNICALL FN(ImageDrawObjectSetColor)(JNIEnv *env, jclass cls, jint self, jint id,
        jfloat r, jfloat g, jfloat b, jfloat a) {}
JNIEXPORT void JNICALL FN(ImageDrawObjectSetTexture)(JNIEnv *env, jclass cls, jint self, jint id, jint tex, jint slot) {}
JNIEXPORT void JNICALL FN(ImageDrawObjectSetParam)(JNIEnv *env, jclass cls, jint self, jint id, jfloat w, jfloat h,
        jfloat a, jfloat b, jint dx, jint dy, jint tw, jint th) {}
JNIEXPORT void JNICALL FN(RectDrawObjectSetParam)(JNIEnv *env, jclass cls, jint self, jint id, jfloat w, jfloat h,
        jfloat line, jfloat round) {}
JNIEXPORT void JNICALL FN(RectDrawObjectSetColor)(JNIEnv *env, jclass cls, jint self, jint id,
        jfloat r, jfloat g, jfloat b, jfloat a) {}

JNIEXPORT jint JNICALL FN(TextureMgrInit)(JNIEnv *env, jclass cls, jint num) { return 1; }
JNIEXPORT void JNICALL FN(TextureMgrDelete)(JNIEnv *env, jclass cls, jint self) {}
JNIEXPORT void JNICALL FN(TextureMgrSetTextureParam)(JNIEnv *env, jclass cls, jint self, jint tex, jint w, jint h,
        jint option) {}
