/*
 * Drives OCVUtil through its native handle on a drawn photo: createOCVUtil returns a pointer that
 * each test passes to the native calls and frees with cleanOCVUtil before asserting. Mats travel
 * as nativeObj addresses, so results land in Mats the test allocated. The tests cover corner
 * finding at two orientations and on a blank frame, cutRect followed by transformTs, and
 * filterByIndex, whose indexes 0 to 4 are checked as original, enhance, lighten, gray and black
 * and white.
 */
package com.obvetro.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;
import org.robolectric.RobolectricTestRunner;

/**
 * The document jobs rest on native-lib's OCVUtil, called the way ScanImageUtil and the camera's
 * CornerDetectThread call it: corners of a page, the crop and perspective warp, and the filters.
 */
@RunWith(RobolectricTestRunner.class)
public class OCVUtilTest {
    static {
        // as ScanImageUtil does: OpenCV's own JNI library before native-lib
        System.loadLibrary("opencv_java4");
    }

    // top-left, bottom-left, bottom-right, top-right: the order the app's crop views use
    private static final double[][] PAGE = {{180, 120}, {110, 700}, {560, 760}, {640, 170}};

    /** A light page with dark text lines, turned a little, on a darker table; RGBA like Utils.bitmapToMat. */
    private static Mat photo() {
        // 900 rows by 800 columns, four channels in RGBA order, filled with the darker table
        // colour.
        Mat m = new Mat(900, 800, CvType.CV_8UC4, new Scalar(90, 75, 60, 255));
        Point[] p = new Point[4];
        for (int i = 0; i < 4; i++) {
            p[i] = new Point(PAGE[i][0], PAGE[i][1]);
        }
        Imgproc.fillConvexPoly(m, new MatOfPoint(p), new Scalar(236, 232, 226, 255));
        // Eleven lines at k/13 of the way down both side edges, each from 15% to 80% across and 4
        // px thick, so the page's rim stays plain paper.
        for (int k = 1; k < 12; k++) {
            double t = k / 13.0;
            Point left = lerp(p[0], p[1], t);
            Point right = lerp(p[3], p[2], t);
            Imgproc.line(m, lerp(left, right, 0.15), lerp(left, right, 0.8), new Scalar(25, 25, 30, 255), 4);
        }
        return m;
    }

    private static Point lerp(Point a, Point b, double t) {
        // t = 0 gives a and t = 1 gives b; a = (180,120), b = (110,700), t = 0.5 gives (145,410).
        return new Point(a.x + (b.x - a.x) * t, a.y + (b.y - a.y) * t);
    }

    @Test
    public void findsThePagesFourCornersInOrder() {
        OCVUtil ocvutil = new OCVUtil();
        long ptr = ocvutil.createOCVUtil();
        // With orientation 0 the corners come back in the photo's own pixel frame, as an Object[]
        // of double[] {x, y}, checked within 6 px in PAGE's order.
        Object[] corners = ocvutil.getTransformedImageArray(photo().nativeObj, false, 0, ptr);
        ocvutil.cleanOCVUtil(ptr);

        assertNotNull(corners);
        assertEquals(4, corners.length);
        for (int i = 0; i < 4; i++) {
            double[] c = (double[]) corners[i];
            assertEquals("x of corner " + i, PAGE[i][0], c[0], 6);
            assertEquals("y of corner " + i, PAGE[i][1], c[1], 6);
        }
    }

    @Test
    public void cameraCornersComeInTheTurnedPreviewFrame() {
        // CornerDetectThread passes displayOrientation; 90 turns the 800x900 frame into 900x800.
        OCVUtil ocvutil = new OCVUtil();
        long ptr = ocvutil.createOCVUtil();
        Object[] corners = ocvutil.getTransformedImageArray(photo().nativeObj, false, 90, ptr);
        ocvutil.cleanOCVUtil(ptr);

        assertNotNull(corners);
        assertEquals(4, corners.length);
        // the page's top-left (180,120) is now at the top-right: (900 - 120, 180)
        double[] topRight = (double[]) corners[3];
        assertEquals(780, topRight[0], 6);
        assertEquals(180, topRight[1], 6);
        // and its bottom-left (110,700) is now the top-left: (900 - 700, 110)
        double[] topLeft = (double[]) corners[0];
        // Slot 0 is still the top-left of the turned frame, so which page corner fills it changes
        // with the turn.
        assertEquals(200, topLeft[0], 6);
        assertEquals(110, topLeft[1], 6);
    }

    @Test
    public void noPageNoCorners() {
        OCVUtil ocvutil = new OCVUtil();
        long ptr = ocvutil.createOCVUtil();
        Mat plain = new Mat(300, 300, CvType.CV_8UC4, new Scalar(120, 120, 120, 255));
        Object[] corners = ocvutil.getTransformedImageArray(plain.nativeObj, false, 0, ptr);
        ocvutil.cleanOCVUtil(ptr);
        // A flat grey frame has no edges; null or any count other than four both count as no page.
        assertTrue(corners == null || corners.length != 4);
    }

    @Test
    public void cropAndWarpLeavesTheUprightPageOnly() {
        double[][] corners = PAGE;
        Mat origin = photo();
        // as ScanImageUtil.cropAndWarp
        OCVUtil ocvutil = new OCVUtil();
        long ptr = ocvutil.createOCVUtil();
        Mat cropped = new Mat();
        ocvutil.cutRect(ptr, cropped.nativeObj, origin.nativeObj, corners);
        Mat transformed = new Mat();
        ocvutil.transformTs(ptr, transformed.nativeObj, cropped.nativeObj, corners);
        ocvutil.cleanOCVUtil(ptr);

        // the crop is the corners' bounding box
        assertEquals(531, cropped.width(), 2);
        assertEquals(641, cropped.height(), 2);
        // width = the longer of the top and bottom edges, height = the longer side edge
        assertEquals(Math.hypot(460, 50), transformed.width(), 2);
        assertEquals(Math.hypot(80, 590), transformed.height(), 2);
        assertEquals(4, transformed.channels());
        // no dark table left along the edges: the page's paper runs to the border
        int w = transformed.width(), h = transformed.height();
        // Points 3 or 4 px in from each edge's midpoint: the lines neither reach the sides nor
        // come that near the top or bottom, so paper (red 236) should be there, where table would
        // read 90.
        for (int[] at : new int[][]{{3, h / 2}, {w - 4, h / 2}, {w / 2, 3}, {w / 2, h - 4}}) {
            double[] px = transformed.get(at[1], at[0]);
            assertTrue("paper at " + at[0] + "," + at[1] + ": " + px[0], px[0] > 200);
        }
    }

    private static Mat filtered(int index) {
        // Rows 300-500 and columns 250-450 lie inside the page and cross several text lines; clone
        // gives the filter a 200x200 Mat of its own rather than a view into the whole photo.
        Mat page = photo().submat(300, 500, 250, 450).clone();
        OCVUtil ocvutil = new OCVUtil();
        long ptr = ocvutil.createOCVUtil();
        // source and destination are the same Mat, as ScanImageUtil.applyFilter passes them
        ocvutil.filterByIndex(ptr, page.nativeObj, page.nativeObj, index, false);
        ocvutil.cleanOCVUtil(ptr);
        return page;
    }

    @Test
    public void originalLeavesThePixels() {
        Mat page = photo().submat(300, 500, 250, 450).clone();
        Mat same = filtered(0);
        Mat diff = new Mat();
        Core.absdiff(page, same, diff);
        // Only the RGB sums are added, so alpha is not compared; zero means every colour byte is
        // unchanged.
        assertEquals(0, Core.sumElems(diff).val[0] + Core.sumElems(diff).val[1] + Core.sumElems(diff).val[2], 0);
    }

    @Test
    public void grayIsTheLumaOfTheRgbaPixels() {
        // a red and a blue half, RGBA as from Utils.bitmapToMat
        Mat gray = new Mat(10, 20, CvType.CV_8UC4, new Scalar(170, 0, 0, 255));
        gray.submat(0, 10, 10, 20).setTo(new Scalar(0, 0, 170, 255));
        OCVUtil ocvutil = new OCVUtil();
        long ptr = ocvutil.createOCVUtil();
        ocvutil.filterByIndex(ptr, gray.nativeObj, gray.nativeObj, 3, false);
        ocvutil.cleanOCVUtil(ptr);
        assertEquals(CvType.CV_8UC4, gray.type());
        for (int x = 0; x < 20; x++) {
            double[] px = gray.get(5, x);
            // Luma weights: 0.299 × 170 ≈ 50.8 on the red half and 0.114 × 170 ≈ 19.4 on the blue
            // half; reading the Mat as BGR would swap the halves and fail.
            assertEquals("x " + x, x < 10 ? 0.299 * 170 : 0.114 * 170, px[0], 1);
            assertEquals(px[0], px[1], 0);
            assertEquals(px[1], px[2], 0);
            assertEquals(255, px[3], 0);
        }
    }

    @Test
    public void blackAndWhiteLeavesOnlyBlackAndWhite() {
        Mat bw = filtered(4);
        int black = 0, white = 0;
        for (int y = 0; y < bw.rows(); y++) {
            for (int x = 0; x < bw.cols(); x++) {
                double v = bw.get(y, x)[0];
                assertTrue("value " + v, v == 0 || v == 255);
                if (v == 0) black++; else white++;
            }
        }
        assertTrue(black > 0);
        // The text lines give some black, and the paper covering most of the region gives more
        // white.
        assertTrue(white > black);
    }

    @Test
    public void lightenRaisesTheBrightness() {
        // photo() draws the same image each call, so this mean matches the input filtered(2)
        // starts from.
        Scalar before = Core.mean(photo().submat(300, 500, 250, 450));
        Scalar after = Core.mean(filtered(2));
        for (int c = 0; c < 3; c++) {
            assertTrue(after.val[c] > before.val[c]);
        }
    }

    @Test
    public void enhanceWhitensThePaperAndKeepsTheText() {
        Mat before = photo().submat(300, 500, 250, 450);
        Mat enhanced = filtered(1);
        Scalar paperBefore = Core.mean(before, paperMask(before));
        // The mask comes from the unfiltered region and is applied to both, which holds since the
        // filter keeps the size; only channel 0 is compared.
        Scalar paperAfter = Core.mean(enhanced, paperMask(before));
        assertTrue(paperAfter.val[0] > paperBefore.val[0]);
        assertTrue(paperAfter.val[0] >= 250);
        Mat textMask = new Mat();
        Core.bitwise_not(paperMask(before), textMask);
        // The inverted mask selects the dark text lines, whose mean must stay below 100 after
        // enhancing.
        assertTrue(Core.mean(enhanced, textMask).val[0] < 100);
    }

    private static Mat paperMask(Mat page) {
        Mat gray = new Mat();
        Imgproc.cvtColor(page, gray, Imgproc.COLOR_RGBA2GRAY);
        Mat mask = new Mat();
        // Gray above 128 becomes 255 and the rest 0: paper grays to about 232 and the lines to
        // about 25, so the mask marks paper.
        Imgproc.threshold(gray, mask, 128, 255, Imgproc.THRESH_BINARY);
        return mask;
    }
}
