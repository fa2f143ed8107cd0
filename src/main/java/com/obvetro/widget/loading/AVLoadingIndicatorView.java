/*
 * Custom view that reads an indicator type and colour from XML attributes, builds a filled
 * anti-aliased paint from them, and hands drawing and animation to a LoadingIndicator that it
 * attaches to itself. The indicator's animators are created once, on the first layout pass. After
 * that, visibility changes end or start them, detaching from the window cancels them, and
 * reattaching while visible restarts them. The view measures itself as a 45dp square unless the
 * parent's measure spec says otherwise.
 */
package com.obvetro.widget.loading;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import com.lz.qscanner.R;

public class AVLoadingIndicatorView extends View {

	int indicatorType;
	int indicatorColor;

	Paint paint;

	LoadingIndicator indicator;

	private boolean initialized;

	public AVLoadingIndicatorView(final Context context) {
		super(context);
		readAttributes(null);
	}

	public AVLoadingIndicatorView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		readAttributes(attrs);
	}

	public AVLoadingIndicatorView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		readAttributes(attrs);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public AVLoadingIndicatorView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		readAttributes(attrs);
	}

	private void readAttributes(final AttributeSet attributeSet) {

		// With a null attribute set, as from the one-argument constructor, the defaults apply:
		// type 0 and white.
		final TypedArray a = getContext().obtainStyledAttributes(attributeSet, R.styleable.AVLoadingIndicatorView);
		indicatorType = a.getInt(R.styleable.AVLoadingIndicatorView_indicatorType, 0);
		indicatorColor = a.getColor(R.styleable.AVLoadingIndicatorView_indicatorColor, Color.WHITE);
		a.recycle();

		paint = new Paint();
		paint.setColor(indicatorColor);
		paint.setStyle(Paint.Style.FILL);
		paint.setAntiAlias(true);
		initIndicator();
	}

	private void initIndicator() {

		// Every type value, including 17 and the default 0, yields a PulseDotsIndicator.
		switch (indicatorType) {
		case 17:
		default:
			indicator = new PulseDotsIndicator();
			break;
		}
		// The indicator reads this view's size and posts invalidations through it, so it must be
		// attached before any draw.
		indicator.attachView(this);
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		final int width = measureSize(getIndicatorSize(), widthMeasureSpec);
		final int height = measureSize(getIndicatorSize(), heightMeasureSpec);
		setMeasuredDimension(width, height);
	}

	/**
	 * For example, with density 3 the default is 135: EXACTLY 200 gives 200, AT_MOST 100 gives
	 * 100, and UNSPECIFIED gives 135.
	 */
	private static int measureSize(final int defaultSize, final int measureSpec) {
		int result;
		final int mode = MeasureSpec.getMode(measureSpec);
		final int size = MeasureSpec.getSize(measureSpec);

		if (mode == MeasureSpec.EXACTLY) {
			result = size;
		} else {
			result = defaultSize;
			if (mode == MeasureSpec.AT_MOST) {
				result = Math.min(result, size);
			}
		}
		return result;
	}

	@Override
	protected void onDraw(final Canvas canvas) {

		super.onDraw(canvas);
		indicator.draw(canvas, paint);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		// Animators are built only once, because createAnimators returns fresh, already started
		// animators on every call. Until this runs, applyAction does nothing because the list is
		// still null.
		if (!initialized) {
			initialized = true;
			indicator.animators = indicator.createAnimators();
		}
	}

	@Override
	public void setVisibility(final int v) {

		// Acts only on a real change. Hiding uses END, which jumps running animators to their end
		// values instead of leaving them mid-cycle.
		if (getVisibility() != v) {
			super.setVisibility(v);
			if (v == GONE || v == INVISIBLE) {
				indicator.applyAction(LoadingIndicator.AnimAction.END);
			} else {
				indicator.applyAction(LoadingIndicator.AnimAction.START);
			}
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Restarts the animators when the view comes back to a window after a detach.
		if (getVisibility() == VISIBLE) {
			indicator.applyAction(LoadingIndicator.AnimAction.START);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		indicator.applyAction(LoadingIndicator.AnimAction.CANCEL);
	}

	/** Default size: 45dp in pixels. */
	private int getIndicatorSize() {
		// With density 2.0 this gives 90 pixels.
		return (int) (getContext().getResources().getDisplayMetrics().density * 45);
	}
}
