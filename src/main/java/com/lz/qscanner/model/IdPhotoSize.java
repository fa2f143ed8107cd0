/*
 * Maps an ID photo size type to a printed size label and to icon and title resources.
 */
package com.lz.qscanner.model;

import com.lz.qscanner.R;

public final class IdPhotoSize {
    // 1寸，2寸，
    public IdPhotoSize(int sizeType) {
        this.sizeType = sizeType;
        // Labels are width*height in millimetres; for example, type 1 gives "35*49mm". A type
        // outside 0 to 2 leaves the label null and both resource ids at 0.
        if (sizeType == 0) {
            this.sizeLabel = "25*35mm";
            this.iconRes = R.drawable.selectsize_one_cun;
            this.titleRes = R.string.selectsize_menu_one;
        } else if (sizeType == 1) {
            this.sizeLabel = "35*49mm";
            this.iconRes = R.drawable.selectsize_two_cun;
            this.titleRes = R.string.selectsize_menu_two;
        } else if (sizeType == 2) {
            this.sizeLabel = "26*32mm";
            this.iconRes = R.drawable.selectsize_shenfenzheng;
            this.titleRes = R.string.selectsize_menu_idphoto;
        }
    }

    public int sizeType; // 0:1寸，1:2寸，2:身份证
    public String sizeLabel; // 尺寸标签
    public int iconRes;
    public int titleRes;
}
