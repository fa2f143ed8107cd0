/*
 * Scrolls this layout vertically between 0 and the top region's height, so dragging or flinging
 * hides or reveals the top area while the middle area follows it. A vertical drag is taken from
 * the children only when no child under the finger can scroll that way. The layout then moves with
 * the finger, and on release it either flings to one end or animates back to the state saved at
 * touch-down. Every scroll resizes the bottom region to fill the space the top gives up. Animation
 * runs by polling a Scroller from a Handler every 50 ms, and each state change is reported to the
 * optional listener.
 */
package com.obvetro.widget.coordinate;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Scroller;

import androidx.core.view.ViewCompat;

import com.lz.qscanner.R;

import java.lang.ref.WeakReference;

/**
 * 协调顶部、中间、底部三个区域上下滚动的布局
 */
public class CoordinateLinearLayout extends LinearLayout {

	public static enum ScrollState {
		SHOW_TOP, HIDE_TOP, MID
	};

	public static interface OnStateChangeListener {
		/** 当状态改变时,回调接口,参数是改变的状态 */
		public void onStateChanged(ScrollState state);
	}

	/** 顶部区域 */
	private View topView;
	/** 底部区域 */
	private View bottomView;
	/** 中间 */
	private View middleView;
	/** 滚动 */
	private Scroller scroller;
	/**状态改变监听器*/
	private OnStateChangeListener stateListener;
	
	
	/** 当前状态 */
	private ScrollState state = ScrollState.SHOW_TOP;
	/** 按下之前的状态 */
	private ScrollState savedState;
	
	/** 最大距离 */
	private float maxScroll;
	/** 记录按下的位置 */
	private float downY = -1;
	/** 记录拦截移动*/
	private float lastInterceptY = -1;
	/** 记录移动的Y位置 */
	private float lastTouchY = -1;
	/** 记录移动的X位置 */
	private float lastX = -1;
	/** 顶部区域的高度 */
	private float topHeight = 0f;
	/**速率跟踪器*/
	private VelocityTracker velocityTracker;
	
	/**
	 * Drives animation frames: each message 0 advances the scroller by one step.
	 */
	private LayoutHandler handler;
	/** 被认为是滑动时，手指在X轴和Y轴方向上的最小移动量(防抖动量) */
	private int touchSlop;


	public CoordinateLinearLayout(Context context) {
		this(context, null);
	}

	public CoordinateLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		scroller = new Scroller(context);
		handler = new LayoutHandler(this);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The regions are looked up once, on the first measure, by fixed ids. maxScroll tracks the
		// top region's current height, which reads 0 until that view has been laid out.
		try {
			if (topView == null) {
				topView = findViewById(R.id.cll_rl_top);
				bottomView = findViewById(R.id.cll_rl_bot);
				middleView = findViewById(R.id.cll_rl_mid);
			}

			if (topView != null) {
				float h = topView.getHeight();
				if (topHeight != h) {
					topHeight = h;
				}
			}

			maxScroll = topHeight;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		boolean r = false;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastInterceptY = event.getRawY();
			lastX = event.getRawX();
			break;

		case MotionEvent.ACTION_MOVE:
			if (lastInterceptY == -1) {
				lastInterceptY = event.getRawY();
				lastX = event.getRawX();
			}
			float yd = event.getRawY() - lastInterceptY;
			// Passing false leaves this layout's own scrollability out of the check, so only
			// children under the finger can stop the intercept.
			if (!canChildScroll(this, false, yd, event.getX(), event.getY())) {
				float dRawX = event.getRawX() - lastX;
				// Interception needs more than 8 raw pixels of vertical movement since the
				// previous event, and more vertical than horizontal movement.
				if (Math.abs(yd) > 8.0f && Math.abs(yd) > Math.abs(dRawX)) {
					float currentScroll = getScrollY();
					
					// 不超出拖动范围
					if (currentScroll <= maxScroll && currentScroll >= 0) {
						r = true;
					}
				}
			}

			// The reference point moves on every event, so the 8-pixel threshold applies per move,
			// not to the total distance since touch-down.
			lastInterceptY = event.getRawY();
			lastX = event.getRawX();
			
			break;

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			lastInterceptY = -1;
			lastX = -1;
			break;
		}
		return r;
	}

	/**
	 * 是否有子视图可以在滑动方向上滚动
	 * 
	 * @param checkV
	 *            是否检查该视图自身能否滚动
	 * @param dy
	 *            滑动向量,如果>0 检查能否向上滚动,否则检查能否向下滚动
	 */
	private boolean canChildScroll(View v, boolean checkV, float dy, float x,
			float y) {
		if (v instanceof ViewGroup) {
			final ViewGroup group = (ViewGroup) v;
			final int scrollX = v.getScrollX();
			final int scrollY = v.getScrollY();
			final int count = group.getChildCount();
			// Children are tested from last to first, so where they overlap, the one drawn on top
			// is checked first.
			for (int i = count - 1; i >= 0; i--) {
				final View child = group.getChildAt(i);
				// The parent's scroll is added here and the child's left/top is subtracted in the
				// recursive call, which maps the point into the child's coordinates.
				final float x2 = x + scrollX;
				final float y2 = y + scrollY;
				if (x2 >= child.getLeft() && x2 < child.getRight()
						&& y2 >= child.getTop() && y2 < child.getBottom()) {
					if (canChildScroll(child, true, dy, x2 - child.getLeft(),
							y + scrollY - child.getTop())) {
						return true;
					}
				}
			}
		}
		// A positive dy (finger moving down) asks whether the view can scroll up (direction -1);
		// otherwise it asks about scrolling down.
		boolean can = ViewCompat.canScrollVertically(v, dy > 0 ? -1 : 1);
		return checkV && can;
	}
	
	private void scrollToOffset(int scrollY){
		scrollTo(0, scrollY);
		ViewGroup.LayoutParams bml = bottomView.getLayoutParams();
		// For example, height 1000, middle 100, topHeight 300 and scrollY 120 give a bottom height
		// of 600 + 120 = 720.
		bml.height = (int) (getHeight() - middleView.getHeight() - topHeight)
				+ getScrollY();
		bottomView.setLayoutParams(bml);
		// 继续驱动滚动动画
		handler.sendEmptyMessageDelayed(0, 50);
	}
	
	/**
	 * Starts a fresh sample set at touch-down, reusing the existing tracker if there is one.
	 */
	private void trackVelocity(MotionEvent ev){
		if(null==velocityTracker){
			velocityTracker = VelocityTracker.obtain();
		}else{
			velocityTracker.clear();
		}
		velocityTracker.addMovement(ev);
	}
	
	private int computeYVelocity(MotionEvent ev){
		int yVelocity = 0;
		if(null!=velocityTracker){
			velocityTracker.addMovement(ev);
			// Passing 1000 makes the velocity unit pixels per second.
			velocityTracker.computeCurrentVelocity(1000);
			yVelocity = (int) velocityTracker.getYVelocity();
		}
		return yVelocity;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			scroller.abortAnimation();
			handler.removeMessages(0);
			downY = ev.getRawY();
			lastTouchY = ev.getRawY();
			trackVelocity(ev);
			savedState = state;
			break;

		case MotionEvent.ACTION_MOVE:
			if (downY == -1) {
				scroller.abortAnimation();
				handler.removeMessages(0);
				downY = ev.getRawY();
				lastTouchY = ev.getRawY();	
				trackVelocity(ev);
				savedState = state;
			}
			float currentScroll = getScrollY();
			
			// Finger movement is inverted into scroll. For example, lastTouchY 500, rawY 480 and
			// currentScroll 0 give scrollTo 20.
			int scrollTo = (int) (lastTouchY - ev.getRawY() + currentScroll);
			// Scrolling applies strictly inside the range, at 0 only when the finger moves up, and
			// at maxScroll only when it moves down. This keeps the layout from being pushed past
			// either end.
			if (((currentScroll < maxScroll) && (currentScroll > 0))
					|| (currentScroll == 0 ? (ev
							.getRawY() - lastTouchY < 0)
					: (currentScroll == maxScroll && (ev
							.getRawY() - lastTouchY > 0)))) {
				// 用于限制移动范围
				scrollTo = scrollTo < 0 ? 0 : scrollTo;
				scrollTo = scrollTo > maxScroll ? (int) maxScroll : scrollTo;
				this.scrollToOffset(scrollTo);
				// The listener fires on every applied move, even when the state has not changed.
				if (scrollTo == maxScroll) {
					state = getScrollY() == maxScroll ? ScrollState.HIDE_TOP
							: ScrollState.MID;
					if (null != stateListener) {
						stateListener.onStateChanged(state);
					}
				} else {
					state = getScrollY() == 0 ? ScrollState.SHOW_TOP
							: ScrollState.MID;
					if (null != stateListener) {
						stateListener.onStateChanged(state);
					}
				}
			}
			
			// Only records the sample; the result is used on release.
			computeYVelocity(ev);
			
			lastTouchY = ev.getRawY();
			break;

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			
				int velocity = computeYVelocity(ev);
				int distance = 0;
				final int scrollY = getScrollY();
				// Velocity is in pixels per second and positive when the finger moves down;
				// the platform minimum fling velocity is the threshold.
				final int minFling = ViewConfiguration.get(getContext()).getScaledMinimumFlingVelocity();
				// A downward fling (for example +3000 px/s with scrollY 200) gives distance -200,
				// which scrolls back to 0 and shows the top. An upward fling scrolls to maxScroll.
				if((velocity > 0) && (velocity > minFling)){
					distance = -scrollY;
				}else if ((velocity < 0) && (velocity < -minFling)){
					distance = (int)(maxScroll - scrollY);
				}
				if(distance != 0){
					scroller.startScroll(0, scrollY, 0, distance, 200);
					handler.removeMessages(0);
					handler.sendEmptyMessage(0);
					
					// A positive distance always moves toward maxScroll, which hides the top.
					state = distance > 0 ? ScrollState.HIDE_TOP
							: ScrollState.SHOW_TOP;
					if (null != stateListener) {
						stateListener.onStateChanged(state);
					}
				}else{
					// With no fling, the layout returns to the state from touch-down. If that was
					// MID, nothing animates and only the listener is told.
					setState(savedState);
				}
			
			downY = -1;
			lastTouchY = -1;
			if(null!=velocityTracker){
				velocityTracker.clear();
				// After recycling, the field is nulled so the next touch-down obtains a new
				// tracker.
				velocityTracker.recycle();
				velocityTracker = null;
			}
			break;
		}
		return true;
	}

	/**
	 * Holds the layout weakly, so queued messages do not keep it reachable.
	 */
	static final class LayoutHandler extends Handler {

		private WeakReference<CoordinateLinearLayout> layoutRef;

		private LayoutHandler(CoordinateLinearLayout layout) {
			layoutRef = new WeakReference<CoordinateLinearLayout>(layout);
		}

		@Override
		public final void handleMessage(Message msg) {
			super.handleMessage(msg);
			CoordinateLinearLayout layout = layoutRef.get();
			if (layout == null) return;
			switch (msg.what) {
			case 0:
				// computeScrollOffset returns false once the animation ends, which stops the loop.
				// Otherwise scrollToOffset applies the frame and posts the next one.
				if (layout.scroller.computeScrollOffset()) {
					layout.scrollToOffset(layout.scroller.getCurrY());
				}
				break;
			}
		}
	}
	
	
	public void setOnStateChangeLister(OnStateChangeListener listener){
		this.stateListener = listener;
	}

	/**
	 * 获取当前状态
	 */
	public ScrollState getState() {
		return state;
	}

	/**
	 * 设置当前状态
	 * @param state the state to set
	 */
	public void setState(ScrollState state) {
		this.state = state;
		// SHOW_TOP animates to 0 and HIDE_TOP animates to maxScroll, each over 200 ms. MID leaves
		// the scroll as it is but still notifies the listener.
		if(this.state == ScrollState.SHOW_TOP){
			int scrollY = getScrollY();
			scroller.startScroll(0, scrollY, 0, -scrollY, 200);
			handler.removeMessages(0);
			handler.sendEmptyMessage(0);
		}else if(this.state == ScrollState.HIDE_TOP){
			int scrollY = getScrollY();
			scroller.startScroll(0, scrollY, 0, (int) (maxScroll - scrollY), 200);
			handler.removeMessages(0);
			handler.sendEmptyMessage(0);
		}
		if (null != stateListener) {
			stateListener.onStateChanged(this.state);
		}
	}

}
