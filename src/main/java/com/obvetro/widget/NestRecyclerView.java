/*
 * Measures its height with an almost unbounded AT_MOST limit, so the list grows to fit all of its
 * items instead of scrolling within its parent.
 */
package com.obvetro.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

public class NestRecyclerView extends RecyclerView {

	public NestRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void onMeasure(int widthSpec, int heightSpec) {
		// The value is shifted right by 2 because MeasureSpec keeps the mode in the top two bits,
		// so a larger size would overflow into the mode.
		super.onMeasure(widthSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
	}

}
