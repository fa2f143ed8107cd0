package com.obvetro.widget.picedit;

import android.graphics.Path;

/**
 * One doodle or mosaic stroke, in the picture's pixels.
 */
public class EditItem {
    public EditMode mode;
    public Path path;
    public int color;
    public float width;

    public EditItem(EditMode mode, Path path, int color, float width) {
        this.mode = mode;
        this.path = path;
        this.color = color;
        this.width = width;
    }
}
