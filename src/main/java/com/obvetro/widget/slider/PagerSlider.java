/*
 * Horizontally scrolling tab strip that mirrors a Slider. setViewPager builds one centred,
 * single-line title view per Slider title and registers SliderPageListener with the Slider;
 * clicking a tab selects that Slider page. The Slider reports back through SliderPageListener,
 * which updates currentPage, pageOffset and selectedIndex, restyles the tabs, forwards selections
 * to pageChangeListener and scrolls the strip so the active tab is centred. onDraw paints a thin
 * line along the bottom and a small dot near the top of the current tab, sliding the dot toward
 * the next tab by pageOffset. Only currentPage is saved across instance state.
 */
package com.obvetro.widget.slider;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.obvetro.util.DeviceUtils;
import com.lz.qscanner.R;

import java.util.List;

/**
 * 滑动条
 */
public class PagerSlider extends HorizontalScrollView {
	/**
	 * One listener instance, handed to the Slider in setViewPager.
	 */
	private final SliderPageListener internalListener = new SliderPageListener();
	Slider slider;
	/**
	 * Tab the indicator dot is drawn from; pageOffset is the fraction, 0 to 1, of the way toward
	 * the next tab.
	 */
	int currentPage = 0;
	public ViewPager.OnPageChangeListener pageChangeListener;
	/**
	 * Number of tabs built in setViewPager; the loops and the zero checks use it rather than the
	 * container's child count.
	 */
	int titleCount;
	/**
	 * Last x passed to scrollTo, so the strip is not scrolled to the same position twice.
	 */
	int lastScrollX = 0;
	LinearLayout tabContainer;
	/**
	 * Tab drawn with selectedTextColor and a size one pixel larger.
	 */
	private int selectedIndex = 0;
	private float pageOffset = 0.0F;
	/**
	 * Only textSize and textColor are read from XML attributes, at index 0 and 1 in this order.
	 */
	private static final int[] TEXT_ATTRS = new int[]{android.R.attr.textSize, android.R.attr.textColor};
	private Paint indicatorPaint;
	private int indicatorColor = 0xff666666;
	private int underlineColor = 0x1a000000;
	/**
	 * Amount subtracted from a tab's left edge to centre it in the strip; it is 52 until the first
	 * layout pass recomputes it from real widths.
	 */
	int centerOffset = 52;
	private float underlineHeight = 1;
	private int textSize = 12;
	private int textColor = 0xff666666;
	private int selectedTextColor = 0xff666666;
	public PagerSlider(Context context) {
		this(context, null);
	}

	public PagerSlider(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PagerSlider(Context context, AttributeSet attr, int defStyle) {
		super(context, attr, defStyle);
        // Fill viewport makes the tab container at least as wide as the strip, even with few tabs.
        setFillViewport(true);
		// Without this, a ViewGroup skips onDraw and the indicator would not be painted.
		setWillNotDraw(false);
		this.tabContainer = new LinearLayout(context);
		this.tabContainer.setOrientation(LinearLayout.HORIZONTAL);

		this.tabContainer.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		this.addView(this.tabContainer);
		DisplayMetrics displayMetrics = this.getResources().getDisplayMetrics();
		// Defaults are in dp and sp and are converted to pixels here, before XML attributes may
		// override them; the int cast truncates, e.g. 1dp at density 2.625 becomes 2 pixels.
		this.underlineHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, underlineHeight, displayMetrics);
		this.textSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSize, displayMetrics);

		TypedArray ta = context.obtainStyledAttributes(attr, PagerSlider.TEXT_ATTRS);
		this.textSize = ta.getDimensionPixelSize(0, this.textSize);
		this.textColor = ta.getColor(1, this.textColor);
		ta.recycle();
		this.indicatorPaint = new Paint();
		this.indicatorPaint.setAntiAlias(true);
		this.indicatorPaint.setStyle(Paint.Style.FILL);
		this.setHorizontalFadingEdgeEnabled(true);
		this.setFadingEdgeLength(DeviceUtils.dpToPx(30.0F));
		setOverScrollMode(View.OVER_SCROLL_NEVER);
	}

	public int getSelectedPosition() {
		return this.selectedIndex;
	}

	/**
	 * The titles are read once here, so the Slider's titles must be set first; calling this again
	 * rebuilds every tab.
	 */
	public void setViewPager(Slider slider) {
		this.slider = slider;
		this.slider.setListener(this.internalListener);
		this.tabContainer.removeAllViews();
		List<String> titles = this.slider.getTitles();
        this.titleCount = titles.size();
        for (int i = 0; i < titleCount; i++) {
            final int position = i;
            View tabView = LayoutInflater.from(getContext()).inflate(R.layout.widget_pagerslider_tv, this.tabContainer, false);
            TextView tabTitle = tabView.findViewById(R.id.tv_content);
            tabTitle.setText(titles.get(i));
            tabTitle.setGravity(Gravity.CENTER);
            tabTitle.setSingleLine();
            tabView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Clicking the tab that is already current does nothing.
                    if (PagerSlider.this.slider.getCurrentItem() != position) {
                        PagerSlider.this.slider.setCurrentItem(position);
                        // 滚动使选中标签居中
                        if (titleCount != 0) {
                            View selectedChild = tabContainer.getChildAt(position);
                            int x = selectedChild.getLeft() + 0;
                            // Subtracting centerOffset from the tab's left edge gives the scroll x
                            // that puts the tab in the middle; the first tab is not shifted, so it
                            // stays at the left edge.
                            if (position > 0 || 0 > 0) {
                                x -= centerOffset;
                            }
                            if (x != lastScrollX) {
                                lastScrollX = x;
                                scrollTo(lastScrollX, 0);
                            }
                        }
                    }
                }
            });
            LinearLayout.LayoutParams lp_tab = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            tabContainer.addView(tabView, i, lp_tab);
        }
        this.selectedIndex = this.slider.getCurrentItem();
        this.updateTabStyles();
		// Runs after the first layout, when the tab widths and the strip width are known; the
		// listener removes itself, so it runs once per setViewPager call.
		this.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// Older platforms only have the earlier, differently spelled removal method.
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
					getViewTreeObserver().removeOnGlobalLayoutListener(this);
				} else {
					getViewTreeObserver().removeGlobalOnLayoutListener(this);
				}
				currentPage = PagerSlider.this.slider.getCurrentItem();
				if (titleCount == 0) {
					return;
				}
				View selectedChild = tabContainer.getChildAt(currentPage);
				int viewCenter = (int) ((selectedChild.getLeft() + selectedChild.getRight()) / 2.0F);
				int width = PagerSlider.this.getWidth();
				// left - (centre - width / 2); e.g. a tab from 200 to 300 in a 400-wide strip
				// gives 200 - (250 - 200) = 150, and scrolling to 200 - 150 = 50 puts the tab
				// centre at 200, the middle. The value comes from the current tab's width and is
				// reused for all tabs.
				centerOffset = (int) (selectedChild.getLeft() - (viewCenter - width / 2.0F));
				// 滚动使选中标签居中
				if (titleCount != 0) {
					View selectedChild0 = tabContainer.getChildAt(currentPage);
					int x = selectedChild0.getLeft() + 0;
					if (currentPage > 0 || 0 > 0) {
						x -= centerOffset;
					}
					if (x != lastScrollX) {
						lastScrollX = x;
						scrollTo(lastScrollX, 0);
					}
				}
			}
		});
	}

	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		this.pageChangeListener = listener;
	}

	private void updateTabStyles() {
		for (int i = 0; i < this.titleCount; ++i) {
			View v = this.tabContainer.getChildAt(i);
			// Tabs whose tv_content is not a TextView are left unstyled.
			if (v.findViewById(R.id.tv_content) instanceof TextView) {
				TextView tab_tv = v.findViewById(R.id.tv_content);
				tab_tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.textSize);
				tab_tv.setTextColor(this.textColor);
				if (i == this.selectedIndex) {
					tab_tv.setTextColor(this.selectedTextColor);
					// The selected tab is drawn one pixel larger than the others.
					tab_tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.textSize + 1);
				}
			}

		}

	}
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Nothing is drawn in the layout editor or with no tabs, since there would be no child at
		// currentPage.
		if (!this.isInEditMode() && this.titleCount != 0) {
			int height = this.getHeight();
			this.indicatorPaint.setColor(this.underlineColor);
			// The underline spans the full width of the tab container along the bottom edge.
			canvas.drawRect(0.0F, (float) (height) - this.underlineHeight, this.tabContainer.getWidth(), height, this.indicatorPaint);
			this.indicatorPaint.setColor(this.indicatorColor);
			View currentTabView = this.tabContainer.getChildAt(this.currentPage);
			float lineLeft = (float) currentTabView.getLeft();
			float lineRight = (float) currentTabView.getRight();
			if (this.pageOffset > 0.0F && this.currentPage < this.titleCount - 1) {
				View nextTabView = this.tabContainer.getChildAt(this.currentPage + 1);
				float nextTabLeft = (float) nextTabView.getLeft();
				float nextTabRight = (float) nextTabView.getRight();
				// Linear interpolation between the two tabs, e.g. pageOffset 0.25 with the current
				// left edge at 0 and the next at 100 gives 25.
				lineLeft = this.pageOffset * nextTabLeft + (1.0F - this.pageOffset) * lineLeft;
				lineRight = this.pageOffset * nextTabRight + (1.0F - this.pageOffset) * lineRight;
			}
			int radius = DeviceUtils.dpToPx(2.0F);
			float offset = currentTabView.getTop() + DeviceUtils.dpToPx(8.0F);
			// The dot has a 2dp radius and sits horizontally at the middle of the interpolated
			// span, about 8dp below the tab's top edge.
			canvas.drawCircle((lineRight + lineLeft) / 2.0F, offset - radius / 2F, radius, indicatorPaint);
		}
	}

    public void setIndicatorColor(int indicatorColor) {
        this.indicatorColor = indicatorColor;
        this.invalidate();
    }

    /**
     * The value is used directly in pixels, unlike the dp default set in the constructor.
     */
    public void setUnderlineHeight(float underlineHeight) {
        this.underlineHeight = underlineHeight;
        this.invalidate();
    }

    /**
     * Pixels, since updateTabStyles applies the size with COMPLEX_UNIT_PX.
     */
    public void setTextSize(int textSize) {
        this.textSize = textSize;
        this.updateTabStyles();
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
        this.updateTabStyles();
    }

	public void setSelectedTextColor(int selectedTextColor) {
	    this.selectedTextColor = selectedTextColor;
	    this.updateTabStyles();
    }
    public int getSvHeight() {
    	// Both measure specs of 0 are UNSPECIFIED, so the result is the strip's natural height
    	// whatever its parent allows.
    	measure(0, 0);
        return getMeasuredHeight();
    }
    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // Only currentPage is restored; selectedIndex and pageOffset keep their current values.
        SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());
        this.currentPage = savedState.currentPage;
        this.requestLayout();
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState savedState = new SavedState(superState);
        savedState.currentPage = this.currentPage;
        return savedState;
    }
    /**
     * The parcel holds the superclass state followed by one int, and the Parcel constructor reads
     * in the same order that writeToParcel writes.
     */
    static class SavedState extends BaseSavedState {
        int currentPage;
        public SavedState(Parcelable superState) {
            super(superState);
        }
        private SavedState(Parcel in) {
            super(in);
            this.currentPage = in.readInt();
        }
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(this.currentPage);
        }
        /**
         * The Android framework needs this static creator to rebuild the state from a Parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR =
                new Parcelable.Creator<SavedState>() {
                    @Override
                    public SavedState createFromParcel(Parcel in) {
                        return new SavedState(in);
                    }

                    @Override
                    public SavedState[] newArray(int size) {
                        return new SavedState[size];
                    }
                };
    }
    final class SliderPageListener  implements Slider.PageChangeListener {
		@Override
		public final void onPageSelected(int position) {
			currentPage= position;
			pageOffset = 0;
			selectedIndex = position;
			updateTabStyles();
			if (pageChangeListener != null) {
				pageChangeListener.onPageSelected(position);
			}
			invalidate();
		}

		@Override
		public final void onPageScrolled(int position, float positionOffset) {
			currentPage = position;
			pageOffset = positionOffset;
			// A negative offset means the Slider is between position - 1 and position, so it is
			// rewritten as position - 1 plus a positive fraction; e.g. (3, -0.25) becomes (2,
			// 0.75), the form onDraw interpolates.
			if (positionOffset < 0.0F && position > 0) {
				positionOffset += 1.0F;
				--position;
				currentPage = position;
				pageOffset = positionOffset;
			}
			if (position >= 0) {
				int offsetPixels;
				if (tabContainer.getChildAt(position) != null) {
					// The offset as a share of the tab's own width, e.g. 0.5 over a 120-pixel tab
					// is 60, so the strip follows the page partway toward the next tab.
					offsetPixels = (int) (positionOffset * (float) tabContainer.getChildAt(position).getWidth());

					// 滚动使选中标签居中
					if (titleCount != 0) {
						View selectedChild = tabContainer.getChildAt(position);
						int x = selectedChild.getLeft() + offsetPixels;
						// The centring shift is skipped only at the very start, the first tab with
						// no offset, which keeps the strip at the left edge.
						if (position > 0 || offsetPixels > 0) {
							x -= centerOffset;
						}

						if (x != lastScrollX) {
							lastScrollX = x;
							scrollTo(lastScrollX, 0);
						}
					}
					invalidate();
				}
			}
		}
	}
}
