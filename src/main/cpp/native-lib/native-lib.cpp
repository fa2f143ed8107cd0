// MainActivity's JNI demo: the gray copy of the app icon it draws.
#include <jni.h>

extern "C" JNIEXPORT jintArray JNICALL
Java_com_lz_qscanner_ui_MainActivity_gray(JNIEnv *env, jobject, jintArray buf, jint w, jint h) {
    jint size = w * h;
    jint *pixels = env->GetIntArrayElements(buf, nullptr);
    if (pixels == nullptr) {
        return nullptr;
    }
    // ARGB in, ARGB out: alpha is kept, the colour becomes its luma (BT.601 weights).
    for (jint i = 0; i < size; i++) {
        unsigned int c = (unsigned int) pixels[i];
        unsigned int r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
        unsigned int y = (r * 299 + g * 587 + b * 114 + 500) / 1000;
        pixels[i] = (jint) ((c & 0xff000000u) | (y << 16) | (y << 8) | y);
    }
    jintArray result = env->NewIntArray(size);
    if (result != nullptr) {
        env->SetIntArrayRegion(result, 0, size, pixels);
    }
    env->ReleaseIntArrayElements(buf, pixels, JNI_ABORT);
    return result;
}
