/*
 * Runs a photo restore with the chosen options and brings the outcome back to the screen and to
 * the caller. The generate click builds a RestoreThread, whose constructor shows progressDialog on
 * the UI thread. Its run then blocks on the restore call, saves the picture, updates the shared
 * scanProcess and the history file, and posts one Message. RestoreHandler holds the activity
 * weakly; it dismisses the dialog and opens either the result screen or a warning. The three flags
 * are set by the result and guide callbacks, and are read only when onBackPressed packs them into
 * the result intent.
 */
package com.lz.qscanner.ui;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.obvetro.util.DeviceUtils;
import com.obvetro.util.FileUtil;
import com.obvetro.util.ImageUtils;
import com.obvetro.util.ScanException;
import com.obvetro.util.ScanUtils;
import com.obvetro.util.ScannerApiClient;
import com.obvetro.util.ThemeColors;
import com.obvetro.util.ViewUtil;
import com.obvetro.widget.GuideDialog;
import com.obvetro.widget.ProgressDialog;
import com.obvetro.widget.WarningDialog;
import com.lz.qscanner.R;
import com.lz.qscanner.model.OldRestore;
import com.lz.qscanner.model.ScanProcess;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Old-photo restore, opened by BDCropActivity (request 6) with extras path (the crop) and
 * EXTRA_SCANPROCESS. The crop is sent to ScannerApiClient.restoreImage with the chosen options;
 * the restored picture is written to the process's handlePath (modified is set, so the caller
 * keeps it), added at the head of the restore history (restore/restore, read by
 * GifHistoryActivity) and shown in RestoreResultActivity. Like MotionActivity it always returns
 * RESULT_OK with scanProcess, shouldFinish, handleOver and jumpedToRestore; jumpedToRestore asks
 * the camera to open the other crop screen (motion).
 */
public class OldRestoreActivity extends BaseActivity implements View.OnClickListener {

    private ProgressDialog progressDialog;
    /**
     * Created in onCreate, before any RestoreThread can exist, because run posts through it. It is
     * built on the UI thread, so its messages are handled there.
     */
    private RestoreHandler handler;

    /**
     * Deserialized from the launching intent, changed by the worker thread (handlePath, modified)
     * and returned whole by onBackPressed.
     */
    private ScanProcess scanProcess;
    private String sourcePath;

    /**
     * Set true on any return from RestoreResultActivity, whatever the result code, and never
     * reset.
     */
    private boolean handleOver = false;
    /**
     * This and jumpedToRestore are set together, only by the guide dialog's close callback.
     */
    private boolean shouldFinish = false;
    private boolean jumpedToRestore = false;

    /**
     * previewWidth is fixed once in onCreate. previewHeight starts at 0, so the first positive
     * layout height always triggers a decode.
     */
    private int previewWidth;
    private int previewHeight;
    private ImageView previewImage;
    private CheckBox restoreCheck;
    private CheckBox scratchCheck;
    private CheckBox colorCheck;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_old_restore);

        handler = new RestoreHandler(this);
        progressDialog = new ProgressDialog(this, getString(R.string.progress_hint_making), false);

        Intent intent = getIntent();
        scanProcess = (ScanProcess) intent.getSerializableExtra("EXTRA_SCANPROCESS");
        sourcePath = intent.getStringExtra("path");

        RelativeLayout titleBar = findViewById(R.id.rl_title);
        int themeColor = ThemeColors.getThemeColor();
        ViewGroup.LayoutParams layoutParams = titleBar.getLayoutParams();
        // 35 dp when the status bar colour could be set, 50 dp otherwise. The params object is
        // changed in place before the first layout.
        if (DeviceUtils.setStatusBarColor(this, themeColor)) {
            layoutParams.height = DeviceUtils.dpToPx(35.0F);
        } else {
            layoutParams.height = DeviceUtils.dpToPx(50.0F);
        }
        TextView title = findViewById(R.id.tv_title);
        title.setText(R.string.pagerslider_restore);
        LinearLayout back = findViewById(R.id.ll_back);
        back.setOnClickListener(this);
        ScanUtils.styleTitleBar(titleBar, title, (ImageView) findViewById(R.id.iv_back));
        ImageView historyIcon = findViewById(R.id.iv_finish);
        // The same icon is used for both states: tinted opaque white normally, and white at 0x88
        // alpha when pressed.
        Drawable drawable = ImageUtils.createDualBitmapSelector(0xFFFFFFFF, 0x88FFFFFF, R.drawable.motion_history, R.drawable.motion_history, android.R.attr.state_pressed);
        historyIcon.setImageDrawable(drawable);
        LinearLayout history = findViewById(R.id.ll_finish);
        history.setOnClickListener(this);

        LinearLayout menu = findViewById(R.id.ll_menu);
        menu.setBackgroundColor(themeColor);
        restoreCheck = findViewById(R.id.cb_restore);
        scratchCheck = findViewById(R.id.cb_scratch);
        colorCheck = findViewById(R.id.cb_color);
        restoreCheck.setText(R.string.gif_with_restore);
        scratchCheck.setText(R.string.gif_with_scratch);
        colorCheck.setText(R.string.gif_with_color);

        TextView generate = findViewById(R.id.tv_generate);
        int colorThemeSub = ViewUtil.getColor(R.color.themeSub);
        // A single-element radius array gives uniform 30 dp corners. The pressed state uses the
        // sub theme colour at half alpha.
        ViewUtil.setBackground(generate, ImageUtils.createRoundedSelector(colorThemeSub, ThemeColors.withAlpha(colorThemeSub, 0.5f), new float[]{DeviceUtils.dpToPx(30.0F)}, android.R.attr.state_pressed));
        generate.setTextColor(ImageUtils.createColorStateList(0xEEFFFFFF, 0x22000000, android.R.attr.state_pressed));
        generate.setText(R.string.bdcrop_restore);
        generate.setOnClickListener(this);

        TextView motion = findViewById(R.id.tv_motion);
        ColorStateList colorStateList = ImageUtils.createColorStateList(0xEEFFFFFF, 0x88FFFFFF, android.R.attr.state_pressed);
        motion.setTextColor(colorStateList);
        motion.setText(R.string.pagerslider_gif);
        motion.setOnClickListener(this);

        previewImage = findViewById(R.id.iv_pic);
        ViewUtil.setBackground(findViewById(R.id.v_edge), ImageUtils.createRoundRect(0xFFFFFFFF, 0, DeviceUtils.dpToPx(6.0F)));
        final RelativeLayout picLayout = findViewById(R.id.rl_pic);
        final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) previewImage.getLayoutParams();
        // Screen width minus the image's left and right margins. Only the height has to wait for
        // layout.
        previewWidth = DeviceUtils.getScreenWidth() - params.leftMargin - params.rightMargin;
        // Never removed, so it runs on every layout pass of picLayout. The decode of sourcePath
        // happens on the UI thread inside it.
        picLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Decodes again only when the height for the preview changes.
                int nowHeight = picLayout.getHeight() - params.topMargin - params.bottomMargin;
                // Before measuring, the height is 0 or negative and is skipped. For example, a
                // 1200 px layout with 20 px top and bottom margins gives 1160.
                if (nowHeight > 0 && previewHeight != nowHeight) {
                    previewHeight = nowHeight;
                    // Fits the image inside previewWidth x previewHeight, keeping its aspect
                    // ratio. A null result, such as an unreadable path, leaves the view unchanged.
                    Bitmap bitmap = ImageUtils.decodeBitmapFill(sourcePath, previewWidth, previewHeight);
                    if (bitmap != null) {
                        previewImage.setImageBitmap(bitmap);
                        previewImage.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_back:
                onBackPressed();
                break;
            case R.id.ll_finish: {
                Intent history = new Intent(this, GifHistoryActivity.class);
                history.putExtra("EXTRA_STR_SOURCE", GifHistoryActivity.SourceType.OldRestore.name());
                startActivity(history);
                overridePendingTransition(0, 0);
                break;
            }
            case R.id.tv_generate:
                // Each checkbox maps to 1 when checked and 0 otherwise. The constructor runs here
                // on the UI thread, so the dialog is already showing when start() is called.
                new RestoreThread(restoreCheck.isChecked() ? 1 : 0, scratchCheck.isChecked() ? 1 : 0,
                        colorCheck.isChecked() ? 1 : 0).start();
                break;
            case R.id.tv_motion: {
                GuideDialog guideDialog = new GuideDialog(this, GuideDialog.GuideType.typeEight);
                guideDialog.show();
                // Only the close button acts. onActionClick does nothing.
                guideDialog.listener = new GuideDialog.GuideListener() {
                    @Override
                    public void onCloseClick() {
                        // As in MotionActivity: the caller opens the other crop screen.
                        jumpedToRestore = true;
                        shouldFinish = true;
                        onBackPressed();
                    }

                    @Override
                    public void onActionClick() {
                    }
                };
                break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Results go back on the launching intent, always with RESULT_OK (BDCropActivity reads
        // them whatever the result code).
        Intent intent = getIntent();
        // scanProcess is sent even if no restore ran; in that case it still holds what was read
        // from the intent.
        intent.putExtra("scanProcess", this.scanProcess);
        intent.putExtra("shouldFinish", shouldFinish);
        intent.putExtra("handleOver", handleOver);
        intent.putExtra("jumpedToRestore", jumpedToRestore);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 0) {
            // Back from RestoreResultActivity: the restore is done; its finish button closes this
            // screen too.
            handleOver = true;
            // Any other code, for example backing out of the result screen, keeps this screen open
            // for another try, with handleOver already true.
            if (resultCode == RESULT_OK) {
                onBackPressed();
            }
        }
    }

    /**
     * An inner class, so it reads sourcePath, scanProcess, progressDialog and handler straight
     * from the enclosing activity.
     */
    final class RestoreThread extends Thread {
        /**
         * Each flag is 0 or 1 as built in onClick. It goes unchanged to restoreImage and to
         * OldRestore.init.
         */
        private int withRestore;
        private int withScratch;
        private int withColor;

        /**
         * Created on the UI thread by the click, so the dialog shows before the request.
         */
        public RestoreThread(int withRestore, int withScratch, int withColor) {
            this.withRestore = withRestore;
            this.withScratch = withScratch;
            this.withColor = withColor;
            progressDialog.show();
        }

        @Override
        public void run() {
            // Obtained before the try, so both success and failure go out through the single
            // sendMessage at the end.
            Message message = handler.obtainMessage();
            try {
                // A blocking call on this worker thread. Any exception from here through
                // writeObjectFile turns the whole run into a failure message.
                Bitmap restored = ScannerApiClient.getInstance().restoreImage(sourcePath, withRestore, withScratch, withColor);
                // A handlePath that already holds a picture (an earlier restore or the page's own
                // handled image) is kept; the result gets a new file.
                String newPath = scanProcess.handlePath;
                // Only a non-empty handlePath with no file on disk is reused as the target. A
                // process whose handlePath names a missing file gets that same path back.
                if (TextUtils.isEmpty(newPath) || new File(newPath).exists()) {
                    // The name is the current time in milliseconds plus .png, inside the .handle
                    // subfolder.
                    newPath = new File(FileUtil.getExternalFilesSubDir(".handle"), System.currentTimeMillis() + ".png").getAbsolutePath();
                }
                // Success is judged only by the file existing afterwards, checked on the next
                // line.
                FileUtil.saveBitmap(Bitmap.CompressFormat.PNG, 100, restored, newPath);
                if (!new File(newPath).exists()) {
                    throw new ScanException("save error");
                }
                // scanProcess is changed here on the worker thread. The UI thread reads it later,
                // in onBackPressed.
                scanProcess.updateHandlePath(newPath, false, -1f);
                scanProcess.modified = true;

                // Newest first, as GifHistoryActivity lists it.
                File itemsFile = new File(FileUtil.getExternalFilesSubDir("restore"), "restore");
                // Unchecked cast: the file is expected to hold the list written below. A null
                // read, as when no file exists yet, starts a new list.
                List<OldRestore> items = (List<OldRestore>) FileUtil.readObjectFile(itemsFile);
                if (items == null) {
                    items = new ArrayList<>();
                }
                OldRestore oldRestore = new OldRestore();
                oldRestore.init(withRestore, withScratch, withColor, newPath, sourcePath);
                items.add(0, oldRestore);
                // The whole list is rewritten each time, growing by one entry per successful
                // restore.
                FileUtil.writeObjectFile(items, itemsFile);

                message.what = 0;
                // what 0 carries the OldRestore for RestoreResultActivity. what 1 carries the
                // exception message, which may be null.
                message.obj = oldRestore;
            } catch (Exception e) {
                e.printStackTrace();
                message.what = 1;
                message.obj = e.getMessage();
            }
            // Delivered on the UI thread, where the handler may touch dialogs and start
            // activities.
            handler.sendMessage(message);
        }
    }

    /**
     * Static, with only a weak reference, so the handler itself keeps no strong hold on the
     * activity while a message is pending.
     */
    public static final class RestoreHandler extends Handler {
        private WeakReference<OldRestoreActivity> activityRef;

        private RestoreHandler(OldRestoreActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            OldRestoreActivity activity = activityRef.get();
            // If the activity is gone or destroyed, the result is dropped and the dialog is not
            // dismissed here.
            if (ViewUtil.isActivityDestroyed(activity)) {
                return;
            }
            activity.progressDialog.dismiss();
            if (msg.what == 0) {
                Intent result = new Intent(activity, RestoreResultActivity.class);
                result.putExtra("oldRestore", (OldRestore) msg.obj);
                // Request code 0 is the one onActivityResult checks for.
                activity.startActivityForResult(result, 0);
                activity.overridePendingTransition(0, 0);
            } else {
                String errMsg = (String) msg.obj;
                // Falls back to a generic failure string when the exception had no message.
                if (TextUtils.isEmpty(errMsg)) {
                    errMsg = activity.getString(R.string.customtoast_gen_fail);
                }
                new WarningDialog(activity, "", errMsg, activity.getString(R.string.warning_i_know), "").show();
            }
        }
    }
}
