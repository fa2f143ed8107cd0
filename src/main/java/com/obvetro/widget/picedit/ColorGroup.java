/*
 * RadioGroup whose children are ColorRadio swatches, so the selection can be read and set as a
 * colour value instead of a view id.
 */
package com.obvetro.widget.picedit;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.RadioGroup;

public class ColorGroup extends RadioGroup {

	public ColorGroup(Context context) {
		super(context);
	}

	public ColorGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public int getCheckColor() {
		// With nothing checked the id is -1, findViewById finds nothing, and the method returns
		// white.
		ColorRadio btn = (ColorRadio) findViewById(getCheckedRadioButtonId());
		return btn != null ? btn.getColor() : Color.WHITE;
	}

	public void setCheckColor(int color) {

		int count = getChildCount();
		// Every child must be a ColorRadio because each one is cast. The first child with an equal
		// colour wins; with no match, the selection is left unchanged.
		for (int i = 0; i < count; i++) {
			ColorRadio btn = (ColorRadio) getChildAt(i);
			if (btn.getColor() == color) {
				btn.setChecked(true);
				return;
			}
		}
	}

}
