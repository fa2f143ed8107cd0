/*
 * Shows a receipt image alongside the text recognized from it, and lets the user view, edit, copy
 * or share that text. onCreate reads the scan record, image path and receipt type from the
 * launching intent, and finishes at once if any of them is unusable. It then either shows the text
 * already held in the record's previewPath and asks whether to recognize again, or starts
 * RecognizeThread, which calls the recognition service off the UI thread and returns the outcome
 * through MessageHandler. Tapping the hint strip slides the photo panel in or out by animating the
 * content's top margin. Back offers to save edits that differ from previewPath before finishing.
 */
package com.lz.qscanner.ui;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.obvetro.util.DeviceUtils;
import com.obvetro.util.ImageUtils;
import com.obvetro.util.ScanException;
import com.obvetro.util.ScanUtils;
import com.obvetro.util.ScannerApiClient;
import com.obvetro.util.ThemeColors;
import com.obvetro.util.ViewUtil;
import com.obvetro.widget.CustomToast;
import com.obvetro.widget.LoadingDialog;
import com.obvetro.widget.ShareDialog;
import com.obvetro.widget.WarningDialog;
import com.obvetro.widget.zoom.PhotoView;
import com.obvetro.widget.zoom.PhotoViewAttributes;
import com.lz.qscanner.R;
import com.lz.qscanner.database.FileDao;
import com.lz.qscanner.model.AppInfo;
import com.lz.qscanner.model.ReceiptItem;
import com.lz.qscanner.model.ScanProcess;
import com.lz.qscanner.model.UserInfo;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * 票据文字识别结果页面
 */
public class BDReceiptActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Intent extra key holding the name of a ReceiptItem.ReceiptType constant; onCreate turns it
     * back into the enum with valueOf.
     */
    public final static String EXTRA_ENUM_TYPE = BDReceiptActivity.class.getName() + ".EXTRA_ENUM_TYPE";
    private ScanProcess scanProcess;
    private String imagePath;
    private ReceiptItem.ReceiptType receiptType;

    private MessageHandler handler;
    private LoadingDialog loadingDialog;
    private RelativeLayout titleBar;
    private EditText contentEdit;
    private LinearLayout contentLayout;

    private LinearLayout hintLayout;
    private ValueAnimator showAnimator, hideAnimator;
    /**
     * Serves both as the photo panel's height and as the largest top margin given to
     * contentLayout, so the text area slides exactly to the panel's lower edge.
     */
    private int photoHeight = DeviceUtils.dpToPx(200);
    private RelativeLayout photoLayout;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bd_receipt);

        Intent intent = getIntent();
        scanProcess = (ScanProcess) intent.getSerializableExtra("EXTRA_SCANPROCESS");
        imagePath = intent.getStringExtra("EXTRA_STR_PATH");
        String typeString = intent.getStringExtra(EXTRA_ENUM_TYPE);
        // valueOf throws when the name is null or matches no constant; the exception is swallowed
        // and receiptType stays null, which leads to the finish() below.
        try {
            receiptType = ReceiptItem.ReceiptType.valueOf(typeString);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The image counts as unusable when ImageUtils reports an empty size string for the path;
        // any of the three failures closes the page before any view is set up.
        if (scanProcess == null || TextUtils.isEmpty(ImageUtils.getImageSizeString(imagePath)) || receiptType == null) {
            finish();
            // Returning here keeps the rest of onCreate from touching views and data on an
            // activity that is already finishing.
            return;
        }

        loadingDialog = new LoadingDialog(this, false, false);
        handler = new MessageHandler(this);

        titleBar = (RelativeLayout) findViewById(R.id.rl_title);
        // The title bar is 35dp when the status bar could be tinted with the theme color, and 50dp
        // otherwise.
        if (DeviceUtils.setStatusBarColor(this, ThemeColors.getThemeColor())) {
            titleBar.getLayoutParams().height = DeviceUtils.dpToPx(35);
        } else {
            titleBar.getLayoutParams().height = DeviceUtils.dpToPx(50);
        }
        TextView titleView = (TextView) findViewById(R.id.tv_title);
        LinearLayout layoutLeftButton = (LinearLayout) findViewById(R.id.ll_back);
        layoutLeftButton.setOnClickListener(this);
        ImageView ivBack = (ImageView) findViewById(R.id.iv_back);
        (findViewById(R.id.ll_menu)).setOnClickListener(this);
        ((ImageView) findViewById(R.id.iv_menu)).setImageDrawable(ImageUtils.createDualBitmapSelector(Color.WHITE, Color.argb(136, 255, 255, 255), R.drawable.complete_share, R.drawable.complete_share, android.R.attr.state_pressed));
        ScanUtils.styleTitleBar(titleBar, titleView, ivBack);

        hintLayout = (LinearLayout) findViewById(R.id.ll_hint);
        hintLayout.setOnClickListener(this);
        TextView tvHint = (TextView) findViewById(R.id.tv_hint);
        final ImageView ivHint = (ImageView) findViewById(R.id.iv_hint);
        PhotoView photoView = (PhotoView) findViewById(R.id.photoView);
        photoView.zoomEnabled = true;
        photoView.setScaleType(PhotoViewAttributes.ScaleType.FIT_WIDTH);
        int width = DeviceUtils.getScreenWidth();
        Bitmap bitmap = ImageUtils.loadBitmapOriented(imagePath);
        // The photo view is sized to the full screen width and photoHeight tall, with FIT_WIDTH
        // scaling the oriented bitmap into that box.
        ViewGroup.LayoutParams params = photoView.getLayoutParams();
        params.width = width;
        params.height = photoHeight;
        photoView.setImageDrawable(new BitmapDrawable(getResources(), bitmap));

        photoLayout = (RelativeLayout) findViewById(R.id.rl_photoView);
        photoLayout.getLayoutParams().height = photoHeight;
        // The panel starts hidden; only showAnimator's start callback makes it visible again.
        photoLayout.setVisibility(View.GONE);
        // Both rotations turn the hint arrow 180 degrees about its centre, and setFillAfter keeps
        // the final angle so the arrow stays flipped between taps.
        final RotateAnimation animUp = new RotateAnimation(0, 180, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animUp.setDuration(200);
        animUp.setRepeatCount(0);//设置重复次数
        animUp.setFillAfter(true);
        final RotateAnimation animDown = new RotateAnimation(180, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animDown.setDuration(200);
        animDown.setRepeatCount(0);//设置重复次数
        animDown.setFillAfter(true);
        // The single value 1.0f is never read; the update listener uses getAnimatedFraction, so
        // the margin runs from 0 to photoHeight over 200 ms.
        showAnimator = ValueAnimator.ofFloat(1.0f);
        showAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float progress = animation.getAnimatedFraction();
                // contentLayout is only assigned further down in onCreate, which works because the
                // animators can start only from a later tap.
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) contentLayout.getLayoutParams();
                // For example, with photoHeight at 600 px and a fraction of 0.5, topMargin becomes
                // 300 and the content sits halfway down the photo.
                params.topMargin = (int) (photoHeight * progress);
                contentLayout.setLayoutParams(params);
            }
        });
        showAnimator.addListener(new ValueAnimator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                ivHint.startAnimation(animUp);
                photoLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Pins the margin to exactly photoHeight, so no offset is left over from the int
                // truncation in the last update.
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) contentLayout.getLayoutParams();
                params.topMargin = photoHeight;
                contentLayout.setLayoutParams(params);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        showAnimator.setDuration(200);
        hideAnimator = ValueAnimator.ofFloat(1.0f);
        hideAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float progress = animation.getAnimatedFraction();
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) contentLayout.getLayoutParams();
                // This mirrors the show step: at fraction 0.25 with photoHeight 600 px, topMargin
                // is (int)(600 * 0.75) = 450.
                params.topMargin = (int) (photoHeight * (1.0f - progress));
                contentLayout.setLayoutParams(params);
            }
        });
        hideAnimator.addListener(new ValueAnimator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                ivHint.startAnimation(animDown);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The panel is hidden only once the content has slid back over it, and the margin
                // is reset to exactly 0.
                photoLayout.setVisibility(View.GONE);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) contentLayout.getLayoutParams();
                params.topMargin = 0;
                contentLayout.setLayoutParams(params);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        hideAnimator.setDuration(200);

        contentLayout = (LinearLayout) findViewById(R.id.ll_content);
        contentEdit = (EditText) findViewById(R.id.et_content);
        ScanUtils.setSelectionEnabled(contentEdit, !ScanUtils.isVip());
        // The record's previewPath is used as the text body; when it is non-empty, that text is
        // shown and recognition waits on the dialog.
        String note = scanProcess.previewPath;
        if (!TextUtils.isEmpty(note)) {
            contentEdit.setText(note);
            final WarningDialog recogAgainDialog = new WarningDialog(this, "", getString(R.string.warning_ocr_again), getString(R.string.warning_cancel), getString(R.string.warning_ok));
            recogAgainDialog.show();
            recogAgainDialog.listener = new WarningDialog.ButtonListener() {
                @Override
                public void onOk() {
                }

                @Override
                public void onCancel() {
                    // Only the cancel callback runs recognition again, and onOk leaves the stored
                    // text as it is.
                    new RecognizeThread().start();
                }
            };
        } else {
            new RecognizeThread().start();
        }

        // 软键盘弹出时隐藏标题栏，收起时重新显示
        final RelativeLayout layout = (RelativeLayout) findViewById(R.id.rl_parent);
        // Detects the soft keyboard by comparing the visible frame bottom against c[0], the first
        // bottom seen. For example, a first layout at 1920 sets c[0] = 1920; the keyboard shrinks
        // it to 1100, so the title bar hides after 500 ms; closing it brings the bottom back to
        // 1920 and the bar shows again.
        layout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            private int[] c = new int[2];
            private final Runnable hideTitle = new Runnable() {
                @Override
                public void run() {
                    titleBar.setVisibility(View.GONE);
                }
            };

            @Override
            public void onLayoutChange(View v, int left, int top,
                                       int right, int bottom, int oldLeft,
                                       int oldTop, int oldRight, int oldBottom) {
                Rect r = new Rect();
                layout.getWindowVisibleDisplayFrame(r);

                if (c[0] == 0) {
                    c[0] = r.bottom;
                } else if (c[1] == 0 && r.bottom < c[0]) {
                    c[1] = r.bottom;
                }

                if (r.bottom == c[0]) {
                    // Cancels a hide that is still pending, so a quick open-and-close of the
                    // keyboard does not leave the title bar hidden.
                    titleBar.removeCallbacks(hideTitle);
                    titleBar.setVisibility(View.VISIBLE);
                } else if (r.bottom < c[0]) {
                    titleBar.postDelayed(hideTitle, 500);
                }
            }
        });
        tvHint.setTextSize(DeviceUtils.isHighDensity() ? 13 : 14);
    }

    @Override
    public void onBackPressed() {
        // A null previewPath counts as empty, so an empty edit box on a record that was never
        // recognized does not trigger the save prompt.
        String oldContent = scanProcess.previewPath == null ? "" : scanProcess.previewPath;
        String newContent = contentEdit.getText() == null ? "" : contentEdit.getText().toString();

        if (!oldContent.equals(newContent)) {
            final WarningDialog saveDialog = new WarningDialog(this, "", getString(R.string.warning_save_edit), getString(R.string.warning_ok), getString(R.string.warning_cancel));
            saveDialog.show();
            saveDialog.listener = new WarningDialog.ButtonListener() {
                @Override
                public void onOk() {
                    // 保存编辑后的内容到数据库
                    FileDao fileDao = new FileDao(MyApplication.getInstance());
                    // The DAO is opened just for this write and closed straight after, with the
                    // edited text copied into the record before saving.
                    fileDao.open();
                    scanProcess.previewPath = contentEdit.getText().toString();
                    fileDao.saveReceiptContent(scanProcess);
                    fileDao.close();

                    // edited is set only after a successful recognition, so RESULT_OK tells the
                    // caller that new text was produced, whether or not the edit was saved.
                    if (edited) {
                        setResult(RESULT_OK);
                    }
                    finish();
                }

                @Override
                public void onCancel() {
                    if (edited) {
                        setResult(RESULT_OK);
                    }
                    finish();
                }
            };
        } else {
            if (edited) {
                setResult(RESULT_OK);
            }
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_back:
                onBackPressed();
                break;
            case R.id.ll_hint:
                // The panel's visibility decides the direction: it is VISIBLE from the start of
                // the show animation until the end of the hide animation.
                if (photoLayout.getVisibility() == View.VISIBLE) {
                    hideAnimator.start();
                } else {
                    showAnimator.start();
                }
                break;
            case R.id.ll_menu:
                ArrayList<String> types = new ArrayList<String>();
                // Sharing is gated: a loaded account with no VIP expiry date is sent to
                // MemberActivity instead, while a null account falls through to sharing.
                UserInfo userInfo = ScannerApiClient.getInstance().loadAccount(types, false);
                if (userInfo != null && TextUtils.isEmpty(userInfo.getVipExpireDate())) {
                    Intent intent = new Intent(this, MemberActivity.class);
                    intent.putExtra("EXTRA_STRING_ORDER_FROM", ScannerApiClient.PaidFeature.BILLRECOGNITION.name());
                    startActivity(intent);
                    return;
                }

                // The text is captured once here, so later edits made while the share dialog is
                // open are not shared.
                final String content = contentEdit.getText() == null ? "" : contentEdit.getText().toString();
                ignoreNextStop = true;
                AppInfo appInfo = new AppInfo();
                appInfo.init(getString(R.string.sharesys_cpoy), ViewUtil.getDrawable(R.drawable.ssdk_oks_classic_copy), "", "");
                ShareDialog shareDialog = new ShareDialog(this, appInfo);
                shareDialog.show();
                shareDialog.shareListener = new ShareDialog.OnShareTargetSelectedListener() {
                    @Override
                    public void onShareTargetSelected(AppInfo appInfo) {
                        // An entry without a package name is handled as copy-to-clipboard rather
                        // than launching another app.
                        if (TextUtils.isEmpty(appInfo.packageName)) {
                            ViewUtil.copyToClipboard(BDReceiptActivity.this, content);
                            CustomToast.showToast(getString(R.string.customtoast_already_copied_to_clipboard));
                            return;
                        }

                        //分享文字
                        Intent shareIntent = ScanUtils.buildTextShareIntent(content, new ComponentName(appInfo.packageName, appInfo.className));
                        // 开始分享
                        startActivity(shareIntent);
                    }
                };
                break;
            default:
                break;
        }
    }

    private boolean edited;

    /**
     * The constructor runs on the thread that creates the object (onCreate or a dialog callback on
     * the UI thread), which is why the loading dialog can be shown here rather than in run().
     */
    final class RecognizeThread extends Thread {
        public RecognizeThread() {
            loadingDialog.show();
        }

        @Override
        public void run() {
            super.run();

            // Non-VIP users get no recognition; the member page is opened and the loading dialog
            // dismissed on the UI thread, since this code runs on the worker thread.
            if (!ScanUtils.isVip()) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(BDReceiptActivity.this, MemberActivity.class);
                        intent.putExtra("EXTRA_STR_SOURCE", MemberActivity.EntrySource.BDReceiptActivity.name());
                        intent.putExtra("EXTRA_STRING_ORDER_FROM", ScannerApiClient.PaidFeature.BILLRECOGNITION.name());
                        startActivity(intent);
                        loadingDialog.dismiss();
                    }
                });
                return;
            }

            // The handler's message carries what = 0 with the recognized text on success, or what
            // = 1 with the exception message on failure.
            Message msg = handler.obtainMessage();
            try {
                String result = ScannerApiClient.getInstance().recognizeReceipt(receiptType, imagePath, scanProcess);
                // edited is written on this worker thread and read later on the UI thread by
                // onBackPressed.
                edited = true;
                msg.what = 0;
                msg.obj = result;
            } catch (ScanException e) {
                e.printStackTrace();
                msg.what = 1;
                msg.obj = e.getMessage();
            }
            handler.sendMessage(msg);
        }
    }

    //=========================================
    //          数据处理
    //=========================================

    public final static class MessageHandler extends Handler {
        /**
         * A weak reference keeps a queued result from holding a closed activity in memory, and
         * handleMessage drops the message once the activity is destroyed.
         */
        private WeakReference<BDReceiptActivity> activityRef;

        private MessageHandler(BDReceiptActivity activity) {
            this.activityRef = new WeakReference<BDReceiptActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            final BDReceiptActivity activity = activityRef.get();
            if (ViewUtil.isActivityDestroyed(activity)) {
                return;
            }

            switch (msg.what) {
            case 0:
                activity.loadingDialog.dismiss();
                String result = (String) msg.obj;
                // The text is shown without asking for confirmation and replaces whatever was in
                // the edit box.
                activity.contentEdit.setText(result);
                // recognizeReceipt has already saved the result in previewPath; kept here too so
                // an unedited result does not prompt on back.
                activity.scanProcess.previewPath = result;
                break;
            case 1:
                activity.loadingDialog.dismiss();
                String message = (String) msg.obj;
                // Recognition errors are shown with the service's message text and a single
                // acknowledge button, and the page stays open.
                WarningDialog dialog = new WarningDialog(activity, "", message, activity.getString(R.string.warning_i_know), "");
                dialog.show();
                break;
            default:
                break;
            }
        }
    }
}
