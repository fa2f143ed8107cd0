/*
 * Mutable pair of integer width and height in public fields.
 */
package com.obvetro.widget.excel;

/**
 * 表格的尺寸
 */
public final class CellSize {
    public int width, height;

    public CellSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
