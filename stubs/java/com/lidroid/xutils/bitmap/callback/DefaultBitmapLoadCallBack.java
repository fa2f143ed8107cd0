/*
 * Stand-in for xUtils 2's com.lidroid.xutils.bitmap.callback.DefaultBitmapLoadCallBack (xUtils 2 is not
 * served by the package registry here): called on the main thread when BitmapUtils.display ends; by default
 * it puts the bitmap (or the failure drawable) into the view, an ImageView's image or another view's
 * background.
 */
package com.lidroid.xutils.bitmap.callback;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.lidroid.xutils.bitmap.BitmapDisplayConfig;

public class DefaultBitmapLoadCallBack<T extends View> {

    public void onLoadCompleted(T container, String uri, Bitmap bitmap, BitmapDisplayConfig config, BitmapLoadFrom from) {
        if (container instanceof ImageView) {
            ((ImageView) container).setImageBitmap(bitmap);
        } else {
            container.setBackground(new BitmapDrawable(container.getResources(), bitmap));
        }
    }

    public void onLoadFailed(T container, String uri, Drawable failedDrawable) {
        if (container instanceof ImageView) {
            ((ImageView) container).setImageDrawable(failedDrawable);
        } else {
            container.setBackground(failedDrawable);
        }
    }
}
