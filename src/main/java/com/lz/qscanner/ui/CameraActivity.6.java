package com.lz.qscanner.ui;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.obvetro.util.AppPrefs;
import com.obvetro.util.DeviceUtils;
import com.obvetro.util.Logger;
import com.obvetro.util.OCVUtil;
import com.obvetro.util.StringUtils;
import com.obvetro.widget.cutmask.CutMask;
import com.obvetro.widget.cutmask.PointsEvaluator;
import com.obvetro.widget.slider.PagerSlider;
import com.lz.qscanner.R;
import java.util.ArrayList;
import java.util.List;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.imgproc.Imgproc;

public class CameraActivity extends BaseActivity implements View.OnClickListener {
    private org.opencv.core.Mat colorMat;

    private RelativeLayout rootLayout;

    private PagerSlider sliderList;

    LinearLayout filterPanel;

    private RecyclerView filterList;

    private long lastCaptureTime = 0;

    private boolean isPreviewing = false;

    private CutMask cutMask;


    /**
     * namespaced by the class name.
     */
    public static final String ACTION_REFRESH = CameraActivity.class.getName() + ".ACTION_REFRESH";


    private TextView hintText;
    private LinearLayout hintLayout;

    private CategoryAdapter cardAdapter;

    private CategoryAdapter cardSelect8;

    private CategoryAdapter cardSelect9;


    private boolean canCapture = true;
    private Camera.PictureCallback pictureCallback;

    private Camera camera;
    private SurfaceView previewSurface;

    private int displayOrientation;

    private ScaleAnimation shutterAnimation;
    private ImageView shutterButton;
    ImageView moreSetButton;
    ImageView filterButton;


    private int frameWidth;
    private int previewHeight2;
    private int previewFormat;
	private Object[] cameraData;

    /**
     * holds the last detected corner sets for the automatic snapshot. Each entry is an Object[] of
     * double[] {x, y} points, or null.
     */
    private List<Object[]> cornerHistory = new ArrayList<>();

    final class ImportThread extends Thread {
        private List<String> paths;
        private boolean keepPreview;

        public ImportThread(List<String> paths) {
            super();
            this.paths = paths;

            // remembers whether the mask was showing before hiding it for the import.
            keepPreview = cutMask.getVisibility() == View.VISIBLE;
            cutMask.setVisibility(View.GONE);
        }
    }


    final class CornerDetectThread extends Thread {
        private Mat frameMat;

        private CornerDetectThread(byte[] data) {
            // rows are previewHeight2 plus half of it because a 4:2:0 frame stores a full-size
            // luma plane followed by the chroma. A previewHeight2 of 720 gives 1080 rows of
            // single-byte pixels, so data must hold width × height × 3/2 bytes.
            frameMat = new Mat(previewHeight2 + (previewHeight2 / 2), frameWidth, CvType.CV_8UC1);
            frameMat.put(0, 0, data);
        }

        @Override
        public void run() {
            super.run();

            // the whole detection pass holds the cutMask lock, and the UI update locks the same
            // object, so mask changes and detection do not interleave.
            synchronized (cutMask) {

                // stays true for the whole pass and is reset only when run returns.
                isPreviewing = true;

                final long currentTime = System.currentTimeMillis();
                // frames within 500 ms of the last accepted detection are skipped, with no wait.
                // lastCaptureTime only moves when a full four-corner result reaches the mask, so
                // every frame without a document is processed.
                if (currentTime - lastCaptureTime > 500L) {
                    try {
                        // colorMat stays empty when previewFormat is neither NV21 nor YV12.
                        colorMat = new Mat();
                        // the last argument is the number of output channels
                        if (previewFormat == ImageFormat.NV21) {
                            Imgproc.cvtColor(frameMat, colorMat, 97, 4);
                        } else if (previewFormat == ImageFormat.YV12) {
                            Imgproc.cvtColor(frameMat, colorMat, 101, 4);
                        }
                        OCVUtil ocvUtil = new OCVUtil();
                        final long ocvUtilAddr = ocvUtil.createOCVUtil();
                        final Object[] nowCorner = ocvUtil.getTransformedImageArray(
                                colorMat.nativeObj, false, displayOrientation, ocvUtilAddr);

                        // ratio from preview pixels to mask pixels, taken against previewHeight2;
                        // a 1080 px wide mask over a 720 high preview gives 1.5.
                        final double scaleRatio = cutMask.getWidth() * 1f / previewHeight2;
                        if (AppPrefs.getInstance().getBoolean("KEY_BOL_SNAPSHOT_AUTO")) {
                            boolean canShot = true;

                            // sliding window of the three latest results. The oldest is dropped
                            // before adding, so the size never exceeds 3.
                            if (cornerHistory.size() == 3) {
                                cornerHistory.remove(0);
                            }

                            cornerHistory.add(nowCorner);

                            // there are fewer than three results yet, so no shot is taken on this
                            // frame.
                            if (cornerHistory.size() < 3) {
                                canShot = false;
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (hintLayout.getVisibility() != View.VISIBLE) {
                                            hintLayout.setVisibility(View.VISIBLE);
                                        }
                                        hintText.setText(R.string.camera_searching_doc);
                                    }
                                });
                            }

                            if (canShot) {
                                exitLoop:
                                for (int i = 0; i < 2; i++) {
                                    if (cornerHistory.get(i) == null ||
                                            cornerHistory.get(i).length != 4 ||
                                            cornerHistory.get(i + 1) == null ||
                                            cornerHistory.get(i + 1).length != 4) {
                                        canShot = false;

                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (hintLayout.getVisibility() != View.VISIBLE) {
                                                    hintLayout.setVisibility(View.VISIBLE);
                                                }
                                                hintText.setText(R.string.camera_facing_to_doc);
                                            }
                                        });

                                        break exitLoop;
                                    }

                                    Object[] curHistoryCorner = cornerHistory.get(i);

                                    // sums the edges 0→1→2→3→0, so the four corners are taken in
                                    // order around the outline.
                                    double corDis = Math.sqrt(Math.pow(((double[]) curHistoryCorner[0])[0] - ((double[]) curHistoryCorner[1])[0], 2) +
                                            Math.pow(((double[]) curHistoryCorner[0])[1] - ((double[]) curHistoryCorner[1])[1], 2)) +

                                            Math.sqrt(Math.pow(((double[]) curHistoryCorner[1])[0] - ((double[]) curHistoryCorner[2])[0], 2) +
                                                    Math.pow(((double[]) curHistoryCorner[1])[1] - ((double[]) curHistoryCorner[2])[1], 2)) +

                                            Math.sqrt(Math.pow(((double[]) curHistoryCorner[2])[0] - ((double[]) curHistoryCorner[3])[0], 2) +
                                                    Math.pow(((double[]) curHistoryCorner[2])[1] - ((double[]) curHistoryCorner[3])[1], 2)) +

                                            Math.sqrt(Math.pow(((double[]) curHistoryCorner[3])[0] - ((double[]) curHistoryCorner[0])[0], 2) +
                                                    Math.pow(((double[]) curHistoryCorner[3])[1] - ((double[]) curHistoryCorner[0])[1], 2));

                                    // this gives the mean side length of the quad.
                                    corDis /= 4;

                                    for (int index = 0; index < 4; index++) {
                                        if (cornerHistory.get(i)[index] == null ||
                                                cornerHistory.get(i + 1)[index] == null) {
                                            canShot = false;

                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (hintLayout.getVisibility() != View.VISIBLE) {
                                                        hintLayout.setVisibility(View.VISIBLE);
                                                    }
                                                    hintText.setText(R.string.camera_facing_to_doc);
                                                }
                                            });

                                            // this break leaves only the corner loop. The next
                                            // pair is still checked and may post its own hint.
                                            break;
                                        }

                                        double[] corner = (double[]) cornerHistory.get(i)[index];
                                        double[] nextCorner = (double[]) cornerHistory.get(i + 1)[index];
                                        double dis = Math.sqrt(Math.pow(corner[0] - nextCorner[0], 2) +
                                                Math.pow(corner[1] - nextCorner[1], 2));
                                        // each corner may move at most a fortieth of the mean side
                                        // between consecutive results; sides averaging 400 px
                                        // allow 10 px.
                                        if (dis > corDis / 40) {
                                            canShot = false;

                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (hintLayout.getVisibility() != View.VISIBLE) {
                                                        hintLayout.setVisibility(View.VISIBLE);
                                                    }
                                                    hintText.setText(R.string.camera_not_moving);
                                                }
                                            });

                                            break;
                                        }
                                    }
                                }
                            }

                            if (canShot &&
                                    shutterButton.isEnabled()) {
                                // clearing the history means the next automatic shot needs three
                                // fresh steady results.
                                cornerHistory.clear();

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        shutterButton.startAnimation(shutterAnimation);

                                        // open panels are toggled through their buttons' click
                                        // handling before the shot.
                                        if (filterPanel.getVisibility() == View.VISIBLE) {
                                            moreSetButton.performClick();
                                        }

                                        if (filterList.getVisibility() == View.VISIBLE) {
                                            filterButton.performClick();
                                        }
                                        if (hintLayout.getVisibility() != View.VISIBLE) {
                                            hintLayout.setVisibility(View.VISIBLE);
                                        }
                                        hintText.setText(R.string.camera_taking_pic_now);
                                    }
                                });

                                int position = sliderList.getSelectedPosition();

                                // position 0 never triggers an automatic shot.
                                if (position != 0) {
                                    if (position == 3 ||
                                            position == 2 ||
                                            position == 1 ||
                                            position == 4 ||
                                            position == 6 ||
                                            position == 7 ||
                                            position == 8 ||
                                            position == 9 ||
                                            position == 5) {

                                        synchronized (StringUtils.SAFE_TAKE_ACTION) {
                                            // positions 7, 8 and 9 also need their adapter present
                                            // with a selected item, that is, selectedIndex other
                                            // than -1.
                                            if (position == 7 && cardAdapter == null) {
                                                //card adapter has not been initialized
                                                canShot = false;
                                            } else if (position == 7 &&
                                                    cardAdapter != null &&
                                                    cardAdapter.selectedIndex == -1){

                                                canShot = false;
                                            }

                                            if (position == 8 && cardSelect8 == null) {
                                                //card adapter has not been initialized
                                                canShot = false;
                                            } else if (position == 8 &&
                                                    cardSelect8 != null &&
                                                    cardSelect8.selectedIndex == -1){

                                                canShot = false;
                                            }

                                            if (position == 9 && cardSelect9 == null) {
                                                //card adapter has not been initialized
                                                canShot = false;
                                            } else if (position == 9 &&
                                                    cardSelect9 != null &&
                                                    cardSelect9.selectedIndex == -1){

                                                canShot = false;
                                            }

                                            // canCapture goes false before takePicture, so only
                                            // one picture request is issued until canCapture is
                                            // set true again.
                                            if (canShot && canCapture) {
                                                canCapture = false;
                                                camera.takePicture(null, null, pictureCallback);
                                            }
                                        }
                                    }
                                }
                            }
                        } else {
                            // with automatic snapshot off, the hint is hidden.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    hintLayout.setVisibility(View.GONE);
                                }
                            });
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                synchronized (cutMask) {
                                    try {
                                        if (nowCorner != null && nowCorner.length == 4) {
                                            // the first detection seeds the previous corners with
                                            // itself, so the first animation starts where it ends.
                                            if (cameraData == null) {
                                                cameraData = nowCorner;
                                            }
                                            CutMask mask = cutMask;
                                            Object[] previousCorner = cameraData;
                                            Point[] fromPoints = new Point[previousCorner.length];
                                            Point[] toPoints = new Point[nowCorner.length];
                                            for (int i = 0; i < previousCorner.length; i++) {
                                                double[] corner = (double[]) previousCorner[i];
                                                Point point = new Point();
                                                point.x = corner[0];
                                                point.y = corner[1];
                                                fromPoints[i] = point;
                                            }
                                            // the bound uses previousCorner.length. Both arrays
                                            // hold four corners, since cameraData is only ever
                                            // assigned a four-corner result.
                                            for (int i = 0; i < previousCorner.length; i++) {
                                                double[] corner = (double[]) nowCorner[i];
                                                Point point = new Point();
                                                point.x = corner[0];
                                                point.y = corner[1];
                                                toPoints[i] = point;
                                            }
                                            mask.scale = scaleRatio;
                                            // animate the mask's control points from the previous corners to the new ones
                                            com.d.a.f.a(mask, CutMask.CONTROL_POINTS, new PointsEvaluator(),
                                                    new Point[][]{fromPoints, toPoints}).d().a();
                                            // recorded only for a full quad, which restarts the
                                            // 500 ms throttle.
                                            lastCaptureTime = currentTime;
                                            cameraData = nowCorner;
                                        } else {
                                            // any result other than four corners clears the mask's
                                            // points.
                                            cutMask.setControlPoints(null);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    // notify sits outside the try, so the waiting worker is woken
                                    // even when updating the mask throws.
                                    cutMask.notify();
                                }
                            }
                        });
                        // releases the native helper created for this frame. The UI block only
                        // uses the Java corner arrays.
                        ocvUtil.cleanOCVUtil(ocvUtilAddr);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Logger.logErrorWithThrowable(Logger.scannerTag, "Exception in thread", e);
                    }

                    // wait releases the cutMask lock so the posted UI block can enter. Its notify
                    // cannot come before this wait, because that block cannot lock cutMask until
                    // the wait starts. The worker stays blocked until the UI thread has applied
                    // this frame's corners.
                    try {
                        cutMask.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                isPreviewing = false;
            }
        }
    }


    public final class SpacingDecoration extends RecyclerView.h {

        @Override
        public void a(Rect outRect, View view, RecyclerView parent) {
            // 10 dp above and below each item, converted to pixels on every call, with no
            // horizontal inset.
            int spacing = DeviceUtils.dpToPx(10.0F);
            outRect.set(0, spacing, 0, spacing);
        }
    }

}
