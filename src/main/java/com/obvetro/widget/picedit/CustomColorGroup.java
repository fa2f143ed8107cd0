/*
 * ColorGroup that fills itself with ColorRadio swatches while being constructed. It adds an
 * optional transparent swatch first, then the shared palette's colours or a built-in list, each
 * 18dp square with 6dp margins on every side. It then checks the first listed colour. Swatches are
 * added only when the group is inflated with attributes; a group built with null attributes stays
 * empty.
 */
package com.obvetro.widget.picedit;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.obvetro.util.DeviceUtils;
import com.lz.qscanner.R;

public class CustomColorGroup extends ColorGroup {

	public CustomColorGroup(Context context) {
		this(context, null);
	}

	public CustomColorGroup(Context context, AttributeSet attrs) {
		super(context, attrs);

		// The one-argument constructor passes null here, so a group made in code gets no swatches.
		if (attrs == null) {
			return;

		} else {
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomColorGroup);
			boolean hasTransparent = a.getBoolean(R.styleable.CustomColorGroup_hasTransparent, false);
			a.recycle();

			int size = DeviceUtils.contextDpToPx(context, 18);
			int margin = DeviceUtils.contextDpToPx(context, 6);

			if (hasTransparent) {
				addColorRadio(size, margin, Color.TRANSPARENT);
			}

			ColorPalette palette = ColorPalette.getInstance();
			Context paletteContext = getContext();
			int[] colors;
			if (palette.colors == null) {
				// no configured palette: fall back to the built-in colors
				paletteContext.getResources();
				colors = new int[] { -1, -13948117, -44719, -14614579, -13312, -10057729, -7667457 };
			} else {
				colors = palette.colors;
			}
			for (int color : colors) {
				addColorRadio(size, margin, color);
			}

			// This checks the first palette or built-in colour, not the transparent swatch. The
			// colours array must hold at least one entry because colors[0] is read.
			setCheckColor(colors[0]);
		}
	}

	private void addColorRadio(int size, int margin, int color) {
		ColorRadio btn = new ColorRadio(getContext());
		btn.setColor(color);
		btn.setClickable(true);
		// RadioGroup extends LinearLayout, so LinearLayout margins apply to each swatch.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
		params.leftMargin = margin;
		params.rightMargin = margin;
		params.topMargin = margin;
		params.bottomMargin = margin;
		this.addView(btn, params);
	}

}
