/*
 * Tests MainActivity with Robolectric, first gray() alone on a 2×2 pixel array, then the whole
 * screen built with buildActivity().setup(). Each button click is checked through the intent
 * shadowOf(...).getNextStartedActivity() returns, and the last intent builds ResultActivity to
 * check its list of files from the process cache folder.
 */
package com.lz.qscanner.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lz.qscanner.R;
import com.obvetro.util.FileUtil;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/** The JNI demo screen draws the app icon through native-lib's gray(): luma in every channel, alpha kept. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityGrayTest {
    @Test
    public void grayGivesEqualChannelsAndKeepsAlpha() {
        // Opaque red, half-alpha green, opaque blue and mid gray, read as a 2×2 image.
        int[] argb = {0xFFFF0000, 0x8000FF00, 0xFF0000FF, 0xFF808080};
        int[] gray = new MainActivity().gray(argb, 2, 2);
        // Expected values match BT.601 luma weights: red 255×0.299 gives 76 (0x4C), green
        // 255×0.587 gives 150 (0x96), blue 255×0.114 gives 29 (0x1D), gray 0x80 stays 0x80, and
        // green's 0x80 alpha is kept.
        assertArrayEquals(new int[]{0xFF4C4C4C, 0x80969696, 0xFF1D1D1D, 0xFF808080}, gray);
    }

    /** Started by explicit intent: the gray icon, the image picker asked for, the camera, and the list of processed images. */
    @Test
    public void theDemoShowsTheGrayIconPicksAnImageOpensTheCameraAndListsResults() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainActivity demo = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();

        Bitmap icon = ((BitmapDrawable) ((ImageView) demo.findViewById(R.id.img2)).getDrawable()).getBitmap();
        // Only the centre pixel of the displayed icon is sampled.
        int centre = icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 2);
        // drawn as RGB_565: equal channels up to its 5/6-bit steps
        assertEquals((centre >> 16) & 0xFF, (centre >> 8) & 0xFF, 8);
        assertEquals((centre >> 8) & 0xFF, centre & 0xFF, 8);

        demo.findViewById(R.id.btn_select).performClick();
        Intent pick = shadowOf(demo).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());

        demo.findViewById(R.id.btn_camera).performClick();
        assertEquals(CameraActivity.class.getName(), shadowOf(demo).getNextStartedActivity().getComponent().getClassName());

        // Two 40×60 PNGs written to the process cache folder are what the result list must show.
        for (String name : new String[]{"a.png", "b.png"}) {
            try (FileOutputStream out = new FileOutputStream(new File(FileUtil.getAppCacheDir("process"), name))) {
                Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        demo.findViewById(R.id.btn_showResult).performClick();
        Intent show = shadowOf(demo).getNextStartedActivity();
        ResultActivity result = Robolectric.buildActivity(ResultActivity.class, show).setup().get();
        ListView list = result.findViewById(R.id.lv);
        assertEquals(2, list.getAdapter().getCount());
        // Each row's tv shows only the file name of the path the adapter holds at that position.
        TextView name = list.getAdapter().getView(0, null, list).findViewById(R.id.tv);
        assertEquals(new File((String) list.getAdapter().getItem(0)).getName(), name.getText().toString());
    }
}
