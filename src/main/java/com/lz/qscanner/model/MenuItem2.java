/*
 * Base menu entry with icon and title resource ids; subclasses override both getters.
 */
package com.lz.qscanner.model;

import java.io.Serializable;

public class MenuItem2 implements Serializable {
    private int iconRes;
    private int titleRes;

    public int getTitleRes() {
        return titleRes;
    }

    public int getIconRes() {
        return iconRes;
    }
}
