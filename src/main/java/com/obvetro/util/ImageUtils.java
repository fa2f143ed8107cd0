/*
 * Builds state-dependent drawables and decodes, scales, rotates, crops, watermarks and encodes
 * bitmaps. A selector pairs a look for one state (pressed, selected or a caller-given attribute)
 * with a default look. Most file decoders share one path: read only the bounds, pick an integer
 * inSampleSize, decode subsampled, then use a Matrix for any fractional remainder and for the
 * angle getExifRotation reads from EXIF. getImageSizeString yields a "width+height" string,
 * already swapped for rotated photos, that getImageWidth and getImageHeight parse for several
 * decoders. Helpers that replace a bitmap often recycle the old one, so callers must keep only the
 * returned instance.
 */
package com.obvetro.util;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.ImageView;

import com.itextpdf.text.PageSize;
import com.lz.qscanner.R;
import com.lz.qscanner.ui.MyApplication;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * All methods are static. The resource-based helpers take their Context from
 * MyApplication.getInstance() rather than from a parameter.
 */
public final class ImageUtils {
    /**
     * A view in the given state gets stateColor, and every other state gets normalColor through
     * the empty state set. The specific entry must come first because ColorStateList returns the
     * color of the first set that matches, and the empty set matches everything.
     */
    public static ColorStateList createColorStateList(int normalColor, int stateColor, int state) {
        int[] colors2 = new int[2];
        colors2[0] = stateColor;
        colors2[1] = normalColor;
        int[][] states = new int[][]{new int[]{state}, new int[0]};
        return new ColorStateList(states, colors2);
    }

    /**
     * Returns null only when neither resource id is positive. The default look is a shadowed
     * silhouette of normalResId from createShadowBitmap. For the feature state, pressedResId is
     * used as is when filterColor is 0, or as a silhouette tinted with filterColor otherwise.
     */
    public static StateListDrawable createBitmapSelector(int filterColor, int normalResId, int pressedResId, int feature) {
        if (normalResId <= 0 && pressedResId <= 0) {
            return null;
        }
        Context context = MyApplication.getInstance();
        StateListDrawable states = new StateListDrawable();
        Bitmap bitmap = ImageUtils.createShadowBitmap(normalResId);
        BitmapDrawable unfocusDrawable = new BitmapDrawable(context.getResources(), bitmap);
        Drawable focusDrawable = filterColor == 0 ? ViewUtil.getDrawable(pressedResId) : new BitmapDrawable(context.getResources(), ImageUtils.createTintedResourceBitmap(pressedResId, filterColor));
        // The state entry is added before the empty-set entry because StateListDrawable uses the
        // first entry whose state set matches, and an empty set matches every state. Reversing the
        // order would make the default look win in every state.
        states.addState(new int[]{feature}, focusDrawable);
        states.addState(new int[0], unfocusDrawable);
        return states;
    }

    /**
     * Two rectangles (GradientDrawable shape 0) with the same corners that differ only in fill.
     * radii may be null (square corners), have one value (one radius for all corners) or have
     * eight values (an x/y pair per corner). Any other length leaves the corners square.
     */
    public static StateListDrawable createRoundedSelector(int unpressedColor, int pressedColor, float[] radii, int feature) {
        StateListDrawable states = new StateListDrawable();
        GradientDrawable normalDrawable = new GradientDrawable();
        normalDrawable.setShape(0);
        normalDrawable.setColor(unpressedColor);
        if (radii != null) {
            if (radii.length == 1) {
                normalDrawable.setCornerRadius(radii[0]);
            } else if (radii.length == 8) {
                normalDrawable.setCornerRadii(radii);
            }
        }
        // The pressed rectangle repeats the corner logic so both states have the same outline and
        // the swap shows only a color change.
        GradientDrawable pressedDrawable = new GradientDrawable();
        pressedDrawable.setShape(0);
        pressedDrawable.setColor(pressedColor);
        if (radii != null) {
            if (radii.length == 1) {
                pressedDrawable.setCornerRadius(radii[0]);
            } else if (radii.length == 8) {
                pressedDrawable.setCornerRadii(radii);
            }
        }
        states.addState(new int[]{feature}, pressedDrawable);
        states.addState(new int[0], normalDrawable);
        return states;
    }

    /**
     * radii must be non-null here, and the switching state is fixed to pressed. Both rectangles
     * use the same strokeWidth. The normal one has stroke color -1 and the pressed one has
     * pressedStrokeColor, so a press changes the border color and the fill.
     */
    public static StateListDrawable createStrokedSelector(int pressedStrokeColor, int strokeWidth, int normalColor, int pressedColor, float[] radii) {
        StateListDrawable states = new StateListDrawable();
        GradientDrawable normalDrawable = new GradientDrawable();
        normalDrawable.setShape(0);
        normalDrawable.setColor(normalColor);
        normalDrawable.setStroke(strokeWidth, -1);
        if (radii.length == 1) {
            normalDrawable.setCornerRadius(radii[0]);
        } else if (radii.length == 8) {
            normalDrawable.setCornerRadii(radii);
        }
        GradientDrawable pressedDrawable = new GradientDrawable();
        pressedDrawable.setShape(0);
        pressedDrawable.setColor(pressedColor);
        pressedDrawable.setStroke(strokeWidth, pressedStrokeColor);
        if (radii.length == 1) {
            pressedDrawable.setCornerRadius(radii[0]);
        } else if (radii.length == 8) {
            pressedDrawable.setCornerRadii(radii);
        }
        states.addState(new int[]{android.R.attr.state_pressed}, pressedDrawable);
        states.addState(new int[0], normalDrawable);
        return states;
    }

    /**
     * Works like createBitmapSelector without the shadow step. Each resource is used as is when
     * its filter color is 0, or as a silhouette tinted through createTintedResourceBitmap
     * otherwise. Returns null only when both ids are non-positive.
     */
    public static StateListDrawable createDualBitmapSelector(int filterColorA, int filterColorB, int bitmapResIdA, int bitmapResIdB, int feature) {
        if (bitmapResIdA <= 0 && bitmapResIdB <= 0) {
            return null;
        }
        Context context = MyApplication.getInstance();
        StateListDrawable states = new StateListDrawable();
        Drawable unpressedDrawable = filterColorA == 0 ? ViewUtil.getDrawable(bitmapResIdA) : new BitmapDrawable(context.getResources(), ImageUtils.createTintedResourceBitmap(bitmapResIdA, filterColorA));
        Drawable pressedDrawable = filterColorB == 0 ? ViewUtil.getDrawable(bitmapResIdB) : new BitmapDrawable(context.getResources(), ImageUtils.createTintedResourceBitmap(bitmapResIdB, filterColorB));
        states.addState(new int[]{feature}, pressedDrawable);
        states.addState(new int[0], unpressedDrawable);
        return states;
    }

    /**
     * The pressed look is the same resource redrawn through a paint with the given alpha, on
     * Paint's 0–255 scale, by decodeResourceWithAlpha. pressedDrawable stays null when that decode
     * yields no bitmap.
     */
    public static StateListDrawable createPressedBitmapSelector(int alpha, int resId) {
        if (resId <= 0) {
            return null;
        }
        Context context = MyApplication.getInstance();
        StateListDrawable states = new StateListDrawable();
        Drawable unPressedDrawable = ViewUtil.getDrawable(resId);
        Bitmap pressedBitmap = ImageUtils.decodeResourceWithAlpha(resId, alpha);
        BitmapDrawable pressedDrawable = null;
        if (pressedBitmap != null) {
            pressedDrawable = new BitmapDrawable(context.getResources(), pressedBitmap);
        }
        states.addState(new int[]{android.R.attr.state_pressed}, pressedDrawable);
        states.addState(new int[0], unPressedDrawable);
        return states;
    }

    /**
     * When selected it shows the folder_select resource tinted with the theme color. Otherwise it
     * shows a circle whose stroke is 3 dp converted to pixels by DeviceUtils.
     */
    public static StateListDrawable createFolderSelector() {
        StateListDrawable states = new StateListDrawable();
        GradientDrawable unFocusDrawable = ImageUtils.createCircleWithStroke(-4605511, DeviceUtils.dpToPx(3.0f), -1184275);
        BitmapDrawable focusDrawable = new BitmapDrawable(MyApplication.getInstance().getResources(), ImageUtils.createTintedResourceBitmap(R.drawable.folder_select, ThemeColors.getThemeColor()));
        states.addState(new int[]{android.R.attr.state_selected}, focusDrawable);
        states.addState(new int[0], unFocusDrawable);
        return states;
    }

    /**
     * When selected it shows member_gou tinted with the themeSub color. Otherwise it shows a
     * circle with a 1-pixel stroke and a 0xFFFFFF fill. That fill's alpha byte is zero, so only
     * the ring shows.
     */
    public static StateListDrawable createCheckSelector() {
        StateListDrawable states = new StateListDrawable();
        GradientDrawable unFocusDrawable = ImageUtils.createCircleWithStroke(-1996488705, 1, 0xFFFFFF);
        Bitmap resource = ImageUtils.createTintedResourceBitmap(R.drawable.member_gou, ViewUtil.getColor(R.color.themeSub));
        BitmapDrawable focusDrawable = new BitmapDrawable(MyApplication.getInstance().getResources(), resource);
        states.addState(new int[]{android.R.attr.state_selected}, focusDrawable);
        states.addState(new int[0], unFocusDrawable);
        return states;
    }

    /**
     * Shape 1 is GradientDrawable's oval. The two ovals differ only in fill color and switch on
     * the state attribute the caller passes.
     */
    public static StateListDrawable createOvalSelector(int unPressedColor, int pressedColor, int feature) {
        StateListDrawable states = new StateListDrawable();
        GradientDrawable unPressedDrawable = new GradientDrawable();
        unPressedDrawable.setShape(1);
        unPressedDrawable.setColor(unPressedColor);
        GradientDrawable pressedDrawable = new GradientDrawable();
        pressedDrawable.setShape(1);
        pressedDrawable.setColor(pressedColor);
        states.addState(new int[]{feature}, pressedDrawable);
        states.addState(new int[0], unPressedDrawable);
        return states;
    }

    /**
     * Both ovals have a fill with a zero alpha byte and the same stroke width. Selection changes
     * only the stroke color, from -1 to strokeColor.
     */
    public static StateListDrawable createStrokedOvalSelector(int strokeColor, int strokeWidth) {
        StateListDrawable states = new StateListDrawable();
        GradientDrawable unPressedDrawable = new GradientDrawable();
        unPressedDrawable.setShape(1);
        unPressedDrawable.setColor(0xFFFFFF);
        unPressedDrawable.setStroke(strokeWidth, -1);
        GradientDrawable pressedDrawable = new GradientDrawable();
        pressedDrawable.setShape(1);
        pressedDrawable.setColor(0xFFFFFF);
        pressedDrawable.setStroke(strokeWidth, strokeColor);
        states.addState(new int[]{android.R.attr.state_selected}, pressedDrawable);
        states.addState(new int[0], unPressedDrawable);
        return states;
    }

    /**
     * There is no setShape call, so both drawables keep GradientDrawable's default rectangle.
     * Selection swaps only the stroke color; the corner radius and the transparent fill stay the
     * same.
     */
    public static StateListDrawable createRoundRectSelector(int strokeColor, int selectedStrokeColor, int cornerRadius, int strokeWidth) {
        GradientDrawable unPressedDrawable = new GradientDrawable();
        unPressedDrawable.setStroke(strokeWidth, strokeColor);
        unPressedDrawable.setColor(0xFFFFFF);
        unPressedDrawable.setCornerRadius((float) cornerRadius);
        GradientDrawable pressedDrawable = new GradientDrawable();
        pressedDrawable.setStroke(strokeWidth, selectedStrokeColor);
        pressedDrawable.setColor(0xFFFFFF);
        pressedDrawable.setCornerRadius((float) cornerRadius);
        StateListDrawable stateListDrawable = new StateListDrawable();
        stateListDrawable.addState(new int[]{android.R.attr.state_selected}, pressedDrawable);
        stateListDrawable.addState(new int[0], unPressedDrawable);
        return stateListDrawable;
    }

    public static GradientDrawable createOval(int fillColor, int strokeColor, int strokeWidth) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(fillColor);
        shape.setShape(1);
        shape.setStroke(strokeWidth, strokeColor);
        return shape;
    }

    /**
     * Shape 2 is a line. The four-argument setStroke gives it a dash pattern of dashWidth-pixel
     * dashes and dashGap-pixel gaps, in a fixed color.
     */
    public static GradientDrawable createDashedLineDrawable(int strokeWidth, int dashWidth, int dashGap) {
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(2);
        shape.setStroke(strokeWidth, -6710887, (float) dashWidth, (float) dashGap);
        return shape;
    }

    /**
     * Plain rectangles with no corners or stroke. The pressed fill shows while state_pressed is
     * set, and the other fill shows in every other state.
     */
    public static StateListDrawable createPressedColorSelector(int unPressedColor, int pressedColor) {
        StateListDrawable focusDrawable = new StateListDrawable();
        GradientDrawable unPressedDrawable = new GradientDrawable();
        unPressedDrawable.setShape(0);
        unPressedDrawable.setColor(unPressedColor);
        GradientDrawable pressedDrawable = new GradientDrawable();
        pressedDrawable.setShape(0);
        pressedDrawable.setColor(pressedColor);
        focusDrawable.addState(new int[]{android.R.attr.state_pressed}, pressedDrawable);
        focusDrawable.addState(new int[0], unPressedDrawable);
        return focusDrawable;
    }

    /**
     * Uses a bounds pass, then sets inSampleSize to the larger of ceil(width/screenWidth) and
     * ceil(height/screenHeight), with a minimum of 1. Example: a 2160x1000 resource on a 1080x2340
     * screen gives scaleX 2 and scaleY 1, so inSampleSize is 2.
     */
    private static Bitmap decodeResourceWithAlpha(int resId, int alpha) {
        Bitmap destBitmap = null;
        Bitmap bitmapDrawable = null;
        try {
            Context context = MyApplication.getInstance();
            int screenWidth = DeviceUtils.getScreenWidth();
            int screenHeight = DeviceUtils.getScreenHeight();
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // With inJustDecodeBounds set, this call fills only outWidth and outHeight and returns
            // null, so bitmapDrawable stays null until the real decode.
            bitmapDrawable = BitmapFactory.decodeResource(context.getResources(), resId, options);
            int scaleX = (int) Math.ceil((float) options.outWidth / (float) screenWidth);
            int scaleY = (int) Math.ceil((float) options.outHeight / (float) screenHeight);
            int sampleSize = scaleX > scaleY ? (scaleX > 1 ? scaleX : 1) : (scaleY > 1 ? scaleY : 1);
            options.inSampleSize = sampleSize;
            options.inJustDecodeBounds = false;
            bitmapDrawable = BitmapFactory.decodeResource(context.getResources(), resId, options);
            if (bitmapDrawable != null) {
                // The copy has the same size and config as the decoded image. Drawing through a
                // Paint with an alpha is what makes it translucent. The decoded bitmap is left
                // unchanged and is not recycled.
                destBitmap = Bitmap.createBitmap(bitmapDrawable.getWidth(), bitmapDrawable.getHeight(), bitmapDrawable.getConfig());
                Canvas canvas = new Canvas(destBitmap);
                Paint paint = new Paint();
                paint.setAlpha(alpha);
                canvas.drawBitmap(bitmapDrawable, new Matrix(), paint);
            }
            return destBitmap;
        }
        catch (OutOfMemoryError e) {
            // On OutOfMemoryError the caller gets the fully opaque decode if the second decode
            // succeeded, and null otherwise.
            return bitmapDrawable;
        }
    }

    /**
     * Uses the same sample-size rule as decodeResourceWithAlpha, written with nested ifs. The
     * output keeps only the resource's alpha shape and redraws it in paint colors, so the
     * resource's own colors are lost.
     */
    private static Bitmap createShadowBitmap(int resId) {
        Context context = MyApplication.getInstance();
        Bitmap bitmapDrawable = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            int sampleSize = 1;
            options.inJustDecodeBounds = true;
            bitmapDrawable = BitmapFactory.decodeResource(context.getResources(), resId, options);
            int screenWidth = DeviceUtils.getScreenWidth();
            int screenHeight = DeviceUtils.getScreenHeight();
            int scaleX = (int) Math.ceil((float) options.outWidth / (float) screenWidth);
            int scaleY = (int) Math.ceil((float) options.outHeight / (float) screenHeight);
            if (scaleX > scaleY) {
                if (scaleX > 1) {
                    sampleSize = scaleX;
                }
            } else if (scaleY > 1) {
                sampleSize = scaleY;
            }
            options.inSampleSize = sampleSize;
            options.inJustDecodeBounds = false;
            bitmapDrawable = BitmapFactory.decodeResource(context.getResources(), resId, options);
            Bitmap destBitmap = Bitmap.createBitmap(bitmapDrawable.getWidth(), bitmapDrawable.getHeight(), bitmapDrawable.getConfig());
            Canvas canvas = new Canvas(destBitmap);
            Paint paint = new Paint();
            // extractAlpha yields a mask of the alpha channel only. The paint color therefore
            // decides the color of each layer.
            Bitmap alphaBitmap = bitmapDrawable.extractAlpha();
            BlurMaskFilter blurMaskFilter = new BlurMaskFilter(2.0f, BlurMaskFilter.Blur.INNER);
            // dark blurred copy shifted down as a shadow, then the white shape on top
            paint.setColor(-16777216);
            paint.setMaskFilter(blurMaskFilter);
            // Both draws reuse the same paint, so the blur mask filter set for the shadow layer
            // also applies to the top layer.
            canvas.drawBitmap(alphaBitmap, 0.0f, 2.0f, paint);
            paint.setColor(-1);
            canvas.drawBitmap(alphaBitmap, 0.0f, 0.0f, paint);
            return destBitmap;
        }
        catch (OutOfMemoryError e) {
            // Returns the plain sampled decode if allocating the copy or mask runs out of memory,
            // or null if the decode itself failed.
            return bitmapDrawable;
        }
    }

    /**
     * Decodes the resource no larger than the screen, using the same sample-size rule, and paints
     * its alpha mask in filterColor. The result is a single-color silhouette the size of the
     * sampled bitmap. On OutOfMemoryError it returns the untinted sampled decode, or null if
     * nothing was decoded.
     */
    public static Bitmap createTintedResourceBitmap(int resId, int filterColor) {
        Bitmap bitmap = null;
        try {
            Context context = MyApplication.getInstance();
            int screenWidth = DeviceUtils.getScreenWidth();
            int screenHeight = DeviceUtils.getScreenHeight();
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            bitmap = BitmapFactory.decodeResource(context.getResources(), resId, options);
            int scaleX = (int) Math.ceil((float) options.outWidth / (float) screenWidth);
            int scaleY = (int) Math.ceil((float) options.outHeight / (float) screenHeight);
            int sampleSize = scaleX > scaleY ? (scaleX > 1 ? scaleX : 1) : (scaleY > 1 ? scaleY : 1);
            options.inSampleSize = sampleSize;
            options.inJustDecodeBounds = false;
            bitmap = BitmapFactory.decodeResource(context.getResources(), resId, options);
            Bitmap outputBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
            Canvas canvas = new Canvas(outputBitmap);
            Paint paint = new Paint();
            paint.setColor(filterColor);
            Matrix matrix = new Matrix();
            // An identity Matrix draws the mask at the origin without scaling, so the output lines
            // up pixel for pixel with the sampled image.
            canvas.drawBitmap(bitmap.extractAlpha(), matrix, paint);
            return outputBitmap;
        }
        catch (OutOfMemoryError e) {
            return bitmap;
        }
    }

    /**
     * Decodes the file at full size with default options, then rotates it by the EXIF angle. When
     * a new rotated bitmap comes back, the unrotated one is released. Any exception is printed,
     * and the possibly null unrotated result is returned.
     */
    public static Bitmap loadBitmapOriented(String photoPath) {
        Bitmap result = null;
        Bitmap rotated;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            result = BitmapFactory.decodeFile(photoPath, options);
            int orientation = ImageUtils.getExifRotation(photoPath);
            if (orientation != 0 && result != null) {
                rotated = ImageUtils.rotateBitmap(result, orientation);
                if (rotated != result) {
                    ImageUtils.recycleBitmap(result);
                    return rotated;
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * inSampleSize starts at the smaller of the rounded height and width ratios. It is then raised
     * until the sampled pixel count fits under the smaller of the screen area and the requested
     * area. Example: a 4000x3000 photo, a 1000x1000 request and a 1080x2340 screen give ratios 3
     * and 4, so it starts at 3. 12,000,000/9 ≈ 1,333,333 exceeds 1,000,000, so it ends at 4 with
     * 750,000 pixels.
     */
    public static Bitmap decodeSampledBitmap(String photoPath, int reqImgWidth, int reqImgHeight) {
        if (TextUtils.isEmpty(photoPath)) {
            return null;
        }
        int screenWidth = DeviceUtils.getScreenWidth();
        int screenHeight = DeviceUtils.getScreenHeight();
        String sizeStr = ImageUtils.getImageSizeString(photoPath);
        // The size comes from getImageSizeString, so for photos rotated by 90 or 270 degrees the
        // width and height are already swapped to match the displayed image.
        int actualWid = ImageUtils.getImageWidth(sizeStr);
        int actualHig = ImageUtils.getImageHeight(sizeStr);
        if (actualWid <= 0 || actualHig <= 0) {
            return null;
        }
        int inSampleSize = 1;
        // An image that fits inside the request keeps a sample size of 1 and is decoded at full
        // size.
        if (actualWid > reqImgWidth || actualHig > reqImgHeight) {
            int heightRatio = Math.round((float) actualHig / (float) reqImgHeight);
            int widthRatio = Math.round((float) actualWid / (float) reqImgWidth);
            inSampleSize = Math.min(heightRatio, widthRatio);
            // Math.round gives 0 when one side is under half its request, for example 400 against
            // 1000. Resetting to 1 keeps the while loop below from dividing by zero.
            if (inSampleSize <= 0) {
                inSampleSize = 1;
            }
            float totalPixels = (float) (actualWid * actualHig);
            float totalReqPixelsCap = Math.min(screenWidth * screenHeight, reqImgWidth * reqImgHeight);
            while (totalPixels / (float) (inSampleSize * inSampleSize) > totalReqPixelsCap) {
                ++inSampleSize;
            }
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(photoPath, options);
        options.inSampleSize = inSampleSize;
        options.inJustDecodeBounds = false;
        Bitmap bitmapDrawable = BitmapFactory.decodeFile(photoPath, options);
        int orientation = ImageUtils.getExifRotation(photoPath);
        if (orientation != 0 && bitmapDrawable != null) {
            // rotateBitmap returns a new bitmap and recycles the unrotated one, or returns the
            // same bitmap if rotation runs out of memory.
            bitmapDrawable = ImageUtils.rotateBitmap(bitmapDrawable, orientation);
        }
        return bitmapDrawable;
    }

    /**
     * Targets an area of reqImgWidth*reqImgHeight. scale is the linear factor
     * sqrt(actualArea/reqArea), inSampleSize is its floor with a minimum of 1, and a Matrix
     * applies the remainder together with the EXIF rotation. Example: 4000x3000 into 1000x1000
     * gives scale ≈ 3.46 and a sample of 3, then a further 3/3.46 ≈ 0.87.
     */
    public static Bitmap decodeBitmapWithScale(String photoPath, int reqImgWidth, int reqImgHeight, List<Float> scales) {
        if (TextUtils.isEmpty(photoPath)) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(photoPath, options);
        int actualWid = options.outWidth;
        int actualHig = options.outHeight;
        if (actualWid <= 0 || actualHig <= 0) {
            return null;
        }
        float area = actualWid * actualHig * 1.0f;
        float baseArea = reqImgWidth * reqImgHeight;
        float scale = (float) Math.sqrt(area / baseArea);
        int inSampleSize = (int) Math.floor(scale);
        if (inSampleSize <= 0) {
            inSampleSize = 1;
        }
        options.inSampleSize = inSampleSize;
        options.inJustDecodeBounds = false;
        Bitmap bitmapDrawable = BitmapFactory.decodeFile(photoPath, options);
        // a2sScale is the reduction sampling already applied. trueScale starts as its inverse and
        // becomes 1/scale once the matrix applies the rest.
        float a2sScale = (float) inSampleSize;
        float trueScale = 1.0f / a2sScale;
        int orientation = ImageUtils.getExifRotation(photoPath);
        // The transform runs when there is a rotation, or when sampling alone left the image above
        // target size. When scale is below 1 the sample is 1 and only a rotation triggers the
        // transform. The factor a2sScale/scale then exceeds 1 and enlarges the image.
        if (bitmapDrawable != null && (orientation != 0 || scale > a2sScale)) {
            Bitmap transformed = ImageUtils.transformBitmap(bitmapDrawable, a2sScale / scale, orientation);
            if (transformed != bitmapDrawable) {
                ImageUtils.recycleBitmap(bitmapDrawable);
                bitmapDrawable = transformed;
            }
            trueScale = 1.0f / scale;
        }
        if (scales != null) {
            // scales receives the linear ratio of output size to original size.
            scales.add(Float.valueOf(trueScale));
        }
        return bitmapDrawable;
    }

    /**
     * scale is the largest of the width over maxSide, the height over maxSide, and the pixel count
     * over maxPixels. Each of these counts only when its own limit is exceeded.
     */
    public static Bitmap decodeBitmapFit(String photoPath, int maxSide, int maxPixels) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(photoPath, options);
        float scale = 1.0f;
        if (options.outWidth > maxSide) {
            scale = (float) options.outWidth * 1.0f / (float) maxSide;
        }
        float heightRatio;
        if (options.outHeight > maxSide && (heightRatio = (float) options.outHeight * 1.0f / (float) maxSide) > scale) {
            scale = heightRatio;
        }
        if (options.outWidth * options.outHeight > maxPixels) {
            float pixelRatio = options.outWidth * options.outHeight * 1.0f / maxPixels;
            if (pixelRatio > scale) {
                scale = pixelRatio;
            }
        }
        // scale stays exactly 1 when no limit is exceeded, and then the file is loaded at full
        // size through loadBitmapOriented.
        if (scale == 1.0f) {
            return ImageUtils.loadBitmapOriented(photoPath);
        }
        // Example: a 5000x3000 photo with maxSide 2000 and maxPixels 20,000,000 has a width ratio
        // of 2.5, a height ratio of 1.5 and a pixel count under the cap, so scale is 2.5. Sampling
        // by 2 gives 2500x1500, and the matrix factor of 0.8 below brings it to 2000x1200.
        int sampleSize = (int) Math.floor(scale);
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeFile(photoPath, options);
        // The second pass runs only when scale has a fractional part. The sampled bitmap is then
        // recycled in favor of the scaled copy.
        if ((float) sampleSize - scale != 0.0f) {
            Matrix matrix = new Matrix();
            float tailScale = (float) sampleSize / scale;
            matrix.postScale(tailScale, tailScale);
            Bitmap scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            bitmap.recycle();
            bitmap = scaledBitmap;
        }
        // Rotation comes last, on the already reduced bitmap. maxSide limits both sides the same
        // way, so a quarter turn keeps the result within it.
        int rotation = ImageUtils.getExifRotation(photoPath);
        if (rotation != 0 && bitmap != null) {
            Bitmap rectifiedBitmap = ImageUtils.rotateBitmap(bitmap, rotation);
            if (rectifiedBitmap != bitmap) {
                bitmap.recycle();
            }
            bitmap = rectifiedBitmap;
        }
        return bitmap;
    }

    /**
     * Computes how far the image, in its displayed orientation, must change to fit inside
     * reqImgWidth x reqImgHeight. It uses the width ratio when the image is relatively wider than
     * the target, and the height ratio otherwise. Example: a displayed 4000x3000 image and a
     * 1000x1000 target give scale 4.0, a sample of 4, no extra scaling, and a 1000x750 result.
     */
    public static Bitmap decodeBitmapFill(String photoPath, int reqImgWidth, int reqImgHeight) {
        int targetWidth2;
        int targetHeight2;
        Bitmap bitmapDrawableOut = null;
        int orientation = ImageUtils.getExifRotation(photoPath);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(photoPath, options);
        // For a 90 or 270 degree EXIF angle the stored width and height are swapped, so the aspect
        // comparison uses the shape as displayed.
        if (orientation != 90 && orientation != 270) {
            targetWidth2 = options.outWidth;
            targetHeight2 = options.outHeight;
        } else {
            targetWidth2 = options.outHeight;
            targetHeight2 = options.outWidth;
        }
        float scale;
        if ((float) reqImgWidth * 1.0f / (float) reqImgHeight < (float) targetWidth2 * 1.0f / (float) targetHeight2) {
            scale = (float) targetWidth2 * 1.0f / (float) reqImgWidth;
        } else {
            scale = (float) targetHeight2 * 1.0f / (float) reqImgHeight;
        }
        if (scale == 1.0f) {
            return ImageUtils.loadBitmapOriented(photoPath);
        }
        // When the image is smaller than the target, scale is below 1 and its floor is 0. The
        // sample size is then forced to 1, and the matrix factor sampleSize/scale exceeds 1 and
        // enlarges the image to fit.
        int sampleSize = (int) Math.floor(scale);
        if (sampleSize == 0) {
            sampleSize = 1;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        Bitmap source = BitmapFactory.decodeFile(photoPath, options);
        if (source != null) {
            // A single createBitmap pass applies both the leftover scale and the rotation. Without
            // either, the decoded bitmap is returned as is. The source is recycled after copying,
            // and null comes back when decoding fails.
            if ((float) sampleSize - scale == 0.0f && orientation == 0) {
                bitmapDrawableOut = source;
            } else {
                Matrix matrix = new Matrix();
                if ((float) sampleSize - scale != 0.0f) {
                    float t = (float) sampleSize / scale;
                    matrix.postScale(t, t);
                }
                if (orientation != 0) {
                    matrix.postRotate((float) orientation);
                }
                bitmapDrawableOut = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
                source.recycle();
            }
        }
        return bitmapDrawableOut;
    }

    /**
     * Samples by the floor of the smaller of the two actual-to-target quotients. It then scales so
     * the output width equals ratioWidth in the displayed orientation, and rotates by the EXIF
     * angle plus the extra rotate degrees. Example: a displayed 3000x4000 photo and a 1000x1000
     * target give quotients 3 and 4, a sample of 3, and a scaleRatio of 1000/(3000/3) = 1.
     */
    public static Bitmap decodeBitmapWithRatio(String photoPath, int ratioWidth, int ratioHeight, float rotate) {
        if (TextUtils.isEmpty(photoPath)) {
            return null;
        }
        String sizeStr = ImageUtils.getImageSizeString(photoPath);
        int actualWid = ImageUtils.getImageWidth(sizeStr);
        int actualHig = ImageUtils.getImageHeight(sizeStr);
        if (actualWid <= 0 || actualHig <= 0) {
            return null;
        }
        int scale = 1;
        // Sampling runs only when a side exceeds its target. Taking the smaller floored quotient
        // keeps both sampled sides at or above their targets, so the later matrix step mostly
        // shrinks.
        if (actualWid > ratioWidth || actualHig > ratioHeight) {
            int heightScale = (int) Math.floor((float) actualHig / (float) ratioHeight);
            int widthScale = (int) Math.floor((float) actualWid / (float) ratioWidth);
            scale = Math.min(heightScale, widthScale);
            if (scale <= 0) {
                scale = 1;
            }
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(photoPath, options);
        options.inSampleSize = scale;
        options.inJustDecodeBounds = false;
        Bitmap originBitmap = BitmapFactory.decodeFile(photoPath, options);
        if (originBitmap != null) {
            // The denominator is the expected sampled width actualWid/scale, computed from the
            // size string, not the decoded bitmap's width.
            float scaleRatio = (float) ratioWidth * 1.0f / ((float) actualWid * 1.0f / (float) scale);
            // transformBitmap does not recycle its input. The sampled decode is simply replaced by
            // the transformed copy.
            originBitmap = ImageUtils.transformBitmap(originBitmap, scaleRatio, (float) ImageUtils.getExifRotation(photoPath) + rotate);
        }
        return originBitmap;
    }

    /**
     * exceedScale starts as the area ratio against maxTexture and rises to the width or height
     * overshoot when that is larger. Example: a 4000x3000 photo, a 2000x2000 request and
     * maxTexture 6,000,000 give an area ratio of 2, a width ratio of 2 and a height ratio of 1.5.
     * exceedScale is 2, so the file is sampled by 2 with no further scaling.
     */
    public static Bitmap decodeBitmapScaled(String photoPath, int reqImgWidth, int reqImgHeight, int maxTexture) {
        String sizeStr = ImageUtils.getImageSizeString(photoPath);
        int actualWid = ImageUtils.getImageWidth(sizeStr);
        int actualHig = ImageUtils.getImageHeight(sizeStr);
        // Only the width is checked. An empty size string yields 0 for both sides and ends here.
        if (actualWid <= 0) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        float exceedScale = (float) (actualWid * actualHig) * 1.0f / (float) maxTexture;
        float exceedScaleWidth;
        if (actualWid > reqImgWidth && (exceedScaleWidth = (float) actualWid * 1.0f / (float) reqImgWidth) > exceedScale) {
            exceedScale = exceedScaleWidth;
        }
        if (actualHig > reqImgHeight && (exceedScaleWidth = (float) actualHig * 1.0f / (float) reqImgHeight) > exceedScale) {
            exceedScale = exceedScaleWidth;
        }
        // An exceedScale of exactly 1 loads at full size. Below 1 the sample is 1, and the matrix
        // factor 1/exceedScale enlarges the image.
        if (exceedScale == 1.0f) {
            return ImageUtils.loadBitmapOriented(photoPath);
        }
        int sampleSize = exceedScale < 1.0f ? 1 : (int) Math.floor(exceedScale);
        // No bounds pass is needed because the size already came from getImageSizeString, so a
        // fresh Options decodes directly.
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        Bitmap bitmapDrawableOut = BitmapFactory.decodeFile(photoPath, options);
        if ((float) sampleSize - exceedScale != 0.0f) {
            Matrix matrix = new Matrix();
            float tailScale = (float) sampleSize / exceedScale;
            matrix.postScale(tailScale, tailScale);
            Bitmap scaledBitmap = Bitmap.createBitmap(bitmapDrawableOut, 0, 0, bitmapDrawableOut.getWidth(), bitmapDrawableOut.getHeight(), matrix, true);
            bitmapDrawableOut.recycle();
            bitmapDrawableOut = scaledBitmap;
        }
        float rotate = ImageUtils.getExifRotation(photoPath);
        if (rotate != 0.0f && bitmapDrawableOut != null) {
            Bitmap rectifiedBitmap = ImageUtils.rotateBitmap(bitmapDrawableOut, rotate);
            if (rectifiedBitmap != bitmapDrawableOut) {
                bitmapDrawableOut.recycle();
            }
            bitmapDrawableOut = rectifiedBitmap;
        }
        return bitmapDrawableOut;
    }

    /**
     * overloadScale is the caller's linear reduction. If applying it still leaves more than the
     * pixel cap, it is replaced by the exact factor that reaches the cap. Example: an 8000x6000
     * photo with overloadScale 1 has 48 million pixels, so the factor becomes sqrt(4) = 2. The
     * sample is 2, the result is 4000x3000, and 0.5 is added to scales.
     */
    public static Bitmap decodeBitmapLimited(String photoPath, float overloadScale, List<Float> scales) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(photoPath, options);
        float actualWidth = options.outWidth;
        float actualHeight = options.outHeight;
        float actualSize = actualHeight * actualWidth;
        float overloadSize = actualSize / overloadScale / overloadScale;
        // keep the decoded image at no more than 12 million pixels
        if (overloadSize > 1.2E7f) {
            overloadScale = (float) Math.sqrt(actualSize / 1.2E7f);
        }
        // The full-size path records 1 and returns early. scales must be non-null, because every
        // path that decodes a bitmap adds to it without a check.
        if (overloadScale == 1.0f) {
            scales.add(Float.valueOf(1.0f));
            return ImageUtils.loadBitmapOriented(photoPath);
        }
        // Math.round picks the nearest integer, so 1.6 samples by 2 and the matrix step is
        // skipped. The ratio added to scales then comes from the actual decoded width.
        int sampleSize = Math.round(overloadScale);
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        Bitmap rectifiedBitmap = null;
        Bitmap bitmapDrawable = BitmapFactory.decodeFile(photoPath, options);
        if (bitmapDrawable != null) {
            // A matrix shrinks the image further only when sampling fell short of overloadScale.
            // For example, 2.4 rounds to a sample of 2, followed by a factor of 2/2.4.
            if ((float) sampleSize < overloadScale) {
                Matrix matrix = new Matrix();
                float tailScale = (float) sampleSize / overloadScale;
                matrix.postScale(tailScale, tailScale);
                rectifiedBitmap = Bitmap.createBitmap(bitmapDrawable, 0, 0, bitmapDrawable.getWidth(), bitmapDrawable.getHeight(), matrix, true);
                ImageUtils.recycleBitmap(bitmapDrawable);
            } else {
                rectifiedBitmap = bitmapDrawable;
            }
            // The reported ratio uses the width before rotation.
            scales.add(Float.valueOf(rectifiedBitmap.getWidth() * 1.0f / actualWidth));
            int rotate = ImageUtils.getExifRotation(photoPath);
            if (rotate != 0 && rectifiedBitmap != null) {
                Bitmap rotatedBitmap = ImageUtils.rotateBitmap(rectifiedBitmap, rotate);
                if (rotatedBitmap != rectifiedBitmap) {
                    ImageUtils.recycleBitmap(rectifiedBitmap);
                }
                return rotatedBitmap;
            }
        }
        return rectifiedBitmap;
    }

    /**
     * Applies a uniform scale so the bitmap fits inside the box. It divides by the width ratio
     * when the bitmap is relatively wider than the box, and by the height ratio otherwise.
     * Example: 2000x1000 into 500x500 gives a scale of 4 and a 500x250 result. Smaller bitmaps are
     * enlarged. The input is returned when no change is needed and is never recycled.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, float reqImgWidth, float reqImgHeight) {
        int actualWid = bitmap.getWidth();
        int actualHig = bitmap.getHeight();
        float scale;
        scale = reqImgWidth / reqImgHeight < (float) actualWid * 1.0f / (float) actualHig ? (float) actualWid / reqImgWidth : (float) actualHig / reqImgHeight;
        if (scale - 1.0f == 0.0f) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        float resultScale = 1.0f / scale;
        matrix.postScale(resultScale, resultScale);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Scales each axis on its own so the output is exactly reqImgWidth x reqImgHeight, which
     * distorts the image when the aspect ratios differ. The same instance comes back only when
     * both sizes already match.
     */
    public static Bitmap resizeBitmap(Bitmap bitmap, float reqImgWidth, float reqImgHeight) {
        int actualWid = bitmap.getWidth();
        int actualHig = bitmap.getHeight();
        if (reqImgWidth == (float) actualWid && reqImgHeight == (float) actualHig) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        float scaleWidth = reqImgWidth / (float) actualWid;
        float scaleHeight = reqImgHeight / (float) actualHig;
        matrix.postScale(scaleWidth, scaleHeight);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Applies a uniform scale so the width becomes the given width. Returns null for a null
     * bitmap, a non-positive width or a zero-width bitmap, and returns the input unchanged if
     * createBitmap throws.
     */
    public static Bitmap scaleBitmapToWidth(Bitmap bitmap, float width) {
        try {
            if (bitmap != null && width > 0.0f && bitmap.getWidth() > 0) {
                float scale = 1.0f * width / (float) bitmap.getWidth();
                if (scale - 1.0f == 0.0f) {
                    return bitmap;
                }
                Matrix matrix = new Matrix();
                matrix.postScale(scale, scale);
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                return bitmap;
            }
            return null;
        }
        catch (Exception exception) {
            exception.printStackTrace();
            return bitmap;
        }
    }

    /**
     * Scaling is applied before rotation. A rotated matrix makes createBitmap return the bounding
     * box of the turned image, so 90 and 270 degrees swap width and height. The input is not
     * recycled, and callers compare the result with the input because createBitmap may return the
     * source itself.
     */
    public static Bitmap transformBitmap(Bitmap bitmap, float scale, float rotate) {
        Matrix matrix = new Matrix();
        if (scale != 1.0f) {
            matrix.postScale(scale, scale);
        }
        if (rotate != 0.0f) {
            matrix.postRotate(rotate);
        }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Returns null for null input. On success the input is recycled and the rotated copy is
     * returned. If the copy can't be allocated, the input comes back untouched. Callers must keep
     * only the returned reference.
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, float rotateAngle) {
        if (bitmap == null) {
            return null;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(rotateAngle);
        Bitmap bitmapDrawable = null;
        try {
            bitmapDrawable = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        catch (OutOfMemoryError e) {
            // fall back to the unrotated bitmap below
        }
        if (bitmapDrawable == null) {
            bitmapDrawable = bitmap;
        }
        // Recycling only when a different bitmap came back keeps the out-of-memory fallback
        // usable.
        if (bitmap != bitmapDrawable) {
            bitmap.recycle();
        }
        return bitmapDrawable;
    }

    /**
     * Copies src into a new ARGB_8888 bitmap and draws the img_make string, formatted with
     * app_name, tilted -30 degrees around the center in translucent black. The text size moves
     * from 125 in steps of 0.1 until the measured width is within 10 pixels of targetTextWidth.
     * src is not recycled.
     */
    public static Bitmap addWatermarkText(Bitmap src) {
        if (src == null) {
            return null;
        }
        MyApplication application = MyApplication.getInstance();
        String text = application.getString(R.string.img_make, application.getString(R.string.app_name));
        int width = src.getWidth();
        int height = src.getHeight();
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint();
        float textSize = 125.0f;
        paint.setTextSize(125.0f);
        paint.setAntiAlias(true);
        canvas.drawBitmap(src, 0.0f, 0.0f, paint);
        paint.setColor(Color.parseColor("#22000000"));
        canvas.save();
        float widthF = width;
        float centerY = height / 2.0f;
        canvas.rotate(-30.0f, widthF / 2.0f, centerY);
        // The target width grows with the square root of the area. For 1200x1600,
        // width*height/1200 is 1600 using integer division, its square root is 40, and the target
        // is 800 pixels.
        int targetTextWidth = (int) (Math.sqrt(width * height / 1200) * 20.0);
        float measureText = paint.measureText(text);
        // adjust the text size until the text width is close to the target width
        while (true) {
            float target = targetTextWidth;
            if (!(Math.abs(measureText - target) > 10.0f)) {
                break;
            }
            if (measureText > target) {
                textSize -= 0.1f;
            } else {
                textSize += 0.1f;
            }
            paint.setTextSize(textSize);
            measureText = paint.measureText(text);
        }
        Math.sqrt(width * width + height * height);
        Rect rect = new Rect();
        paint.getTextBounds(text, 0, text.length(), rect);
        // x centers the measured text horizontally. y is the vertical center plus half the height
        // of the text bounds, so the line sits around the middle of the rotated canvas.
        canvas.drawText(text, (int) ((widthF - measureText) / 2.0f), (int) ((rect.bottom - rect.top) / 2.0f + centerY), paint);
        // restore undoes the rotation saved before the text was drawn.
        canvas.restore();
        return result;
    }

    /**
     * Reads the watermark alpha and a JSON of per-language image URLs from system parameters, then
     * picks a cached file path and URL by locale: Taiwan first, then Chinese, then any other. It
     * decodes the cached file, and if that yields nothing, downloads the file and decodes it
     * again. The mark is drawn on a copy of bitmap. Without a mark image, the original bitmap is
     * returned. The download wait blocks the calling thread.
     */
    public static Bitmap addWatermark(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        int originWidth = bitmap.getWidth();
        int originHeight = bitmap.getHeight();
        float markAlpha = 0.4f;
        List<String> errorTagList = new ArrayList<String>();
        HashMap<String, String> allParamMap = ScannerApiClient.getInstance().loadSysParams(errorTagList, false);
        Bitmap bmWatermark = null;
        try {
            // A missing or non-numeric alpha throws here and jumps to the catch before any decode,
            // so the original bitmap is returned.
            markAlpha = Float.valueOf(allParamMap.get("WATER_MARK_TXT_ALPHA")).floatValue();
            String waterMark = allParamMap.get("WATER_MARK_URL");
            // The WATER_MARK_URL value is parsed as JSON. Its "text" object maps the language keys
            // read below to download URLs.
            JSONObject textObj = new JSONObject(waterMark).optJSONObject("text");
            String waterMarkFile;
            String waterMarkUrl;
            if (DeviceUtils.isTaiwanLocale()) {
                waterMarkFile = AppPrefs.getInstance().getString("KEY_STR_WATER_TW");
                waterMarkUrl = textObj.optString("zh_Hant");
            } else if (DeviceUtils.isChineseLocale()) {
                waterMarkFile = AppPrefs.getInstance().getString("KEY_STR_WATER_ZH");
                waterMarkUrl = textObj.optString("zh_CN");
            } else {
                waterMarkFile = AppPrefs.getInstance().getString("KEY_STR_WATER_EN");
                waterMarkUrl = textObj.optString("en");
            }
            float originArea = originWidth * originHeight;
            // inSampleRatio is 64 times the square root of the image area divided by the A4 page
            // area in points. limitTexture, the area divided by that ratio, caps the watermark's
            // pixel count. An image with the same area as A4 gets a ratio of 64 and a cap of one
            // sixty-fourth of its area.
            float inSampleRatio = (float) (Math.sqrt(originArea / PageSize.A4.getWidth() / PageSize.A4.getHeight()) * 64.0);
            // decodeBitmapScaled also keeps the watermark within half the image's width and half
            // its height.
            int maxImageWidth = (int) ((float) originWidth / 2.0f);
            int maxImageHeight = (int) ((float) originHeight / 2.0f);
            int limitTexture = (int) (originArea / inSampleRatio);
            bmWatermark = ImageUtils.decodeBitmapScaled(waterMarkFile, maxImageWidth, maxImageHeight, limitTexture);
            if (bmWatermark == null) {
                FileDownloader downloader = FileDownloader.getInstance();
                // A one-count latch turns the asynchronous download into a blocking wait. Both the
                // success and the error callbacks count it down.
                CountDownLatch downloadCdl = new CountDownLatch(1);
                // The list is cleared so that only this download's errors decide whether to decode
                // again.
                errorTagList.clear();
                downloader.download(waterMarkUrl, waterMarkFile, new FileDownloader.DownloadListener() {
                    @Override
                    public final void onStart() {
                    }

                    @Override
                    public final void onProgress(long downloadSize, long totalSize) {
                    }

                    @Override
                    public final void onSuccess(String filePath, String url) {
                        downloadCdl.countDown();
                    }

                    @Override
                    public final void onError(String error) {
                        // An empty error message is replaced with fixed text, so every error
                        // leaves at least one entry in the list.
                        errorTagList.add(TextUtils.isEmpty(error) ? "\u672a\u77e5\u9519\u8bef" : error);
                        downloadCdl.countDown();
                    }
                });
                long downloadCdlCount;
                try {
                    // Waits at most 200,000 ms. A count still at 1 after the wait means neither
                    // callback ran in time.
                    downloadCdl.await(200000L, TimeUnit.MILLISECONDS);
                    downloadCdlCount = downloadCdl.getCount();
                }
                catch (InterruptedException e) {
                    e.printStackTrace();
                    // An interruption is recorded as a timeout.
                    downloadCdlCount = 1L;
                }
                if (downloadCdlCount > 0L) {
                    errorTagList.add("time out");
                }
                // Decodes the downloaded file only when no error and no timeout was recorded.
                if (errorTagList.size() <= 0) {
                    bmWatermark = ImageUtils.decodeBitmapScaled(waterMarkFile, maxImageWidth, maxImageHeight, limitTexture);
                }
            }
            if (bmWatermark == null) {
                return bitmap;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            Logger.logErrorWithThrowable(Logger.scannerTag, "\u6c34\u5370\u751f\u6210\u5931\u8d25", e);
        }
        if (bmWatermark == null) {
            return bitmap;
        }
        int bmWidth = bmWatermark.getWidth();
        int bmHeight = bmWatermark.getHeight();
        // The output matches the original size. The source is drawn unchanged underneath and is
        // not recycled.
        Bitmap bmpWatermarked = Bitmap.createBitmap(originWidth, originHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmpWatermarked);
        canvas.drawBitmap(bitmap, 0.0f, 0.0f, null);
        Paint alphaPaint = new Paint();
        alphaPaint.setAlpha((int) (markAlpha * 255.0f));
        // place the watermark near the bottom-right corner
        float leftPadding = originWidth - bmWidth;
        // Each offset is the free space reduced either by 4% or by a quarter of the mark's size,
        // whichever leaves the larger offset. Example: a 1000-wide image with a 200-wide mark has
        // 800 free; 768 beats 750, so the mark starts at x = 768.
        leftPadding = Math.max(leftPadding * 0.96f, leftPadding - bmWidth * 0.25f);
        float topPadding = originHeight - bmHeight;
        topPadding = Math.max(0.96f * topPadding, topPadding - bmHeight * 0.25f);
        canvas.drawBitmap(bmWatermark, leftPadding, topPadding, alphaPaint);
        canvas.save();
        canvas.restore();
        return bmpWatermarked;
    }

    /**
     * Negative offsets are clamped to 0, and the size is clipped at the right and bottom edges.
     * Example: a 1000x800 bitmap with offset (900, 0) and size 300x300 gives a 100x300 crop.
     */
    public static Bitmap cropBitmap(Bitmap bitmap, int offsetWidth, int offsetHeight, int targetWidth, int targetHeight, boolean recycleOriginal) {
        if (offsetWidth < 0) {
            offsetWidth = 0;
        }
        if (offsetHeight < 0) {
            offsetHeight = 0;
        }
        int lastMaxWidth = targetWidth;
        int lastMaxHeight = targetHeight;
        if (offsetWidth + targetWidth > bitmap.getWidth()) {
            lastMaxWidth = bitmap.getWidth() - offsetWidth;
        }
        if (offsetHeight + targetHeight > bitmap.getHeight()) {
            lastMaxHeight = bitmap.getHeight() - offsetHeight;
        }
        Bitmap result = Bitmap.createBitmap(bitmap, offsetWidth, offsetHeight, lastMaxWidth, lastMaxHeight);
        // createBitmap can return the source itself for a full-size crop, so the original is
        // recycled only when recycling was requested and it differs from the result.
        if (recycleOriginal && bitmap != null && !bitmap.equals(result) && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        return result;
    }

    /**
     * Returns the displayed size as "width+height", taking the EXIF rotation into account,
     * or an empty string if the size can't be read.
     */
    public static String getImageSizeString(String photoPath) {
        if (TextUtils.isEmpty(photoPath)) {
            return "";
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(photoPath, options);
        int actualWid = options.outWidth;
        int actualHig = options.outHeight;
        int rotation = ImageUtils.getExifRotation(photoPath);
        if (actualWid <= 0 || actualHig <= 0) {
            return "";
        }
        // Example: a 4000x3000 photo with EXIF orientation 6, which is 90 degrees, yields
        // "3000+4000".
        return rotation == 0 || rotation == 180 ? String.valueOf(actualWid) + "+" + String.valueOf(actualHig) : String.valueOf(actualHig) + "+" + String.valueOf(actualWid);
    }

    /**
     * Parses the part before "+" in getImageSizeString's output. An empty or null string gives 0,
     * and non-numeric text throws NumberFormatException.
     */
    public static int getImageWidth(String imageSizeString) {
        if (TextUtils.isEmpty(imageSizeString)) {
            return 0;
        }
        String[] split = imageSizeString.split("\\+");
        return Integer.parseInt(split[0]);
    }

    /**
     * Parses the part after "+". An empty string gives 0, a string without "+" throws an index
     * error, and non-numeric text throws NumberFormatException.
     */
    public static int getImageHeight(String imageSizeString) {
        if (TextUtils.isEmpty(imageSizeString)) {
            return 0;
        }
        String[] split = imageSizeString.split("\\+");
        return Integer.parseInt(split[1]);
    }

    /**
     * Maps the EXIF Orientation tag to clockwise degrees: 3 gives 180, 6 gives 90 and 8 gives 270.
     * Every other value, including mirrored orientations and the default of 1 when the tag is
     * absent, gives 0. A file whose EXIF can't be read also gives 0 after the stack trace is
     * printed.
     */
    public static int getExifRotation(String filePath) {
        int photoRotate = 0;
        try {
            ExifInterface exifInterface = new ExifInterface(filePath);
            int orientation = exifInterface.getAttributeInt("Orientation", 1);
            switch (orientation) {
                case 3: {
                    photoRotate = 180;
                    break;
                }
                case 6: {
                    photoRotate = 90;
                    break;
                }
                case 8: {
                    photoRotate = 270;
                    break;
                }
                default: {
                    break;
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return photoRotate;
    }

    /**
     * The target for each side is the screen size divided by ratioDimensions, and inSampleSize is
     * the larger ceil(actual/target). Example: a 4000x3000 photo with ratioDimensions 2 on a
     * 1080x2340 screen has targets of 540 and 1170, multiples of 8 and 3, and a sample of 8.
     */
    public static Bitmap decodeBitmapDimensions(String path, float ratioDimensions) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int screenWidth = DeviceUtils.getScreenWidth();
        int screenHeight = DeviceUtils.getScreenHeight();
        int multipleWidth = (int) Math.ceil(options.outWidth / ((float) screenWidth * 1.0f / ratioDimensions));
        int multipleHeight = (int) Math.ceil(options.outHeight / ((float) screenHeight * 1.0f / ratioDimensions));
        if (multipleWidth > multipleHeight) {
            options.inSampleSize = multipleWidth;
        } else {
            options.inSampleSize = multipleHeight;
        }
        options.inJustDecodeBounds = false;
        Bitmap result = BitmapFactory.decodeFile(path, options);
        int orientation = ImageUtils.getExifRotation(path);
        if (orientation != 0 && result != null) {
            // rotateBitmap recycles the unrotated decode when it returns a rotated copy.
            result = ImageUtils.rotateBitmap(result, orientation);
        }
        return result;
    }

    /**
     * The target is the screen size divided by fit. inSampleSize is the larger
     * ceil(actual/target), as in decodeBitmapDimensions. Example: a 1080x1080 resource on a
     * 1080x2340 screen with fit 2 has targets of 540x1170, multiples of 2 and 1, and a sample of
     * 2.
     */
    public static Bitmap decodeResourceSampled(int resId, int fit) {
        Context context;
        BitmapFactory.Options options;
        Bitmap bitmapDrawable;
        int reqImgWidth;
        int reqImgHeight;
        try {
            context = MyApplication.getInstance();
            int screenWidth = DeviceUtils.getScreenWidth();
            int screenHeight = DeviceUtils.getScreenHeight();
            options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            bitmapDrawable = BitmapFactory.decodeResource(context.getResources(), resId, options);
            float fitRatio = fit;
            reqImgWidth = (int) ((float) screenWidth * 1.0f / fitRatio);
            reqImgHeight = (int) ((float) screenHeight * 1.0f / fitRatio);
        }
        catch (OutOfMemoryError e) {
            // Running out of memory during setup returns null before any decode.
            return null;
        }
        try {
            int multipleWidth = (int) Math.ceil((float) options.outWidth / (float) reqImgWidth);
            int multipleHeight = (int) Math.ceil((float) options.outHeight / (float) reqImgHeight);
            if (multipleWidth > multipleHeight) {
                options.inSampleSize = multipleWidth;
            } else {
                options.inSampleSize = multipleHeight;
            }
            options.inJustDecodeBounds = false;
            return BitmapFactory.decodeResource(context.getResources(), resId, options);
        }
        catch (OutOfMemoryError e) {
            // bitmapDrawable holds the bounds-pass result, which is null, so running out of memory
            // in the real decode also returns null.
            return bitmapDrawable;
        }
    }

    /**
     * Each side's ratio is actual over target when the side is larger, and 1 otherwise. With
     * shouldScaleUp false, a side that already fits has its target lowered to its actual size. The
     * sample is the floor of the larger ratio. Example: 1500x800 into 1000x1000 gives ratios of
     * 1.5 and 1 and a sample of 1. The decoded 1500-pixel width still exceeds 1000, so actualScale
     * is 1.5 and the result is 1000x533.
     */
    public static Bitmap decodeResourceFit(int resId, float reqImgWidth, float reqImgHeight, boolean shouldScaleUp) {
        if (reqImgWidth <= 0.0f || reqImgHeight <= 0.0f) {
            return null;
        }
        Context context = MyApplication.getInstance();
        Bitmap resultBitmap = null;
        int sampleSize = 1;
        float widthScale;
        float heightScale;
        float targetWidth = reqImgWidth;
        float targetHeight = reqImgHeight;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(context.getResources(), resId, options);
        float actualWid = options.outWidth;
        float actualHig = options.outHeight;
        if (actualWid > targetWidth) {
            widthScale = actualWid * 1.0f / targetWidth;
        } else {
            if (!shouldScaleUp) {
                targetWidth = actualWid;
            }
            widthScale = 1.0f;
        }
        if (actualHig > targetHeight) {
            heightScale = actualHig * 1.0f / targetHeight;
        } else {
            if (!shouldScaleUp) {
                targetHeight = actualHig;
            }
            heightScale = 1.0f;
        }
        // Both ratios are at least 1, so the sample size is at least 1.
        int floorScale = (int) Math.floor(Math.max(widthScale, heightScale));
        if (floorScale != 0) {
            sampleSize = floorScale;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        Bitmap decodedBitmap = BitmapFactory.decodeResource(context.getResources(), resId, options);
        if (decodedBitmap == null) {
            return null;
        }
        // For each side, the term is decoded size over target when the decoded side still exceeds
        // the target, and the original ratio otherwise. The larger of the two terms is used.
        float actualScale = Math.max(decodedBitmap.getWidth() > targetWidth ? decodedBitmap.getWidth() * 1.0f / targetWidth : widthScale,
                decodedBitmap.getHeight() > targetHeight ? decodedBitmap.getHeight() * 1.0f / targetHeight : heightScale);
        if (decodedBitmap != null) {
            // Without scale-up, and with no remaining overshoot, the decoded bitmap is returned as
            // is.
            if (!shouldScaleUp && !(actualScale > 1.0f)) {
                resultBitmap = decodedBitmap;
            } else {
                Matrix matrix = new Matrix();
                // The matrix scales by 1/actualScale only when actualScale differs from the sample
                // size; otherwise createBitmap copies with an identity matrix.
                if ((float) sampleSize - actualScale != 0.0f) {
                    float factor = 1.0f / actualScale;
                    matrix.postScale(factor, factor);
                }
                resultBitmap = Bitmap.createBitmap(decodedBitmap, 0, 0, decodedBitmap.getWidth(), decodedBitmap.getHeight(), matrix, true);
            }
        }
        return resultBitmap;
    }

    public static GradientDrawable createCircleDrawable(int color) {
        GradientDrawable circleDrawable = new GradientDrawable();
        circleDrawable.setColor(color);
        circleDrawable.setShape(1);
        return circleDrawable;
    }

    /**
     * The 0xFFFFFF fill has a zero alpha byte, so only the stroke ring is visible.
     */
    public static GradientDrawable createStrokedCircle(int strokeColor, int strokeWidth) {
        GradientDrawable circleDrawable = new GradientDrawable();
        circleDrawable.setColor(0xFFFFFF);
        circleDrawable.setShape(1);
        circleDrawable.setStroke(strokeWidth, strokeColor);
        return circleDrawable;
    }

    /**
     * The stroke color comes first and the fill color last, which is the reverse of createOval.
     */
    private static GradientDrawable createCircleWithStroke(int borderColor, int thickness, int innerColor) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(innerColor);
        shape.setShape(1);
        shape.setStroke(thickness, borderColor);
        return shape;
    }

    /**
     * There is no setShape call, so this is GradientDrawable's default rectangle, with a
     * transparent fill and a stroked border.
     */
    public static GradientDrawable createRoundRect(int strokeColor, int cornerRadius, int strokeWidth) {
        GradientDrawable shape = new GradientDrawable();
        shape.setStroke(strokeWidth, strokeColor);
        shape.setColor(0xFFFFFF);
        shape.setCornerRadius((float) cornerRadius);
        return shape;
    }

    /**
     * Only radius[0] is used, so the array must have at least one element. All four corners share
     * that radius.
     */
    public static GradientDrawable createStrokedRounded(int strokeColor, int strokeWidth, float[] radius) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(0xFFFFFF);
        shape.setStroke(strokeWidth, strokeColor);
        shape.setCornerRadius(radius[0]);
        return shape;
    }

    /**
     * One value sets a single radius. Any other length goes to setCornerRadii, which reads eight
     * values as x/y pairs per corner.
     */
    public static GradientDrawable createRoundedDrawable(int color, float[] radius) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color);
        if (radius.length == 1) {
            shape.setCornerRadius(radius[0]);
        } else {
            shape.setCornerRadii(radius);
        }
        return shape;
    }

    public static GradientDrawable createRoundedRectDrawable(int color, float radius) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color);
        shape.setCornerRadius(radius);
        return shape;
    }

    /**
     * The view's image is cleared before the bitmap is recycled, so the view no longer refers to a
     * recycled bitmap. Drawables that are not BitmapDrawable, missing bitmaps and already recycled
     * bitmaps are left alone.
     */
    public static void recycleImageViewBitmap(ImageView imageView) {
        Drawable buttonDrawable = imageView.getDrawable();
        if (buttonDrawable != null && buttonDrawable instanceof BitmapDrawable) {
            BitmapDrawable bd = (BitmapDrawable) buttonDrawable;
            if (bd != null && bd.getBitmap() != null && !bd.getBitmap().isRecycled()) {
                imageView.setImageBitmap(null);
                bd.getBitmap().recycle();
            }
        }
    }

    /**
     * Recycles the bitmap and then calls System.gc(). A null bitmap is ignored.
     */
    public static void recycleBitmap(Bitmap bm) {
        if (bm != null) {
            bm.recycle();
            System.gc();
        }
    }

    /**
     * Encodes to PNG, where the quality value of 100 has no effect, and then recycles the input,
     * so the caller must not use bm afterwards. The bitmap must be non-null.
     */
    public static byte[] bitmapToPngBytes(Bitmap bm) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
        bm.recycle();
        byte[] result = baos.toByteArray();
        try {
            baos.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Encodes JPEG at quality 100, then Base64 with flag 2 (NO_WRAP), so the string has no line
     * breaks. Null input or an I/O error gives an empty string. The bitmap is not recycled.
     */
    public static String bitmapToBase64(Bitmap bm) {
        String result = "";
        if (bm != null) {
            try {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                byte[] byteArray = baos.toByteArray();
                result = Base64.encodeToString(byteArray, 2);
                baos.close();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Reverses bitmapToBase64 with the same NO_WRAP flag. Invalid Base64 or null input is caught
     * and gives null, and bytes that aren't an image also decode to null.
     */
    public static Bitmap base64ToBitmap(String string) {
        Bitmap imageBitmap = null;
        try {
            byte[] image = Base64.decode(string, 2);
            imageBitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return imageBitmap;
    }

    /**
     * Returns "width+height+duration+rotation" of a video, with width and height swapped
     * for videos rotated by 90 or 270 degrees, or an empty string on failure.
     */
    public static String getVideoInfo(String filePath) {
        try {
            if (TextUtils.isEmpty(filePath)) {
                return "";
            }
            MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
            try {
                new HashMap<String, String>();
                metaRetriever.setDataSource(filePath);
                // Keys 9, 18, 19 and 24 are MediaMetadataRetriever's duration, video width, video
                // height and video rotation.
                String duration = metaRetriever.extractMetadata(9);
                String wid = metaRetriever.extractMetadata(18);
                String hei = metaRetriever.extractMetadata(19);
                String rotate = metaRetriever.extractMetadata(24);
                int rotateAngle = 0;
                try {
                    // A missing or non-numeric rotation leaves the angle at 0, so width and height
                    // are not swapped.
                    rotateAngle = Integer.parseInt(rotate);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                // Normalizing into 0–359 lets negative angles match, for example -90 + 360 = 270,
                // which then swaps the sides.
                while (rotateAngle < 0) {
                    rotateAngle += 360;
                }
                rotateAngle %= 360;
                if (rotateAngle == 90 || rotateAngle == 270) {
                    String tempWid = hei;
                    hei = wid;
                    wid = tempWid;
                }
                // The last field is the raw rotation string from the metadata, not the normalized
                // angle, and it may print as "null".
                return wid + "+" + hei + "+" + duration + "+" + rotate;
            }
            catch (Exception e) {
                Logger.logErrorWithThrowable(Logger.scannerTag, "path:" + filePath, e);
                return "";
            }
            finally {
                // release runs on every path, including the early empty return after a failure.
                metaRetriever.release();
            }
        }
        catch (Throwable throwable) {
            // release() may declare a checked exception; pass it on unchecked
            throw sneakyThrow(throwable);
        }
    }

    /**
     * The inverse of getExifRotation for 0, 90, 180 and 270. Any other angle gives 1, the normal
     * orientation.
     */
    public static int exifOrientationFromDegrees(int photoRotate) {
        int orientation = 1;
        switch (photoRotate) {
            case 180: {
                orientation = 3;
                break;
            }
            case 90: {
                orientation = 6;
                break;
            }
            case 270: {
                orientation = 8;
                break;
            }
            case 0: {
                orientation = 1;
            }
        }
        return orientation;
    }

    /**
     * The cast to T is erased at runtime, so the given Throwable is rethrown as is, without
     * wrapping, whether checked or not. The RuntimeException return type only lets callers write
     * throw sneakyThrow(...).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
