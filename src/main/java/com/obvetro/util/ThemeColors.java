/*
 * Picks the theme colour from the colors array by the index saved in AppPrefs, and rescales a
 * colour's alpha.
 */
package com.obvetro.util;

import android.graphics.Color;

import com.lz.qscanner.R;
import com.lz.qscanner.ui.MyApplication;

final public class ThemeColors {
    public static int getThemeColor() {
        int[] themeColors = MyApplication.getInstance().getResources().getIntArray(R.array.colors);
        int themePosition = AppPrefs.getInstance().getInt("KEY_INT_THEME_COLOR_INDEX");

        int themeColor;
        // An index outside the array, such as a negative one, falls back to a fixed default
        // colour.
        if(themePosition >= 0 && themePosition <= themeColors.length - 1) {
            themeColor = themeColors[themePosition];
        } else {
            themeColor = 0xFF1C7959;
        }
        return themeColor;
    }

    public static int withAlpha(int color,float alpha) {
        //去除透明度，获得RGB的值
        int red = Color.red(color) > 255 ? 255 : Color.red(color);
        int green = Color.green(color) > 255 ? 255 : Color.green(color);
        int blue = Color.blue(color) > 255 ? 255 : Color.blue(color);

        int oldAlpha = Color.alpha(color);
        // The existing alpha is multiplied, not replaced: alpha 255 with factor 0.5 gives 127,
        // capped at 255 for factors above 1.
        int newAlpha = (int) (oldAlpha * alpha);
        newAlpha = newAlpha > 255 ? 255 : newAlpha;
        return Color.argb(newAlpha,red,green,blue);
    }
}
