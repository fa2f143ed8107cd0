package com.obvetro.widget.picedit;

/**
 * What a finger on {@link PictureEditView} does: nothing, draw a doodle, or paint mosaic.
 */
public enum EditMode {
    NONE,
    DOODLE,
    MOSAIC
}
