/*
 * Stand-in for the native shogi engine behind jp.co.daldaro.AnKShogi.Shogi.Think.
 * No search: the legal moves come from the app's own ShogiRules.generateMoves; it plays the most
 * valuable capture, else the first legal move, promoting only when getPromotionType says forced.
 */
#include <jni.h>

#define FN(name) Java_jp_co_daldaro_AnKShogi_Shogi_Think_##name

static const int value[16] = {0, 1, 3, 4, 5, 6, 8, 10, 50, 6, 6, 6, 6, 0, 10, 12};

JNIEXPORT void JNICALL FN(initEngine)(JNIEnv *env, jclass cls) {}

JNIEXPORT jint JNICALL FN(thinkEngine)(JNIEnv *env, jclass cls, jbyteArray board, jint side, jint level, jint count) {
    jclass rules = (*env)->FindClass(env, "jp/co/daldaro/AnKShogi/Shogi/ShogiRules");
    if (rules == NULL) return -1;
    jmethodID gen = (*env)->GetStaticMethodID(env, rules, "generateMoves",
        "(I[B[BZZLjp/co/daldaro/AnKShogi/Shogi/ShogiRules$MoveCounter;)Z");
    jmethodID promo = (*env)->GetStaticMethodID(env, rules, "getPromotionType", "(II[B)I");
    if (gen == NULL || promo == NULL) return -1;
    jbyteArray movesArr = (*env)->NewByteArray(env, 81);
    jbyte b[95], moves[81];
    (*env)->GetByteArrayRegion(env, board, 0, 95, b);
    int best = 0, bestValue = -1;
    for (int from = 0; from < 95; from++) {
        if (from < 81 ? (b[from] == 0 || ((b[from] >> 7) & 1) != side)
                      : ((from - 81) / 7 != side || b[from] <= 0)) continue;
        (*env)->CallStaticBooleanMethod(env, rules, gen, from, board, movesArr, JNI_TRUE, JNI_TRUE, NULL);
        if ((*env)->ExceptionCheck(env)) return -1;
        (*env)->GetByteArrayRegion(env, movesArr, 0, 81, moves);
        for (int to = 0; to < 81; to++) {
            if (moves[to] != 1) continue;
            int v = value[b[to] & 0x0F];
            if (v <= bestValue) continue;
            int forced = (*env)->CallStaticIntMethod(env, rules, promo, from, to, board) == 1;
            best = from << 8 | forced << 7 | to;
            bestValue = v;
        }
    }
    return best;
}
