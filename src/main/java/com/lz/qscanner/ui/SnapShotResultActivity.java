/*
 * Shows a cropped scan result and, on save or finish, records it as a new file row through FileDao
 * on a worker thread, then hands the updated ScanProcess back to the caller with RESULT_OK. The
 * save button first goes through a storage permission request. For type 0 it also checks the
 * snapshot quota and the watermark prompt. After the row is written it exports the page, copies
 * the image into the pictures directory and asks the media scanner to index it. The finish button
 * only writes the row, and both paths end by dismissing the shared loading dialog and finishing
 * the activity on the UI thread.
 */
package com.lz.qscanner.ui;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.obvetro.util.AppPrefs;
import com.obvetro.util.DateUtil;
import com.obvetro.util.DeviceUtils;
import com.obvetro.util.FileUtil;
import com.obvetro.util.ImageUtils;
import com.obvetro.util.PermissionHelper;
import com.obvetro.util.ScanImageUtil;
import com.obvetro.util.ScanUtils;
import com.obvetro.util.ScannerApiClient;
import com.obvetro.util.ViewUtil;
import com.obvetro.widget.CustomToast;
import com.obvetro.widget.LoadingDialog;
import com.obvetro.widget.RemoveWatermarkDialog;
import com.obvetro.widget.ShareDialog2;
import com.lz.qscanner.R;
import com.lz.qscanner.database.FileDao;
import com.lz.qscanner.model.FilterItem;
import com.lz.qscanner.model.ScanProcess;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Holds the intent's ScanProcess and type for the life of the screen; SaveSnapShotThread reads and
 * changes both from a background thread.
 */
public class SnapShotResultActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Shown when a save starts and dismissed by the permission-denial runnable, by the hand-off to
     * the member screen, or at the end of SaveSnapShotThread.
     */
    private LoadingDialog loadingDialog;
    private ScanProcess scanProcess;
    private int shotType;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_snap_shot_result);
        loadingDialog = new LoadingDialog(this, true, true);
        Intent intent = getIntent();
        // Every type saves EXTRA_SCANPROCESS; only type 0 (the default) builds the preview.
        shotType = intent.getIntExtra("type", 0);
        scanProcess = (ScanProcess) intent.getSerializableExtra("EXTRA_SCANPROCESS");
        // Bounds for decoding the preview, leaving 40 dp of width and 120 dp of height for the
        // surrounding layout.
        int maxWidth = DeviceUtils.getScreenWidth() - DeviceUtils.dpToPx(40.0F);
        int maxHeight = DeviceUtils.getScreenHeight() - DeviceUtils.dpToPx(120.0F);
        if (shotType == 0) {
            Bitmap previewBitmap = ImageUtils.decodeBitmapFill(scanProcess.cropPath, maxWidth, maxHeight);
            // A missing or unreadable crop file gives null, and the activity ends right away,
            // before any of the button listeners below are set up.
            if (null == previewBitmap) {
                CustomToast.showToast(getString(R.string.customtoast_pic_not_exist));
                finish();
                return;
            }
            // The preview container takes the decoded bitmap's width and its height capped at 400
            // dp; for example, at density 3 the cap is 1200 px, so a 1500 px tall bitmap gives a
            // 1200 px container.
            ViewGroup.LayoutParams layoutParams = ((RelativeLayout) findViewById(R.id.rl_perview)).getLayoutParams();
            layoutParams.width = previewBitmap.getWidth();
            int height = previewBitmap.getHeight();
            int maxHeightpx = DeviceUtils.dpToPx(400.0F);
            layoutParams.height = height > maxHeightpx ? maxHeightpx : height;
            ((ImageView) findViewById(R.id.iv_origin)).setImageBitmap(previewBitmap);
        }
        ImageView close = (ImageView) findViewById(R.id.iv_close);
        close.setImageDrawable(ImageUtils.createBitmapSelector(16777215, R.drawable.back, R.drawable.back, android.R.attr.state_pressed));
        close.setOnClickListener(this);
        ImageView save = (ImageView) findViewById(R.id.iv_save);
        Drawable drawable = ImageUtils.createPressedBitmapSelector(80, R.drawable.snapshot_save);
        ViewUtil.setBackground(save, drawable);
        save.setOnClickListener(this);
        ImageView finish = (ImageView) findViewById(R.id.iv_finish);
        drawable = ImageUtils.createPressedBitmapSelector(80, R.drawable.snapshot_done);
        ViewUtil.setBackground(finish, drawable);
        finish.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_close:
                onBackPressed();
                break;
            // Both buttons share the loading dialog and the save thread; the thread branches on
            // the clicked view's id, which is why the view is passed to it.
            case R.id.iv_save:
            case R.id.iv_finish:
                loadingDialog.show();
                if (v.getId() == R.id.iv_save) {
                    // Only the save path copies a file into the pictures directory, so only it
                    // requests the storage permissions.
                    String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                    Runnable doSave = new Runnable() {
                        @Override
                        public void run() {
                            new SaveSnapShotThread(v).start();
                        }
                    };
                    Runnable hideLoading = new Runnable() {
                        @Override
                        public void run() {
                            loadingDialog.dismiss();
                        }
                    };
                    // Request code 0 must match the checks in onActivityResult and
                    // onRequestPermissionsResult, which forward results back to PermissionHelper;
                    // doSave starts the save thread and hideLoading only closes the dialog.
                    PermissionHelper.requestPermissions(this, 0, null, doSave, hideLoading, permissions);
                } else {
                    (new SaveSnapShotThread(v)).start();
                }
                break;
        }
    }

    /**
     * 授权回调
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 0, the one used in onClick, is forwarded to
        // PermissionHelper.onSettingsResult.
        if (requestCode == 0) {
            PermissionHelper.onSettingsResult(this, requestCode);
        }
    }

    /**
     * 授权回调
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The same request-code filter as above, so results for other codes go only to the base
        // class.
        if (requestCode == 0) {
            PermissionHelper.onRequestPermissionsResult(this, requestCode, permissions);
        }
    }

    /**
     * An inner, non-static thread so it can read shotType and scanProcess and call activity
     * methods; a run either stops at the quota or watermark checks or inserts one database row.
     */
    final class SaveSnapShotThread extends Thread {

        private View view;

        public SaveSnapShotThread(View view) {
            this.view = view;
        }

        @Override
        public final void run() {
            // The quota and watermark checks apply only to a type 0 save; the finish button and
            // other types go straight to the database write.
            if (shotType == 0 && view.getId() == R.id.iv_save) {
                int num = AppPrefs.getInstance().getInt("KEY_INT_SNAPSHOT_COUNT");
                int remain = ScanUtils.getRemainingSnapshotCount();
                // Traced: remain 0 stores 0 and opens the member screen; a stored count of -1 with
                // remain 3 stores -1 + 1 = 0 and also opens it; count -1 with remain
                // Integer.MAX_VALUE passes on to the watermark check.
                if ((num == -1 && remain != Integer.MAX_VALUE) || remain <= 0) {//检查是否有剩余次数
                    if (remain <= 0) {
                        AppPrefs.getInstance().putInt("KEY_INT_SNAPSHOT_COUNT", 0);
                    } else {
                        AppPrefs.getInstance().putInt("KEY_INT_SNAPSHOT_COUNT", num + 1);
                    }
                    //显示会员推销、关闭loading、返回
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(SnapShotResultActivity.this, MemberActivity.class);
                            intent.putExtra("EXTRA_STRING_ORDER_FROM", ScannerApiClient.PaidFeature.SINGLESHOT.name());
                            startActivity(intent);
                            loadingDialog.dismiss();
                        }
                    });
                    return;
                }else if(ScanUtils.shouldShowWatermarkTip()) {
                    //弹出去水印弹窗
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            RemoveWatermarkDialog dialog = new RemoveWatermarkDialog(SnapShotResultActivity.this);
                            dialog.show();
                            dialog.listener = new RemoveWatermarkDialog.DialogCallback() {
                                @Override
                                public void onCancel() {
                                    //重新保存
                                    new SaveSnapShotThread(view).start();
                                }

                                @Override
                                public void onPaySuccess() {
                                    //重新保存
                                    new SaveSnapShotThread(view).start();
                                }
                            };
                        }
                    });
                    return;
                }
            }

            //存入数据库
            FileDao fileDao = new FileDao(SnapShotResultActivity.this);
            fileDao.open();
            ContentValues values = new ContentValues();
            values.put("originPath", scanProcess.originPath);
            // One timestamp fills createTime, lastModified, displayOrder and the generated name,
            // so all four agree for this row.
            long createTime = System.currentTimeMillis();
            scanProcess.lastModified = createTime;
            scanProcess.createTime = createTime;
            values.put("createTime", scanProcess.createTime);
            values.put("displayOrder", scanProcess.lastModified);
            values.put("points", scanProcess.pointsToJson());
            SimpleDateFormat sdf = DateUtil.createChinaFormat("yyyy-MM-dd HH.mm.ss");
            // The name is a locale-dependent prefix plus the time, with dots between hours,
            // minutes and seconds.
            values.put("name", (DeviceUtils.isChineseLocale() ? "新文件 " : "New File ") + sdf.format(new Date(createTime)));
            values.put("previewPath", scanProcess.cropPath);
            values.put("previewRatio", scanProcess.cropRatio);
            values.put("finalPath", scanProcess.handlePath);
            values.put("handleProcess", scanProcess.getCompressedProcess());
            values.put("handleRatio", scanProcess.handleScale);
            values.put("parent_id", scanProcess.parentId);
            values.put("directory", scanProcess.directory);
            values.put("w", scanProcess.wRatio);
            values.put("h", scanProcess.hRatio);
            FilterItem filterItem = scanProcess.filter;
            // The filter column is left out of the insert when no filter was chosen.
            if (filterItem != null) {
                values.put("filter", filterItem.type);
            }
            values.put("pushed", 0);
            // The row id returned by the insert becomes the processId that is sent back to the
            // caller.
            long id = fileDao.insertValues(values);
            scanProcess.processId = (int) id;
            fileDao.close();
            // The launching intent is reused as the result, so the caller gets back the
            // ScanProcess with its new id and timestamps.
            Intent intent = getIntent();
            intent.putExtra("EXTRA_SCANPROCESS", scanProcess);
            setResult(Activity.RESULT_OK, intent);
            if (view.getId() == R.id.iv_save) {
                // The type 0 count goes up only after a save has passed the checks, so the quota
                // check above sees it on the next save.
                if (shotType == 0) {
                    int num = AppPrefs.getInstance().getInt("KEY_INT_SNAPSHOT_COUNT");
                    AppPrefs.getInstance().putInt("KEY_INT_SNAPSHOT_COUNT", num + 1);
                }
                //保存到相册
                ScanImageUtil scanImageUtil = new ScanImageUtil();
                ShareDialog2.ReduceOption option = ScanImageUtil.getExportQuality();
                // The watermark is on unless the user is a VIP or the other-package check holds.
                boolean waterEnable = !(ScanUtils.isVip() || ScanUtils.isOtherPackage());
                scanImageUtil.exportPage(scanProcess, option, false, waterEnable ? ScanImageUtil.WaterType.Normal : null);
                // The unmodified handlePath file is copied only when the export quality is the
                // original option and no watermark is applied; a reduced quality or a watermark
                // uses dataPath instead.
                String sourcePath = (option == ShareDialog2.originOption && !waterEnable) ? scanProcess.handlePath : scanProcess.dataPath;
                // The gallery copy is named after the current time in milliseconds, with a .jpg
                // extension.
                String targetPath = new File(FileUtil.getPicturesDir(), System.currentTimeMillis() + ".jpg").getAbsolutePath();
                FileUtil.copyFile(sourcePath, targetPath);
                // 最后通知图库更新
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    Uri contentUri = Uri.fromFile(new File(targetPath));
                    mediaScanIntent.setData(contentUri);
                    sendBroadcast(mediaScanIntent);
                } else {
                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED,
                            Uri.parse("file://" + Environment.getExternalStorageDirectory())));
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        CustomToast.showToast(getString(R.string.customtoast_save_suc));
                    }
                });
            }
            // Runs for both buttons once the row is written, closing the dialog and returning the
            // result set above.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loadingDialog.dismiss();
                    finish();
                }
            });
        }
    }
}
