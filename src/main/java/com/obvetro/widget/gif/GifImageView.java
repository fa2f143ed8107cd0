package com.obvetro.widget.gif;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.IOException;

/**
 * Image view whose android:src may be a GIF resource: it is then shown as a {@link GifDrawable}.
 * Other sources show as in any ImageView.
 */
public class GifImageView extends ImageView {
    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    public GifImageView(Context context) {
        super(context);
    }

    public GifImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GifImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (attrs != null) {
            int src = attrs.getAttributeResourceValue(ANDROID_NS, "src", 0);
            if (src != 0) {
                try {
                    setImageDrawable(new GifDrawable(getResources(), src));
                } catch (IOException | RuntimeException e) {
                    // not a GIF: ImageView has already loaded it
                }
            }
        }
    }
}
