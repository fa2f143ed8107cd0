package com.lz.qscanner.ui;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;

import com.itextpdf.text.PageSize;
import com.obvetro.util.DeviceUtils;
import com.obvetro.util.FileUtil;
import com.obvetro.util.PdfExporter;
import com.obvetro.util.ViewUtil;
import com.obvetro.util.ZipArchiver;
import com.obvetro.util.ImageUtils;
import com.obvetro.util.ScanUtils;
import com.obvetro.util.ScanImageUtil;
import com.obvetro.widget.GuideLayout.GuideType;
import com.obvetro.widget.cutmask.CutMask;
import com.obvetro.widget.ShareDialog;
import com.obvetro.widget.slider.PagerSlider;
import com.obvetro.widget.ShareDialog2;
import com.obvetro.widget.ShareDialog2.ReduceOption;
import com.obvetro.widget.ShareDialog2.ReduceOption.ResolutionLevel;
import com.obvetro.widget.CustomToast;
import com.lz.qscanner.R;
import com.lz.qscanner.database.FileDao;
import com.lz.qscanner.model.AppInfo;
import com.lz.qscanner.model.ScanProcess;
import com.lz.qscanner.service.HandleService;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

public class CameraActivity extends BaseActivity implements View.OnClickListener {
    private final static int MSG_ADD_ITEM = 0;
    private final static int MSG_RM_ITEM = 1;
    private final static int MSG_SELECT_ITEM = 2;
    private final static int MSG_LOAD_PHOTOS = 3;
    private final static int MSG_PROCESS_PHOTOS = 4;
    private final static int MSG_START_PREVIEW = 5;
    private final static int MSG_STOP_PREVIEW = 6;
    private final static int MSG_HINT_TORCH = 7;
    private final static int MSG_EXP_ZIP = 9;
    private final static int MSG_SAVE_SRC = 10;
    private final static int MSG_CLEAR_PHOTO = 11;
    /**
     * Qualified with the class name so the action string does not clash with others.
     */
    public final static String ACTION_REFRESH = CameraActivity.class.getName() + ".ACTION_REFRESH";

    View guideView;
    private TextView cropButton;
    ThumbnailAdapter adapter;
    RecyclerView recyclerView;
    private CutMask cutMask;
    TextView emptyView;
    private PagerSlider pagerSlider;
    private ImageView previewImage;
    private ScaleAnimation shutterAnimation;
    private com.obvetro.widget.ProgressDialog loadingDialog2;
    private ExecutorService executor;
    private com.obvetro.util.GuideDialog guideHelper;

    private RelativeLayout rootLayout;
    private final static String EXP_FILES_DIR = ".zip";//the directory store the compressed files
    List<ScanProcess> photos = new ArrayList<ScanProcess>();

    /**
     * Holds the activity only through a WeakReference so queued or delayed messages do not keep a
     * finished activity alive; every message is dropped once the activity is gone or invalid.
     */
    public static final class CameraHandler extends Handler {
        private WeakReference<CameraActivity> activityRef;
        private int countdown;

        enum ExportType {
            ZIP, PDF, IMGS
        }

        private CameraHandler(CameraActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public final void handleMessage(final Message msg) {
            super.handleMessage(msg);
            final CameraActivity activity = activityRef.get();
            if(ViewUtil.isActivityInvalid(activity)) return;
            switch (msg.what) {
                case MSG_ADD_ITEM:
                    // obj is the index of an item already added to photos. The add must happen
                    // before this message is sent.
                    int position = (int) msg.obj;
                    activity.adapter.c(position);
                    activity.emptyView.setVisibility(
                            activity.photos.size() > 0 ? View.GONE : View.VISIBLE);
                    // Brings the new item into view after the list update.
                    activity.recyclerView.a(position);

                    break;
                case MSG_RM_ITEM:
                    int position2 = (int) msg.obj;
                    activity.adapter.b(position2);
                    activity.emptyView.setVisibility(
                            activity.photos.size() > 0 ? View.GONE : View.VISIBLE);
                    break;
                case MSG_SELECT_ITEM:
                    int position1 = (int) msg.obj;
                    activity.recyclerView.a(position1);

                    break;
                case MSG_LOAD_PHOTOS:
                    FileDao old = new FileDao(activity);
                    old.open();
                    // A null result leaves the list empty and shows the empty view.
                    List<ScanProcess> lst = old.listUnhandledFiles();
                    activity.photos.clear();
                    if (lst != null) activity.photos.addAll(lst);
                    activity.adapter.a.a();
                    activity.emptyView.setVisibility(
                            activity.photos.size() > 0 ? View.GONE : View.VISIBLE);
                    old.close();
                    // Unlike MSG_PROCESS_PHOTOS, loading also starts HandleService with type 3.
                    Intent startHandle = new Intent(activity, HandleService.class);
                    startHandle.putExtra("type", 3);
                    activity.startService(startHandle);

                    break;
                case MSG_PROCESS_PHOTOS:
                    FileDao dao = new FileDao(activity);
                    dao.open();
                    List<ScanProcess> reloaded = dao.listUnhandledFiles();
                    dao.close();
                    activity.photos.clear();
                    if (reloaded != null) activity.photos.addAll(reloaded);
                    activity.adapter.a.a();
                    activity.emptyView.setVisibility(
                            activity.photos == null || activity.photos.size() <= 0 ? View.VISIBLE : View.GONE);
                    // Nothing left to show, so batch mode is turned off and the mode views are
                    // refreshed.
                    if (activity.photos == null || activity.photos.size() <= 0) {
                        activity.setBatchMode(false);
                        activity.refreshModeViews();
                        return;
                    }

                    break;
                case MSG_START_PREVIEW:
                    activity.setupPreview();
                    break;
                case MSG_STOP_PREVIEW:
                    activity.releaseCamera();
                    break;

                case MSG_HINT_TORCH:
                    // Only slider positions 1 to 6 have a guide. Any other position leaves
                    // guideType at 0, which shows nothing and schedules no further tick.
                    int pos = activity.pagerSlider.getSelectedPosition();

                    int guideType = 0;

                    if (pos == 3) {
                        guideType = GuideType.typeOne;
                    } else if (pos == 4) {
                        guideType = GuideType.typeTwo;
                    } else if (pos == 6) {
                        guideType = GuideType.typeThree;
                    } else if (pos == 5) {
                        guideType = GuideType.typeFour;
                    } else if (pos == 2) {
                        guideType = GuideType.typeFive;
                    } else if (pos == 1) {
                        guideType = GuideType.typeEight;
                    }

                    if (guideType != 0) {

                        StringBuilder sb = new StringBuilder();
                        DeviceUtils.isChineseLocale();
                        // guide text of the selected shooting mode
                        int ta = 0;
                        // guideType is always one of the six values set above, so ta is always a
                        // real string id here.
                        if (guideType == GuideType.typeFour) {
                            ta = R.string.guide_ocr_btn;
                        } else if (guideType == GuideType.typeOne) {
                            ta = R.string.guide_singleshot_btn;
                        } else if (guideType == GuideType.typeTwo) {
                            ta = R.string.guide_serialshot_btn;
                        } else if (guideType == GuideType.typeThree) {
                            ta = R.string.guide_excel_btn;
                        } else if (guideType == GuideType.typeFive) {
                            ta = R.string.guide_old_restore_btn;
                        } else if (guideType == GuideType.typeEight) {
                            ta = R.string.guide_gif_btn;
                        }
                        String text = sb.append(activity.getString(ta)).append("  ").toString();
                        String number = countdown + "s";
                        // The label is followed by two spaces and then the seconds. For example,
                        // "Scan  " has length 6, so "3s" is styled over 6..8 at 0.8 size in the
                        // theme colour.
                        SpannableStringBuilder style = new SpannableStringBuilder(text + number);
                        int start = text.length();
                        int end = start + number.length();
                        style.setSpan(new RelativeSizeSpan(0.8f), start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                        style.setSpan(new ForegroundColorSpan(ViewUtil.getColor(R.color.themeSub)), start, end, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                        activity.cropButton.setText(style);

                        // Ticks once a second. Starting from 3, it shows 3s, 2s, 1s and 0s, and
                        // the guide is hidden on the tick that shows 0s.
                        countdown--;
                        if (countdown >= 0) {
                            sendEmptyMessageDelayed(MSG_HINT_TORCH, 1000);
                        } else {
                            activity.guideView.setVisibility(View.GONE);
                        }
                    }
                    break;
                case MSG_CLEAR_PHOTO:

                    final ScanProcess item = (ScanProcess)msg.obj;
                    final Bundle data = msg.getData();
                    final boolean shouldCut = data.getBoolean("shouldCut");

                    // Only position 4 gets the fly-in animation, and it starts 1500 ms later.
                    // Every other position adds the item at once.
                    if(data.getInt("position") == 4){
                        // fly the captured image into the thumbnail list
                        activity.previewImage.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                final float toXValue;
                                // Horizontal travel depends on how full the list is. With 70 dp at
                                // 210 px and a 1080 px list, 4 photos give 5*210=1050, which is
                                // less than 1080, so it moves 0.5. 5 photos give 1260, so it moves
                                // 1.0. An empty list gives 0.
                                if((activity.photos.size()+1)*DeviceUtils.dpToPx(70f)>=activity.recyclerView.getWidth())
                                    toXValue = 1.0f;
                                else if (activity.photos.size() == 0)
                                    toXValue = 0;
                                else
                                    toXValue = 0.5f;
                                AnimationSet set1 = new AnimationSet(false);
                                TranslateAnimation translateAnimation = new TranslateAnimation(
                                        Animation.RELATIVE_TO_SELF, 0f,
                                        Animation.RELATIVE_TO_SELF, toXValue,
                                        Animation.RELATIVE_TO_SELF, 0f,
                                        Animation.RELATIVE_TO_SELF, 1.0f
                                );
                                translateAnimation.setDuration(200);

                                // Target scale is one 70 dp thumbnail width over the preview
                                // width, for example 210/1080 ≈ 0.19.
                                float YValue = DeviceUtils.dpToPx(70f)*1.0f/activity.previewImage.getWidth();
                                ScaleAnimation scaleAnimation = new ScaleAnimation(
                                        1.0f, YValue, 0.0f, YValue,
                                        Animation.RELATIVE_TO_SELF, 0.5f,
                                        Animation.RELATIVE_TO_SELF, 0.5f
                                );
                                scaleAnimation.setDuration(200);
                                set1.addAnimation(translateAnimation);
                                set1.addAnimation(scaleAnimation);
                                set1.setAnimationListener(new Animation.AnimationListener() {
                                    @Override
                                    public void onAnimationStart(Animation animation) {
                                    }

                                    @Override
                                    public void onAnimationEnd(Animation animation) {
                                        // The bitmap is detached before it is recycled, so the
                                        // view no longer draws it.
                                        activity.previewImage.setImageBitmap(null);
                                        activity.previewImage.setVisibility(View.GONE);
                                        ImageUtils.recycleImageViewBitmap(activity.previewImage);
                                        if (shouldCut)
                                            activity.cutMask.setVisibility(View.VISIBLE);

                                        // The item joins the list only after the animation ends.
                                        // prev is its new index, which MSG_ADD_ITEM expects.
                                        int prev = activity.photos.size();
                                        activity.photos.add(item);
                                        Message message = obtainMessage();
                                        message.what = MSG_ADD_ITEM;
                                        message.obj = prev;
                                        sendMessage(message);

                                        activity.showItemBubble();
                                        activity.showMoreBubble();
                                    }

                                    @Override
                                    public void onAnimationRepeat(Animation animation) {
                                    }
                                });
                                activity.previewImage.startAnimation(set1);
                            }
                        },1500);
                    }else {
                        if (shouldCut)
                            activity.cutMask.setVisibility(View.VISIBLE);

                        int prev = activity.photos.size();
                        activity.photos.add(item);
                        Message message = obtainMessage();
                        message.what = MSG_ADD_ITEM;
                        message.obj = prev;
                        sendMessage(message);

                        activity.showItemBubble();
                        activity.showMoreBubble();
                    }
                    break;
                case MSG_EXP_ZIP:
                    final Bundle args = msg.getData();
                    // The same mutable list travels from message to message as msg.obj and
                    // collects one exported file per photo, so the final step sees every file.
                    final List<File> files = (List<File>) msg.obj;
                    // Each message exports exactly one photo on the executor and then posts the
                    // next index back to this handler. The next step is queued only after the
                    // current one finishes, so the photos are handled in order and the list is
                    // never written by two tasks at once.
                    activity.executor.execute(new Runnable() {
                        @Override
                        public void run() {

                            int position = args.getInt("position");
                            String qualityStr = args.getString("quality");
                            String fileName = args.getString("name");
                            // valueOf throws IllegalArgumentException for any name that is not a
                            // ResolutionLevel or ExportType constant, so the bundle must carry the
                            // exact enum names.
                            ReduceOption quality = new ReduceOption(ResolutionLevel.valueOf(qualityStr));
                            String processStr = args.getString("process");
                            ExportType process = ExportType.valueOf(processStr);
                            // PDF pages are never watermarked here; for PDF the watermark is
                            // decided below by the VIP check alone. ZIP and image exports are
                            // watermarked unless the user is VIP or isOtherPackage holds.
                            boolean hasWatermark = process == ExportType.PDF ? false : !ScanUtils.isVip() && !ScanUtils.isOtherPackage();

                            ScanProcess current = activity.photos.get(position);
                            // Entries whose directory equals 1 add no file but still advance the
                            // chain.
                            if (current.directory != 1) {
                                new ScanImageUtil().exportPage(current, quality, false, hasWatermark ? ScanImageUtil.WaterType.Normal : null);
                                // The handled image is used only for original quality with no
                                // watermark; otherwise the freshly exported dataPath is used. An
                                // empty path adds nothing.
                                String path = quality == ShareDialog2.originOption && !hasWatermark ? current.handlePath : current.dataPath;
                                if (!TextUtils.isEmpty(path)) files.add(new File(path));
                            }
                            // Any index before the last posts the next step. The last index builds
                            // the output from everything collected.
                            if (position < activity.photos.size() - 1) {
                                Message msg = obtainMessage();
                                msg.what = MSG_EXP_ZIP;
                                Bundle bundle = new Bundle();
                                bundle.putInt("position", position + 1);
                                bundle.putString("quality", qualityStr);
                                bundle.putString("name", fileName);
                                bundle.putString("process", processStr);
                                msg.setData(bundle);
                                msg.obj = files;
                                sendMessage(msg);
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Shows how many photos are done. For example, after index
                                        // 2 of 10 it shows "3/10".
                                        activity.loadingDialog2.updateMessage(activity.getString(R.string.camera_process_hint, (position + 1) + "/" + activity.photos.size()));
                                    }
                                });
                            } else {
                                // If no photo produced a file, the user gets the no-pictures toast
                                // and the dialog is closed.
                                if (files.size() > 0) {
                                    if (process == ExportType.ZIP) {
                                        File tempZipFile = new File(FileUtil.getExternalFilesSubDir(EXP_FILES_DIR), fileName + ".zip");
                                        // Zip errors are only logged. Success is judged afterwards
                                        // by the archive existing and being non-empty.
                                        try {
                                            ZipArchiver.zipFiles(files, tempZipFile);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        if (tempZipFile.exists() && tempZipFile.length() > 0) {
                                            // Raised only when an output file exists, just before
                                            // the dialog that may start another activity.
                                            activity.ignoreNextStop = true;
                                            activity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    AppInfo info = new AppInfo();
                                                    info.init(activity.getString(R.string.sharesys_download), ViewUtil.getDrawable(R.drawable.share_save), "", "");
                                                    ShareDialog saveDialog = new ShareDialog(activity, info);
                                                    saveDialog.show();
                                                    saveDialog.shareListener = new ShareDialog.OnShareTargetSelectedListener(){
                                                        @Override
                                                        public void onShareTargetSelected(AppInfo target) {
                                                            // An empty package name means the save entry built
                                                            // above with "" package and class, so the file is
                                                            // saved to a directory. Any other target gets an
                                                            // intent aimed at its explicit component.
                                                            if (TextUtils.isEmpty(target.packageName)) {
                                                                ScanUtils.saveFilesToDir(activity, 4, tempZipFile);
                                                            } else {
                                                                Intent intent = ScanUtils.buildFileShareIntent(tempZipFile, new ComponentName(target.packageName, target.className));
                                                                activity.startActivity(intent);
                                                            }
                                                        }
                                                    };
                                                    // The loading dialog is closed on every ending path,
                                                    // success or failure, and always on the UI thread.
                                                    activity.loadingDialog2.close();
                                                }
                                            });
                                        } else {
                                            activity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    CustomToast.showToast(activity.getString(R.string.customtoast_gen_zip_fail));
                                                    activity.loadingDialog2.close();
                                                }
                                            });
                                        }
                                    } else if (process == ExportType.IMGS) {
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                AppInfo info = new AppInfo();
                                                info.init(activity.getString(R.string.sharesys_download), ViewUtil.getDrawable(R.drawable.share_save), "", "");
                                                ShareDialog saveDialog = new ShareDialog(activity, info);
                                                saveDialog.show();

                                                saveDialog.shareListener = new ShareDialog.OnShareTargetSelectedListener(){
                                                    @Override
                                                    public void onShareTargetSelected(AppInfo target) {
                                                        if (TextUtils.isEmpty(target.packageName)) {
                                                            File[] temp = new File[files.size()];
                                                            files.toArray(temp);
                                                            ScanUtils.saveFilesToDir(activity, 4, temp);
                                                        } else {
                                                            Intent intent = ScanUtils.buildImagesShareIntent(files, new ComponentName(target.packageName, target.className));
                                                            activity.startActivity(intent);
                                                        }
                                                    }
                                                };
                                                activity.loadingDialog2.close();
                                            }
                                        });

                                    } else if (process == ExportType.PDF) {
                                        PdfExporter pdfCreator = new PdfExporter();
                                        File tempPdfFile = new File(FileUtil.getExternalFilesSubDir(".pdf"), fileName + ".pdf");
                                        // Non-VIP users get watermarks at the PDF stage instead,
                                        // because the page export above skipped them for PDF. All
                                        // pages are A4.
                                        if (!ScanUtils.isVip()) {
                                            pdfCreator.writePdfWithWatermarks(tempPdfFile, files, PageSize.A4);
                                        } else {
                                            pdfCreator.writeImagesToPdf(tempPdfFile, files, null, PageSize.A4);
                                        }
                                        if (tempPdfFile.exists() && tempPdfFile.length() > 0) {
                                            activity.ignoreNextStop = true;
                                            activity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    AppInfo info = new AppInfo();
                                                    info.init(activity.getString(R.string.sharesys_download), ViewUtil.getDrawable(R.drawable.share_save), "", "");
                                                    ShareDialog saveDialog = new ShareDialog(activity, info);
                                                    saveDialog.show();

                                                    saveDialog.shareListener = new ShareDialog.OnShareTargetSelectedListener(){
                                                        @Override
                                                        public void onShareTargetSelected(AppInfo target) {
                                                            if (TextUtils.isEmpty(target.packageName)) {
                                                                ScanUtils.saveFilesToDir(activity, 4, tempPdfFile);
                                                            } else {
                                                                Intent intent = ScanUtils.buildFileShareIntent(tempPdfFile, new ComponentName(target.packageName, target.className));
                                                                activity.startActivity(intent);
                                                            }
                                                        }
                                                    };
                                                    activity.loadingDialog2.close();
                                                }
                                            });
                                        } else {
                                            activity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    CustomToast.showToast(activity.getString(R.string.customtoast_gen_pdf_fail));
                                                    activity.loadingDialog2.close();
                                                }
                                            });

                                        }
                                    }
                                } else {
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            CustomToast.showToast(activity.getString(R.string.customtoast_no_pic));
                                            activity.loadingDialog2.close();
                                        }
                                    });
                                }
                            }
                        }
                    });
                    break;
                case MSG_SAVE_SRC:
                    final int position3 = (int) msg.obj;
                    activity.executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            // Same one-photo-per-message chain as the export: each photo is
                            // processed alone as a single-element list, then the next index is
                            // posted.
                            ScanProcess current = activity.photos.get(position3);
                            ScanImageUtil imgUtil = new ScanImageUtil();
                            List<ScanProcess> temp = new ArrayList<>();
                            temp.add(current);
                            imgUtil.processPages(temp);
                            // Only after the last photo is processed does the success toast
                            // appear.
                            if (position3 < activity.photos.size() - 1) {
                                Message msg = obtainMessage();
                                msg.what = MSG_SAVE_SRC;
                                msg.obj = position3 + 1;
                                sendMessage(msg);
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        activity.loadingDialog2.updateMessage(activity.getString(R.string.camera_process_hint, (position3 + 1) + "/" + activity.photos.size()));
                                    }
                                });
                            } else {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        CustomToast.showToast(activity.getString(R.string.customtoast_save_suc));
                                        activity.loadingDialog2.close();
                                    }
                                });

                            }
                        }
                    });
                    break;

            }
        }
    }

    /**
     * Gives each item 10 dp above and below and no horizontal offset.
     */
    public final class SpacingDecoration extends RecyclerView.h {

        @Override
        public final void a(Rect outRect, View view, RecyclerView parent) {
            int spacing = DeviceUtils.dpToPx(10);
            outRect.set(0,spacing,0,spacing);
        }
    }
    /**
     * Leaves outRect untouched, so items get no offsets, and drawing is passed to the superclass
     * unchanged.
     */
    public final class NoOpItemDecoration extends RecyclerView.h {
        @Override
        public final void a(Canvas c, RecyclerView parent, RecyclerView.s state) {
            super.a(c, parent, state);
        }

        @Override
        public final void a(Rect outRect, View view, RecyclerView parent) {
            // No offsets.
        }
    }

}
