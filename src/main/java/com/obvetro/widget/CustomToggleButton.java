/*
 * Draws an on/off switch as a rounded track with a circular thumb and moves the thumb between two
 * fixed x stops, onX and offX, derived from width and height in the constructor. A click flips
 * checked through setChecked, which either snaps thumbX or starts a Scroller. ScrollHandler then
 * polls that Scroller every 50 ms, copies its x into thumbX and invalidates. onDraw paints
 * everything from thumbX and the current background paint colour.
 */
package com.obvetro.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import com.obvetro.util.DeviceUtils;
import com.lz.qscanner.R;

import java.lang.ref.WeakReference;

@SuppressLint("ClickableViewAccessibility")
public class CustomToggleButton extends View implements View.OnClickListener {

    private OnCheckChangedListener checkListener;
    public boolean checked = true;
    public interface OnCheckChangedListener {
    }
    private ScrollHandler scrollHandler;
    private Scroller scroller;
    public Context context;

    private int onColor;
    private int offColor;
    private int thumbColor;
    private int strokeColor ;
    private int shadowColor ;

    private Paint bgPaint;
    public RectF bgRect;
    public float thumbX;
    public float width;
    public float height;
    public float inset;
    public RectF innerRect;
    public float onX;
    public float offX;
    private Paint thumbPaint;
    private Paint strokePaint;

    public CustomToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.CustomToggleButton);

        checked = a.getBoolean(R.styleable.CustomToggleButton_checked, true);
        onColor = a.getInt(R.styleable.CustomToggleButton_onColor, 0xff45cd89);
        thumbColor = a.getInt(R.styleable.CustomToggleButton_thumbColor, Color.WHITE);
        offColor = a.getInt(R.styleable.CustomToggleButton_offColor, 0xffeaeaea);

        // width, height and inset are read as plain floats and passed through
        // DeviceUtils.contextDpToPx below, before any geometry is derived from them.
        width = a.getFloat(R.styleable.CustomToggleButton_width, 28);
        height = a.getFloat(R.styleable.CustomToggleButton_height, 50);
        inset = a.getFloat(R.styleable.CustomToggleButton_inset, 1);

        shadowColor = 0xffd3d1d1;
        strokeColor = 0xfffdfdfd;


        width = DeviceUtils.contextDpToPx(context, width);
        height = DeviceUtils.contextDpToPx(context, height);
        inset = DeviceUtils.contextDpToPx(context, inset);

        a.recycle();

        // The thumb centre sits half a height from either end; for example a 50 by 28 px track
        // gives offX 14 and onX 36, and thumbX starts at whichever stop matches checked.
        onX	  = width - height / 2;
        offX  = height / 2;
        thumbX = checked ? onX : offX;

        bgPaint = new Paint();
        bgPaint.setColor(checked ? onColor : offColor);
        bgPaint.setAntiAlias(true);

        strokePaint = new Paint();
        strokePaint.setColor(strokeColor);
        strokePaint.setAntiAlias(true);
        bgRect = new RectF(0, 0, width, height);
        innerRect = new RectF(inset, inset, width - inset, height - inset);
        thumbPaint = new Paint();
        thumbPaint.setStyle(Paint.Style.FILL);
        thumbPaint.setColor(thumbColor);
        thumbPaint.setAntiAlias(true);

        // Shadow layers on non-text drawing are not rendered by the hardware pipeline on older API
        // levels, so the view uses a software layer for the thumb shadow set below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        thumbPaint.setShadowLayer(inset, inset, inset, shadowColor);

        setOnClickListener(this);

        scroller = new Scroller(context, new DecelerateInterpolator());
        scrollHandler = new ScrollHandler(this);
    }

    /**
     * Stores the listener for checked state changes.
     *
     * @param listener
     *            the listener to store
     */
    public void setOnButtonCheckChangedListener(OnCheckChangedListener listener) {
        checkListener = listener;
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        super.onMeasure(widthSpec, heightSpec);
        // The given specs are overridden: the view is always width + inset by height + inset,
        // leaving room for the thumb shadow, which is offset inset px right and down.
        setMeasuredDimension((int)(width + inset), (int)(height + inset));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.drawRoundRect(bgRect, height / 2, height / 2, bgPaint);

        final float switchXInterval = onX - offX;
        // switchProgress is 0 with the thumb at onX and 1 at offX; with the 36/14 example a thumb
        // at 25 gives (36 - 25) / 22 = 0.5, so the inner rectangle is drawn at half size around
        // the centre.
        float switchProgress = (onX - thumbX) / switchXInterval;
        // Skipping progress 0 both hides the inner rectangle in the on state and avoids dividing
        // by zero in the inverse scale that restores the canvas.
        if (switchProgress != 0) {
            canvas.scale(switchProgress, switchProgress, width / 2f, height / 2);
            canvas.drawRoundRect(innerRect, height / 2, height / 2, strokePaint);
            canvas.scale(1 / switchProgress, 1 / switchProgress, width / 2f, height / 2);
        }
        canvas.drawCircle(thumbX, height / 2, height / 2 - inset, thumbPaint);
    }

    @Override
    public void onClick(View v) {
        if (checked) {
            checked = false;
            setChecked(checked, true);
        } else {
            checked = true;
            setChecked(checked, true);
        }
    }

    /**
     * notify true recolours at once and starts a 250 ms Scroller run from one stop to the other,
     * first polled after 50 ms; notify false moves thumbX straight to the stop and redraws.
     */
    public final void setChecked(boolean checked, boolean notify) {
        if (notify) {
            this.checked = checked;
            if (checked) {
                bgPaint.setColor(onColor);
                scroller.startScroll((int)offX, 0, (int)(onX - offX), 0, 250);
            } else {
                bgPaint.setColor(offColor);
                scroller.startScroll((int)onX, 0, (int)(offX - onX), 0, 250);
            }
            scrollHandler.sendEmptyMessageDelayed(ScrollHandler.SCROLL, 50);
        } else {

            this.checked = checked;
            if (checked) {
                thumbX = onX;
                bgPaint.setColor(onColor);
            } else {
                thumbX = offX;
                bgPaint.setColor(offColor);
            }
            invalidate();
        }
    }

    public void setBgOnColor(int onColor) {
        this.onColor = onColor;
        bgPaint.setColor(onColor);
        invalidate();
    }

    /**
     * Holds the button only through a WeakReference, so queued SCROLL messages do not keep a
     * discarded view alive; a cleared reference makes the message a no-op.
     */
    static final class ScrollHandler extends Handler {
        private WeakReference<CustomToggleButton> buttonRef;

        private ScrollHandler(CustomToggleButton button) {
            buttonRef = new WeakReference<CustomToggleButton>(button);
        }

        static final int SCROLL = 1;

        @Override
        public final void handleMessage(Message msg) {
            super.handleMessage(msg);
            CustomToggleButton button = buttonRef.get();
            if (button == null) {
                return;
            }
            switch (msg.what) {
                case SCROLL:
                    // While computeScrollOffset reports the run still going, the thumb follows
                    // getCurrX and the handler reposts itself; the first false result pins thumbX
                    // to the final x and ends the chain.
                    if (button.scroller.computeScrollOffset()) {
                        button.thumbX = button.scroller.getCurrX();
                        button.invalidate();
                        button.scrollHandler.sendEmptyMessageDelayed(SCROLL, 50);
                    } else {
                        button.thumbX = button.scroller.getFinalX();
                        button.invalidate();
                    }
                    break;
            }
        }
    }
}
