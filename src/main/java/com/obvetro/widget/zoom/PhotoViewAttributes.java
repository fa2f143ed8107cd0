package com.obvetro.widget.zoom;

/**
 * Attributes of {@link PhotoView}.
 */
public final class PhotoViewAttributes {

    /**
     * How PhotoView fits its image before any zoom. FIT_WIDTH fills the width and starts at the
     * top, CENTER_INSIDE shows the whole image centred without enlarging it.
     */
    public enum ScaleType {
        FIT_WIDTH,
        CENTER_INSIDE
    }

    private PhotoViewAttributes() {
    }
}
