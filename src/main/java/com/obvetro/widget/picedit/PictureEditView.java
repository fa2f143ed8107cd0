/*
 * Shows a picture fitted and centred in the view and turns touches into doodle or mosaic strokes
 * stored in picture pixels. Two matrices join the spaces. imageToView draws the picture and
 * strokes on screen, and viewToImage maps finger points and sticker positions back into picture
 * pixels. updateMatrix rebuilds both when the picture or the view size changes. A stroke lives in
 * currentPath from finger down to finger up, then goes to editState and the listener. drawStrokes
 * paints those lists both on screen and in getBitmap.
 */
package com.obvetro.widget.picedit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.obvetro.util.DeviceUtils;

/**
 * Picture editor: shows the picture fitted and centred, draws doodle (pen colour) or mosaic
 * strokes under the finger by mode, and hosts text stickers as children. Strokes are kept in the
 * picture's pixels in editState; getBitmap renders picture, strokes and stickers at full size.
 */
public class PictureEditView extends FrameLayout {
    public EditState editState = new EditState();

    private Bitmap image;
    /**
     * Pixelated copy of image at the same size, built on first use. It is dropped when the picture
     * changes so that it is rebuilt from the new one.
     */
    private Bitmap mosaicImage;
    private EditMode mode = EditMode.NONE;
    private int penColor = ColorPalette.getInstance().getSelectedColor();
    private PathListener pathListener;

    private final Matrix imageToView = new Matrix();
    private final Matrix viewToImage = new Matrix();
    /**
     * Stroke under the finger, in picture pixels. It is null while no stroke is in progress.
     */
    private Path currentPath;
    private final Paint imagePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Both widths are in view pixels. Multiplying them by imageScale gives a stroke that looks
     * equally thick on screen whatever the picture's resolution.
     */
    private final float doodleWidth;
    private final float mosaicWidth;

    public PictureEditView(Context context) {
        this(context, null);
    }

    public PictureEditView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // FrameLayout skips onDraw unless this is cleared, and the picture and strokes are drawn
        // only in onDraw.
        setWillNotDraw(false);
        doodleWidth = DeviceUtils.contextDpToPx(context, 5f);
        mosaicWidth = DeviceUtils.contextDpToPx(context, 24f);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
    }

    /**
     * Told about each finished stroke.
     */
    public interface PathListener {
        default void onPathAdded(EditItem item) {
        }
    }

    public void setOnPathListener(PathListener listener) {
        pathListener = listener;
    }

    public void setImageBitmap(Bitmap bitmap) {
        image = bitmap;
        // The old mosaic was derived from the previous picture, so it is recycled rather than
        // reused.
        if (mosaicImage != null) {
            mosaicImage.recycle();
            mosaicImage = null;
        }
        updateMatrix();
        invalidate();
    }

    public void setMode(EditMode mode) {
        this.mode = mode;
    }

    public EditMode getMode() {
        return mode;
    }

    public void setPenColor(int color) {
        penColor = color;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateMatrix();
    }

    private void updateMatrix() {
        imageToView.reset();
        // Until both the picture and a size are known, the matrix stays identity, and so does its
        // inverse.
        if (image != null && getWidth() > 0 && getHeight() > 0) {
            // With CENTER, a 2000x1000 picture in a 1000x1000 view is scaled by 0.5 to 1000x500
            // and moved down 250.
            imageToView.setRectToRect(new RectF(0, 0, image.getWidth(), image.getHeight()),
                    new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        }
        // The inverse maps touch points and sticker positions back into picture pixels.
        imageToView.invert(viewToImage);
    }

    /** Picture pixels per view pixel. */
    private float imageScale() {
        float[] values = new float[9];
        viewToImage.getValues(values);
        // In the 2000x1000 example, viewToImage scales by 2, so a 5 dp doodle is stored twice as
        // wide in picture pixels. The fallback of 1 covers a scale that is not positive.
        return values[Matrix.MSCALE_X] > 0 ? values[Matrix.MSCALE_X] : 1f;
    }

    /** The picture in coarse blocks, painted through mosaic strokes. */
    private Bitmap getMosaicImage() {
        if (mosaicImage == null && image != null) {
            // About 48 blocks span the longer side. A 2000x1000 picture gives block 41, a 48x24
            // bitmap, and then a 2000x1000 result. Scaling without filtering makes each small
            // pixel a hard-edged block. The max with 1 keeps tiny pictures from dividing by zero.
            int block = Math.max(1, Math.max(image.getWidth(), image.getHeight()) / 48);
            Bitmap small = Bitmap.createScaledBitmap(image, Math.max(1, image.getWidth() / block), Math.max(1, image.getHeight() / block), false);
            mosaicImage = Bitmap.createScaledBitmap(small, image.getWidth(), image.getHeight(), false);
            // Guards the case where scaling hands back the same bitmap, so the mosaic itself is
            // not recycled.
            if (small != mosaicImage) {
                small.recycle();
            }
        }
        return mosaicImage;
    }

    /** Draws mosaics, then doodles, then the stroke in progress, on a canvas in picture pixels. */
    private void drawStrokes(Canvas canvas) {
        // Mosaics go first, so doodles lie on top of them whatever order they were drawn in.
        for (EditItem item : editState.mosaics) {
            drawItem(canvas, item.path, item.mode, item.color, item.width);
        }
        for (EditItem item : editState.doodles) {
            drawItem(canvas, item.path, item.mode, item.color, item.width);
        }
        if (currentPath != null) {
            boolean doodle = mode == EditMode.DOODLE;
            // The stroke in progress uses the current mode, pen colour and scaled width, exactly
            // as the EditItem built on ACTION_UP will.
            drawItem(canvas, currentPath, mode, penColor, (doodle ? doodleWidth : mosaicWidth) * imageScale());
        }
    }

    private void drawItem(Canvas canvas, Path path, EditMode itemMode, int color, float width) {
        strokePaint.setStrokeWidth(width);
        if (itemMode == EditMode.MOSAIC) {
            Bitmap mosaic = getMosaicImage();
            if (mosaic == null) {
                return;
            }
            // The mosaic has the picture's size and the canvas is in picture pixels, so the stroke
            // reveals the blocky version of exactly the pixels under it.
            strokePaint.setShader(new BitmapShader(mosaic, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        } else {
            strokePaint.setShader(null);
            strokePaint.setColor(color);
        }
        canvas.drawPath(path, strokePaint);
        // strokePaint is shared by every item, so the shader is cleared before the next draw.
        strokePaint.setShader(null);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (image == null || image.isRecycled()) {
            return;
        }
        canvas.save();
        canvas.concat(imageToView);
        canvas.drawBitmap(image, 0, 0, imagePaint);
        // The clip follows the picture draw, so strokes that run past the picture are not painted
        // on the letterbox area.
        canvas.clipRect(0, 0, image.getWidth(), image.getHeight());
        drawStrokes(canvas);
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With no picture or in NONE mode, the event is left to FrameLayout and is not consumed.
        if (image == null || (mode != EditMode.DOODLE && mode != EditMode.MOSAIC)) {
            return super.onTouchEvent(event);
        }
        float[] p = {event.getX(), event.getY()};
        // Paths are stored in picture pixels, so they stay valid when the view is resized.
        viewToImage.mapPoints(p);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                currentPath = new Path();
                currentPath.moveTo(p[0], p[1]);
                break;
            case MotionEvent.ACTION_MOVE:
                // Only a single finger extends the path. Moves while a second finger is down are
                // ignored.
                if (currentPath != null && event.getPointerCount() == 1) {
                    currentPath.lineTo(p[0], p[1]);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (currentPath != null) {
                    currentPath.lineTo(p[0], p[1]);
                    boolean doodle = mode == EditMode.DOODLE;
                    // The width is fixed at the zoom of this moment and stored with the stroke.
                    EditItem item = new EditItem(mode, currentPath, penColor, (doodle ? doodleWidth : mosaicWidth) * imageScale());
                    // Cleared before add, so drawStrokes does not paint the finished stroke twice.
                    currentPath = null;
                    editState.add(item);
                    if (pathListener != null) {
                        pathListener.onPathAdded(item);
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled stroke is discarded and nothing is added.
                currentPath = null;
                break;
            default:
                break;
        }
        invalidate();
        return true;
    }

    /**
     * A new bitmap at the picture's size with the strokes and the text stickers drawn on it, or
     * null without a picture.
     */
    public Bitmap getBitmap() {
        if (image == null || image.isRecycled()) {
            return null;
        }
        // The output has the picture's full pixel size, not the view's.
        Bitmap out = Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        canvas.drawBitmap(image, 0, 0, imagePaint);
        drawStrokes(canvas);
        // 文字贴纸：从view坐标换算到图片坐标
        for (TextStickerView sticker : editState.stickers) {
            // Stickers no longer attached to this view, or not visible, are left out.
            if (sticker.getParent() != this || sticker.getVisibility() != View.VISIBLE) {
                continue;
            }
            // Hides the dashed frame so it does not reach the output. It stays hidden afterwards.
            sticker.setFramed(false);
            canvas.save();
            // Sticker layout is in view pixels. viewToImage carries it into picture pixels, the
            // translate places the sticker, and its own matrix applies its scale and rotation, as
            // the parent would when drawing a child.
            canvas.concat(viewToImage);
            canvas.translate(sticker.getLeft(), sticker.getTop());
            canvas.concat(sticker.getMatrix());
            sticker.draw(canvas);
            canvas.restore();
        }
        return out;
    }
}
