package com.lz.qscanner.ui;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The JNI demo screen draws the app icon through native-lib's gray(): luma in every channel, alpha kept. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityGrayTest {
    @Test
    public void grayGivesEqualChannelsAndKeepsAlpha() {
        int[] argb = {0xFFFF0000, 0x8000FF00, 0xFF0000FF, 0xFF808080};
        int[] gray = new MainActivity().gray(argb, 2, 2);
        assertArrayEquals(new int[]{0xFF4C4C4C, 0x80969696, 0xFF1D1D1D, 0xFF808080}, gray);
    }
}
