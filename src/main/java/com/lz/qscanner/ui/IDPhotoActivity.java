/*
 * Builds an ID photo from a user picture and renders it on a plain background. A picture from the
 * album or camera goes through detectFace to get a crop hint, then through CropActivity, then
 * through SegmentTask, which posts it to a remote body-segmentation service and stores the
 * returned mask and the matching cut image. RenderTask then composites that cut onto a solid
 * background with the chosen size ratio and color. The stored paths live in the AppPrefs keys
 * KEY_STR_IDP_CUT_PATH and KEY_STR_IDP_SCORE_PATH, or come from an IdPhoto history entry.
 * ColorizeTask is a separate route that recolors the background of a picked picture directly. All
 * three worker threads show the loading dialog when constructed and report back through
 * MessageHandler or runOnUiThread.
 */
package com.lz.qscanner.ui;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PersistableBundle;
import android.provider.MediaStore;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;

import com.obvetro.util.AppPrefs;
import com.obvetro.util.DeviceUtils;
import com.obvetro.util.FileUtil;
import com.obvetro.util.ImageUtils;
import com.obvetro.util.JpegUtil;
import com.obvetro.util.Logger;
import com.obvetro.util.OCVUtil;
import com.obvetro.util.PermissionHelper;
import com.obvetro.util.ScanException;
import com.obvetro.util.ScanImageUtil;
import com.obvetro.util.ScanUtils;
import com.obvetro.util.ScannerApiClient;
import com.obvetro.util.ThemeColors;
import com.obvetro.util.ViewUtil;
import com.obvetro.widget.CompleteDialog;
import com.obvetro.widget.CustomToast;
import com.obvetro.widget.LoadingDialog;
import com.obvetro.widget.SelectSizeDialog;
import com.obvetro.widget.ShareDialog;
import com.obvetro.widget.WarningDialog;
import com.lz.qscanner.R;
import com.lz.qscanner.model.AppInfo;
import com.lz.qscanner.model.IdPhoto;
import com.lz.qscanner.model.IdPhotoSize;
import com.lz.qscanner.model.MediaInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageBeautyFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.opencv.android.Utils;
import org.opencv.core.Mat;

public class IDPhotoActivity extends BaseActivity implements View.OnClickListener{

    static {
        try {
            System.loadLibrary("opencv_java4");
        }catch (UnsatisfiedLinkError e){
            e.printStackTrace();
            Logger.logErrorWithThrowable(Logger.scannerTag, "", e);
        }
    }

    /**
     * The three region layouts are the rings behind the color swatches. They all share one oval
     * outline drawable, and the one for the chosen color plays scaleAnimation.
     */
    private RelativeLayout blueRegion;
    private ImageView picView;
    /**
     * Holds the picture recolored by ColorizeTask. While it is non-null, size changes are blocked
     * and color clicks re-run ColorizeTask instead of RenderTask. RenderTask recycles it and sets
     * it to null when it shows its own result.
     */
    private Bitmap resultBitmap;
    /**
     * Holds the photo composited by RenderTask. saveImage prefers it over resultBitmap.
     * ColorizeTask recycles it and sets it to null, and onBackPressed recycles it.
     */
    private Bitmap originBitmap;
    private RelativeLayout redRegion;
    private RelativeLayout whiteRegion;
    /**
     * Only 0, 1 and 2 get their own width and height in widthForSize and heightForSize. Any other
     * value falls back to 500 by 700, the same as type 0.
     */
    private int sizeType;
    /**
     * Index 0 is drawn on the v_red swatch and index 1 on the v_blue swatch. Index 2, or any other
     * value, maps to white in colorForIndex.
     */
    private int colorIndex = 0;
    private Button selectButton;
    private Button changeBgButton;
    private Button saveButton;
    private LoadingDialog loadingDialog;
    private LinearLayout menuLayout;
    private ScaleAnimation scaleAnimation;
    private TextView sizeNameView;
    private TextView sizeValueView;
    private MessageHandler handler;
    /**
     * The picture path picked for background change under request code 3. It is kept so that a
     * later color click can recolor the same picture again.
     */
    private String selectedPath;
    /**
     * Non-null only when the activity is opened from a history entry. It supplies the size, color
     * and image paths, and it hides the controls for picking a new picture.
     */
    private IdPhoto idPhoto;
    /**
     * The file the camera app is asked to write into. It is saved in and restored from the
     * instance state so that request code 1 can still find it if the activity is recreated while
     * the camera is open.
     */
    private String filePath;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_idphoto);
        if (savedInstanceState != null){//表明此Activity在内存紧张的情况下被系统删除了
            filePath = savedInstanceState.getString("saveFile");
        }
        loadingDialog = new LoadingDialog(this, true, true);
        handler = new MessageHandler(this);

        Intent intent = getIntent();
        // The size type from the extras is only the starting value. A history entry below
        // overrides both the size and the color.
        sizeType = intent.getIntExtra("EXTRA_INT_TYPE", 0);
        idPhoto = (IdPhoto) intent.getSerializableExtra("EXTRA_IDPHOTO");
        if (idPhoto != null){// 历史记录：按记录的尺寸和底色打开
            sizeType = idPhoto.getType();
            colorIndex = idPhoto.getColorIndex();
        }

        RelativeLayout titleLayout = findViewById(R.id.rl_title);
        // The title bar height depends on the helper's return value: 35dp when it returns true,
        // 50dp otherwise.
        boolean isolate = DeviceUtils.setStatusBarColor(this, ThemeColors.getThemeColor());
        ViewGroup.LayoutParams layoutParams = titleLayout.getLayoutParams();
        if (isolate){
            layoutParams.height = DeviceUtils.dpToPx(35);
        }else{
            layoutParams.height = DeviceUtils.dpToPx(50);
        }
        final TextView titleView = findViewById(R.id.tv_title);

        LinearLayout backLayout = findViewById(R.id.ll_back);
        backLayout.setOnClickListener(this);
        final ImageView backView = findViewById(R.id.iv_back);

        ImageView hisView = findViewById(R.id.iv_his);
        // Builds a pressed-state selector that tints the same icon with the two given colors. The
        // same helper is used for the history, share and detail icons.
        StateListDrawable hisDrawable = ImageUtils.createDualBitmapSelector(Color.WHITE, 0x88FFFFFF, R.drawable.motion_history, R.drawable.motion_history, android.R.attr.state_pressed);
        hisView.setImageDrawable(hisDrawable);
        LinearLayout hisLayout = findViewById(R.id.ll_his);
        hisLayout.setOnClickListener(this);

        LinearLayout shareLayout = findViewById(R.id.ll_share);
        shareLayout.setOnClickListener(this);
        ImageView imageView = findViewById(R.id.iv_share);
        Drawable shareDrawable = ImageUtils.createDualBitmapSelector(Color.WHITE, 0x88FFFFFF, R.drawable.handle_share, R.drawable.handle_share, android.R.attr.state_pressed);
        imageView.setImageDrawable(shareDrawable);

        LinearLayout detailLayout = findViewById(R.id.ll_detail);
        detailLayout.setOnClickListener(this);
        imageView = findViewById(R.id.iv_detail);
        shareDrawable = ImageUtils.createDualBitmapSelector(Color.WHITE, 0x88FFFFFF, R.drawable.bdcrop_detail, R.drawable.bdcrop_detail, android.R.attr.state_pressed);
        imageView.setImageDrawable(shareDrawable);

        ScanUtils.styleTitleBar(titleLayout, titleView, backView);

        //参数设置
        LinearLayout sizeLayout = findViewById(R.id.ll_size);
        sizeLayout.setOnClickListener(this);
        sizeNameView = findViewById(R.id.tv_sizeName);
        sizeValueView = findViewById(R.id.tv_sizeValue);
        TextPaint textPaint = sizeValueView.getPaint();
        textPaint.setFakeBoldText(true);
        textPaint.setUnderlineText(true);
        // Builds the size label from sizeType so that it matches what RenderTask will use for the
        // aspect ratio.
        IdPhotoSize idPhotoSize = new IdPhotoSize(sizeType);
        sizeNameView.setText(idPhotoSize.titleRes);
        sizeValueView.setText(idPhotoSize.sizeLabel);

        picView = findViewById(R.id.iv_pic);
        // Renders right away from whatever paths exist. A history entry, or a cut left in the
        // prefs by an earlier render, gives an immediate preview. With empty paths nothing is
        // decoded, and the UI step only dismisses the loading dialog when no bitmap results.
        new RenderTask().start();

        selectButton = findViewById(R.id.btn_select);
        selectButton.setOnClickListener(this);
        int themeColor = ThemeColors.getThemeColor();
        // The button backgrounds use a 20dp corner radius, the theme color and a half-alpha
        // variant of it, picked by the pressed state. The later buttons reuse r and defaultColor.
        int r = DeviceUtils.dpToPx(20);
        int defaultColor = ThemeColors.withAlpha(themeColor, 0.5f);
        StateListDrawable stateListDrawable = ImageUtils.createRoundedSelector(themeColor, defaultColor, new float[]{r}, android.R.attr.state_pressed);
        ViewUtil.setBackground(selectButton, stateListDrawable);

        changeBgButton = findViewById(R.id.btn_changeBg);
        changeBgButton.setOnClickListener(this);
        r = DeviceUtils.dpToPx(20);
        defaultColor = ThemeColors.withAlpha(themeColor, 0.5f);
        stateListDrawable = ImageUtils.createRoundedSelector(themeColor, defaultColor, new float[]{r}, android.R.attr.state_pressed);
        ViewUtil.setBackground(changeBgButton, stateListDrawable);

        saveButton = findViewById(R.id.btn_save);
        saveButton.setOnClickListener(this);
        stateListDrawable = ImageUtils.createRoundedSelector(themeColor, defaultColor, new float[]{r}, android.R.attr.state_pressed);
        ViewUtil.setBackground(saveButton, stateListDrawable);
        // Save and the color menu stay hidden until a render or recolor produces a picture.
        // RenderTask reveals both, while ColorizeTask reveals only the menu.
        saveButton.setVisibility(View.GONE);

        menuLayout = findViewById(R.id.ll_menu);
        menuLayout.setVisibility(View.GONE);
        TextView sizeView = findViewById(R.id.tv_selectColor);

        View redView = findViewById(R.id.v_red);
        View blueView = findViewById(R.id.v_blue);
        View whiteView = findViewById(R.id.v_white);
        // The swatches take their colors from colorForIndex, so what the user taps matches the RGB
        // passed to the native background routines.
        GradientDrawable redDrawable = ImageUtils.createCircleDrawable(colorForIndex(0));
        ViewUtil.setBackground(redView, redDrawable);
        GradientDrawable blueDrawable = ImageUtils.createCircleDrawable(colorForIndex(1));
        ViewUtil.setBackground(blueView, blueDrawable);
        GradientDrawable whiteDrawable = ImageUtils.createCircleDrawable(colorForIndex(2));
        ViewUtil.setBackground(whiteView, whiteDrawable);

        redRegion = findViewById(R.id.rl_red);
        blueRegion = findViewById(R.id.rl_blue);
        whiteRegion = findViewById(R.id.rl_white);
        // Transparent fill with a thin dark outline one dp wide. The single drawable instance is
        // set on all three rings.
        GradientDrawable drawable = ImageUtils.createOval(0x00FFFFFF, 0x44000000, DeviceUtils.dpToPx(1));
        ViewUtil.setBackground(redRegion, drawable);
        ViewUtil.setBackground(blueRegion, drawable);
        ViewUtil.setBackground(whiteRegion, drawable);
        // Marks the swatch for the starting colorIndex, which may come from a history entry.
        redView.setSelected(colorIndex == 0);
        blueView.setSelected(colorIndex == 1);
        whiteView.setSelected(colorIndex == 2);
        redView.setOnClickListener(this);
        blueView.setOnClickListener(this);
        whiteView.setOnClickListener(this);
        int duration = 200;
        // Grows the ring from half size to full size around its center in 200ms. fillAfter keeps
        // it at full size until clearAnimation is called when another color is chosen.
        scaleAnimation = new ScaleAnimation(0.5f, 1, 0.5f, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation.setDuration(duration);
        scaleAnimation.setRepeatCount(0);
        scaleAnimation.setFillAfter(true);

        // History mode hides history, help, pick picture and change background. Only size, color,
        // save and share remain usable for the stored photo.
        if (idPhoto != null){
            hisLayout.setVisibility(View.GONE);
            detailLayout.setVisibility(View.GONE);
            selectButton.setVisibility(View.GONE);
            changeBgButton.setVisibility(View.GONE);
        }

        // High-density screens get 13sp text on the labels and buttons instead of 14sp.
        boolean dense = DeviceUtils.isHighDensity();
        sizeNameView.setTextSize(dense ? 13 : 14);
        sizeValueView.setTextSize(dense ? 13 : 14);
        selectButton.setTextSize(dense ? 13 : 14);
        changeBgButton.setTextSize(dense ? 13 : 14);
        saveButton.setTextSize(dense ? 13 : 14);
        sizeView.setTextSize(dense ? 13 : 14);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the two keys stops the next fresh session from rendering this session's cut.
        // The files themselves are not deleted here.
        if (idPhoto == null) {//新的照片，未保存
            AppPrefs.getInstance().putString("KEY_STR_IDP_CUT_PATH", "");
            AppPrefs.getInstance().putString("KEY_STR_IDP_SCORE_PATH", "");
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            // Picks a picture under request code 3. onActivityResult passes the chosen picture to
            // ColorizeTask instead of the segmentation path.
            case R.id.btn_changeBg:{
                Intent intent = new Intent(this, AlbumActivity.class);
                intent.putExtra("selectCount", 0);
                startActivityForResult(intent, 3);
                break;
            }
            // Sharing goes straight to saveImage. Saving first requests storage permissions under
            // request code 4 and hands saveImage to PermissionHelper as the action to run.
            case R.id.ll_share:
            case R.id.btn_save:{
                if (v.getId() == R.id.ll_share){
                    saveImage(v);
                }else {
                    String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                    PermissionHelper.requestPermissions(this, 4, null, new Runnable() {
                        @Override
                        public void run() {
                            saveImage(v);
                        }
                    }, null, permissions);
                }
                break;
            }
            case R.id.btn_select:{
                // Three titles but only two icons: the cancel entry has no icon.
                List<Integer> titles = new ArrayList<>();
                titles.add(R.string.complete_takepic);
                titles.add(R.string.complete_album);
                titles.add(R.string.warning_cancel);

                List<Integer> icons = new ArrayList<>();
                icons.add(R.drawable.complete_camera);
                icons.add(R.drawable.share_photo);

                CompleteDialog dialog = new CompleteDialog(this, titles, icons);
                dialog.show();
                dialog.listener = new CompleteDialog.CompleteListener() {
                    @Override
                    public void onItemClick(int title) {
                        if (title == R.string.complete_takepic){
                            PermissionHelper.requestPermissions(IDPhotoActivity.this, 5, null, new Runnable() {
                                @Override
                                public void run() {
                                    // Sets the inherited ignoreNextStop flag before the camera app
                                    // comes to the foreground.
                                    ignoreNextStop = true;
                                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                    // The photo goes to a timestamp-named file in the app's "pic"
                                    // directory, and its path is kept in filePath for request code
                                    // 1.
                                    File saveFile = new File(FileUtil.getExternalFilesSubDir("pic"), System.currentTimeMillis() + ".jpg");
                                    // From API 24, file URIs may not be shared with another app,
                                    // so the camera gets a FileProvider content URI plus read
                                    // permission. Older versions get a plain file URI.
                                    if (android.os.Build.VERSION.SDK_INT >= 24){
                                        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                        Uri uri = FileProvider.getUriForFile(IDPhotoActivity.this, getPackageName() + ".fileProvider", saveFile);
                                        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                                    }else {
                                        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(saveFile));
                                    }
                                    filePath = saveFile.getAbsolutePath();
                                    startActivityForResult(intent, 1);
                                }
                            }, null, new String[] {Manifest.permission.CAMERA});
                        }else if (title == R.string.complete_album){
                            Intent intent = new Intent(IDPhotoActivity.this, AlbumActivity.class);
                            intent.putExtra("selectCount", 0);
                            // An album pick under request code 0 goes through face detection and
                            // cropping before segmentation.
                            startActivityForResult(intent, 0);
                        }
                    }
                };
                break;
            }
            case R.id.ll_back:{
                onBackPressed();
                break;
            }
            case R.id.ll_detail:{
                WarningDialog dialog = new WarningDialog(this, "", getString(R.string.guide_idphoto_desc), getString(R.string.warning_i_know), "");
                dialog.show();
                break;
            }
            case R.id.ll_his:{
                Intent intent = new Intent(this, GifHistoryActivity.class);
                intent.putExtra("EXTRA_STR_SOURCE", GifHistoryActivity.SourceType.IDPhoto.name());
                startActivity(intent);
                overridePendingTransition(0, 0);
                break;
            }
            case R.id.ll_size:{
                // The size is locked once a recolored picture is shown, because ColorizeTask keeps
                // that picture's own aspect and never uses sizeType.
                if (resultBitmap != null){
                    return;
                }
                SelectSizeDialog dialog = new SelectSizeDialog(IDPhotoActivity.this);
                try{
                    if (dialog.dialog != null) {
                        dialog.dialog.show();
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
                dialog.onSelectListener = new SelectSizeDialog.OnSizeSelectedListener() {
                    @Override
                    public void onSizeSelected(IdPhotoSize size) {
                        sizeType = size.sizeType;
                        sizeNameView.setText(size.titleRes);
                        sizeValueView.setText(size.sizeLabel);
                        // Re-renders the stored cut so the new width-to-height ratio takes effect.
                        new RenderTask().start();
                    }
                };
                break;
            }
            case R.id.v_red:{
                // Each swatch click stops the other two rings' animations and plays the shared
                // scale on its own ring. It then recolors the picked picture again when one is
                // shown, or re-renders the segmented photo otherwise.
                colorIndex = 0;
                blueRegion.clearAnimation();
                whiteRegion.clearAnimation();
                redRegion.startAnimation(scaleAnimation);
                if (resultBitmap != null) {
                    new ColorizeTask(selectedPath).start();
                }else {
                    new RenderTask().start();
                }
                break;
            }
            case R.id.v_blue:{
                colorIndex = 1;
                redRegion.clearAnimation();
                whiteRegion.clearAnimation();
                blueRegion.startAnimation(scaleAnimation);
                if (resultBitmap != null) {
                    new ColorizeTask(selectedPath).start();
                }else {
                    new RenderTask().start();
                }
                break;
            }
            case R.id.v_white:{
                colorIndex = 2;
                blueRegion.clearAnimation();
                redRegion.clearAnimation();
                whiteRegion.startAnimation(scaleAnimation);
                if (resultBitmap != null) {
                    new ColorizeTask(selectedPath).start();
                }else {
                    new RenderTask().start();
                }
                break;
            }
        }
    }

    /**
     * Runs off the UI thread because it encodes and copies files. The originBitmap is used if
     * present, otherwise resultBitmap. When both are null it only shows the "select portrait"
     * toast.
     */
    private void saveImage(final View v){
        loadingDialog.show();
        new Thread(){
            @Override
            public void run() {
                if (originBitmap != null || resultBitmap != null){
                    final Bitmap bitmap;
                    if (originBitmap != null){
                        bitmap = originBitmap;
                    }else {
                        bitmap = resultBitmap;
                    }
                    // Only when this channel check passes is a file written. Otherwise the user is
                    // sent to MemberActivity with the ID-photo order source.
                    if (ScanUtils.isChannelAllowed("ADR_IDPHOTO_IS_VIP")) {
                        // The bitmap is written as PNG at quality 100 into the .idphoto directory
                        // under a timestamp name. onBackPressed later deletes that whole
                        // directory.
                        final File file = new File(FileUtil.getExternalFilesSubDir(".idphoto"), System.currentTimeMillis() + ".jpg");
                        FileUtil.saveBitmap(Bitmap.CompressFormat.PNG, 100, bitmap, file.getAbsolutePath());
                        if (v.getId() == R.id.ll_share){
                            ignoreNextStop = true;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    loadingDialog.dismiss();
                                    AppInfo appInfo = new AppInfo();
                                    appInfo.init(getString(R.string.sharesys_download), ViewUtil.getDrawable(R.drawable.share_save), "", "");
                                    final ShareDialog shareDialog = new ShareDialog(IDPhotoActivity.this, appInfo);
                                    shareDialog.show();
                                    shareDialog.shareListener = new ShareDialog.OnShareTargetSelectedListener() {
                                        @Override
                                        public void onShareTargetSelected(AppInfo appInfo) {
                                            // An empty package name marks the "download" entry
                                            // built just above, which copies the file out through
                                            // ScanUtils.saveFilesToDir. Any other entry is a
                                            // concrete app to send the image to.
                                            if (TextUtils.isEmpty(appInfo.packageName)){//下载保存
                                                ScanUtils.saveFilesToDir(IDPhotoActivity.this, 4, file);
                                            }else {//有待分享的目标应用
                                                File shareFile = file;
                                                ComponentName componentName = new ComponentName(appInfo.packageName, appInfo.className);
                                                Intent intent = new Intent(Intent.ACTION_SEND);
                                                // From API 23 the stream is a FileProvider content
                                                // URI with a read grant. Older versions send a plain
                                                // file URI.
                                                if (Build.VERSION.SDK_INT >= 23){
                                                    intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(MyApplication.getInstance(), MyApplication.getInstance().getPackageName() + ".fileProvider", shareFile));
                                                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                                }else {
                                                    intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shareFile));
                                                }
                                                intent.setType("image/*");
                                                // Targets the exact component picked in ShareDialog
                                                // rather than showing the system chooser.
                                                intent.setComponent(componentName);
                                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                startActivity(intent);
                                            }
                                        }
                                    };
                                }
                            });
                        }else {
                            // The save path copies the written file into the public pictures
                            // directory under a new timestamp name, so it is visible outside the
                            // app's own files.
                            String saveDir = file.getAbsolutePath();
                            File shareFile = new File(FileUtil.getPicturesDir(), System.currentTimeMillis() + ".jpg");
                            String sharePath = shareFile.getAbsolutePath();
                            FileUtil.copyFile(saveDir, sharePath);
                            // From API 19 only the copied file is scanned into the media store.
                            // Older versions broadcast a media-mounted event for the whole
                            // external storage.
                            if (Build.VERSION.SDK_INT >= 19)
                            {
                                Intent intent =  new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                                Uri contentUri = Uri.fromFile(new File(sharePath));
                                intent.setData(contentUri);
                                sendBroadcast(intent);
                            }
                            else
                            {
                                sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory())));
                            }
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    loadingDialog.dismiss();
                                    CustomToast.showToast(getString(R.string.customtoast_save_suc));
                                }
                            });
                        }
                    }else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                loadingDialog.dismiss();
                                Intent intent = new Intent(IDPhotoActivity.this, MemberActivity.class);
                                intent.putExtra("EXTRA_STRING_ORDER_FROM", ScannerApiClient.PaidFeature.IDPHOTO.name());
                                startActivity(intent);
                            }
                        });
                    }
                }else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadingDialog.dismiss();
                            CustomToast.showToast(getString(R.string.customtoast_select_potrait));
                        }
                    });
                }
            }
        }.start();
    }

    @Override
    public void onBackPressed() {
        // Leaving clears the temporary .idphoto directory (crop outputs and share copies) and
        // frees the rendered bitmap. It then calls finish directly instead of the superclass
        // method.
        FileUtil.deleteRecursive(FileUtil.getExternalFilesSubDir(".idphoto"), true);
        if (originBitmap != null && !originBitmap.isRecycled()){
            originBitmap.recycle();
        }
        finish();
    }

    @Override
    public void onRestoreInstanceState(@Nullable Bundle savedInstanceState, @Nullable PersistableBundle persistentState) {
        super.onRestoreInstanceState(savedInstanceState, persistentState);
        // Restores the camera output path so that request code 1 can still locate the captured
        // file.
        filePath = savedInstanceState.getString("saveFile");
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the camera output path, because the activity may be destroyed while the camera app
        // is in front.
        outState.putString("saveFile", filePath);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        List<MediaInfo> selectedMedias;
        switch (requestCode){
            // Album result: the first selection is sent to CropActivity. The crop output path is a
            // new PNG in .idphoto and the crop hint comes from detectFace, which may be null. The
            // crop result comes back under request code 2.
            case 0:{
                if (resultCode == RESULT_OK && data != null){
                    selectedMedias = (List<MediaInfo>) data.getSerializableExtra("selections");
                    if (selectedMedias != null && (selectedMedias == null || selectedMedias.size() > 0)) {
                        MediaInfo mediaInfo = selectedMedias.get(0);
                        String sourcePath = mediaInfo.path;
                        String savePath = new File(FileUtil.getExternalFilesSubDir(".idphoto"), System.currentTimeMillis() + ".png").getAbsolutePath();
                        Intent intent = new Intent(this, CropActivity.class);
                        intent.putExtra("path", sourcePath);
                        intent.putExtra("savePath", savePath);
                        intent.putExtra("rectf", detectFace(sourcePath));
                        startActivityForResult(intent, 2);
                    }
                }
                break;
            }
            // Background-change result: only the first selection is used. It is remembered in
            // selectedPath for later color clicks.
            case 3:{
                if (resultCode == RESULT_OK && data != null){
                    selectedMedias = (List<MediaInfo>) data.getSerializableExtra("selections");
                    if (selectedMedias != null && (selectedMedias == null || selectedMedias.size() > 0)) {
                        MediaInfo mediaInfo = selectedMedias.get(0);
                        selectedPath = mediaInfo.path;
                        ColorizeTask colorizeTask = new ColorizeTask(selectedPath);
                        colorizeTask.start();
                    }
                }
                break;
            }
            // Camera result: the result code is not read. The capture counts as done only when the
            // target file exists and has bytes, and it then goes through the same crop step as an
            // album pick.
            case 1:{
                File saveFile = new File(filePath);
                if (saveFile.exists() && saveFile.length() > 0){
                    String savePath = new File(FileUtil.getExternalFilesSubDir(".idphoto"), System.currentTimeMillis() + ".png").getAbsolutePath();
                    Intent intent = new Intent(this, CropActivity.class);
                    intent.putExtra("path", filePath);
                    intent.putExtra("savePath", savePath);
                    intent.putExtra("rectf", detectFace(filePath));
                    startActivityForResult(intent, 2);
                }
                break;
            }
            // Crop result: an empty or missing savePath is ignored. Otherwise the cropped file is
            // segmented, and on success MessageHandler starts RenderTask.
            case 2:{
                if (data != null){
                    String savePath = data.getStringExtra("savePath");
                    if (!TextUtils.isEmpty(savePath)){
                        new SegmentTask(savePath).start();
                    }
                }
                break;
            }
            // Request codes 4 and 5 come back here from the settings screen, and PermissionHelper
            // re-checks them.
            case 4:{
                PermissionHelper.onSettingsResult(this, requestCode);
                break;
            }
            case 5:{
                PermissionHelper.onSettingsResult(this, requestCode);
                break;
            }
        }
    }

    /**
     * Returns a crop hint in original-image pixels, or null when no face is found or anything
     * throws. The image is decoded downscaled to within 400 by 500, and decodeBitmapWithScale
     * writes the factor used into scaleRatio, which the results are divided by at the end.
     */
    private RectF detectFace(String imagePath){
        try{
            ScanImageUtil scanImageUtil = new ScanImageUtil();
            List<Float> scaleRatio = new ArrayList<>();
            Bitmap bitmap = ImageUtils.decodeBitmapWithScale(imagePath, 400, 500, scaleRatio);
            Mat mat = ScanImageUtil.bitmapToMat(bitmap);
            OCVUtil ocvUtil = new OCVUtil();
            // A native handle that must be released with cleanOCVUtil after the detection call.
            long handler = ocvUtil.createOCVUtil();
            File faceFile = FileUtil.resolveCacheFile("opencv", "frontalface.xml", "", false);
            // Copies the bundled cascade file out of raw resources when the cache copy is missing,
            // empty, or not exactly the fixed expected byte length, so a partial copy is
            // rewritten. A copy failure is only printed, and detection then runs on whatever file
            // exists.
            if (!faceFile.exists() || faceFile.length() <= 0 || faceFile.length() != 930127){
                try (InputStream is = getResources().openRawResource(R.raw.haarcascade_frontalface_default);
                     FileOutputStream os = new FileOutputStream(faceFile)){
                    byte[] buffer = new byte[4096];
                    int byteRead;
                    while((byteRead = is.read(buffer)) != -1){
                        os.write(buffer, 0, byteRead);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
            // Each entry is a double array of x, y, width and height in the downscaled image.
            Object[] faces = ocvUtil.detectFace(handler, mat.nativeObj, faceFile.getAbsolutePath());
            ocvUtil.cleanOCVUtil(handler);
            float left, right, top, bottom;
            if (faces != null && faces.length > 0){
                // 取面积最大的人脸
                Object maxFace = faces[0];
                // Keeps the face with the largest width-times-height area. On equal areas the
                // earlier face wins, because only a strictly larger area replaces it.
                for (Object face : faces){
                    double[] values = (double[]) face;
                    left = (float) (0 + values[0]);
                    top = (float) (0 + values[1]);
                    right = (float) (left + values[2]);
                    bottom = (float) (top + values[3]);
                    double[] maxValues = (double[]) maxFace;
                    float maxLeft = (float) (0 + maxValues[0]);
                    float maxTop = (float) (0 + maxValues[1]);
                    float maxRight = (float) (maxLeft + maxValues[2]);
                    float maxBottom = (float) (maxTop + maxValues[3]);
                    if ((bottom - top) * (right - left) > (maxBottom - maxTop) * (maxRight - maxLeft)){
                        maxFace = face;
                    }
                }
                double[] values = (double[]) maxFace;
                left = (float) (0 + values[0]);
                right = (float) (left + values[2]);
                // The hint spans the full image height and is centered horizontally on the face,
                // as wide as it can be without leaving the image. For example, with a bitmap 400
                // wide and a face at x 150 with width 60, the center is 180 and min(220, 180)
                // times 2 gives 360, so the hint runs from 0 to 360. With a scale of 0.5 that
                // becomes 0 to 720.
                float centerX = (left + right) / 2;
                float w2 = Math.min(bitmap.getWidth() - centerX, centerX) * 2;
                float h2 = bitmap.getHeight();
                RectF rectF = new RectF();
                rectF.left = (centerX - w2 / 2) / scaleRatio.get(0);
                rectF.right = (centerX + w2 / 2) / scaleRatio.get(0);
                rectF.top = 0;
                rectF.bottom = h2 / scaleRatio.get(0);
                return rectF;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Static, holding only a weak reference, so queued messages do not keep a finished activity
     * alive. The no-argument Handler constructor binds to the Looper of the creating thread, which
     * is the main thread since it is built in onCreate.
     */
    public static final class MessageHandler extends Handler {

        private WeakReference<IDPhotoActivity> activityRef;

        MessageHandler(IDPhotoActivity activity) {
            super();
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            IDPhotoActivity activity = activityRef.get();
            // Messages that arrive after the activity is gone or destroyed are dropped.
            if (ViewUtil.isActivityDestroyed(activity)) {
                return;
            }

            // 0 is segmentation success and triggers a render. 1 is segmentation failure and shows
            // its message. 2 is colorize success, whose UI work was already posted. 3 is colorize
            // failure and shows its message. Every case dismisses the loading dialog.
            switch (msg.what) {
                case 0: {
                    activity.loadingDialog.dismiss();
                    activity.new RenderTask().start();
                    break;
                }
                case 1:{
                    activity.loadingDialog.dismiss();
                    String text = (String) msg.obj;
                    WarningDialog warningDialog = new WarningDialog(activity, "", text, activity.getString(R.string.warning_i_know), "");
                    warningDialog.show();
                    break;
                }
                case 2:{
                    activity.loadingDialog.dismiss();
                    break;
                }
                case 3:{
                    activity.loadingDialog.dismiss();
                    String errorText = (String) msg.obj;
                    WarningDialog warningDialog = new WarningDialog(activity, "", errorText, activity.getString(R.string.warning_i_know), "");
                    warningDialog.show();
                    break;
                }
            }
        }
    }

    /**
     * Segments the cropped picture through the remote service, stores the mask and the cut, and
     * appends a history entry. It must be constructed on the UI thread, because the constructor
     * shows the loading dialog.
     */
    final class SegmentTask extends Thread {

        private String sourcePath;

        private SegmentTask(String sourcePath) {
            super();
            this.sourcePath = sourcePath;
            loadingDialog.show();
        }

        @Override
        public void run() {
            // The message is taken up front so that every outcome, success or ScanException, sends
            // exactly one message at the end of run.
            Message latestMsg = handler.obtainMessage();
            try {
                ScannerApiClient apiClient = ScannerApiClient.getInstance();
                String source = sourcePath;
                try {
                    // Fetches an access token from the app's API client and appends it to the
                    // segmentation endpoint as a query parameter.
                    String token = apiClient.getBaiduToken("1");
                    String api = "https://aip.baidubce.com/rest/2.0/image-classify/v1/body_seg" + "?access_token=" + token;
                    HashMap<String, String> params = new HashMap<>();
                    params.put("Content-Type", "application/x-www-form-urlencoded");

                    // Decodes the crop within the given bounds, round-trips it through the native
                    // JPEG compressor to a temporary file, and reloads it with its orientation
                    // applied. The temporary file is then deleted, so only the reloaded bitmap
                    // remains.
                    Bitmap originBitmap = ImageUtils.decodeBitmapFit(source, 4 * 1024, 3600 * 1024);
                    String fresh = new File(FileUtil.getExternalFilesSubDir(".idphoto"), System.currentTimeMillis() + ".png").getAbsolutePath();
                    JpegUtil.native_Compress(originBitmap, 100, fresh);
                    originBitmap = ImageUtils.loadBitmapOriented(fresh);
                    FileUtil.deleteRecursive(new File(fresh), true);

                    // The body is form-encoded: the Base64 image is URL-encoded as UTF-8, and
                    // type=scoremap asks for a score-map mask.
                    String content = "image=" + URLEncoder.encode(ImageUtils.bitmapToBase64(originBitmap), "utf-8");
                    String typeParam = "&type=scoremap";
                    content += typeParam;
                    String result = apiClient.postJson(api, content, params, "utf-8");

                    JSONObject jsonObject = new JSONObject(result);
                    // Error fields in the response become a ScanException. Only code 216630 maps
                    // to the no-face message. Any other code gets the general failure text
                    // followed by the code and message, joined with a <br> separator.
                    if (jsonObject.has("error_code") || jsonObject.has("error_msg")) {
                        String errorCode = jsonObject.optString("error_code");
                        String errorMsg = jsonObject.optString("error_msg");
                        String msg = errorCode + "," + errorMsg;
                        if (errorCode.equals("216630")){
                            msg = MyApplication.getInstance().getString(R.string.connect_no_face_detect);
                            throw new ScanException(msg);
                        }else {
                            msg = MyApplication.getInstance().getString(R.string.connect_reg_fail);
                            msg += "<br>" + errorCode + ", " + errorMsg;
                            throw new ScanException(msg);
                        }
                    } else {
                        // A resultCode of -1 carries its own reason text, which becomes the
                        // message shown to the user.
                        if (jsonObject.optString("resultCode").equals("-1")) {
                            String reason = jsonObject.optString("reason");
                            throw new ScanException(reason);
                        } else {
                            String scoremap = jsonObject.optString("scoremap");
                            if (!TextUtils.isEmpty(scoremap)) {
                                JSONArray personArray = jsonObject.optJSONArray("person_info");
                                if (personArray != null && personArray.length() > 0){
                                    JSONObject personObject = personArray.optJSONObject(0);
                                    // The first person's box is read with -1 as the default, so a
                                    // missing field fails the check below. The origin must be
                                    // non-negative and the size positive.
                                    double left = personObject.optDouble("left", -1);
                                    double top = personObject.optDouble("top", -1);
                                    double width = personObject.optDouble("width", -1);
                                    double height = personObject.optDouble("height", -1);
                                    if (left < 0 || top < 0 || width <= 0 || height <= 0){
                                        throw new ScanException("can not smaller than zero");
                                    }
                                    // The decoded mask and the uploaded bitmap are cropped to the
                                    // same box, so the saved cut and score images line up pixel
                                    // for pixel when RenderTask combines them.
                                    Bitmap bitmap = ImageUtils.base64ToBitmap(scoremap);
                                    if (bitmap != null && bitmap.getWidth() > 0){
                                        bitmap = ImageUtils.cropBitmap(bitmap, (int) left, (int) top, (int) width, (int) height, true);
                                        if (bitmap != null && bitmap.getWidth() > 0){
                                            Bitmap original = ImageUtils.cropBitmap(originBitmap, (int) left, (int) top, (int) width, (int) height, false);
                                            if (original != null && original.getWidth() > 0){
                                                // Both files go to the app cache "baidu" directory
                                                // under timestamp names. They are written as PNG so
                                                // the mask values are stored without lossy
                                                // compression.
                                                String scorePath = FileUtil.resolveCacheFile("baidu", System.currentTimeMillis() + "score", "png", false).getAbsolutePath();
                                                String cutPath = FileUtil.resolveCacheFile("baidu", System.currentTimeMillis() + "cut", "png", false).getAbsolutePath();
                                                FileUtil.saveBitmap(Bitmap.CompressFormat.PNG, 100, bitmap, scorePath);
                                                FileUtil.saveBitmap(Bitmap.CompressFormat.PNG, 100, original, cutPath);

                                                // The previous cut and score files stay: the
                                                // history entry made with them still reads them
                                                // (GifHistoryActivity deletes them with the entry).
                                                AppPrefs.getInstance().putString("KEY_STR_IDP_CUT_PATH", cutPath);
                                                AppPrefs.getInstance().putString("KEY_STR_IDP_SCORE_PATH", scorePath);
                                            }else {
                                                throw new ScanException("cut origin error~");
                                            }
                                        }else {
                                            throw new ScanException("cut scoremap error~");
                                        }
                                    }else {
                                        throw new ScanException("generate error~");
                                    }
                                }else {
                                    throw new ScanException(MyApplication.getInstance().getString(R.string.connect_reg_fail));
                                }
                            } else {
                                throw new ScanException("no scoremap");
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (e instanceof ScanException){
                        // A ScanException is rethrown unchanged. Any other exception is turned
                        // into a ScanException with the API client's error text, so the outer
                        // catch handles a single type.
                        throw (ScanException) e;
                    }else {
                        throw new ScanException(ScannerApiClient.getErrorMessage(e, null));
                    }
                }
                // Reads back the paths just stored, and builds the history entry with the current
                // size and color.
                String cutPath = AppPrefs.getInstance().getString("KEY_STR_IDP_CUT_PATH");
                String scorePath = AppPrefs.getInstance().getString("KEY_STR_IDP_SCORE_PATH");
                IdPhoto idPhoto = new IdPhoto();
                idPhoto.init(sizeType, colorIndex, cutPath, scorePath);
                File file = new File(FileUtil.getExternalFilesSubDir("idPhoto"), "idPhoto");
                // The history is one serialized list in idPhoto/idPhoto. A null read, as with a
                // missing file, starts a new list, and the whole list is written back after the
                // append.
                List<IdPhoto> idPhotos = (List<IdPhoto>) FileUtil.readObjectFile(file);
                if (idPhotos == null){
                    idPhotos = new ArrayList<>();
                }
                idPhotos.add(idPhoto);
                FileUtil.writeObjectFile(idPhotos, file);

                latestMsg.what = 0;
            } catch (ScanException e) {
                e.printStackTrace();
                latestMsg.what = 1;
                latestMsg.obj = e.getMessage();
            }
            handler.sendMessage(latestMsg);
        }
    }

    /**
     * Recolors the background of a picked picture with no segmentation service. The original and a
     * beauty-filtered copy are both passed to the native changeBGColor routine with the RGB of the
     * current color.
     */
    final class ColorizeTask extends Thread {

        private String sourcePath;

        private ColorizeTask(String sourcePath) {
            super();
            this.sourcePath = sourcePath;
            loadingDialog.show();
        }

        @Override
        public void run() {
            Message latestMsg = handler.obtainMessage();
            try {
                ScanImageUtil scanImageUtil = new ScanImageUtil();
                // Both Mats come from the same oriented load: mat from the unfiltered picture and
                // smoothMat from the GPU beauty-filtered copy.
                Bitmap sourceBitmap = ImageUtils.loadBitmapOriented(sourcePath);
                Mat mat = null;
                Mat smoothMat = null;
                if (sourceBitmap != null) {
                    GPUImageFilter gpuImageFilter;
                    gpuImageFilter = new GPUImageBeautyFilter();
                    List<GPUImageFilter> gpuImageFilters = new ArrayList<>();
                    gpuImageFilters.add(gpuImageFilter);
                    mat = ScanImageUtil.bitmapToMat(sourceBitmap);
                    Bitmap bitmap = ScanImageUtil.applyGpuFilters(gpuImageFilters, sourceBitmap);
                    if (bitmap != null) {
                        smoothMat = ScanImageUtil.bitmapToMat(bitmap);
                    }
                }
                OCVUtil ocvUtil = new OCVUtil();
                long handler = ocvUtil.createOCVUtil();
                // Reads colorIndex when the thread runs, so the swatch clicked just before this
                // task starts decides the color.
                int color = colorForIndex(IDPhotoActivity.this.colorIndex);
                int r = Color.red(color);
                int g = Color.green(color);
                int b = Color.blue(color);
                Mat dstMat = new Mat();
                try {
                    // The finally block releases the native handle even when changeBGColor throws.
                    // The exception then reaches the outer catch and becomes message 3.
                    ocvUtil.changeBGColor(handler, false, mat.nativeObj, smoothMat.nativeObj, dstMat.nativeObj, r, g, b);
                } finally {
                    ocvUtil.cleanOCVUtil(handler);
                }
                Bitmap colorBitmap = ScanImageUtil.matToBitmap(dstMat, true);
                // Non-VIP users get a text watermark burned into the shown bitmap, and that
                // watermarked bitmap is what saveImage later writes.
                if (!ScanUtils.isVip()){
                    colorBitmap = ImageUtils.addWatermarkText(colorBitmap);
                }
                final Bitmap shownBitmap = colorBitmap;
                if (shownBitmap != null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Bitmap bitmap = shownBitmap;
                            // The view keeps its height and takes its width from the picture's own
                            // aspect. For example, a height of 600 with a 300 by 400 bitmap gives
                            // a width of 450.
                            resultBitmap = bitmap;
                            ViewGroup.LayoutParams layoutParams = picView.getLayoutParams();
                            layoutParams.width = (int) (layoutParams.height * bitmap.getWidth() * 1.0f / bitmap.getHeight());
                            picView.setImageBitmap(bitmap);
                            // Recycles the earlier rendered photo so that saveImage picks this
                            // recolored result instead.
                            if (originBitmap != null){
                                originBitmap.recycle();
                                originBitmap = null;
                            }
                            // The menu slides up from one parent height below its place over
                            // 100ms, but only the first time it becomes visible.
                            if (menuLayout.getVisibility() != View.VISIBLE){
                                menuLayout.setVisibility(View.VISIBLE);
                                TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_PARENT, 1, Animation.RELATIVE_TO_SELF, 0);
                                animation.setDuration(100);
                                menuLayout.startAnimation(animation);
                            }
                        }
                    });
                }
                // Set once the UI update is posted, so message 2 only dismisses the dialog. A null
                // result still counts as success and shows nothing new.
                latestMsg.what = 2;
            } catch (Exception e) {
                e.printStackTrace();
                latestMsg.what = 3;
                ScannerApiClient.getInstance();
                String msg = ScannerApiClient.getErrorMessage(e, "");
                latestMsg.obj = msg;
            }
            handler.sendMessage(latestMsg);
        }
    }

    /**
     * Composites the stored cut and mask onto the chosen color at the ratio of the chosen size.
     * Like the other tasks, it shows the loading dialog when constructed.
     */
    final class RenderTask extends Thread{

        private RenderTask(){
            super();
            loadingDialog.show();
        }

        @Override
        public void run() {
            ScanImageUtil scanImageUtil = new ScanImageUtil();
            // Width over height of the chosen size. For example, type 1 gives 700 / 980 ≈ 0.714,
            // and type 2 gives 520 / 640 = 0.8125.
            float ratio = widthForSize(sizeType) * 1.0f / heightForSize(sizeType);
            String imagePath, scorePath;
            // A history entry supplies its own origin and mask paths. A fresh session uses the
            // paths SegmentTask just put in the prefs.
            if (idPhoto != null){
                imagePath = idPhoto.getOriginPath();
                scorePath = idPhoto.getMaskPath();
            }else {
                imagePath = AppPrefs.getInstance().getString("KEY_STR_IDP_CUT_PATH");
                scorePath = AppPrefs.getInstance().getString("KEY_STR_IDP_SCORE_PATH");
            }
            int color = colorForIndex(colorIndex);
            Bitmap renderBitmap = null;
            if (!TextUtils.isEmpty(imagePath) && !TextUtils.isEmpty(scorePath)) {
                Bitmap bitmap = ImageUtils.loadBitmapOriented(scorePath);
                if (bitmap != null && bitmap.getWidth() > 0) {
                    Bitmap imageBitmap = ImageUtils.loadBitmapOriented(imagePath);
                    GPUImageBeautyFilter gpuImageFilter = new GPUImageBeautyFilter();
                    List<GPUImageFilter> gpuImageFilters = new ArrayList<>();
                    gpuImageFilters.add(gpuImageFilter);
                    // Only the person image is beauty-filtered. The mask stays as loaded, because
                    // the native routine reads it as the segmentation score.
                    imageBitmap = ScanImageUtil.applyGpuFilters(gpuImageFilters, imageBitmap);
                    if (imageBitmap != null && imageBitmap.getWidth() > 0) {
                        Mat scoreMat = new Mat();
                        Utils.bitmapToMat(bitmap, scoreMat);
                        Mat imageMat = new Mat();
                        Utils.bitmapToMat(imageBitmap, imageMat);
                        Mat idPhotoMat = new Mat();
                        int red = Color.red(color);
                        int green = Color.green(color);
                        int blue = Color.blue(color);
                        OCVUtil ocvUtil = new OCVUtil();
                        long handler = ocvUtil.createOCVUtil();
                        // The native routine writes the composited photo into idPhotoMat, using
                        // the RGB background and the target ratio. An empty result leaves
                        // renderBitmap null.
                        ocvUtil.getIDPhoto(handler, imageMat.nativeObj, scoreMat.nativeObj, idPhotoMat.nativeObj, red, green, blue, ratio, false);
                        ocvUtil.cleanOCVUtil(handler);
                        if (idPhotoMat.width() > 0) {
                            new ScanImageUtil();
                            renderBitmap = ScanImageUtil.matToBitmap(idPhotoMat, true);
                            idPhotoMat.release();
                        }
                    }
                }
            }
            // Non-VIP users get the watermark here as well, so both saved and shared output carry
            // it.
            if (!ScanUtils.isVip()){
                renderBitmap = ImageUtils.addWatermarkText(renderBitmap);
            }
            // The field is assigned on the worker thread before the UI runnable reads it, so the
            // runnable sees this render's bitmap or null.
            originBitmap = renderBitmap;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (originBitmap != null) {
                        ViewGroup.LayoutParams layoutParams = picView.getLayoutParams();
                        float ratio = widthForSize(sizeType) * 1.0f / heightForSize(sizeType);
                        // The view width is derived from its fixed height and the size ratio. For
                        // example, with a height of 600, type 0 gives 500 / 700 × 600 ≈ 428. A
                        // bitmap narrower than that is scaled up to the width before display.
                        layoutParams.width = (int) (ratio * layoutParams.height);

                        if (originBitmap.getWidth() < layoutParams.width){
                            Bitmap scale = ImageUtils.scaleBitmapToWidth(originBitmap, layoutParams.width);
                            picView.setImageBitmap(scale);
                        }else {
                            picView.setImageBitmap(originBitmap);
                        }

                        // Recycles the recolored picture so saveImage and the size and color
                        // handlers go back to the rendered-photo path.
                        if (resultBitmap != null){
                            resultBitmap.recycle();
                            resultBitmap = null;
                        }
                        // Runs on the first successful render only. A fresh session renames the
                        // pick button to "reselect", and save plus the color menu appear with the
                        // slide-up animation.
                        if (saveButton.getVisibility() == View.GONE){
                            if (idPhoto == null) {
                                selectButton.setText(R.string.idphoto_reselect_pic);
                            }
                            saveButton.setVisibility(View.VISIBLE);
                            menuLayout.setVisibility(View.VISIBLE);
                            TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_PARENT, 1, Animation.RELATIVE_TO_SELF, 0);
                            animation.setDuration(100);
                            menuLayout.startAnimation(animation);
                        }
                    }
                    // Dismissed whether or not a bitmap was produced, because RenderTask sends no
                    // handler message.
                    loadingDialog.dismiss();
                }
            });
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the save request (4) and the camera request (5) are forwarded to PermissionHelper.
        if (requestCode == 4 || requestCode == 5) {
            PermissionHelper.onRequestPermissionsResult(this, requestCode, permissions);
        }
    }

    /**
     * Index 0 gives the color used for the red swatch and index 1 the color for the blue swatch.
     * Any other index, including 2, gives white.
     */
    public static int colorForIndex(int colorIndex){
        int color = Color.WHITE;
        if (colorIndex == 0){
            color = 0xfffd0100;
        }else if (colorIndex == 1){
            color = 0xff0071bc;
        }
        return color;
    }

    /**
     * Used only as a ratio together with heightForSize. An unknown type falls back to 500, the
     * same as type 0.
     */
    public static int widthForSize(int sizeType){
        int width = 500;
        if (sizeType == 0){
            width = 500;
        }else if (sizeType == 1){
            width = 700;
        }else if (sizeType == 2){
            width = 520;
        }
        return width;
    }

    /**
     * Pairs with widthForSize. An unknown type falls back to 700, so the default ratio stays 500 /
     * 700.
     */
    public static int heightForSize(int sizeType){
        int height = 700;
        if (sizeType == 0){
            height = 700;
        }else if (sizeType == 1){
            height = 980;
        }else if (sizeType == 2){
            height = 640;
        }
        return height;
    }
}
