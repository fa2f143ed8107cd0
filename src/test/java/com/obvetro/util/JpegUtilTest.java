/*
 * Checks JpegUtil.native_Compress end to end: a bitmap is written to a temporary file, then read
 * back as bytes, by Android's decoder for its bounds and by ImageIO for its pixels. A second test
 * compares the sizes of the files written for one bitmap at two quality settings.
 */
package com.obvetro.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Pages are saved through JpegUtil.native_Compress (libjpeg-qy): a JPEG of the bitmap at the asked quality. */
@RunWith(RobolectricTestRunner.class)
public class JpegUtilTest {
    @Test
    public void writesAJpegOfTheBitmapsSizeAndColours() throws Exception {
        Bitmap bmp = Bitmap.createBitmap(150, 90, Bitmap.Config.ARGB_8888);
        // Rows 0 to 44 stay red and rows 45 to 89 are painted blue, so one file holds two flat
        // colours split across the middle.
        bmp.eraseColor(Color.rgb(200, 40, 30));
        for (int y = 45; y < 90; y++) {
            for (int x = 0; x < 150; x++) {
                bmp.setPixel(x, y, Color.rgb(20, 60, 220));
            }
        }
        File out = new File(Files.createTempDirectory("jpeg").toFile(), "page.jpg");

        JpegUtil.native_Compress(bmp, 90, out.getAbsolutePath());

        byte[] bytes = Files.readAllBytes(out.toPath());
        assertTrue(bytes.length > 100);
        // 0xFF 0xD8 is the JPEG start-of-image marker; the masks undo Java's signed bytes.
        assertEquals(0xFF, bytes[0] & 0xFF);
        assertEquals(0xD8, bytes[1] & 0xFF);

        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // Only the header is parsed here, filling outWidth and outHeight without decoding pixels.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
        assertEquals(150, bounds.outWidth);
        assertEquals(90, bounds.outHeight);

        BufferedImage decoded = ImageIO.read(out);
        assertEquals(150, decoded.getWidth());
        assertEquals(90, decoded.getHeight());
        // The sample rows sit well inside each half, away from row 45 where JPEG blocks blend the
        // colours; 0xC8281E is rgb(200, 40, 30) and 0x143CDC is rgb(20, 60, 220).
        assertNear(0xC8281E, decoded.getRGB(75, 20));
        assertNear(0x143CDC, decoded.getRGB(75, 70));
    }

    @Test
    public void lowerQualityWritesASmallerFile() throws Exception {
        Bitmap bmp = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 200; y++) {
            for (int x = 0; x < 200; x++) {
                // Each channel wraps at 255 at a different rate, giving fine detail that
                // compresses worse at high quality than a flat fill would.
                bmp.setPixel(x, y, Color.rgb((x * 7) & 255, (y * 5) & 255, ((x + y) * 3) & 255));
            }
        }
        File dir = Files.createTempDirectory("jpeg").toFile();
        File high = new File(dir, "q100.jpg");
        File low = new File(dir, "q20.jpg");
        JpegUtil.native_Compress(bmp, 100, high.getAbsolutePath());
        JpegUtil.native_Compress(bmp, 20, low.getAbsolutePath());
        assertTrue(low.length() > 0);
        assertTrue(low.length() < high.length());
    }

    private static void assertNear(int rgb, int actual) {
        // Shifts 0, 8 and 16 pick blue, green and red from the packed ints; alpha is not compared,
        // and each channel may differ by up to 12.
        for (int shift = 0; shift <= 16; shift += 8) {
            int want = (rgb >> shift) & 0xFF;
            int got = (actual >> shift) & 0xFF;
            assertTrue("channel " + shift + ": " + got + " vs " + want, Math.abs(got - want) <= 12);
        }
    }
}
