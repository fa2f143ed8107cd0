package com.obvetro.widget.picedit;

import android.graphics.Color;

/**
 * Colours of the picture editor: the swatches (null: CustomColorGroup uses its built-in ones),
 * the pen colour a doodle starts with and the colour new text starts with.
 */
public final class ColorPalette {
    private static final ColorPalette INSTANCE = new ColorPalette();

    public int[] colors;
    private final int selectedColor = 0xFFFF5151;     // 红色，内置色板的第三个
    private final int textColor = Color.WHITE;

    private ColorPalette() {
    }

    public static ColorPalette getInstance() {
        return INSTANCE;
    }

    public int getSelectedColor() {
        return selectedColor;
    }

    public int getTextColor() {
        return textColor;
    }
}
