package com.lz.qscanner.ui;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.obvetro.util.AppLogger;
import com.obvetro.util.AppPrefs;
import com.obvetro.util.BubblePositioner;
import com.obvetro.util.DisplayUtil;
import com.obvetro.util.ErrorReporter;
import com.obvetro.util.FileUtil;
import com.obvetro.util.ImageUtils;
import com.obvetro.util.ScanImageUtil;
import com.obvetro.util.ViewUtil;
import com.obvetro.widget.cutmask.CutMask;
import com.obvetro.widget.slider.PagerSlider;
import com.lz.qscanner.db.ScanDbHelper;
import com.lz.qscanner.model.CardMenuItem;
import com.lz.qscanner.model.Filter;
import com.lz.qscanner.model.MenuItem2;
import com.lz.qscanner.model.ReceiptMenuItem;
import com.lz.qscanner.model.RecognizeMenuItem;
import com.lz.qscanner.model.ScanProcess;
import com.lz.qscanner.service.HandleService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class CameraActivity extends BaseActivity implements View.OnClickListener {

    public static final String ACTION_REFRESH = CameraActivity.class.getName() + ".ACTION_REFRESH";

    public static final String ACTION_INTO_CAMERA = CameraActivity.class.getName() + ".ACTION_INTO_CAMERA";

    private CutMask cutMask;

    private Mat frameMat;

    ThumbnailAdapter adapter;

    RecyclerView recyclerView;

    private RelativeLayout topBar;

    private ViewGroup.LayoutParams bottomBarParams;

    private PagerSlider pagerSlider;

    MenuItem2 currentCategory;

    BubblePositioner cropBubble;

    private BubblePositioner editBubble;

    TextView emptyView;

    RecyclerView filterList;

    private ImageView previewImage;

    List<ScanProcess> photos = new ArrayList<>();

    int dirId = 0;

    /**
     * Adds 10 dp of space above and below every item.
     */
    public final class SpacingDecoration extends RecyclerView.h {
        @Override
        public final void a(Rect rect, View view, RecyclerView parent) {
            // The value is converted from dp on each call, so the spacing follows the screen
            // density.
            int space = DisplayUtil.dpToPx(10.0F);
            rect.set(0, space, 0, space);
        }
    }

    /**
     * Imports the picked image paths one at a time on a background thread, pausing at each UI
     * handshake on cutMask.
     */
    final class PicSelectThread extends Thread {
        private List<String> paths;
        private boolean detectEdges;

        @Override
        public final void run() {
            super.run();
            // The whole import runs while holding the cutMask monitor, so only one batch is
            // processed at a time. Each wait() below releases the monitor, so the UI-thread
            // runnables that synchronize on cutMask can run and call notify(). Because the monitor
            // is held until wait() is entered, a notify() cannot fire before the wait it is meant
            // to end.
            synchronized (CameraActivity.this.cutMask) {
                for (int index = 0; index < this.paths.size(); index++) {
                    // The selected mode is read again for each picture, so changing the slider
                    // during a batch affects the pictures that follow.
                    final int position = CameraActivity.this.pagerSlider.getSelectedPosition();
                    final ScanProcess process = new ScanProcess(CameraActivity.this.dirId);
                    CameraActivity.this.photos.size();
                    String path = this.paths.get(index);
                    // The source is copied under a timestamped name into the ".origin" directory,
                    // and all later work uses that copy. Two copies made within the same
                    // millisecond would share a name.
                    String originPath = new File(FileUtil.getDir(".origin"),
                            String.valueOf(System.currentTimeMillis()) + ".jpg").getAbsolutePath();
                    FileUtil.copyFile(path, originPath);
                    try {
                        try {
                            ExifInterface exif = new ExifInterface(originPath);
                            // The source rotation is written as an EXIF orientation on the copy.
                            // If the EXIF update fails, the copy is still used, just without that
                            // tag.
                            exif.setAttribute("Orientation",
                                    "" + ImageUtils.toExifOrientation(ImageUtils.readRotation(path)));
                            exif.saveAttributes();
                        } catch (Throwable ignored) {
                        }
                        process.originPath = originPath;
                        if (position == 2) {
                            CameraActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public final void run() {
                                    // The position was captured when the runnable was posted, so a
                                    // later slider change does not alter the target screen.
                                    if (position == 2) {
                                        Intent intent2 = new Intent(CameraActivity.this, BDCropActivity.class);
                                        intent2.putExtra("scanProcess", process);
                                        intent2.putExtra("EXTRA_ENUM_TYPE", BDCropActivity.CropType.RESTORE.name());
                                        CameraActivity.this.startActivityForResult(intent2, 3);
                                    }
                                }
                            });
                            // Returning here ends the entire run(), not just this picture, so in
                            // this mode only the first selected path is handed to the crop screen.
                            return;
                        }
                        if (position == 1) {
                            CameraActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public final void run() {
                                    if (position == 1) {
                                        Intent intent2 = new Intent(CameraActivity.this, BDCropActivity.class);
                                        intent2.putExtra("scanProcess", process);
                                        intent2.putExtra("EXTRA_ENUM_TYPE", BDCropActivity.CropType.GIF.name());
                                        CameraActivity.this.startActivityForResult(intent2, 6);
                                    }
                                }
                            });
                            return;
                        }
                        List<Float> ratios = new ArrayList<>();
                        // The image is decoded within 1700x2000. The first entry added to ratios
                        // is the scale used both to map the corners and in setHandlePath.
                        final Bitmap bitmap = ImageUtils.decodeScaled(originPath, 1700, 2000, ratios);
                        if (position == 4) {
                            // Show the picture first and wait until the UI thread has done so
                            CameraActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public final void run() {
                                    synchronized (CameraActivity.this.cutMask) {
                                        CameraActivity.this.previewImage.bringToFront();
                                        CameraActivity.this.previewImage.setVisibility(View.VISIBLE);
                                        if (CameraActivity.this.cropBubble != null) {
                                            // Open bubbles are dismissed so they do not sit over
                                            // the full-screen preview.
                                            CameraActivity.dismissCropBubble(CameraActivity.this, false);
                                        }
                                        if (CameraActivity.this.editBubble != null) {
                                            CameraActivity.dismissEditBubble(CameraActivity.this);
                                        }
                                        CameraActivity.this.previewImage.setImageBitmap(bitmap);
                                        CameraActivity.this.cutMask.notify();
                                    }
                                }
                            });
                            // Blocks until the posted runnable has shown the decoded bitmap, so
                            // the preview is visible before the slower edge detection and
                            // filtering start.
                            CameraActivity.this.cutMask.wait();
                        }
                        new ScanImageUtil();
                        Mat mat = ScanImageUtil.bitmapToMat(bitmap);
                        float ratio = ratios.get(0);
                        double[][] corners = null;
                        // Corners are searched for only when edge detection was requested.
                        // Otherwise the picture is filtered and saved uncropped.
                        if (this.detectEdges) {
                            corners = ScanImageUtil.findCorners(mat);
                            AppLogger.logError("scanner",
                                    "ThreadPicSelect--after getPoint, corners:" + corners + ",ratio:" + ratios.get(0));
                        }
                        // Perspective cropping and the saved ratio are applied only when exactly
                        // four corners were found.
                        if (corners != null && corners.length == 4) {
                            // Scale the corners back to the size of the original picture
                            double[][] originCorners = new double[4][2];
                            for (int i = 0; i < corners.length; i++) {
                                // Corners were found on the downscaled bitmap, so dividing by the
                                // decode ratio maps them back to the original file. For example,
                                // with a ratio of 0.5 the corner (850, 1000) becomes (1700, 2000).
                                originCorners[i][0] = corners[i][0] / ratio;
                                originCorners[i][1] = corners[i][1] / ratio;
                                AppLogger.logError("scanner", i + ",originCorners[i]:" + originCorners[i][0] + ","
                                        + originCorners[i][1]);
                                AppLogger.logError("scanner", i + ",corners[i]:" + corners[i][0] + "," + corners[i][1]);
                            }
                            process.originCorners = originCorners;
                        }
                        boolean isA4 = false;
                        if (corners != null && corners.length == 4) {
                            float ratioW = AppPrefs.getInstance().getFloat("KEY_FLOAT_RATIO_W");
                            float ratioH = AppPrefs.getInstance().getFloat("KEY_FLOAT_RATIO_H");
                            // The saved ratio is stored only when both parts are positive.
                            // Otherwise both are stored as 0.
                            process.ratioW = ratioW > 0.0F && ratioH > 0.0F ? ratioW : 0.0F;
                            process.ratioH = ratioW > 0.0F && ratioH > 0.0F ? ratioH : 0.0F;
                            mat = ScanImageUtil.cropPerspective(corners, mat);
                            // This is an exact float comparison, so any tiny difference from the
                            // saved ratio triggers a resize.
                            if (mat.width() > 0 && mat.height() > 0 && ratioW > 0.0F && ratioH > 0.0F
                                    && mat.width() * 1.0F / mat.height() != ratioW / ratioH) {
                                // Fit the cropped picture to the saved aspect ratio without growing its area
                                double width;
                                double height;
                                // The longer side is kept and the other side is derived from the
                                // saved aspect ratio. If that grows the area, both sides are
                                // shrunk by the square root of the area ratio. For example,
                                // 1200x800 with ratio 4:3 gives 1200x900 (1,080,000). Scaling by
                                // sqrt(1.125) ≈ 1.061 gives about 1131x849, back to the original
                                // 960,000.
                                if (mat.width() > mat.height()) {
                                    width = mat.width();
                                    height = width / ratioW * ratioH;
                                } else {
                                    height = mat.height();
                                    width = height / ratioH * ratioW;
                                }
                                double area = width * height;
                                if (area > mat.width() * mat.height()) {
                                    double scale = Math.sqrt(area / (mat.width() * mat.height()));
                                    width /= scale;
                                    height /= scale;
                                }
                                Size size = new Size(width, height);
                                Mat resized = new Mat();
                                Imgproc.resize(mat, resized, size);
                                mat = resized;
                            }
                            if (mat.width() > 0 && mat.height() > 0) {
                                float ratioCut = mat.width() * 1.0F / mat.height();
                                // This accepts width/height ratios within 0.05 either side of
                                // 0.7070707, which the log labels as A4. The result chooses the
                                // default filter below.
                                isA4 = ratioCut > 0.6570707F && ratioCut < 0.7570707F;
                                AppLogger.logError("scanner", "ratioCut: " + ratioCut + ",A4Ratio:0.7070707,isA4:" + isA4);
                            }
                        }
                        FilterAdapter filterAdapter = (FilterAdapter) CameraActivity.this.filterList.getAdapter();
                        // A selectedIndex of 0 means no filter was picked, so the filter list is
                        // offset by one from the adapter index. Without a pick, a default filter
                        // (mode 1 when isA4, otherwise 2) is applied, except in the listed
                        // positions.
                        if (filterAdapter.selectedIndex != 0) {
                            Filter filter = filterAdapter.filters.get(filterAdapter.selectedIndex - 1);
                            ScanImageUtil.applyFilter(filter.mode, mat);
                            process.filter = filter;
                        } else if (!(position == 7 || position == 6 || position == 5 || position == 8 || position == 9
                                || position == 1)) {
                            // Mode 1 is used for pages that look like A4, and mode 2 for
                            // everything else.
                            Filter filter = new Filter(isA4 ? 1 : 2);
                            ScanImageUtil.applyFilter(filter.mode, mat);
                            process.filter = filter;
                        }
                        File file = new File(FileUtil.getDir(".handle"),
                                String.valueOf(System.currentTimeMillis()) + ".jpg");
                        ScanImageUtil.saveMat(mat, file.getAbsolutePath());
                        // The handled file is recorded together with the decode ratio.
                        process.setHandlePath(file.getAbsolutePath(), ratio);
                        // This is the second handshake for position 4: the processed result
                        // replaces the raw preview before the thread continues.
                        if (position == 4) {
                            final Bitmap handled = ScanImageUtil.matToBitmap(mat, true);
                            CameraActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public final void run() {
                                    synchronized (CameraActivity.this.cutMask) {
                                        CameraActivity.this.previewImage.setImageBitmap(handled);
                                        CameraActivity.this.cutMask.notify();
                                    }
                                }
                            });
                            CameraActivity.this.cutMask.wait();
                        }
                        if (position == 5) {
                            CameraActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public final void run() {
                                    Intent intent2 = new Intent(CameraActivity.this, BDCropActivity.class);
                                    intent2.putExtra("scanProcess", process);
                                    intent2.putExtra("EXTRA_ENUM_TYPE", BDCropActivity.CropType.OCR.name());
                                    CameraActivity.this.startActivityForResult(intent2, 9);
                                }
                            });
                            return;
                        }
                        if (position == 6) {
                            CameraActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public final void run() {
                                    Intent intent2 = new Intent(CameraActivity.this, BDCropActivity.class);
                                    intent2.putExtra("scanProcess", process);
                                    intent2.putExtra("EXTRA_ENUM_TYPE", BDCropActivity.CropType.TABLE.name());
                                    CameraActivity.this.startActivityForResult(intent2, 8);
                                }
                            });
                            return;
                        }
                        // Positions 7, 8 and 9 go to the crop screen only when the current
                        // category has the matching menu type. Otherwise they fall through and are
                        // stored like a plain scan.
                        if (position == 7 && CameraActivity.this.currentCategory instanceof CardMenuItem) {
                            CameraActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public final void run() {
                                    Intent intent2 = new Intent(CameraActivity.this, BDCropActivity.class);
                                    intent2.putExtra("scanProcess", process);
                                    intent2.putExtra("EXTRA_ENUM_TYPE", BDCropActivity.CropType.CARD.name());
                                    intent2.putExtra(BDCardActivity.EXTRA_CARD_TYPE,
                                            ((CardMenuItem) CameraActivity.this.currentCategory).cardType.name());
                                    CameraActivity.this.startActivityForResult(intent2, 10);
                                }
                            });
                            return;
                        }
                        if (position == 8 && CameraActivity.this.currentCategory instanceof ReceiptMenuItem) {
                            CameraActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public final void run() {
                                    Intent intent2 = new Intent(CameraActivity.this, BDCropActivity.class);
                                    intent2.putExtra("scanProcess", process);
                                    intent2.putExtra("EXTRA_ENUM_TYPE", BDCropActivity.CropType.RECEIPT.name());
                                    intent2.putExtra(BDReceiptActivity.EXTRA_RECEIPT_TYPE,
                                            ((ReceiptMenuItem) CameraActivity.this.currentCategory).receiptType.name());
                                    CameraActivity.this.startActivityForResult(intent2, 12);
                                }
                            });
                            return;
                        }
                        if (position == 9 && CameraActivity.this.currentCategory instanceof RecognizeMenuItem) {
                            CameraActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public final void run() {
                                    Intent intent2 = new Intent(CameraActivity.this, BDCropActivity.class);
                                    intent2.putExtra("scanProcess", process);
                                    intent2.putExtra("EXTRA_ENUM_TYPE", BDCropActivity.CropType.OBJECT.name());
                                    intent2.putExtra(BDRecognizeActivity.EXTRA_RECOGNIZE_TYPE,
                                            ((RecognizeMenuItem) CameraActivity.this.currentCategory).recognizeType.name());
                                    CameraActivity.this.startActivityForResult(intent2, 11);
                                }
                            });
                            return;
                        }
                        // The picture is stored with state 0, and HandleService is started with
                        // type 1 so it can pick the picture up from the database.
                        ScanDbHelper dbHelper = new ScanDbHelper(CameraActivity.this);
                        dbHelper.open();
                        process.state = 0;
                        dbHelper.insert(process);
                        Intent intent = new Intent(CameraActivity.this, HandleService.class);
                        intent.putExtra("type", 1);
                        CameraActivity.this.startService(intent);
                        CameraActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public final void run() {
                                if (position == 4) {
                                    // Shrink the preview into the thumbnail list
                                    CameraActivity.this.previewImage.postDelayed(new Runnable() {
                                        @Override
                                        public final void run() {
                                            // The horizontal target is one full view width when
                                            // the next thumbnail would no longer fit in the list,
                                            // 0 when the list is empty, and half a width
                                            // otherwise. For example, with 70 dp = 140 px, 5
                                            // photos give 6 × 140 = 840 px, which on an 800 px
                                            // list yields 1.0.
                                            float toX = (CameraActivity.this.photos.size() + 1)
                                                    * DisplayUtil.dpToPx(70.0F) >= CameraActivity.this.recyclerView.getWidth()
                                                    ? 1.0F
                                                    : CameraActivity.this.photos.size() == 0 ? 0.0F : 0.5F;
                                            AnimationSet set = new AnimationSet(false);
                                            TranslateAnimation translate = new TranslateAnimation(Animation.RELATIVE_TO_SELF,
                                                    0.0F, Animation.RELATIVE_TO_SELF, toX, Animation.RELATIVE_TO_SELF, 0.0F,
                                                    Animation.RELATIVE_TO_SELF, 1.0F);
                                            translate.setDuration(200L);
                                            // The scale factor shrinks the preview to a 70 dp
                                            // thumbnail width. For example, 140 px / 1080 px ≈
                                            // 0.13.
                                            float scale = DisplayUtil.dpToPx(70.0F) * 1.0F
                                                    / CameraActivity.this.previewImage.getWidth();
                                            ScaleAnimation scaleAnimation = new ScaleAnimation(1.0F, scale, 1.0F, scale,
                                                    Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
                                            scaleAnimation.setDuration(200L);
                                            set.addAnimation(translate);
                                            set.addAnimation(scaleAnimation);
                                            set.setAnimationListener(new Animation.AnimationListener() {
                                                @Override
                                                public final void onAnimationEnd(Animation animation) {
                                                    CameraActivity.this.previewImage.setImageBitmap(null);
                                                    CameraActivity.this.previewImage.setVisibility(View.GONE);
                                                    ImageUtils.releaseImage(CameraActivity.this.previewImage);
                                                    // The crop mask is shown again only when this import
                                                    // used edge detection.
                                                    if (PicSelectThread.this.detectEdges) {
                                                        CameraActivity.this.cutMask.setVisibility(View.VISIBLE);
                                                    }
                                                    // The insert position is the size before adding, so
                                                    // the new item is the last index passed to the
                                                    // adapter and the list.
                                                    int insertPosition = CameraActivity.this.photos.size();
                                                    CameraActivity.this.photos.add(process);
                                                    CameraActivity.this.adapter.c(insertPosition);
                                                    CameraActivity.this.emptyView.setVisibility(
                                                            CameraActivity.this.photos.size() <= 0 ? View.VISIBLE : View.GONE);
                                                    CameraActivity.this.recyclerView.getViewTreeObserver()
                                                            .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                                                @Override
                                                                public final void onGlobalLayout() {
                                                                    // The listener removes itself, so the list state and
                                                                    // the bottom bar are updated once, after the layout
                                                                    // that includes the new item.
                                                                    ViewUtil.removeOnGlobalLayoutListener(
                                                                            CameraActivity.this.recyclerView, this);
                                                                    CameraActivity.this.updateListState();
                                                                    CameraActivity.this.updateBottomBar();
                                                                    // This delayed notify() is what finally releases the
                                                                    // background thread to import the next path, one
                                                                    // second after the new thumbnail has been laid out.
                                                                    // Without it the loop stays blocked in the final
                                                                    // wait().
                                                                    CameraActivity.this.cutMask.postDelayed(new Runnable() {
                                                                        @Override
                                                                        public final void run() {
                                                                            synchronized (CameraActivity.this.cutMask) {
                                                                                CameraActivity.this.cutMask.notify();
                                                                            }
                                                                        }
                                                                    }, 1000L);
                                                                }
                                                            });
                                                    CameraActivity.this.recyclerView.a(insertPosition);
                                                }

                                                @Override
                                                public final void onAnimationRepeat(Animation animation) {}

                                                @Override
                                                public final void onAnimationStart(Animation animation) {}
                                            });
                                            CameraActivity.this.previewImage.startAnimation(set);
                                        }
                                    }, 1500L);
                                    return;
                                }
                                if (PicSelectThread.this.detectEdges) {
                                    CameraActivity.this.cutMask.setVisibility(View.VISIBLE);
                                }
                                int insertPosition = CameraActivity.this.photos.size();
                                CameraActivity.this.photos.add(process);
                                CameraActivity.this.adapter.c(insertPosition);
                                CameraActivity.this.emptyView.setVisibility(
                                        CameraActivity.this.photos.size() > 0 ? View.GONE : View.VISIBLE);
                                CameraActivity.this.recyclerView.getViewTreeObserver()
                                        .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                            @Override
                                            public final void onGlobalLayout() {
                                                ViewUtil.removeOnGlobalLayoutListener(CameraActivity.this.recyclerView, this);
                                                CameraActivity.this.updateListState();
                                                CameraActivity.this.updateBottomBar();
                                                CameraActivity.this.cutMask.postDelayed(new Runnable() {
                                                    @Override
                                                    public final void run() {
                                                        synchronized (CameraActivity.this.cutMask) {
                                                            CameraActivity.this.cutMask.notify();
                                                        }
                                                    }
                                                }, 1000L);
                                            }
                                        });
                                CameraActivity.this.recyclerView.a(insertPosition);
                            }
                        });
                        // Continue with the next picture once it has been added to the list
                        CameraActivity.this.cutMask.wait();
                    } catch (Exception e) {
                        // A failure is reported and the loop moves on to the next path. No wait()
                        // is reached on this route, so the next picture starts immediately.
                        ErrorReporter.getInstance();
                        String message = ErrorReporter.formatError(CameraActivity.this, e);
                        ErrorReporter.getInstance();
                        ErrorReporter.report(message);
                        AppLogger.logErrorWithThrowable(AppLogger.TAG,
                                "\u4ece\u76f8\u518c\u5bfc\u5165\u56fe\u7247\u5931\u8d25", e);
                    }
                }
            }
        }
    }
}
