package com.obvetro.widget.sticker;

import android.graphics.Bitmap;
import android.graphics.RectF;

/**
 * One sticker of a {@link StickerView}: its bitmap, the unrotated frame in the view's pixels, the
 * clockwise rotation about the frame's centre in degrees, and the file it came from.
 */
public class StickerItem {
    public Bitmap bitmap;
    public RectF rect;
    public float rotation;
    public String path;

    StickerItem(Bitmap bitmap, String path, RectF rect, float rotation) {
        this.bitmap = bitmap;
        this.path = path;
        this.rect = rect;
        this.rotation = rotation;
    }
}
