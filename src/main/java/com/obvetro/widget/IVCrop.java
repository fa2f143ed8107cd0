/*
 * Lets the user drag the four corners of a page outline drawn over a stretched bitmap.
 * setCornerPoints copies the corners in, and onTouchEvent picks the nearest handle within
 * touchRadius on DOWN. moveCorner then clamps that handle to the bitmap and rebuilds the loupe
 * through updateLoupe, and onDraw paints the shaded outline, the handles and the loupe.
 * getCornerPoints hands copies back in original pixels. The instance lock guards the loupe's
 * decoder state, which setPath, release and updateLoupe share.
 */
package com.obvetro.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewParent;
import android.widget.ImageView;

import com.obvetro.util.DeviceUtils;
import com.obvetro.util.ImageUtils;
import com.obvetro.util.ThemeColors;
import com.obvetro.util.ViewUtil;
import com.lz.qscanner.R;

/**
 * Four-corner crop view over a decoded page. Corners are held in decoded-bitmap pixels in the
 * order top-left (0), bottom-left (1), bottom-right (2), top-right (3). The bitmap fills the
 * padded area, viewScale maps bitmap pixels to view pixels, and getCornerPoints divides by the
 * decode scale to give original-image pixels. While a corner is dragged a loupe shows the
 * original file (setPath) around it.
 */
public class IVCrop extends ImageView {
    /**
     * Null means no outline; drawing then stops after the image and touches go to ImageView.
     */
    private double[][] corners;      // 4个角点，解码后图片上的坐标
    /**
     * A value of 0 or less turns dragging off in onTouchEvent.
     */
    private double viewScale;        // 图片坐标 -> view坐标
    /**
     * Example: a 4000 px wide original decoded at 1000 px gives 0.25, so a corner at x 500 is x
     * 2000 in the original. At 0 or less, getCornerPoints returns null and the loupe uses 1.
     */
    private float decodeScale;       // 解码图 / 原图
    /**
     * Kept from setImageBitmap for clamping corners and for the fallback loupe.
     */
    private Bitmap bitmap;
    private String path;             // 原图路径，放大镜用

    /**
     * Opened on the first loupe update after setPath and reused across drags until release.
     */
    private BitmapRegionDecoder decoder;
    private Matrix rawToShown;       // 原图文件像素 -> 旋转后的原图像素
    private int rotation;            // 原图EXIF旋转角度
    /**
     * loupeLeft and loupeTop place the loupe bitmap's top-left corner relative to the loupe's
     * centre, which stands for the dragged corner.
     */
    private Bitmap loupe;
    private float loupeLeft, loupeTop;

    /**
     * Index of the handle being dragged, -1 while none is.
     */
    private int dragIndex = -1;
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint shadePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path outline = new Path();
    private final float handleRadius;
    private final float touchRadius;
    private final float loupeRadius;

    public IVCrop(Context context) {
        this(context, null);
    }

    public IVCrop(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_XY);
        // The touch radius is wider than the drawn handle so a handle can be grabbed without
        // hitting its centre.
        handleRadius = DeviceUtils.contextDpToPx(context, 8f);
        touchRadius = DeviceUtils.contextDpToPx(context, 30f);
        // Also half the side, in original pixels, of the square the loupe shows at 1:1.
        loupeRadius = DeviceUtils.contextDpToPx(context, 50f);
        int themeColor = ViewUtil.getColor(R.color.themeSub);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(DeviceUtils.contextDpToPx(context, 2f));
        linePaint.setColor(themeColor);
        handlePaint.setColor(themeColor);
        shadePaint.setColor(ThemeColors.withAlpha(themeColor, .2f));
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        // Stored before the superclass call so clamping and the fallback loupe read the bitmap
        // that is shown.
        bitmap = bm;
        super.setImageBitmap(bm);
    }

    /**
     * Original file of the shown bitmap; the loupe reads it at full resolution.
     */
    public void setPath(String path) {
        // The decoder for the previous file is freed first, so the next drag opens the new one.
        release();
        synchronized (this) {
            this.path = path;
        }
    }

    /**
     * corners in decoded-bitmap pixels (null clears), viewScale = view pixels per bitmap pixel,
     * decodeScale = decoded size / original size.
     */
    public void setCornerPoints(double[][] corners, double viewScale, float decodeScale) {
        this.viewScale = viewScale;
        this.decodeScale = decodeScale;
        // An array of the wrong length clears the outline; each inner array needs at least two
        // values.
        if (corners == null || corners.length != 4) {
            this.corners = null;
        } else {
            // Copied, so dragging does not write into the caller's array and later edits by the
            // caller do not move the handles.
            this.corners = new double[4][2];
            for (int i = 0; i < 4; i++) {
                this.corners[i][0] = corners[i][0];
                this.corners[i][1] = corners[i][1];
            }
        }
        invalidate();
    }

    /**
     * The corners in original-image pixels, or null when none are set.
     */
    public double[][] getCornerPoints() {
        if (corners == null || decodeScale <= 0) {
            return null;
        }
        double[][] points = new double[4][2];
        for (int i = 0; i < 4; i++) {
            // Dividing by the decode scale undoes the decode size: 500 / 0.25 = 2000.
            points[i][0] = corners[i][0] / decodeScale;
            points[i][1] = corners[i][1] / decodeScale;
        }
        return points;
    }

    /**
     * Ends a drag in progress and hides the loupe.
     */
    public void reset() {
        // The decoder is kept, so the next drag does not reopen the file.
        dragIndex = -1;
        if (loupe != null) {
            loupe.recycle();
            loupe = null;
        }
        invalidate();
    }

    /**
     * Frees the loupe's decoder. May be called from any thread.
     */
    public synchronized void release() {
        if (decoder != null) {
            decoder.recycle();
            decoder = null;
        }
        rawToShown = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (corners == null || bitmap == null) {
            return;
        }
        outline.reset();
        // Points are joined in index order, so the outline only looks right when the corners go
        // around the page in order.
        for (int i = 0; i < 4; i++) {
            float x = viewX(i), y = viewY(i);
            if (i == 0) {
                outline.moveTo(x, y);
            } else {
                outline.lineTo(x, y);
            }
        }
        outline.close();
        canvas.drawPath(outline, shadePaint);
        canvas.drawPath(outline, linePaint);
        for (int i = 0; i < 4; i++) {
            // The dragged handle turns white; the others take the outline colour.
            handlePaint.setColor(i == dragIndex ? Color.WHITE : linePaint.getColor());
            canvas.drawCircle(viewX(i), viewY(i), handleRadius, handlePaint);
        }

        // 放大镜
        if (dragIndex >= 0 && loupe != null) {
            float cx = loupeRadius + getPaddingLeft();
            // The loupe sits in the top corner away from the finger.
            if (viewX(dragIndex) < getWidth() / 2f && viewY(dragIndex) < loupeRadius * 3) {
                // Example: with a 150 px radius in a 1080 px wide view, a finger at (100, 300) is
                // in the left half and above 450, so the loupe moves to the top right.
                cx = getWidth() - getPaddingRight() - loupeRadius;
            }
            float cy = loupeRadius + getPaddingTop();
            Path clip = new Path();
            clip.addCircle(cx, cy, loupeRadius, Path.Direction.CW);
            canvas.save();
            // Clipping to the circle and filling black makes the area outside the image dark; the
            // loupe bitmap is offset so the corner lands on the centre.
            canvas.clipPath(clip);
            canvas.drawColor(Color.BLACK);
            canvas.drawBitmap(loupe, cx + loupeLeft, cy + loupeTop, null);
            canvas.restore();
            canvas.drawCircle(cx, cy, loupeRadius, linePaint);
            // A small crosshair marks the exact corner position.
            canvas.drawLine(cx - handleRadius, cy, cx + handleRadius, cy, linePaint);
            canvas.drawLine(cx, cy - handleRadius, cx, cy + handleRadius, linePaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (corners == null || bitmap == null || viewScale <= 0) {
            return super.onTouchEvent(event);
        }
        float x = event.getX(), y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The closest handle inside touchRadius wins, and with <= a tie goes to the later
                // index.
                dragIndex = -1;
                float best = touchRadius;
                for (int i = 0; i < 4; i++) {
                    float d = (float) Math.hypot(x - viewX(i), y - viewY(i));
                    if (d <= best) {
                        best = d;
                        dragIndex = i;
                    }
                }
                if (dragIndex < 0) {
                    // Returning false on DOWN lets the rest of the gesture go elsewhere, such as
                    // to a parent.
                    return false;
                }
                ViewParent parent = getParent();
                if (parent != null) {
                    parent.requestDisallowInterceptTouchEvent(true);
                }
                // Applied on DOWN as well, so the handle jumps under the finger and the loupe
                // appears at once.
                moveCorner(x, y);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragIndex >= 0) {
                    moveCorner(x, y);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                reset();
                return true;
            default:
                return true;
        }
    }

    private float viewX(int i) {
        return (float) (getPaddingLeft() + corners[i][0] * viewScale);
    }

    private float viewY(int i) {
        return (float) (getPaddingTop() + corners[i][1] * viewScale);
    }

    /** Moves the dragged corner to the touch point, kept on the bitmap. */
    private void moveCorner(float x, float y) {
        // Reverses viewX and viewY, then keeps the corner between 0 and the bitmap size inclusive.
        double bx = (x - getPaddingLeft()) / viewScale;
        double by = (y - getPaddingTop()) / viewScale;
        corners[dragIndex][0] = Math.max(0, Math.min(bitmap.getWidth(), bx));
        corners[dragIndex][1] = Math.max(0, Math.min(bitmap.getHeight(), by));
        updateLoupe();
        invalidate();
    }

    /**
     * Decodes the original around the dragged corner at full size (EXIF rotation applied). Without
     * a path, or when the file cannot be read, the decoded bitmap is enlarged instead.
     */
    private synchronized void updateLoupe() {
        // Each move frees the previous loupe and builds a new one.
        if (loupe != null) {
            loupe.recycle();
            loupe = null;
        }
        double ox = corners[dragIndex][0], oy = corners[dragIndex][1];
        float scale = decodeScale > 0 ? decodeScale : 1f;
        try {
            // The file is opened and its EXIF rotation read only once per path.
            if (decoder == null && path != null) {
                decoder = BitmapRegionDecoder.newInstance(path, false);
                rotation = ImageUtils.getExifRotation(path);
                Matrix m = new Matrix();
                // Rotating about the origin can push the rectangle into negative space, and the
                // translate shifts it back: rotating a 4000x3000 raw image by 90 gives
                // (-3000,0,0,4000), moved by +3000 to a 3000x4000 image.
                m.postRotate(rotation);
                RectF r = new RectF(0, 0, decoder.getWidth(), decoder.getHeight());
                m.mapRect(r);
                m.postTranslate(-r.left, -r.top);
                rawToShown = m;
            }
            if (decoder != null && rawToShown != null) {
                // Original pixels at 1:1 in a square of the loupe's size.
                float px = (float) (ox / scale), py = (float) (oy / scale);
                RectF shown = new RectF(px - loupeRadius, py - loupeRadius, px + loupeRadius, py + loupeRadius);
                Matrix inverse = new Matrix();
                // The inverse maps the wanted square back to raw file pixels, because decodeRegion
                // reads the file unrotated.
                rawToShown.invert(inverse);
                RectF raw = new RectF();
                inverse.mapRect(raw, shown);
                Rect region = new Rect(Math.round(raw.left), Math.round(raw.top), Math.round(raw.right), Math.round(raw.bottom));
                // The region is clipped to the file; with no overlap the method falls through to
                // the decoded-bitmap loupe.
                if (region.intersect(0, 0, decoder.getWidth(), decoder.getHeight())) {
                    RectF clipped = new RectF(region);
                    // The clipped region mapped forward gives the offsets; with the corner at px
                    // 20 and a 150 px radius, the region starts at 0, so loupeLeft is -20 and
                    // black fills the rest.
                    rawToShown.mapRect(clipped);
                    Bitmap part = decoder.decodeRegion(region, null);
                    // Decoded raw pixels are turned to match the rotated image the user sees.
                    loupe = rotation == 0 ? part : ImageUtils.rotateBitmap(part, rotation);
                    if (loupe != part) {
                        part.recycle();
                    }
                    loupeLeft = clipped.left - px;
                    loupeTop = clipped.top - py;
                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // 原图读不了，之后只用解码图
            release();
            path = null;
        }
        // 没有原图时放大显示的解码图
        int side = Math.max(1, Math.round(loupeRadius * scale));
        Rect region = new Rect((int) ox - side, (int) oy - side, (int) ox + side, (int) oy + side);
        // Unclipped origin, used to shift the loupe when the square is cut at the bitmap edge.
        int left = region.left, top = region.top;
        if (region.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight())) {
            Bitmap part = Bitmap.createBitmap(bitmap, region.left, region.top, region.width(), region.height());
            // Enlarges back to about original pixel size: 150 / 38 is about 3.95.
            float zoom = loupeRadius / side;
            loupe = Bitmap.createScaledBitmap(part, Math.max(1, Math.round(region.width() * zoom)), Math.max(1, Math.round(region.height() * zoom)), true);
            // createBitmap can return the source bitmap itself, and the shown bitmap must not be
            // recycled.
            if (loupe != part && part != bitmap) {
                part.recycle();
            }
            // Example: ox 10 with side 38 gives left -28 and region.left 0, so loupeLeft is -150 +
            // 28 * 3.95, about -39.5. When the square misses the bitmap, the loupe stays null and
            // is not drawn.
            loupeLeft = -loupeRadius + (region.left - left) * zoom;
            loupeTop = -loupeRadius + (region.top - top) * zoom;
        }
    }
}
