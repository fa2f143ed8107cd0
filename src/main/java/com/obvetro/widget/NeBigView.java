/*
 * Shows a large image by decoding only the part that is on screen. setImage reads the image size
 * and opens a region decoder. onMeasure sets minScale so that the image width fills the view.
 * visibleRect, in image pixels, is the shared state: scale gestures, scrolling, flings and double
 * taps change it, and onDraw decodes that region and stretches it across the view. Touch events
 * reach both gesture detectors through onTouch, and fling steps are applied in computeScroll.
 */
package com.obvetro.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.Scroller;

import androidx.annotation.Nullable;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

public class NeBigView extends View implements GestureDetector.OnDoubleTapListener,
		GestureDetector.OnGestureListener, View.OnTouchListener {

	private final GestureDetector gestureDetector;
	private final Scroller scroller;
	private ScaleGestureDetector scaleDetector = null;

	private BitmapRegionDecoder decoder;
	//原始图像大小
	private int imageWidth, imageHeight;
	//整个View的可见大小
	private int viewWidth, viewHeight;
	//图像中当前显示的区域
	private final Rect visibleRect = new Rect();

	/**
	 * The same options object is used first for the bounds-only pass in setImage and then for
	 * every region decode in onDraw.
	 */
	private final BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
	private Bitmap bitmap;
	//当前缩放比例 / 最小缩放比例
	private float scale;
	private float minScale;

	public NeBigView(Context context) {
		this(context, null);
	}

	public NeBigView(Context context, @Nullable AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public NeBigView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		gestureDetector = new GestureDetector(context, this);
		scroller = new Scroller(context);
		scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
		setOnTouchListener(this);
	}

	final class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		//重写缩放手势
		@Override
		public final boolean onScale(ScaleGestureDetector detector) {
			// The pinch factor is added as a step (factor 1.2 adds 0.2) instead of being
			// multiplied in. The result is clamped to the range minScale to 5 x minScale. For
			// example, with minScale 0.25 it stays between 0.25 and 1.25.
			float nowScale = scale + (detector.getScaleFactor() - 1);
			if (nowScale > minScale * 5) {
				nowScale = minScale * 5;
			} else if (nowScale <= minScale) {
				nowScale = minScale;
			}

			// Keeps the region's top-left corner fixed and resizes it around that corner, so
			// zooming is anchored at the top-left and not at the pinch focus.
			visibleRect.right = visibleRect.left + (int) (viewWidth / nowScale);
			visibleRect.bottom = visibleRect.top + (int) (viewHeight / nowScale);

			scale = nowScale;
			NeBigView.this.invalidate();
			return true;
		}
	}

	public void setImage(InputStream inputStream) {
		// 获取输入图像的宽度和高度。
		decodeOptions.inJustDecodeBounds = true;
		// The stream has to be read twice, once for the size and once by the decoder, so it needs
		// mark and reset; BufferedInputStream supports them.
		if (!inputStream.markSupported()) {
			inputStream = new BufferedInputStream(inputStream);
		}
		// The read limit is set as high as possible so that reset still works after the size pass
		// has read past any buffer.
		inputStream.mark(Integer.MAX_VALUE);
		BitmapFactory.decodeStream(inputStream, null, decodeOptions);
		imageWidth = decodeOptions.outWidth;
		imageHeight = decodeOptions.outHeight;

		// 一些初始化操作。
		decodeOptions.inMutable = true;
		// RGB_565 uses 2 bytes per pixel instead of 4 and drops alpha. inMutable lets a decoded
		// bitmap be passed back later as inBitmap.
		decodeOptions.inPreferredConfig = Bitmap.Config.RGB_565;
		// 准备好解码图像用的变量。
		decodeOptions.inJustDecodeBounds = false;
		// The previous decoder is released before it is replaced, so a second image does not keep
		// the first one's native memory.
		if (decoder != null) {
			decoder.recycle();
			decoder = null;
		}
		try {
			// Rewinds the stream to the mark, so the region decoder reads the image from its first
			// byte.
			inputStream.reset();
			decoder = BitmapRegionDecoder.newInstance(inputStream, false);
		} catch (IOException e) {
			// On failure decoder stays null. While it is null, onDraw draws nothing.
			e.printStackTrace();
		}

		// 重新测量重绘。
		requestLayout();

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// 获取View的宽高。
		viewWidth = this.getMeasuredWidth();
		viewHeight = this.getMeasuredHeight();

		// 初始化可见区域。
		visibleRect.left = 0;
		visibleRect.top = 0;
		visibleRect.right = Math.min(imageWidth, viewWidth);
		visibleRect.bottom = Math.min(imageHeight, viewHeight);

		// 计算一些缩放相关变量。
		minScale = (float) viewWidth / (float) imageWidth;
		scale = minScale;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (decoder == null) {
			return;
		}
		//复用上一次解码的Bitmap
		decodeOptions.inBitmap = (bitmap != null && bitmap.getWidth() == visibleRect.width()
				&& bitmap.getHeight() == visibleRect.height()) ? bitmap : null;
		bitmap = decoder.decodeRegion(visibleRect, decodeOptions);


		Matrix matrix = new Matrix();
		// Both axes use the width ratio, so the region keeps its aspect ratio. For example, a 540
		// px wide region in a 1080 px view is drawn at 2x.
		matrix.setScale((float) viewWidth / (float) visibleRect.width(),
				(float) viewWidth / (float) visibleRect.width());
		canvas.drawBitmap(bitmap, matrix, null);
	}


	@Override
	public boolean onTouch(View v, MotionEvent event) {
		gestureDetector.onTouchEvent(event);
		scaleDetector.onTouchEvent(event);
		// Returning true keeps the view receiving the rest of each gesture, so moves and lifts
		// reach both detectors.
		return true;
	}


	@Override
	public boolean onDown(MotionEvent e) {
		// 如果不是scroller停下的Move，可以使得scroller滚动停下。
		if (!scroller.isFinished()) {
			scroller.forceFinished(true);
		}
		return true;
	}

	@Override
	public void onShowPress(MotionEvent event) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent event) {
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		//同步更新visiblerect。
		visibleRect.offset((int) (distanceX), (int) (distanceY));
		//超出移动上限，回弹
		if (visibleRect.bottom > imageHeight) {
			visibleRect.bottom = imageHeight;
			visibleRect.top = imageHeight - (int) (viewHeight / scale);
		}
		if (visibleRect.top < 0) {
			visibleRect.top = 0;
			visibleRect.bottom = (int) (viewHeight / scale);
		}
		if (visibleRect.right > imageWidth) {
			visibleRect.right = imageWidth;
			visibleRect.left = imageWidth - (int) (viewWidth / scale);
		}
		if (visibleRect.left < 0) {
			visibleRect.left = 0;
			visibleRect.right = (int) (viewWidth / scale);
		}
		invalidate();
		return false;
	}

	@Override
	public void onLongPress(MotionEvent event) {

	}

	@Override
	public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
		//惯性滑动
		scroller.fling(visibleRect.left, visibleRect.top,
				(int) (-velocityX), (int) (-velocityY),
				0, imageWidth - (int) (viewWidth / scale),
				0, imageHeight - (int) (viewHeight / scale));
		return false;
	}

	@Override
	public void computeScroll() {
		// The framework calls computeScroll while drawing. Each invalidate here schedules another
		// draw, which keeps the fling steps coming until the scroller finishes.
		if (scroller.isFinished()) {
			return;
		} else {
			if (scroller.computeScrollOffset()) {
				// Moves the region's left and top to the fling position and keeps its size for the
				// current scale.
				visibleRect.left = scroller.getCurrX();
				visibleRect.right = visibleRect.left + (int) (viewWidth / scale);
				visibleRect.top = scroller.getCurrY();
				visibleRect.bottom = visibleRect.top + (int) (viewHeight / scale);
				invalidate();
			}
		}
	}

	@Override
	public boolean onDoubleTap(MotionEvent event) {
		// 如果scale小于1.5倍最小scale，放大到3倍最小scale。
		if (scale < minScale * 1.5) {
			scale = minScale * 3;
		}
		// 否则恢复最小尺寸。
		else {
			scale = minScale;
		}
		visibleRect.right = visibleRect.left + (int) (viewWidth / scale);
		visibleRect.bottom = visibleRect.top + (int) (viewHeight / scale);

		// Applies the same clamping as onScroll, so the resized region stays inside the image.
		if (visibleRect.bottom > imageHeight) {
			visibleRect.bottom = imageHeight;
			visibleRect.top = imageHeight - (int) (viewHeight / scale);
		}
		if (visibleRect.top < 0) {
			visibleRect.top = 0;
			visibleRect.bottom = (int) (viewHeight / scale);
		}
		if (visibleRect.right > imageWidth) {
			visibleRect.right = imageWidth;
			visibleRect.left = imageWidth - (int) (viewWidth / scale);
		}
		if (visibleRect.left < 0) {
			visibleRect.left = 0;
			visibleRect.right = (int) (viewWidth / scale);
		}

		invalidate();
		return true;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent event) {
		return false;
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent event) {
		return false;
	}
}
