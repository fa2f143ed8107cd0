/*
 * A selectable image filter made of an int type and the localized name that the constructor looks
 * up for it.
 */
package com.lz.qscanner.model;

import com.lz.qscanner.R;
import com.lz.qscanner.ui.MyApplication;

import java.io.Serializable;

public final class FilterItem implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Types 0 to 4 get a name from string resources through the application instance. Any other
     * type is still stored, but its name stays null.
     */
    public FilterItem(int type) {
        if (type == 0) {
            this.name = MyApplication.getInstance().getString(R.string.filter_origin);
        } else if (type == 1) {
            this.name = MyApplication.getInstance().getString(R.string.filter_strengthen);
        } else if (type == 2) {
            this.name = MyApplication.getInstance().getString(R.string.filter_lighten);
        } else if (type == 3) {
            this.name = MyApplication.getInstance().getString(R.string.filter_gray);
        } else if (type == 4) {
            this.name = MyApplication.getInstance().getString(R.string.filter_black);
        }
        this.type = type;
    }

    public int type; // 滤镜类型
    public String name; // 滤镜名
}
