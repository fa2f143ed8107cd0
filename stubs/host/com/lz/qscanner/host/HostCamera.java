package com.lz.qscanner.host;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;

import java.io.File;
import java.nio.file.Files;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

/**
 * Device stand-in (not part of the app): the phone's camera sees the image the host's "camera" step gives. Preview
 * frames are that image as NV21 at the preview size, and a taken picture is that image's JPEG bytes.
 * Registered for every Robolectric run in robolectric.properties.
 */
@Implements(Camera.class)
public class HostCamera extends ShadowCamera {

    static File image;
    private static HostCamera opened;
    private static long lastFrame;
    private Camera.PreviewCallback callback;

    @Implementation
    @Override
    protected void setPreviewCallback(Camera.PreviewCallback cb) {
        super.setPreviewCallback(cb);
        callback = cb;
        opened = this;
    }

    @Implementation
    @Override
    protected void release() {
        super.release();
        if (opened == this) opened = null;
    }

    @Implementation
    @Override
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        if (shutter != null) shutter.onShutter();
        if (jpeg != null) {
            try {
                jpeg.onPictureTaken(image == null ? new byte[0] : Files.readAllBytes(image.toPath()), null);
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Hands the previewing camera one frame of the image, at most ten times a second. */
    static void deliverFrame() {
        HostCamera cam = opened;
        if (cam == null || image == null || cam.callback == null || !cam.isPreviewing()) return;
        if (System.currentTimeMillis() - lastFrame < 100) return;
        lastFrame = System.currentTimeMillis();
        Camera.Size size = cam.getParameters().getPreviewSize();
        Bitmap src = BitmapFactory.decodeFile(image.getAbsolutePath());
        Bitmap bmp = Bitmap.createScaledBitmap(src, size.width, size.height, true);
        cam.invokePreviewCallback(nv21(bmp));
    }

    private static byte[] nv21(Bitmap bmp) {
        int w = bmp.getWidth(), h = bmp.getHeight();
        int[] px = new int[w * h];
        bmp.getPixels(px, 0, w, 0, 0, w, h);
        byte[] out = new byte[w * h * 3 / 2];
        int uv = w * h;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = px[y * w + x];
                int r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
                out[y * w + x] = (byte) clamp(((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                if ((y & 1) == 0 && (x & 1) == 0 && uv + 1 < out.length) {
                    out[uv++] = (byte) clamp(((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                    out[uv++] = (byte) clamp(((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                }
            }
        }
        return out;
    }

    private static int clamp(int v) {
        return v < 0 ? 0 : Math.min(255, v);
    }
}
