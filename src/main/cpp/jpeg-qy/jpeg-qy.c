/*
 * JpegUtil.native_Compress(Bitmap, quality, path): the bitmap as a JPEG file at that quality,
 * written with libjpeg. The pixels are read through the Bitmap's own Java methods (getWidth,
 * getHeight, getPixels), a band of rows at a time; alpha is dropped.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <setjmp.h>
#include <jpeglib.h>

#define BAND_ROWS 64

struct error_mgr {
    struct jpeg_error_mgr pub;
    jmp_buf jump;
};

static void on_error(j_common_ptr cinfo) {
    struct error_mgr *err = (struct error_mgr *) cinfo->err;
    (*cinfo->err->output_message)(cinfo);
    longjmp(err->jump, 1);
}

JNIEXPORT void JNICALL
Java_com_obvetro_util_JpegUtil_native_1Compress(JNIEnv *env, jclass clazz, jobject bmp, jint quality,
                                                jstring fileName) {
    (void) clazz;
    if (bmp == NULL || fileName == NULL) {
        return;
    }
    jclass bitmapClass = (*env)->GetObjectClass(env, bmp);
    jmethodID getWidth = (*env)->GetMethodID(env, bitmapClass, "getWidth", "()I");
    jmethodID getHeight = (*env)->GetMethodID(env, bitmapClass, "getHeight", "()I");
    jmethodID getPixels = (*env)->GetMethodID(env, bitmapClass, "getPixels", "([IIIIIII)V");
    if (getWidth == NULL || getHeight == NULL || getPixels == NULL) {
        return;
    }
    jint width = (*env)->CallIntMethod(env, bmp, getWidth);
    jint height = (*env)->CallIntMethod(env, bmp, getHeight);
    if (width <= 0 || height <= 0) {
        return;
    }

    const char *path = (*env)->GetStringUTFChars(env, fileName, NULL);
    if (path == NULL) {
        return;
    }
    FILE *out = fopen(path, "wb");
    (*env)->ReleaseStringUTFChars(env, fileName, path);
    if (out == NULL) {
        return;
    }

    jint band = height < BAND_ROWS ? height : BAND_ROWS;
    jintArray pixels = (*env)->NewIntArray(env, width * band);
    unsigned char *row = (unsigned char *) malloc((size_t) width * 3);
    if (pixels == NULL || row == NULL) {
        free(row);
        fclose(out);
        return;
    }

    struct jpeg_compress_struct cinfo;
    struct error_mgr jerr;
    cinfo.err = jpeg_std_error(&jerr.pub);
    jerr.pub.error_exit = on_error;
    if (setjmp(jerr.jump)) {
        jpeg_destroy_compress(&cinfo);
        free(row);
        fclose(out);
        return;
    }
    jpeg_create_compress(&cinfo);
    jpeg_stdio_dest(&cinfo, out);
    cinfo.image_width = (JDIMENSION) width;
    cinfo.image_height = (JDIMENSION) height;
    cinfo.input_components = 3;
    cinfo.in_color_space = JCS_RGB;
    jpeg_set_defaults(&cinfo);
    jpeg_set_quality(&cinfo, quality, TRUE);
    cinfo.optimize_coding = TRUE;
    jpeg_start_compress(&cinfo, TRUE);

    jint y = 0;
    while (y < height) {
        jint rows = height - y < band ? height - y : band;
        (*env)->CallVoidMethod(env, bmp, getPixels, pixels, 0, width, 0, y, width, rows);
        if ((*env)->ExceptionCheck(env)) {
            break;
        }
        jint *argb = (*env)->GetIntArrayElements(env, pixels, NULL);
        if (argb == NULL) {
            break;
        }
        for (jint r = 0; r < rows; r++) {
            const jint *src = argb + (size_t) r * width;
            for (jint x = 0; x < width; x++) {
                unsigned int c = (unsigned int) src[x];
                row[x * 3] = (unsigned char) ((c >> 16) & 0xff);
                row[x * 3 + 1] = (unsigned char) ((c >> 8) & 0xff);
                row[x * 3 + 2] = (unsigned char) (c & 0xff);
            }
            JSAMPROW line = row;
            jpeg_write_scanlines(&cinfo, &line, 1);
        }
        (*env)->ReleaseIntArrayElements(env, pixels, argb, JNI_ABORT);
        y += rows;
    }

    if (y == height) {
        jpeg_finish_compress(&cinfo);
    }
    jpeg_destroy_compress(&cinfo);
    free(row);
    fclose(out);
    (*env)->DeleteLocalRef(env, pixels);
}
