/*
 * Shows a scanned page in a crop view so the user can pick a region, then exports that region from
 * the full page and opens the follow-up screen for the chosen CropType (text recognition, table,
 * card, receipt, object recognition, restore or GIF). onCreate reads the type and the ScanProcess
 * from the intent, styles the screen, works out the largest area the image may fill and calls
 * displayBitmap, which decodes and sizes the image; in GIF mode it also runs OpenCV face detection
 * to place a first square crop. A tap on the main button runs OcrLaunchThread, which applies the
 * membership and quota checks, writes the cropped file to cropPath and starts the target screen
 * for a result. onActivityResult takes back the updated ScanProcess and flags, and onBackPressed
 * deletes the crop file unless a GIF or restore job finished, then returns the shared state to the
 * caller. cropBitmap, bitmapWidth, lastCroppedRange and cropPath are shared between the UI thread
 * and the worker threads.
 */
package com.lz.qscanner.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvetro.util.AppPrefs;
import com.obvetro.util.DeviceUtils;
import com.obvetro.util.FileUtil;
import com.obvetro.util.ImageUtils;
import com.obvetro.util.Logger;
import com.obvetro.util.OCVUtil;
import com.obvetro.util.ScanImageUtil;
import com.obvetro.util.ScanUtils;
import com.obvetro.util.ScannerApiClient;
import com.obvetro.util.SingleClickListener;
import com.obvetro.util.ThemeColors;
import com.obvetro.util.ViewUtil;
import com.obvetro.widget.CustomToast;
import com.obvetro.widget.LoadingDialog;
import com.obvetro.widget.SharePopup;
import com.obvetro.widget.ShareDialog2;
import com.obvetro.widget.WarningDialog;
import com.obvetro.widget.cropper.CropImageView;
import com.lz.qscanner.R;
import com.lz.qscanner.model.ScanProcess;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.opencv.core.Mat;

public class BDCropActivity extends BaseActivity implements View.OnClickListener{
    static {
        try {
            System.loadLibrary("opencv_java4");
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
            Logger.logErrorWithThrowable(Logger.scannerTag,"",e);
        }
    }
    /**
     * The launching intent picks the value by its exact name in "EXTRA_ENUM_TYPE"; it sets the
     * title, icon, hint, crop mode, paywall rules and which screen OcrLaunchThread opens.
     */
    public enum CropType{ OCR,TABLE,OBJECT,CARD,RECEIPT,RESTORE,GIF }

    private CropImageView cropImageView;
    private LoadingDialog loadingDialog;
    /**
     * The bitmap on screen, already scaled to fit; its pixel space is the coordinate space of the
     * crop rectangle and of the face boxes.
     */
    private Bitmap cropBitmap;

    private CropType cropType;
    /**
     * Set after a rotate or a successful cut and handed back to the caller in onBackPressed.
     */
    private boolean needRefresh;
    /**
     * Set when a follow-up screen reports it is done; for GIF and RESTORE it also keeps the crop
     * file from being deleted on exit.
     */
    private boolean handleOver;
    private ImageView vipImage;
    private TextView ocrCountText;

    /**
     * Upper bounds for the shown image, computed once in onCreate and reused when decoding and
     * when RotateThread rescales.
     */
    private int maxImageHeight;
    private int maxImageWidth;
    /**
     * Width of the shown bitmap, used as the divisor that maps crop coordinates onto the full-size
     * exported page.
     */
    private int bitmapWidth;

    private ScanProcess scanProcess;
    /**
     * Path of the last exported crop; reused while the crop rectangle stays the same and deleted
     * on exit unless kept.
     */
    private String cropPath;
    /**
     * Crop rectangle that produced cropPath; null means the next launch must export again.
     */
    private RectF lastCroppedRange;
    /**
     * Copied from the restore or GIF screen's result and passed back to the caller unchanged.
     */
    private boolean jumpedToRestore = false;

    /**
     * Reacts only to the ll_ocr button; the thread's constructor shows the loading dialog on the
     * UI thread before any background work begins.
     */
    private SingleClickListener ocrClickListener = new SingleClickListener() {
        @Override
        public void onSingleClick(View v) {
            if(v.getId() == R.id.ll_ocr){
                new OcrLaunchThread().start();
            }
        }
    };

    // 显示裁图，gif模式下检测人脸并设置初始裁剪框
    private void displayBitmap(Bitmap bmp){
        // A new bitmap makes any earlier crop rectangle meaningless, so clearing it forces the
        // next launch to export again even if the coordinates match.
        lastCroppedRange = null;
        // A null argument means load from disk: the handled image when it exists and the process
        // reports a change, else the earlier crop, else the original.
        if(bmp == null){
            String path;
            if(!TextUtils.isEmpty(scanProcess.handlePath) && scanProcess.isHandleProcessChanged()){
                path = scanProcess.handlePath;
            }else if(!TextUtils.isEmpty(scanProcess.cropPath)){
                path = scanProcess.cropPath;
            }else{
                path = scanProcess.originPath;
            }

            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) cropImageView.getLayoutParams();
            // The decode limits take off the left margin and padding on both sides; for example a
            // width of 1080 with a margin of 20 and padding of 30 leaves 1080 - 40 - 60 = 980.
            bmp = ImageUtils.decodeBitmapFill(path, maxImageWidth-2*lp.leftMargin-2*cropImageView.getPaddingLeft(),
                    maxImageHeight-2*cropImageView.getPaddingTop());
        }
        // When nothing could be decoded the previous bitmap and view size stay as they were.
        if(bmp == null) {
            return;
        }


        cropBitmap = bmp;
        cropImageView.setImageBitmap(bmp);
        bitmapWidth = bmp.getWidth();
        // The view is sized to the bitmap plus padding on both sides, so the crop frame wraps the
        // image with no extra space.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) cropImageView.getLayoutParams();
        lp.width = bmp.getWidth()+2*cropImageView.getPaddingLeft();
        lp.height = bmp.getHeight()+2*cropImageView.getPaddingTop();
        if(cropType == CropType.GIF){
            try{
                // Both offsets stay zero, so face boxes are used in the shown bitmap's own pixels.
                int offsetX = 0;
                int offsetY = 0;
                ScanImageUtil imageUtil = new ScanImageUtil();
                // Detection runs on the shown bitmap, not the full page, so its boxes match the
                // crop view's coordinates directly.
                Mat gray = imageUtil.bitmapToMat(bmp);

                OCVUtil ocvUtil = new OCVUtil();
                // The native handle lives only for the single detectFace call and is released just
                // after it.
                long handle = ocvUtil.createOCVUtil();

                File cascadeFile = FileUtil.resolveCacheFile("opencv","frontalface.xml","",false);
                // The cascade is copied from the raw resource when the cached copy is missing,
                // empty or not the exact expected size, so a partly written file gets rewritten
                // next time.
                if(!cascadeFile.exists() || !(cascadeFile.length() > 0) || !(cascadeFile.length()==930127)){
                    // load cascade file from application resources
                    try (InputStream is = getResources().openRawResource(R.raw.haarcascade_frontalface_default);
                         FileOutputStream os = new FileOutputStream(cascadeFile)) {
                        // Copies in 4 KB chunks; a copy failure is only printed and detection then
                        // runs on whatever file is present.
                        byte[] buffer = new byte[4096];
                        int bytesRead;
                        while ((bytesRead = is.read(buffer)) != -1) {
                            os.write(buffer, 0, bytesRead);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Each entry is a double[] of left, top, width and height; null or empty means no
                // face.
                Object[] faces = ocvUtil.detectFace(handle,gray.nativeObj,cascadeFile.getAbsolutePath());
                ocvUtil.cleanOCVUtil(handle);

                // 所有被检测的人脸
                if(faces != null && faces.length > 0){
                    // 选面积最大的人脸
                    double[] max = (double[]) faces[0];
                    // Keeps the face with the largest area; the loop starts at index 0 so the
                    // first face is compared with itself, and a tie keeps the earlier one. For
                    // boxes 50x60 (3000) and 80x80 (6400) the second wins.
                    for(int i = 0; i < faces.length; i++){
                        Object f = faces[i];
                        // pos[0] left;pos[1] top;pos[2] width;pos[3] height
                        double[] pos = (double[]) f;
                        float left = (float) (pos[0]+offsetX);
                        float top = (float) (pos[1]+offsetY);
                        float right = (float) (left+pos[2]);
                        float bottom = (float) (top+pos[3]);
                        float area = (right-left)*(bottom-top);
                        double[] pos2 = (double[]) max;
                        float left2 = (float) (pos2[0]+offsetX);
                        float top2 = (float) (pos2[1]+offsetY);
                        float right2 = (float) (left2+pos2[2]);
                        float bottom2 = (float) (top2+pos2[3]);
                        float area2 = (right2-left2)*(bottom2-top2);
                        if(area > area2){
                            max = (double[]) f;
                        }
                        // Logs each area against the current largest, plus the cascade file size.
                        Logger.logError("scanner","area:"+area+",currentMax:"+area2+","+cascadeFile.length());
                    }
                    Logger.logError("scanner", "faces:"+(faces.length));
                    // A final copy so the listener below can read the chosen box.
                    final double[] m = max;

                    // The crop rectangle is set only after the next layout pass, once the new
                    // layout params are applied; the listener removes itself first so it runs
                    // once.
                    ViewTreeObserver.OnGlobalLayoutListener layoutLister = new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        @SuppressWarnings("deprecation")
                        public void onGlobalLayout() {
                            cropImageView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            // Face box in bitmap pixels; the zero terms match the zero offsets
                            // above.
                            float left = (float)(0+m[0]);
                            float top = (float)(0+m[1]);
                            float right = (float)(left + m[2]);
                            float bottom = (float)(top + m[3]);

                            // 先求出人脸右侧和下方剩余的空间，避免裁剪框超出图片
                            float remainWidth = cropBitmap.getWidth() - right;
                            // Room left in the bitmap to the right of and below the face; together
                            // with left and top these cap every expansion.
                            float remainHeight = cropBitmap.getHeight() - bottom;

                            float heightSpace = bottom - top;

                            // Extends up by 40% of the face height (height / 2.5) and down by 20%
                            // (height / 5), each capped by the room there. A face from top 100 to
                            // bottom 300 gets min(80, 100) = 80 above and min(40, remainHeight)
                            // below.
                            float beginHeightSpace = Math.min(heightSpace / 2.5f, top);
                            float endHeightSpace = Math.min(heightSpace / 5f, remainHeight);

                            // 上下扩展的总量不能超过左右可用的总空间
                            while ((beginHeightSpace + endHeightSpace) > (left + remainWidth)){
                                beginHeightSpace -= 0.1f;
                                endHeightSpace -= 1.0f;
                                if(beginHeightSpace < 0.0f) {
                                    beginHeightSpace = 0.0f;
                                    break;
                                }

                                if(endHeightSpace < 0.0f) {
                                    endHeightSpace = 0.0f;
                                    break;
                                }
                            }

                            // Width grows by the same total as height, so a square face box stays
                            // square for the 1:1 crop frame.
                            float beginWidthSpace = 0.0f;
                            float endWidthSpace = 0.0f;

                            // 左右扩展的总量与上下相同，保持1:1的比例
                            if(left > remainWidth){
                                endWidthSpace = Math.min(remainWidth, (beginHeightSpace + endHeightSpace) / 2.0f);
                                beginWidthSpace = (beginHeightSpace + endHeightSpace) - endWidthSpace;
                            }else{
                                beginWidthSpace =  Math.min(left, (beginHeightSpace + endHeightSpace) / 2.0f);
                                endWidthSpace =  (beginHeightSpace + endHeightSpace) - beginWidthSpace;
                            }

                            // Rectangle given in bitmap coordinates: the face grown by the
                            // computed amounts on each side.
                            cropImageView.setCropRect(left - beginWidthSpace, top - beginHeightSpace, right + endWidthSpace, bottom + endHeightSpace);
                        }
                    };

                    // Registered here and run after the view has been laid out with the new size.
                    cropImageView.getViewTreeObserver().addOnGlobalLayoutListener(layoutLister);
                }else{
                    // With no face the crop frame keeps its default position and the user sees a
                    // warning.
                    new WarningDialog(this, "", getString(R.string.warning_no_face_detected), getString(R.string.warning_i_know), "").show();
                }
            }catch(Exception e){
                // Any exception during detection shows the same no-face warning.
                e.printStackTrace();
                new WarningDialog(this, "", getString(R.string.warning_no_face_detected), getString(R.string.warning_i_know), "").show();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bdcrop);

        // The crop type and the shared ScanProcess both come from the launching intent.
        Intent intent = getIntent();
        String cropTypeStr = intent.getStringExtra("EXTRA_ENUM_TYPE");
        scanProcess = (ScanProcess) intent.getSerializableExtra("scanProcess");

        // Without a type or a ScanProcess the screen exits at once through onBackPressed, which
        // still sets a result.
        if(TextUtils.isEmpty(cropTypeStr)) {
            onBackPressed();
            return;
        }
        // The string must be exactly one of the CropType names.
        cropType = CropType.valueOf(cropTypeStr);
        if(cropType == null) {
            onBackPressed();
            return;
        }
        if(scanProcess == null) {
            onBackPressed();
            return;
        }
        // One loading dialog is shared by the launch and rotate threads; each shows it in its
        // constructor.
        loadingDialog = new LoadingDialog(this, true, true);

        RelativeLayout rl_title = findViewById(R.id.rl_title);
        int themeColorInt = ThemeColors.getThemeColor();
        // The title bar is 35dp when the status bar colour could be set and 50dp otherwise;
        // l.height is reused below to size the image area.
        boolean success = DeviceUtils.setStatusBarColor(this, themeColorInt);

        ViewGroup.LayoutParams l = rl_title.getLayoutParams();
        if (success) {
            l.height = DeviceUtils.dpToPx(35);
        } else {
            l.height = DeviceUtils.dpToPx(50);
        }

        TextView tv_title = findViewById(R.id.tv_title);
        int iconResId;
        // Defaults are the OCR title and icon; each branch overrides them, and iconResId also
        // becomes the main button's icon.
        int resId = R.string.complete_recog_txt;
        iconResId = R.drawable.dialog_complete_ocr;
        // Matching by name works the same as comparing the enum values directly.
        if(cropType.name().equals(CropType.OCR.name())){
            tv_title.setText(resId);
        }else if(cropType.name().equals(CropType.TABLE.name())){
            resId = R.string.complete_recog_table;
            iconResId = R.drawable.dialog_complete_excel;
            tv_title.setText(resId);
        }else if(cropType.name().equals(CropType.OBJECT.name())){
            resId = R.string.complete_recog_pic;
            iconResId = R.drawable.dialog_complete_image;
            tv_title.setText(resId);
        }else if(cropType.name().equals(CropType.CARD.name())){
            resId = R.string.complete_recog_card;
            iconResId = R.drawable.dialog_complete_card;
            tv_title.setText(resId);
        }else if(cropType.name().equals(CropType.RECEIPT.name())){
            resId = R.string.complete_recog_receipt;
            iconResId = R.drawable.dialog_complete_receipt;
            tv_title.setText(resId);
        }else if(cropType.name().equals(CropType.RESTORE.name())){
            resId = R.string.pagerslider_restore;
            iconResId = R.drawable.oldrestore_repair;
            tv_title.setText(resId);
        }else if(cropType.name().equals(CropType.GIF.name())){
            resId = R.string.pagerslider_gif;
            iconResId = R.drawable.bdcrop_gif;
            tv_title.setText(resId);
        }else{
            tv_title.setText(resId);
        }

        LinearLayout ll_back = findViewById(R.id.ll_back);
        ll_back.setOnClickListener(this);

        ScanUtils.styleTitleBar(rl_title, tv_title, (ImageView) findViewById(R.id.iv_back));
        TextView tv_hint = findViewById(R.id.tv_hint);
        if(DeviceUtils.isHighDensity()){
            tv_hint.setTextSize(13);
        }else{
            tv_hint.setTextSize(14);
        }
        // Generic hint by default; GIF and RESTORE replace it with their own.
        tv_hint.setText(R.string.ocrcrop_hint_ocr);

        if(cropType == CropType.GIF){
            tv_hint.setText(R.string.bdcrop_hint_gif);
        }else if(cropType == CropType.RESTORE){
            tv_hint.setText(R.string.bdcrop_hint_old_restore);
        }

        LinearLayout ll_menu = findViewById(R.id.ll_menu);
        ll_menu.setBackgroundColor(themeColorInt);

        ImageView iv_ocr = findViewById(R.id.iv_ocr);
        // The same icon is used for both states, so the pressed colour passed here marks a press.
        iv_ocr.setImageDrawable(ImageUtils.createBitmapSelector(0x88FFFFFF, iconResId, iconResId, android.R.attr.state_pressed));
        ocrCountText = findViewById(R.id.tv_ocrCount);
        vipImage = findViewById(R.id.iv_vipocr);
        // The count badge starts hidden and the membership icon shown; OcrCountThread may swap
        // them once the quota is known.
        ocrCountText.setVisibility(View.GONE);
        vipImage.setVisibility(View.VISIBLE);
        TextView tv_ocr = findViewById(R.id.tv_ocr);
        tv_ocr.setTextSize(12);
        tv_ocr.setTextColor(ImageUtils.createColorStateList(0xEEFFFFFF, 0x88FFFFFF, android.R.attr.state_pressed));

        // Only RESTORE and GIF relabel the main button; every other type keeps the layout's text.
        if(cropType == CropType.RESTORE){
            tv_ocr.setText(R.string.bdcrop_restore);
        }else if(cropType == CropType.GIF){
            tv_ocr.setText(R.string.bdcrop_generate);
        }
        LinearLayout ll_ocr = findViewById(R.id.ll_ocr);
        ll_ocr.setOnClickListener(ocrClickListener);
        // The count thread touches only the badge and membership icon, so it can start before the
        // crop view is set up.
        new OcrCountThread().start();

        ImageView iv_rotate = findViewById(R.id.iv_rotate);
        iv_rotate.setImageDrawable(ImageUtils.createBitmapSelector(0x88FFFFFF, R.drawable.handle_rotate, R.drawable.handle_rotate, android.R.attr.state_pressed));
        TextView tv_rotate = findViewById(R.id.tv_rotate);
        tv_rotate.setTextSize(12);
        tv_rotate.setTextColor(ImageUtils.createColorStateList(0xEEFFFFFF, 0x88FFFFFF, android.R.attr.state_pressed));
        LinearLayout ll_rotate = findViewById(R.id.ll_rotate);
        ll_rotate.setOnClickListener(this);

        ImageView iv_cut = findViewById(R.id.iv_cut);
        iv_cut.setImageDrawable(ImageUtils.createBitmapSelector(0x88FFFFFF, R.drawable.handle_cut, R.drawable.handle_cut, android.R.attr.state_pressed));
        TextView tv_cut = findViewById(R.id.tv_cut);
        tv_cut.setTextSize(12);
        tv_cut.setTextColor(ImageUtils.createColorStateList(0xEEFFFFFF, 0x88FFFFFF, android.R.attr.state_pressed));
        LinearLayout ll_cut = findViewById(R.id.ll_cut);
        ll_cut.setOnClickListener(this);

        cropImageView = findViewById(R.id.cropImageView);
        // GIF locks the frame to 1:1; every other type sets freeCrop so each corner moves freely.
        if(cropType == CropType.GIF){
            // gif模式为1：1的比例
            cropImageView.setFixedAspectRatio(true);
            cropImageView.setAspectRatio(1f, 1f);
        }else{
            // 自由模式调整四角
            cropImageView.freeCrop = true;
        }

        // measure(0,0) uses an unspecified size, giving the views' natural heights before any
        // layout has run.
        tv_hint.measure(0,0);
        int hintHeight = tv_hint.getMeasuredHeight();
        tv_ocr.measure(0,0);
        int ocrHeight = tv_ocr.getMeasuredHeight();

        // 裁图可显示的最大高度：屏幕高度减去状态栏、标题栏、提示和底部菜单
        maxImageHeight = DeviceUtils.getScreenHeight()
                - DeviceUtils.getStatusBarHeight(this)
                - l.height
                - hintHeight
                - DeviceUtils.dpToPx(55)
                - ocrHeight;
        maxImageWidth = DeviceUtils.getScreenWidth();

        // The first display loads from disk using the path priority in displayBitmap.
        displayBitmap(null);
    }

    @Override
    public void onBackPressed() {
        // Only a finished GIF or RESTORE job keeps the crop file; in every other case it is
        // deleted, and any exception from the delete is printed and ignored.
        if((cropType == CropType.GIF && handleOver)
                || (cropType == CropType.RESTORE && handleOver)){
            // 处理完成后保留裁图
        }else{
            try {
                FileUtil.deleteRecursive(new File(cropPath),true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The launching intent is reused as the result and always returned as RESULT_OK, with the
        // updated ScanProcess and flags added.
        Intent intent = getIntent();
        intent.putExtra("needRefresh", needRefresh);
        intent.putExtra("handleOver", handleOver);
        intent.putExtra("scanProcess", scanProcess);
        intent.putExtra("jumpedToRestore", jumpedToRestore);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_back:
                onBackPressed();
                break;
            case R.id.ll_cut:
                // The cut screen gets the current ScanProcess; its result comes back as request 1
                // and the image is then reloaded.
                Intent intent = new Intent(this, BDCutActivity.class);
                intent.putExtra("EXTRA_SCANPROCESS", scanProcess);
                intent.putExtra("EXTRA_ENUM_TYPE", BDCutActivity.CropMode.BDCROP.name());
                startActivityForResult(intent, 1);
                break;
            case R.id.ll_rotate:
                // Rotation needs a bitmap on screen; needRefresh is set before the thread starts,
                // so the caller refreshes even if the rotate is not seen through.
                if(cropBitmap == null || cropBitmap.getWidth() <= 0){
                    CustomToast.showToast(getString(R.string.customtoast_pic_not_exist));
                }else{
                    needRefresh = true;
                    RotateThread r = new RotateThread();
                    r.start();
                }
                break;
        }
    }

    final class OcrLaunchThread extends Thread {
        /**
         * Runs on the thread that creates it (the UI thread for a click or share callback), so the
         * dialog is up before run starts; each path through run dismisses it on the UI thread.
         */
        public OcrLaunchThread(){
            loadingDialog.show();
        }

        @Override
        public void run() {

            boolean isDirectVip = false;
            // An empty key list is passed; a null map is handled by every later lookup.
            ArrayList<String> sysParamKeys = new ArrayList<String>();
            final HashMap<String, String> paramMap = ScannerApiClient.getInstance().loadSysParams(sysParamKeys, false);

            final boolean isVip = ScanUtils.isVip();
            // 人像复原和生成gif没有直接进入vip页面的逻辑
            if(!cropType.name().equals(CropType.RESTORE.name())
                    && !cropType.name().equals(CropType.GIF.name())) {
                // For TABLE, CARD and RECEIPT the paywall applies only when the "DIRECT_ENTER_VIP"
                // parameter is "1"; for OBJECT it always applies to non-members.
                if (!cropType.name().equals(CropType.OCR.name()) && !isVip) {
                    if (paramMap != null && paramMap.containsKey("DIRECT_ENTER_VIP")) {
                        String directEnterVip = paramMap.get("DIRECT_ENTER_VIP");
                        if (directEnterVip != null && directEnterVip.equals("1")) {
                            isDirectVip = true;
                        }
                    }
                    // 识图功能非vip时也需要进入vip页面
                    if (isDirectVip || cropType.name().equals(CropType.OBJECT.name())) {
                        Intent intent = null;

                        // The membership page is opened only when the field checked for this type
                        // is empty; otherwise intent stays null and the flow goes on to crop and
                        // launch.
                        if (cropType.name().equals(CropType.TABLE.name())) {
                            if (TextUtils.isEmpty(scanProcess.extension)) {
                                intent = new Intent(BDCropActivity.this, MemberActivity.class);
                                // 搞清楚是从哪一个功能进入vip页面
                                intent.putExtra("EXTRA_STRING_ORDER_FROM", ScannerApiClient.PaidFeature.TABLE.name());
                            }
                        } else if (cropType.name().equals(CropType.CARD.name())) {
                            if (TextUtils.isEmpty(scanProcess.note)) {
                                intent = new Intent(BDCropActivity.this, MemberActivity.class);
                                // 搞清楚是从哪一个功能进入vip页面
                                intent.putExtra("EXTRA_STRING_ORDER_FROM", ScannerApiClient.PaidFeature.CARDRECOGNITION.name());
                            }
                        } else if (cropType.name().equals(CropType.RECEIPT.name())) {
                            if (TextUtils.isEmpty(scanProcess.previewPath)) {
                                intent = new Intent(BDCropActivity.this, MemberActivity.class);
                                // 搞清楚是从哪一个功能进入vip页面
                                intent.putExtra("EXTRA_STRING_ORDER_FROM", ScannerApiClient.PaidFeature.BILLRECOGNITION.name());
                            }
                        } else if (cropType.name().equals(CropType.OBJECT.name())) {
                            if (TextUtils.isEmpty(scanProcess.language)) {
                                intent = new Intent(BDCropActivity.this, MemberActivity.class);
                                // 搞清楚是从哪一个功能进入vip页面
                                intent.putExtra("EXTRA_STRING_ORDER_FROM", ScannerApiClient.PaidFeature.IMAGERECOGNITION.name());
                            }
                        }
                        // The dialog is dismissed either way, but the thread stops only when the
                        // membership page was actually opened.
                        final Intent launcher = intent;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if(launcher != null){
                                    startActivity(launcher);
                                }
                                loadingDialog.dismiss();
                            }
                        });
                        if(launcher != null){
                            return;
                        }
                    }
                }
            }

            // A non-member with no OCR quota left and no stored OCR text is offered share-or-pay
            // instead of cropping.
            if (!isVip && cropType.name().equals(CropType.OCR.name()) &&
                    ScanUtils.getRemainingOcrCount() <= 0 &&
                    TextUtils.isEmpty(scanProcess.getOcrText())) {
                // Sharing is offered only while the stored share count is below the limit parsed
                // from "ADR_FIRST_SHARE" and the package check passes; otherwise the membership
                // page opens directly.
                final int shareCount = AppPrefs.getInstance().getInt("KEY_INT_SHARE_COUNT_FOR_OCR");
                final String firstShareUrl = paramMap != null ? paramMap.get("ADR_FIRST_SHARE") : null;
                final int adSwitch = ScanUtils.parseAdSwitch(firstShareUrl);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (shareCount < adSwitch&&!ScanUtils.isOtherPackage()) {
                            WarningDialog warningDialog = new WarningDialog(BDCropActivity.this,"",
                                    getString(R.string.warning_share_to_ocr_hint),
                                    getString(R.string.warning_share_right_now),
                                    getString(R.string.warning_charge));
                            warningDialog.show();
                            warningDialog.listener = new WarningDialog.ButtonListener(){
                                @Override
                                public void onOk() {
                                    // A successful share bumps the stored share count, sets the
                                    // badge to 1 and runs the whole launch again, which shows the
                                    // dialog again and repeats every check.
                                    ScanUtils.buildShareDialog(ocrCountText, firstShareUrl, BDCropActivity.this).listener = new SharePopup.ShareListener() {
                                        @Override
                                        public void onSuccess(String value) {
                                            CustomToast.showToast(getString(R.string.share_suc));
                                            int countFor = AppPrefs.getInstance().getInt("KEY_INT_SHARE_COUNT_FOR_OCR");
                                            countFor = countFor + 1;
                                            AppPrefs.getInstance().putInt("KEY_INT_SHARE_COUNT_FOR_OCR", countFor);
                                            ocrCountText.setText(1 + "");
                                            // 重新启动ocr流程
                                            new OcrLaunchThread().start();
                                        }
                                        @Override
                                        public void onFailure(String value) {
                                            new WarningDialog(BDCropActivity.this,"",getString(R.string.share_failure,value),getString(R.string.warning_i_know),"").show();
                                        }
                                        @Override
                                        public void onCancel() {
                                            CustomToast.showToast(getString(R.string.share_cancel));
                                            // A cancelled share falls back to the membership page,
                                            // as does the dialog's own cancel button.
                                            Intent intent = new Intent(BDCropActivity.this, MemberActivity.class);
                                            intent.putExtra("EXTRA_STRING_ORDER_FROM", ScannerApiClient.PaidFeature.OCR.name());
                                            startActivity(intent);
                                        }
                                    };
                                }
                                @Override
                                public void onCancel() {
                                    Intent intent = new Intent(BDCropActivity.this, MemberActivity.class);
                                    intent.putExtra("EXTRA_STRING_ORDER_FROM", ScannerApiClient.PaidFeature.OCR.name());
                                    startActivity(intent);
                                }
                            };

                        } else {
                            Intent intent = new Intent(BDCropActivity.this, MemberActivity.class);
                            // 搞清楚是从哪一个功能进入vip页面
                            intent.putExtra("EXTRA_STRING_ORDER_FROM", ScannerApiClient.PaidFeature.OCR.name());
                            startActivity(intent);
                        }
                        loadingDialog.dismiss();
                    }
                });
            }else{
                // The rectangle is in the shown bitmap's coordinates and is read here on the
                // worker thread.
                RectF croppedRange = cropImageView.getCroppedRange();
                // The page is exported and cropped again only when the crop rectangle or the shown
                // image changed since the last launch. Otherwise the earlier cropPath is reused.
                if(lastCroppedRange == null
                        || !lastCroppedRange.toString().equals(croppedRange.toString())){
                    lastCroppedRange = croppedRange;

                    // 从原始的图像导出裁切的图
                    ScanImageUtil imageUtil = new ScanImageUtil();
                    // Exports the page from the ScanProcess with the original option, which is
                    // larger than the shown bitmap.
                    Bitmap bmp = imageUtil.exportPage(scanProcess, ShareDialog2.originOption, true, null);
                    // On failure the rectangle is cleared so the next tap tries the export again.
                    if(bmp == null || bmp.getWidth() <= 0){
                        lastCroppedRange = null;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                loadingDialog.dismiss();
                                CustomToast.showToast(getString(R.string.customtoast_pic_not_exist));
                            }
                        });
                        return;
                    }

                    // 将显示图上的裁切坐标换算到导出图的尺寸
                    float ratio = bmp.getWidth() * 1.0f / bitmapWidth;
                    int left = (int) (croppedRange.left * ratio);
                    int top = (int) (croppedRange.top * ratio);
                    int width = (int) (croppedRange.width() * ratio);
                    int height = (int) (croppedRange.height() * ratio);
                    Bitmap cachedBitmap = ImageUtils.cropBitmap(bmp, left, top, width, height, true);
                    // Each export gets a new file named from the current time in the .ocrCrop
                    // folder, saved at quality 50.
                    File cropFolder = new File(FileUtil.getExternalFilesSubDir(".ocrCrop"),System.currentTimeMillis()+".png");
                    FileUtil.saveBitmap(Bitmap.CompressFormat.JPEG, 50, cachedBitmap, cropFolder.getPath());
                    // cropPath changes only after the save, so on an unchanged rectangle the
                    // earlier file is reused.
                    cropPath = cropFolder.getAbsolutePath();

                }
                // Request codes 0 and 2 to 7 match the cases in onActivityResult; CARD, RECEIPT
                // and OBJECT also pass on their sub-type extra from the launching intent.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingDialog.dismiss();
                        if(cropType.name().equals(CropType.OCR.name())){
                            Intent intent = new Intent(BDCropActivity.this, OcrResultActivity.class);
                            intent.putExtra("EXTRA_STR_PATH", cropPath);
                            intent.putExtra("EXTRA_SCANPROCESS", scanProcess);
                            startActivityForResult(intent, 0);
                        }else if(cropType.name().equals(CropType.TABLE.name())){
                            Intent intent = new Intent(BDCropActivity.this, BDExcelActivity.class);
                            intent.putExtra("EXTRA_STR_PATH", cropPath);
                            intent.putExtra("EXTRA_SCANPROCESS", scanProcess);
                            startActivityForResult(intent, 2);
                        }else if(cropType.name().equals(CropType.CARD.name())){
                            Intent intent = new Intent(BDCropActivity.this, BDCardActivity.class);
                            intent.putExtra("EXTRA_STR_PATH", cropPath);
                            intent.putExtra("EXTRA_SCANPROCESS", scanProcess);
                            intent.putExtra(BDCardActivity.extraEnumType, getIntent().getStringExtra(BDCardActivity.extraEnumType));
                            startActivityForResult(intent, 3);
                        }else if(cropType.name().equals(CropType.RECEIPT.name())){
                            Intent intent = new Intent(BDCropActivity.this, BDReceiptActivity.class);
                            intent.putExtra("EXTRA_STR_PATH", cropPath);
                            intent.putExtra("EXTRA_SCANPROCESS", scanProcess);
                            intent.putExtra(BDReceiptActivity.EXTRA_ENUM_TYPE, getIntent().getStringExtra(BDReceiptActivity.EXTRA_ENUM_TYPE));
                            startActivityForResult(intent, 4);
                        }else if(cropType.name().equals(CropType.OBJECT.name())){
                            Intent intent = new Intent(BDCropActivity.this, BDRecognizeActivity.class);
                            intent.putExtra("EXTRA_STR_PATH", cropPath);
                            intent.putExtra("EXTRA_SCANPROCESS", scanProcess);
                            intent.putExtra(BDRecognizeActivity.extraEnumType, getIntent().getStringExtra(BDRecognizeActivity.extraEnumType));
                            startActivityForResult(intent, 5);
                        }else if(cropType.name().equals(CropType.RESTORE.name())){
                            Intent intent = new Intent(BDCropActivity.this, OldRestoreActivity.class);
                            intent.putExtra("path", cropPath);
                            intent.putExtra("EXTRA_SCANPROCESS", scanProcess);
                            startActivityForResult(intent, 6);
                        }else if(cropType.name().equals(CropType.GIF.name())){
                            Intent intent = new Intent(BDCropActivity.this, MotionActivity.class);
                            intent.putExtra("path", cropPath);
                            intent.putExtra("EXTRA_SCANPROCESS", scanProcess);
                            startActivityForResult(intent, 7);
                        }
                    }
                });
            }
        }
    }

    final class RotateThread extends Thread {

        /**
         * Shown on the UI thread from onClick; dismissed after the redisplay posted from run.
         */
        public RotateThread(){
            loadingDialog.show();
        }

        @Override
        public void run() {
            // Each factor stays 1 unless that side exceeds its maximum, and the smaller one wins,
            // so the image is never enlarged. A 1200x800 bitmap within 1080x1600 gets s1 = 0.9, s2
            // = 1, scale 0.9, and after the -90 degree turn it is 720x1080.
            float s1 = 1f;
            float s2 = 1f;
            if(cropBitmap.getWidth() > maxImageWidth){
                s1 = maxImageWidth * 1.0f / cropBitmap.getWidth();
            }
            if(cropBitmap.getHeight() > maxImageHeight){
                s2 = maxImageHeight * 1.0f / cropBitmap.getHeight();
            }
            float scale = Math.min(s1, s2);
            // The shown bitmap is replaced on the worker thread; the displayed copy changes only
            // when the UI runnable below runs.
            cropBitmap = ImageUtils.transformBitmap(cropBitmap, scale, -90f);

            // ScanUtils.applyEdits is called on the shared ScanProcess before the redisplay.
            ScanUtils.applyEdits(scanProcess);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Passing a bitmap skips the decode, clears lastCroppedRange and resizes the
                    // view to the rotated size.
                    displayBitmap(cropBitmap);
                    loadingDialog.dismiss();
                }
            });

        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 0: // OCR结果页
                // A finished OCR result returns its ScanProcess, which replaces ours before the
                // screen exits.
                if(resultCode == RESULT_OK){
                    handleOver = true;
                    scanProcess = (ScanProcess) data.getSerializableExtra("scanProcess");
                    onBackPressed();
                }
                break;
            case 1: // 裁剪页
                // A cut screen closed without data leaves everything unchanged.
                if(data == null) {
                    return;
                }
                if(resultCode == RESULT_OK){
                    scanProcess = (ScanProcess) data.getSerializableExtra("EXTRA_SCANPROCESS");
                    // For RESTORE the width and height ratios stored in preferences are copied
                    // onto the returned ScanProcess.
                    if(cropType == CropType.RESTORE){
                        AppPrefs appPrefs = AppPrefs.getInstance();
                        float wRatio = appPrefs.getFloat("KEY_FLOAT_RATIO_W");
                        float hRatio = appPrefs.getFloat("KEY_FLOAT_RATIO_H");
                        scanProcess.wRatio = wRatio;
                        scanProcess.hRatio = hRatio;
                    }
                    // Reloads from disk so the new cut shows, using the path priority in
                    // displayBitmap.
                    displayBitmap(null);
                    needRefresh = true;
                }
                break;
            case 2:
            case 3:
            case 4:
            case 5:
                // Table, card, receipt and object screens finish the job on RESULT_OK; the
                // ScanProcess is not replaced here.
                if(resultCode == RESULT_OK){
                    handleOver = true;
                    onBackPressed();
                }
                break;
            case 6: // 人像复原
                // The restore screen's result is read whatever its result code, replacing
                // handleOver, scanProcess and jumpedToRestore.
                handleOver = data.getBooleanExtra("handleOver", false);
                boolean shouldFinish = data.getBooleanExtra("shouldFinish", false);
                this.scanProcess = (ScanProcess) data.getSerializableExtra("scanProcess");
                jumpedToRestore = data.getBooleanExtra("jumpedToRestore", false);
                // 复原有修改且不退出时，为处理结果生成新的handlePath
                if(scanProcess.modified && !shouldFinish){
                    File cropFile = new File(FileUtil.getExternalFilesSubDir(".handle"),System.currentTimeMillis()+".png");
                    // This local cropPath shadows the field, so the path of the exported crop is
                    // unchanged; only the ScanProcess gets a new unique handled-image path, and
                    // clearing modified stops another path being made on the next return.
                    String cropPath = cropFile.getAbsolutePath();
                    scanProcess.updateHandlePath(cropPath, false, -1f);
                    scanProcess.modified = false;
                }
                // The screen stays open unless restore asks to finish.
                if(shouldFinish){
                    onBackPressed();
                }
                break;
            case 7: // 生成gif
                handleOver = data.getBooleanExtra("handleOver", false);
                this.scanProcess = (ScanProcess) data.getSerializableExtra("scanProcess");
                boolean motionFinish = data.getBooleanExtra("shouldFinish", false);
                jumpedToRestore = data.getBooleanExtra("jumpedToRestore", false);
                // The GIF screen closes this one when it asks to finish or reports the job done.
                if(motionFinish || handleOver){
                    onBackPressed();
                }
                break;
            default:
                break;
        }
    }

    final class OcrCountThread extends Thread{

        @Override
        public void run() {
            // Only OCR shows a count badge; Integer.MAX_VALUE from the quota call means no limit,
            // so the membership icon stays.
            if(cropType.name().equals(CropType.OCR.name())){
                final int ocrCount = ScanUtils.getRemainingOcrCount();
                if(ocrCount != Integer.MAX_VALUE){
                    // The badge is filled on the UI thread with a red circle behind the remaining
                    // count.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ocrCountText.setVisibility(View.VISIBLE);
                            vipImage.setVisibility(View.GONE);
                            GradientDrawable gra = ImageUtils.createCircleDrawable(0xFFFF0000);
                            ViewUtil.setBackground(ocrCountText, gra);
                            ocrCountText.setText(String.valueOf(ocrCount));
                        }
                    });
                }else{
                    // These branches set the same state onCreate already set.
                    ocrCountText.setVisibility(View.GONE);
                    vipImage.setVisibility(View.VISIBLE);
                }
            }else{
                ocrCountText.setVisibility(View.GONE);
                vipImage.setVisibility(View.VISIBLE);
            }
        }

    }
}
