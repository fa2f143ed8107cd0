package com.obvetro.widget.picedit;

/**
 * Text of a sticker, its colour, and whether that colour fills a box behind the text.
 */
public class TextItem {
    public String text;
    public int color;
    public boolean hasBackground;

    public TextItem(String text, int color, boolean hasBackground) {
        this.text = text;
        this.color = color;
        this.hasBackground = hasBackground;
    }
}
