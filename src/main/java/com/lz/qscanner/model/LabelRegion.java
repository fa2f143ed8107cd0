/*
 * Serializable text string with a top and left position stored as floats.
 */
package com.lz.qscanner.model;

import java.io.Serializable;

public final class LabelRegion implements Serializable {
    private static final long serialVersionUID = 1L;
    public String text;
    public float top;
    public float left;
}
