/*
 * Round colour-swatch radio button. It hides the default button drawable and draws a filled circle
 * with a stroke ring. As the check progress animates from 0 to 1 over 200ms, the radius grows from
 * 65% to 100% of half the smaller side. A colour of 0 (transparent) is drawn as a checkerboard cut
 * to a circle. A software layer is used so the erasing pass used for the checkerboard stays within
 * this view.
 */
package com.obvetro.widget.picedit;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.RadioButton;

import com.obvetro.util.DeviceUtils;
import com.lz.qscanner.R;

public class ColorRadio extends RadioButton implements ValueAnimator.AnimatorUpdateListener {

	/**
	 * Created lazily and shared by check and uncheck: start plays 0 to 1, and reverse plays back
	 * from the current point to 0.
	 */
	private ValueAnimator animator;

	/** 颜色 */
	private int color;

	/** 描边颜色 */
	private int strokeColor;

	/** 选中进度 */
	private float checkProgress = 0;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	/** 选中时的描边宽度 dp */
	private float checkedWidth = 2;

	/** 未选中时的描边宽度 dp */
	private float uncheckedWidth = 1;

	public ColorRadio(Context context) {
		// Null attributes leave both the fill colour and the stroke colour at white.
		this(context, null, 0);
	}

	public ColorRadio(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ColorRadio);
		color = a.getColor(R.styleable.ColorRadio_color, Color.WHITE);
		strokeColor = a.getColor(R.styleable.ColorRadio_strokeColor, Color.WHITE);
		a.recycle();

		setButtonDrawable(null);
		paint.setColor(color);
		paint.setStrokeWidth(DeviceUtils.dpToPx(1));
		// The CLEAR pass in draw erases pixels; drawing into a software layer keeps that erasure
		// inside this view's own buffer.
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}

	private ValueAnimator getAnimator() {
		if (animator == null) {
			animator = ValueAnimator.ofFloat(0, 1);
			animator.addUpdateListener(this);
			animator.setDuration(200);
			animator.setInterpolator(new AccelerateDecelerateInterpolator());
		}
		return animator;
	}

	public void setColor(int color) {
		this.color = color;
		paint.setColor(this.color);
	}

	public int getColor() {
		return color;
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		float x = getWidth() / 2f;
		float y = getHeight() / 2f;
		float baseRadius = Math.min(x, y);

		canvas.save();

		// Switches at once between 2dp when checked and 1dp when unchecked, while the radius
		// animates.
		int strokeWidth = DeviceUtils.contextDpToPx(getContext(), isChecked() ? checkedWidth : uncheckedWidth);

		// For a 40×40 view the base radius is 20, so the radius is 13 at progress 0 and 20 at
		// progress 1.
		float radius = baseRadius * (0.65f + 0.35f * checkProgress);

		// Colour 0 equals Color.TRANSPARENT. The 5×5 checkerboard cells have side d, and each cell
		// is a horizontal line of stroke width d through the middle of its row; an inner radius of
		// 11 gives d = 4.4.
		if (color == 0) {
			// 透明色
			int cells = 5;
			float innerRadius = radius - strokeWidth;
			float d = innerRadius * 2 / cells;
			paint.setStrokeWidth(d);
			float startX = x - innerRadius;
			float startY = y - innerRadius;

			for (int i = 0; i < cells; i++) {
				float posY = startY + d * (i + 0.5f);
				for (int j = 0; j < cells; j++) {
					float posX = startX + d * j;
					paint.setColor((j + i) % 2 == 0 ? Color.WHITE : Color.BLACK);
					canvas.drawLine(posX, posY, posX + d, posY, paint);
				}
			}

			// A ring of width x centred at innerRadius + x/2 covers everything from innerRadius
			// out to innerRadius + x, erasing the checkerboard corners that fall outside the
			// circle.
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(x);
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
			float r = innerRadius + x / 2f;
			canvas.drawCircle(x, y, r, paint);

			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));

		} else {
			paint.setColor(color);
			paint.setStyle(Paint.Style.FILL);
			canvas.drawCircle(x, y, radius, paint);
		}

		// The ring is inset by half its width, so its outer edge lies exactly on the animated
		// radius.
		paint.setColor(strokeColor);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(strokeWidth);
		canvas.drawCircle(x, y, radius - strokeWidth / 2f, paint);

		canvas.restore();
	}

	@Override
	public void setChecked(boolean checked) {
		// Animates only on a real change. RadioGroup unchecks the previously checked sibling
		// through this method, so that sibling shrinks back as the new one grows.
		boolean change = checked != isChecked();
		super.setChecked(checked);
		if (change) {
			ValueAnimator animator = getAnimator();
			if (checked) {
				animator.start();
			} else {
				animator.reverse();
			}
		}
	}

	@Override
	public void onAnimationUpdate(ValueAnimator animation) {
		// Stores the progress for the next draw and requests a redraw.
		this.checkProgress = (float) animation.getAnimatedValue();
		invalidate();
	}
}
