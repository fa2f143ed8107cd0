package com.lz.qscanner.ui;

import android.content.Intent;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.obvetro.util.BubblePositioner;
import com.obvetro.util.DeviceUtils;
import com.obvetro.util.FileUtil;
import com.obvetro.util.ImageUtils;
import com.obvetro.util.PermissionHelper;
import com.obvetro.util.TextToSpeechHelper;
import com.obvetro.util.UpdateManager;
import com.obvetro.widget.CustomToast;
import com.obvetro.widget.LLBubble;
import com.lz.qscanner.R;
import com.lz.qscanner.model.MediaInfo;
import com.lz.qscanner.model.ScanProcess;
import com.lz.qscanner.service.HandleService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import org.opencv.core.Mat;

public class CameraActivity extends BaseActivity implements View.OnClickListener {

    /**
     * The action is prefixed with the class name so that its string does not collide with other
     * actions.
     */
    public static final String ACTION_REFRESH = CameraActivity.class.getName() + ".ACTION_REFRESH";

    @Override
    protected void onResume() {
        super.onResume();
        activityHelper.checkUpdate();
    }

    /**
     * flashMode 0 to 4 selects auto, on, off, torch and red-eye. An unsupported mode shows a toast
     * and leaves the current mode in place, but the parameters are still applied. Any other value
     * applies them unchanged.
     */
    private void applyFlashMode(Camera prevCamera, Camera.Parameters cameraParameters,
                                int flashMode) {
        // On a camera without flash this list is null. The exception thrown by contains is
        // swallowed, so neither a toast nor setParameters happens.
        List<String> flashModes = cameraParameters.getSupportedFlashModes();
        try {
            switch (flashMode) {
                case 0:
                    if (flashModes.contains(Camera.Parameters.FLASH_MODE_AUTO)) {
                        cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
                    } else {
                        CustomToast.showToast(getString(R.string.customtoast_not_support_auto_flash));
                    }
                    break;
                case 1:
                    if (flashModes.contains(Camera.Parameters.FLASH_MODE_ON)) {
                        cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
                    } else {
                        CustomToast.showToast(getString(R.string.customtoast_not_support_flash_on));
                    }
                    break;
                case 2:
                    if (flashModes.contains(Camera.Parameters.FLASH_MODE_OFF)) {
                        cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    } else {
                        CustomToast.showToast(getString(R.string.customtoast_not_support_flash_off));
                    }
                    break;
                case 3:
                    if (flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                        cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                    } else {
                        CustomToast.showToast(getString(R.string.customtoast_not_support_torch));
                    }
                    break;
                case 4:
                    if (flashModes.contains(Camera.Parameters.FLASH_MODE_RED_EYE)) {
                        cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_RED_EYE);
                    } else {
                        CustomToast.showToast(getString(R.string.customtoast_not_support_redeye));
                    }
                    break;
            }
            prevCamera.setParameters(cameraParameters);
            return;
        } catch (Exception e) {

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        List<String> paths;
        ScanProcess scanProcess;
        int i;
        switch (requestCode) {
            // Returns from the permission settings screens are passed on with their request code.
            // Codes 4 and 7 match the codes handled in onRequestPermissionsResult.
            case 7:
            case 4:
                //权限
                PermissionHelper.onSettingsResult(this, requestCode);
                break;
            case 1:// 本地数据
                if (resultCode == RESULT_OK && data != null) {
                    List<MediaInfo> infoList = (List<MediaInfo>) data.getSerializableExtra("selections");
                    // A missing or empty selection returns without queuing an import.
                    if (infoList == null) {
                        return;
                    }
                    if (infoList != null && infoList.size() <= 0) {
                        return;
                    }
                    paths = new ArrayList<>();
                    // Only a single pick is checked for mounted storage and readable dimensions.
                    // Multiple picks are passed on without these checks.
                    if (infoList != null && infoList.size() == 1) {
                        if (android.os.Environment.getExternalStorageState()
                                .equals(android.os.Environment.MEDIA_MOUNTED)) {
                            String path = infoList.get(0).path;
                            String size = ImageUtils.getImageSizeString(path);
                            // 检查图片大小
                            int width = ImageUtils.getImageWidth(size);
                            int height = ImageUtils.getImageHeight(size);
                            // Both dimensions must be positive. Otherwise a toast is shown and the
                            // path is not added.
                            if (width > 0 && height > 0) {
                                paths.add(path);
                            } else {
                                CustomToast.showToast(getString(R.string.customtoast_wrongmediaformat));
                            }
                        } else {
                            CustomToast.showToast(getString(R.string.customtoast_sd_unmoun));
                        }
                    } else {
                        for (int index = 0; index < infoList.size(); index++) {
                            paths.add(infoList.get(index).path);
                        }
                    }

                    executor.execute(new ImportThread(paths));
                }
                break;
            case 2:
            case 3:
            case 6:
                scanProcess = null;
                if (resultCode == RESULT_OK && data != null) {
                    boolean isRedo = false;
                    // Request 2 returns the process under a different extra key than requests 3
                    // and 6 use.
                    if (requestCode == 2) {
                        scanProcess = (ScanProcess) data.getSerializableExtra("EXTRA_SCANPROCESS");
                    } else {
                        scanProcess = (ScanProcess) data.getSerializableExtra("scanProcess");
                        isRedo = data.getBooleanExtra("jumpedToRestore", false);
                        // Returning from one crop screen with jumpedToRestore set opens the other
                        // one. Request 3 leads to the GIF crop under request 6, and request 6
                        // leads to the RESTORE crop under request 3, with the same process passed
                        // along.
                        if (isRedo) {
                            if (requestCode == 3) {
                                Intent intent = new Intent(this, BDCropActivity.class);
                                intent.putExtra("scanProcess", scanProcess);
                                intent.putExtra("EXTRA_ENUM_TYPE", BDCropActivity.CropType.GIF.name());
                                startActivityForResult(intent, 6);
                            } else if (requestCode == 6) {
                                Intent intent = new Intent(this, BDCropActivity.class);
                                intent.putExtra("scanProcess", scanProcess);
                                intent.putExtra("EXTRA_ENUM_TYPE", BDCropActivity.CropType.RESTORE.name());
                                startActivityForResult(intent, 3);
                            }
                        }
                        // A process with a negative processId is never added to the list. Its
                        // files are deleted unless a redo crop screen was just started, because
                        // the same process is passed to that screen.
                        if (scanProcess.processId < 0) {
                            if (!isRedo) {
                                try {
                                    File file = new File(scanProcess.originPath);
                                    FileUtil.deleteRecursive(file, true);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                try {
                                    File file = new File(scanProcess.cropPath);
                                    FileUtil.deleteRecursive(file, true);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                try {
                                    // After request 3, a modified process keeps its handled image.
                                    // Every other case deletes it.
                                    if (requestCode != 3 || !scanProcess.modified) {
                                        File file = new File(scanProcess.handlePath);
                                        FileUtil.deleteRecursive(file, true);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            // Set to null so that the block below adds nothing to the list.
                            scanProcess = null;
                        }
                    }
                }
                if (scanProcess != null) {
                    boolean b = false;
                    // Entries are matched by processId, so a process already in the list is not
                    // added twice.
                    for (i = 0; i < this.photos.size(); i++) {
                        ScanProcess process = this.photos.get(i);
                        if (process.processId == scanProcess.processId) {
                            b = true;
                            break;
                        }
                    }
                    if (!b) {
                        int pos = this.photos.size();
                        this.photos.add(scanProcess);
                        this.adapter.c(pos);
                        recyclerView.a(pos);

                        showItemBubble();
                        showMoreBubble();

                        emptyView.setVisibility(photos.size() > 0 ? View.GONE : View.VISIBLE);

                        // Type 1 asks HandleService to process the new entry.
                        Intent service = new Intent(this, HandleService.class);
                        service.putExtra("type", 1);
                        startService(service);
                    }
                }
                // This runs for every result with these codes, including cancels, so the shutter
                // becomes usable again and the preview resumes. reconnect re-acquires the camera,
                // and any failure is only logged.
                try {
                    busy = false;
                    this.shutterButton.setEnabled(true);
                    camera.reconnect();
                    camera.startPreview();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
                if (resultCode == RESULT_OK && data != null) {
                    boolean handleOver = data.getBooleanExtra("handleOver", false);
                    if (handleOver) {
                        handler.sendEmptyMessage(3);
                        Intent service = new Intent(this, HandleService.class);
                        service.putExtra("type", 1);
                        startService(service);
                    }
                }
                // The shutter is re-enabled whatever the result. Only a finished handling posts
                // message 3 and restarts the service.
                busy = false;
                this.shutterButton.setEnabled(true);
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 4:
            case 7:
                //权限
                PermissionHelper.onRequestPermissionsResult(this, requestCode, permissions);
                break;
            default:
                break;
        }
    }


    boolean isAutoFocus = true;

    /**
     * 列表项的提示气泡
     */
    BubblePositioner autoCropTask;

    private void showItemBubble() {
        // The bubble is shown once. The flag is cleared only after an item holder is found, so an
        // early return here lets a later call try again.
        if (!isAutoFocus || photos.size() <= 0) return;
        LinearLayoutManager l = (LinearLayoutManager) recyclerView.getLayoutManager();
        int fv = l.l();
        if (fv < 0) return;
        RecyclerView.v childHolder = recyclerView.d(fv);
        if (childHolder == null) return;
        isAutoFocus = false;
        // The positioner and its bubble view are created lazily and then reused.
        if (autoCropTask == null) {
            autoCropTask = new BubblePositioner();
        }
        LLBubble bubble = autoCropTask.bubble;
        if (bubble == null) {
            bubble = (LLBubble) View.inflate(this, R.layout.popup_camera, null);
        }
        autoCropTask.show(this, bubble, childHolder.a, DeviceUtils.getScreenHeight(), DeviceUtils.getScreenWidth(), 0);
    }


    /**
     * 更多按钮的提示气泡
     */
    private BubblePositioner editTask;

    private boolean isFirstLaunch = true;

    private void showMoreBubble() {
        // This requires at least two photos and shows the bubble once, until
        // dismissMoreBubble(true) resets the flag. Both operands of & are evaluated, which gives
        // the same result as &&.
        if (isFirstLaunch & photos.size() > 1) {
            isFirstLaunch = false;
            if (editTask == null) {
                editTask = new BubblePositioner();
            }
            LLBubble bubble = editTask.bubble;
            if (bubble == null) {
                bubble = (LLBubble) View.inflate(this, R.layout.popup_camera, null);
                TextView tvHint = bubble.findViewById(R.id.tv);
                tvHint.setText(R.string.camera_pop_more_hint);
            }

            int[] location = new int[2];
            ImageView iv_more = toolbarLayout.findViewById(R.id.iv_more);
            iv_more.getLocationInWindow(location);
// 若想实现箭头在middle顶点，
// 使用宽度
// （（屏幕宽度 - 中点距左边的距离（左边距 + 控件宽度/2）） * 2  ）
// 再减去边距（一般两边同时加）
            int margin = DeviceUtils.dpToPx(5.0F);
            // Example: a screen 1080 px wide, the icon at x = 900, and a density of 3. Half of the
            // 30 dp icon is 45 px, so its centre is at 945. (1080 - 945) * 2 = 270, and
            // subtracting two 15 px margins gives 240.
            int layoutWidth = (int) ((DeviceUtils.getScreenWidth() - (location[0] + DeviceUtils.dpToPx(30.0F) / 2.f)) * 2 - margin * 2);
            editTask.show(this, bubble, iv_more, DeviceUtils.getScreenHeight(),
                    DeviceUtils.getScreenWidth(), View.MeasureSpec.makeMeasureSpec(layoutWidth, View.MeasureSpec.EXACTLY));
        }
    }

    private void dismissMoreBubble(boolean destroy) {
        if (this.editTask != null) {
            this.editTask.dismiss(this);
            // Only a destroying dismissal lets the hint appear again.
            if (destroy) {
                this.isFirstLaunch = true;
            }
        }
    }


    public final class SpacingDecoration extends RecyclerView.h {
        @Override
        public final void a(Rect outRect, View view, RecyclerView parent) {
            // Adds 10 dp above and below each item and none at the sides.
            outRect.set(0, DeviceUtils.dpToPx(10.0F), 0, DeviceUtils.dpToPx(10.0F));
        }
    }

    private Mat colorMat;
    private Camera camera;
    private ImageView shutterButton;
    private int frameWidth;
    private int previewHeight2;

    private boolean busy = false;
    private RelativeLayout toolbarLayout;

    List<ScanProcess> photos = new ArrayList<>();
    TextView emptyView;
    RecyclerView recyclerView;
    ThumbnailAdapter adapter;

    private int lastIndex;

    private int lastDisplayed;

    /**
     * Picks a picture size and a preview size to go with it. When the largest picture is under
     * 1,000,000 pixels, the largest preview and the largest picture are used as they are.
     * Otherwise a preview must reach 960*720 = 691,200 pixels and match the picture's height/width
     * ratio. Both lists must be non-empty, since findLargestSize returns null for an empty list.
     */
    private void adjustPreviewSize(List<Camera.Size> sizePreview,
                                   List<Camera.Size> sizesPicture) {
        while (true) {
            Camera.Size imageSize = findLargestSize(sizesPicture);
            if (imageSize.width * imageSize.height < 1000000) {
                Camera.Size previewSize = findLargestSize(sizePreview);
                this.frameWidth = previewSize.width;
                this.previewHeight2 = previewSize.height;
                previewSize = findLargestSize(sizesPicture);
                this.lastIndex = previewSize.width;
                this.lastDisplayed = previewSize.height;
                return;
            }

            Camera.Size goodPreview = null;
            float imageRatio = imageSize.height * 1.0f / imageSize.width;
            Camera.Size similarPreview = null;
            for (Camera.Size previewSize : sizePreview) {
                // An exact ratio match ends the search at once. For example, a 4000x3000 picture
                // gives 0.75, and a 1280x960 preview also gives 0.75 with 1,228,800 pixels, so
                // that preview is taken.
                if ((previewSize.height * 1.0f / previewSize.width) == imageRatio
                        && (previewSize.height * previewSize.width >= 960 * 720)) {
                    goodPreview = previewSize;
                    break;
                }
                // A near match within 0.1 of the ratio is kept only if it is larger than the best
                // near match so far. A 1280x720 preview (0.5625) is 0.1875 away from 0.75 and is
                // skipped.
                if (Math.abs(previewSize.height * 1.0f / previewSize.width - imageRatio) <= 0.1
                        && previewSize.height * previewSize.width >= 960 * 720
                        && (similarPreview == null
                        || previewSize.height * previewSize.width > similarPreview.height
                        * similarPreview.width
                        || similarPreview == null)) {
                    similarPreview = previewSize;
                }
            }

            if (goodPreview != null) {
                // lastIndex and lastDisplayed hold the chosen picture width and height, and
                // frameWidth and previewHeight2 hold the preview's.
                this.lastIndex = imageSize.width;
                this.lastDisplayed = imageSize.height;
                this.frameWidth = goodPreview.width;
                this.previewHeight2 = goodPreview.height;
                return;
            }
            if (similarPreview != null) {
                this.lastIndex = imageSize.width;
                this.lastDisplayed = imageSize.height;
                this.frameWidth = similarPreview.width;
                this.previewHeight2 = similarPreview.height;
                return;
            }
            // No preview fits this picture size, so it is removed from the caller's list and the
            // next largest is tried. The caller sees the shortened list.
            sizesPicture.remove(imageSize);
        }
    }

    /**
     * Returns the first size with the greatest area, so a later size of equal area does not
     * replace it. Returns null for an empty list.
     */
    private static Camera.Size findLargestSize(List<Camera.Size> sizes) {
        Camera.Size largestSize = null;
        double sizesMax = 0;
        for (Camera.Size size : sizes) {
            if (size.width * size.height > sizesMax) {
                sizesMax = size.width * size.height;
                largestSize = size;
            }
        }
        return largestSize;
    }

    protected final void releaseCamera() {
        if (this.camera != null) {
            // The callback is cleared before stopping so that no preview frame arrives for a
            // released camera. The fields are set to null so a second call does nothing.
            this.camera.setPreviewCallback(null);
            this.camera.stopPreview();
            this.camera.release();
            this.camera = null;
        }
        if (this.colorMat != null) {
            // Frees the native memory of the OpenCV matrix.
            this.colorMat.release();
            this.colorMat = null;
        }
    }

    private CameraReceiver actionReceiver;

    private CameraHandler handler;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // shutdown lets queued imports finish but accepts no new ones.
        executor.shutdown();
        TextToSpeechHelper.Holder.INSTANCE.stopSpeaking();
        activityHelper.unregister();
        if (actionReceiver != null) {
            // Unregistering uses the application context, which must be the context the receiver
            // was registered with.
            getApplicationContext().unregisterReceiver(actionReceiver);
            actionReceiver = null;
        }
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        if (colorMat != null) {
            colorMat.release();
            colorMat = null;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    private UpdateManager activityHelper;

    private ExecutorService executor;
}
