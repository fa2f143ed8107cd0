package com.lz.qscanner.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import androidx.recyclerview.widget.RecyclerView;
import com.obvetro.util.AppPrefs;
import com.obvetro.util.BubblePositioner;
import com.obvetro.util.CrashHandler;
import com.obvetro.util.DeviceUtils;
import com.obvetro.util.FileUtil;
import com.obvetro.util.ImageUtils;
import com.obvetro.util.Logger;
import com.obvetro.util.ScanImageUtil;
import com.obvetro.widget.cutmask.CutMask;
import com.obvetro.widget.gou.LineDrawer;
import com.obvetro.widget.gou.SimpleLineView;
import com.obvetro.widget.slider.PagerSlider;
import com.lz.qscanner.database.FileDao;
import com.lz.qscanner.model.CardItem;
import com.lz.qscanner.model.FilterItem;
import com.lz.qscanner.model.MenuItem2;
import com.lz.qscanner.model.ReceiptItem;
import com.lz.qscanner.model.RecognizeItem;
import com.lz.qscanner.model.ScanProcess;
import com.lz.qscanner.service.HandleService;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class CameraActivity extends BaseActivity implements View.OnClickListener{

	/**
	 * Prefixing with the class name keeps these action strings distinct from actions defined
	 * elsewhere.
	 */
	public static final String ACTION_REFRESH = CameraActivity.class.getName()+".ACTION_REFRESH";
	public static final String ACTION_INTO_CAMERA
			= CameraActivity.class.getName()+".ACTION_INTO_CAMERA";

	private Mat colorMat;
    private CutMask cutMask;
	private int previewHeight;
	MenuItem2 currentCategory;
	private Camera camera;
    private ViewGroup.LayoutParams bottomBarParams;
	private PagerSlider pagerSlider;

	private ImageView shutterButton;
    BubblePositioner autoCropTask;
	RecyclerView filterList;
    private ImageView previewImage;

	private SimpleLineView checkmarkView;

    private BubblePositioner editTask;
	
	private CameraHandler handler;
	
	private RelativeLayout rootLayout;

	private boolean busy = false;

	List<ScanProcess> photos = new ArrayList<>();
	
	final class PictureSaver extends Thread {
        private byte[] data;

        public PictureSaver(byte[] pDatas) {
            data = pDatas;
            shutterButton.setEnabled(false);
            cutMask.setControlPoints(null);
        }

        @Override
        public final void run() {
            super.run();
            // Locking on cutMask makes saver threads run one at a time. The constructor already
            // ran on the calling thread, so the shutter is disabled and the control points are
            // cleared before any of this starts.
            synchronized (cutMask) {
                final ScanProcess process = new ScanProcess(dirId);
                // Captured before processing, so message 1 refers to the slot this photo would
                // take in photos.
                final int temPos = photos.size();
                final int seletedIndex = pagerSlider.getSelectedPosition();

                busy = true;
                Logger.logError("scanner",
                        "ThreadTakePic--begin isTakingPic:" + busy + ",pos:" + seletedIndex);

                File file = new File(FileUtil.getExternalFilesSubDir(".origin"),
                        String.valueOf(System.currentTimeMillis()) + ".jpg");
                try {
                    FileOutputStream fos = new FileOutputStream(file);
                    fos.write(data);
                    fos.close();
                    Logger.logError("scanner", "ThreadTakePic--write");

                    //保存信息
                    process.originPath = file.getAbsolutePath();
                    process.directory = 0;

                    Message msg = handler.obtainMessage();
                    msg.what = 1;
                    // Sent right after the original is on disk, before cropping and filtering, so
                    // the UI can react before the slow part is done.
                    msg.obj = temPos;
                    handler.sendMessage(msg);
                    // EXIF failures are ignored. The image is still processed, just without the
                    // orientation tag. previewHeight is passed as the rotation in degrees.
                    try {
                        ExifInterface exif = new ExifInterface(file.getAbsolutePath());
                        int oldi = previewHeight;
                        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "" + ImageUtils
                                .exifOrientationFromDegrees(oldi));
                        exif.saveAttributes();
                    } catch (Throwable w) {
                    }
                    // Modes 1, 2 and 3 hand the untouched original to another screen and return
                    // before any corner detection or filtering. The shutter stays disabled on
                    // these paths.
                    if (seletedIndex == 3) {
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                Intent intent = new Intent(CameraActivity.this, ScrapEdgeActivity.class);

                                PageAdapter adapter = (PageAdapter) filterList.getAdapter();
                                // Filter list position 0 means no filter. Real filters start at
                                // position 1, hence the -1 offset.
                                if (adapter.selectedIndex != 0) {
                                    FilterItem item = adapter.filters.get(adapter.selectedIndex - 1);
                                    process.filter = item;
                                }
                                intent.putExtra("EXTRA_SCANPROCESS", process);
                                startActivityForResult(intent, 2);
                            }

                        });
                        return;
                    } else if (seletedIndex == 2) {
                        final int position = seletedIndex;
                        runOnUiThread(new Runnable() {
                            public void run() {
                                if (position == 2) {
                                    Intent intent = new Intent(CameraActivity.this, BDCropActivity.class);
                                    intent.putExtra("scanProcess", process);
                                    intent.putExtra("EXTRA_ENUM_TYPE", BDCropActivity.CropType.RESTORE.name());
                                    startActivityForResult(intent, 3);
                                }
                            }
                        });
                        return;
                    } else if (seletedIndex == 1) {
                        final int position = seletedIndex;
                        runOnUiThread(new Runnable() {
                            public void run() {
                                if (position == 1) {
                                    Intent intent1 = new Intent(CameraActivity.this, BDCropActivity.class);
                                    intent1.putExtra("scanProcess", process);
                                    intent1.putExtra("EXTRA_ENUM_TYPE", BDCropActivity.CropType.GIF.name());
                                    startActivityForResult(intent1, 6);
                                }
                            }
                        });
                        return;
                    }

                    // Read on this thread before mode 4 posts the runnable that hides cutMask, so
                    // the choice reflects the mask as it was at capture.
                    final boolean shouldCut = cutMask.getVisibility() == View.VISIBLE;

                    if (seletedIndex == 4)
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                checkmarkView.setVisibility(View.VISIBLE);
                                cutMask.setVisibility(View.INVISIBLE);
                                checkmarkView.setOnFinishListener(new LineDrawer.OnFinishListener() {});
                                SimpleLineView view = checkmarkView;
                                view.progress = 0;
                                if (!view.playState.isPlaying()) {
                                    view.player.play();
                                }
                            }

                        });

                    List<Float> ratio = new ArrayList<Float>();
                    final Bitmap bitmap = ImageUtils.decodeBitmapWithScale(file.getAbsolutePath(), 1700, 2000, ratio);
                    if (seletedIndex == 4) runOnUiThread(new Runnable() {
                        public void run() {
                            previewImage.bringToFront();
                            previewImage.setVisibility(View.VISIBLE);
                            if (autoCropTask != null) {
                                hideCropTask(false);
                            }
                            if (editTask != null) {
                                hideEditTask();
                            }

                            previewImage.setImageBitmap(bitmap);
                        }
                    });
                    ScanImageUtil imageUtil = new ScanImageUtil();
                    Mat mat = ScanImageUtil.bitmapToMat(bitmap);
                    // This throws if the decode left ratio empty. The outer catch then logs it,
                    // and neither the preview restart nor message 11 happens.
                    float ratioValue = ratio.get(0);
                    double[][] corners = null;
                    if (shouldCut) {
                        corners = ScanImageUtil.detectCorners(mat);
                        Logger.logError("scanner",
                                "ThreadTakePic--after getPoint, corners:" + corners + ",ratio:" + ratio.get(0));
                    }
                    if (corners != null && corners.length == 4) {
                        double[][] originCorners = new double[corners.length][2];
                        for (int i = 0; i < corners.length; i++) {
                            // Corners were found on the downscaled bitmap, so dividing by the
                            // decode ratio maps them back to pixels of the saved original.
                            // Example: ratio 0.5 turns corner (400, 600) into (800, 1200).
                            originCorners[i][0] = corners[i][0] / ratioValue;
                            originCorners[i][1] = corners[i][1] / ratioValue;

                            Logger.logError("scanner",
                                    "originCorners[i]:" + originCorners[i][0] + "," + originCorners[i][1]);
                            Logger.logError("scanner",
                                    "corners[i]:" + corners[i][0] + "," + corners[i][1]);
                        }
                        process.points = originCorners;
                    }

                    boolean isA4 = false;
                    if (corners != null && corners.length == 4) {
                        float w = AppPrefs.getInstance().getFloat("KEY_FLOAT_RATIO_W");
                        float h = AppPrefs.getInstance().getFloat("KEY_FLOAT_RATIO_H");

                        // Non-positive stored ratios are recorded as 0 in the process. The resize
                        // below is also skipped in that case.
                        if (w <= 0 || h <= 0) {
                            process.wRatio = 0.0f;
                            process.hRatio = 0.0f;
                        } else {
                            process.wRatio = w;
                            process.hRatio = h;
                        }

                        mat = ScanImageUtil.cropAndWarp(corners, mat);
                        if (mat.width() > 0 && mat.height() > 0) {
                            float ratioCut = mat.width() * 1.0f / mat.height();
                            // 保持最终裝剪出來的圖片的 長:寬 = 設定的寬高比
                            if (w > 0 && h > 0) {
                                double newWidth;
                                double newHeight;
                                // Resize only when the crop's width:height differs from the stored
                                // ratio. The longer side is kept and the other is derived from
                                // w:h. If that grows the pixel count, both sides shrink by the
                                // square root of the growth, so the area matches the crop. Example
                                // with w=3, h=4 and a 1200x1000 crop: newHeight = 1200/3*4 = 1600
                                // and newWidth = 1200. The area is 1,920,000 against 1,200,000, so
                                // scale = sqrt(1.6) ≈ 1.265, giving about 949x1265.
                                if (ratioCut != w / h) {
                                    if (mat.width() > mat.height()) {
                                        newHeight = (double) mat.width() / w * h;
                                        newWidth = mat.width();
                                    } else {
                                        newWidth = (double) mat.height() / h * w;
                                        newHeight = mat.height();
                                    }
                                    double area = newWidth * newHeight;
                                    if(area > mat.width() * mat.height()){
                                        double scale = Math.sqrt(area / (mat.width() * mat.height()));
                                        newWidth /= scale;
                                        newHeight /= scale;
                                    }
                                    Size size = new Size(newWidth, newHeight);
                                    Mat tempMat = new Mat();
                                    Imgproc.resize(mat, tempMat, size);
                                    mat = tempMat;
                                }
                            }

                            if (mat.width() > 0 && mat.height() > 0) {
                                float A4Ratio1 = mat.width() / (float) mat.height();
                                // within 0.05 of the A4 width:height ratio
                                if (A4Ratio1 > 0.6570707F && A4Ratio1 < 0.7570707F) {
                                    isA4 = true;
                                }
                                Logger.logError("scanner",
                                        "ratioCut: " + A4Ratio1 + ",A4Ratio:0.7070707,isA4:" + isA4);
                            }
                        }
                    }
                    PageAdapter pageAdapter = (PageAdapter) filterList.getAdapter();
                    if (pageAdapter.selectedIndex == 0) {
                        if (seletedIndex == 7) {

                        } else if (seletedIndex == 6) {

                        } else if (seletedIndex == 5) {

                        } else if (seletedIndex == 8) {

                        } else if (seletedIndex == 9) {

                        } else if (seletedIndex == 1) {
                        } else {
                            // With no filter picked, the default filter type depends on the A4
                            // test: type 1 for A4-shaped crops, otherwise type 2. isA4 can only be
                            // true when four corners were found and the warp gave a non-empty
                            // image.
                            FilterItem item = new FilterItem(isA4 ? 1 : 2);
                            ScanImageUtil.applyFilter(item.type, mat);
                            process.filter = item;
                        }
                    } else {
                        FilterItem item = pageAdapter.filters.get(pageAdapter.selectedIndex - 1);
                        ScanImageUtil.applyFilter(item.type, mat);
                        process.filter = item;
                    }

                    File dir;
                    dir = new File(FileUtil.getExternalFilesSubDir(".handle"),
                            String.valueOf(System.currentTimeMillis()) + ".jpg");
                    ScanImageUtil.saveMat(mat, dir.getAbsolutePath());

                    // save handle file path.
                    process.setCrop(dir.getAbsolutePath(), ratioValue);

                    // Only mode 4 shows the processed result, replacing the raw bitmap set on the
                    // preview earlier.
                    if (seletedIndex == 4) {
                        final Bitmap handleBitmap = ScanImageUtil.matToBitmap(mat, true);
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                previewImage.setImageBitmap(handleBitmap);
                            }
                        });
                    }

                    if (seletedIndex == 4 || seletedIndex == 5 || seletedIndex == 6 || seletedIndex == 7 || seletedIndex == 8 || seletedIndex == 9) {
                        if (seletedIndex == 4) {
                            // Mode 4 stores the process and starts HandleService with type 1. It
                            // does not return, so the preview restart and message 11 still follow.
                            FileDao fileDao = new FileDao(CameraActivity.this);
                            fileDao.open();
                            fileDao.insertFile(process);
                            fileDao.close();
                            Intent intent = new Intent(CameraActivity.this, HandleService.class);
                            intent.putExtra("type", 1);
                            startService(intent);
                        }

                        if (seletedIndex == 5) {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    Intent intent = new Intent(CameraActivity.this, BDCropActivity.class);
                                    intent.putExtra("scanProcess", process);
                                    intent.putExtra("EXTRA_ENUM_TYPE", BDCropActivity.CropType.OCR.name());
                                    startActivityForResult(intent, 9);
                                }
                            });
                            return;
                        } else if (seletedIndex == 6) {
                            runOnUiThread(new Runnable() {

                                public void run() {
                                    Intent intent = new Intent(CameraActivity.this, BDCropActivity.class);
                                    intent.putExtra("scanProcess", process);
                                    intent.putExtra("EXTRA_ENUM_TYPE", BDCropActivity.CropType.TABLE.name());
                                    startActivityForResult(intent, 8);
                                }
                            });
                            return;
                        } else if (seletedIndex == 7 && currentCategory instanceof CardItem) {
                            runOnUiThread(new Runnable() {

                                public void run() {
                                    Intent intent = new Intent(CameraActivity.this, BDCropActivity.class);
                                    intent.putExtra("scanProcess", process);
                                    intent.putExtra("EXTRA_ENUM_TYPE", BDCropActivity.CropType.CARD.name());
                                    intent.putExtra(BDCardActivity.extraEnumType, ((CardItem) currentCategory).cardType.name());
                                    startActivityForResult(intent, 10);
                                }
                            });
                            return;
                        } else if (seletedIndex == 8 && currentCategory instanceof ReceiptItem) {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    Intent intent = new Intent(CameraActivity.this, BDCropActivity.class);
                                    intent.putExtra("scanProcess", process);
                                    intent.putExtra("EXTRA_ENUM_TYPE", BDCropActivity.CropType.RECEIPT.name());
                                    intent.putExtra(BDReceiptActivity.EXTRA_ENUM_TYPE, ((ReceiptItem) currentCategory).receiptType.name());
                                    startActivityForResult(intent, 12);
                                }
                            });
                            return;
                        } else if (seletedIndex == 9
                                && currentCategory instanceof RecognizeItem) {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    Intent intent = new Intent(CameraActivity.this, BDCropActivity.class);
                                    intent.putExtra("scanProcess", process);
                                    intent.putExtra("EXTRA_ENUM_TYPE", BDCropActivity.CropType.OBJECT.name());
                                    intent.putExtra(BDRecognizeActivity.extraEnumType, ((RecognizeItem) currentCategory).recognizeType.name());
                                    startActivityForResult(intent, 11);
                                }
                            });
                            return;
                        }
                    }

                    // 重新啓動預覽
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                shutterButton.setEnabled(true);

                                camera.reconnect();
                                camera.startPreview();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            checkmarkView.setVisibility(View.INVISIBLE);
                        }
                    });

                    Message msg2 = handler.obtainMessage();
                    msg2.what = 11;
                    msg2.obj = process;
                    // Message 11 carries the process as obj, plus the camera mode and whether
                    // cropping was attempted.
                    Bundle data = new Bundle();
                    data.putInt("position", seletedIndex);
                    data.putBoolean("shouldCut", shouldCut);
                    msg2.setData(data);
                    handler.sendMessage(msg2);
                } catch (Exception e) {
                    CrashHandler.getInstance();
                    String report = CrashHandler.buildCrashReport(CameraActivity.this, e);
                    CrashHandler.getInstance();
                    CrashHandler.saveCrashLog(report);
                    Logger.logErrorWithThrowable(Logger.scannerTag, "", e);
                }
                // Reached after success or after any caught Exception. The early returns above
                // skip it.
                busy = false;
            }
        }
    }

	int dirId = 0;
	
	public final class SpacingDecoration extends RecyclerView.ItemDecoration {

		/**
		 * Adds 10dp above and below each item and nothing at the sides, so two adjacent items end
		 * up 20dp apart.
		 */
		@Override
		public final void a(Rect outRect, View view,
				RecyclerView parent) {
			int dp=DeviceUtils.dpToPx(10.0F);
			outRect.set(0, dp, 0, dp);
		}
		
	}
	
}
