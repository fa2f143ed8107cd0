/*
 * Lets the user choose one of five image filters for a scanned page, preview it full screen,
 * rotate it and save the filtered render. onCreate reads the ScanProcess from the intent and
 * builds a horizontal filter strip. Each filter's thumbnail is rendered in turn on a single-thread
 * executor from one small OpenCV Mat, and onCreate then starts PreviewLoadThread. The unfiltered
 * preview bitmap is kept as the preview view's tag, and each filter or rotation works from that
 * tag, so filters replace each other instead of stacking. SaveResultThread renders and writes the
 * page, updates the database and opens SnapShotResultActivity, whose OK result is passed back to
 * this screen's caller.
 */
package com.lz.qscanner.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obvetro.util.JpegUtil;
import com.obvetro.util.ImageUtils;
import com.obvetro.util.DeviceUtils;
import com.obvetro.util.FileUtil;
import com.obvetro.util.Logger;
import com.obvetro.util.ScanImageUtil;
import com.obvetro.util.ScanUtils;
import com.obvetro.util.StringUtils;
import com.obvetro.util.ThreadUtils;
import com.obvetro.util.ViewUtil;
import com.obvetro.widget.IVDrag;
import com.obvetro.widget.LoadingDialog;
import com.lz.qscanner.R;
import com.lz.qscanner.database.FileDao;
import com.lz.qscanner.model.FilterItem;
import com.lz.qscanner.model.ScanProcess;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.opencv.android.Utils;
import org.opencv.core.Mat;

/**
 * 图片滤镜界面
 */
public class FilterActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Page being edited, read from the intent as a Serializable extra; its filter and crop path
     * are set here and written to the database on save.
     */
    private ScanProcess scanProcess;

    private IVDrag previewView;
    RecyclerView filterList;
    List<FilterItem> filters = new ArrayList<>();
    /**
     * Index into filters of the chosen filter; it starts at 1 and onCreate replaces it with the
     * index whose type matches scanProcess.filter, if one does. PreviewLoadThread applies a filter
     * only when this is above 0.
     */
    int selectedIndex = 1;

    /**
     * Square thumbnail shared by all strip items, with its OpenCV copy in thumbMat; the adapter
     * clones thumbMat for each filtered thumbnail, so the shared Mat itself is not changed.
     */
    private Bitmap thumbnail;
    Mat thumbMat;

    private int screenWidth;
    private int screenHeight;

    private LoadingDialog loadingDialog;

    static {
        // Loads the OpenCV Java bindings before any Mat is built; a load failure is only logged
        // here instead of stopping the activity.
        try {
            System.loadLibrary("opencv_java4");
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
            Logger.logErrorWithThrowable(Logger.scannerTag, "", e);
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filter);
        scanProcess = (ScanProcess) getIntent().getSerializableExtra("EXTRA_SCANPROCESS");
        // Without a page to edit there is nothing to show, so the screen closes at once.
        if (scanProcess == null) {
            finish();
            return;
        }

        loadingDialog = new LoadingDialog(this, true, true);

        previewView = findViewById(R.id.dragIV);
        screenWidth = DeviceUtils.getScreenWidth();
        screenHeight = DeviceUtils.getScreenHeight();
        previewView.setmActivity(this);
        // Bounds the draggable preview by the screen size, the same bounds used when fitting the
        // preview bitmap.
        previewView.setMaxH(screenHeight);
        previewView.setMaxW(screenWidth);

        filterList = findViewById(R.id.rcv);
        filterList.addItemDecoration(new SpaceDecoration());
        filterList.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(RecyclerView.HORIZONTAL);
        filterList.setLayoutManager(layoutManager);
        // The five strip entries, built with the numbers 0 to 4; each entry's adapter position is
        // also passed as the filter type when its thumbnail is rendered.
        filters.add(new FilterItem(0));
        filters.add(new FilterItem(1));
        filters.add(new FilterItem(2));
        filters.add(new FilterItem(3));
        filters.add(new FilterItem(4));
        FilterAdapter filterAdapter = new FilterAdapter();
        filterList.setAdapter(filterAdapter);

        ImageView iv_return = findViewById(R.id.iv_return);
        iv_return.setImageDrawable(ImageUtils.createBitmapSelector(0x88ffffff, R.drawable.handle_return, R.drawable.handle_return, android.R.attr.state_pressed));
        iv_return.setOnClickListener(this);

        ImageView iv_ok = findViewById(R.id.iv_ok);
        iv_ok.setImageDrawable(ImageUtils.createBitmapSelector(0x88ffffff, R.drawable.handle_ok, R.drawable.handle_ok, android.R.attr.state_pressed));
        iv_ok.setOnClickListener(this);

        ImageView iv_rotate = findViewById(R.id.iv_rotate);
        iv_rotate.setImageDrawable(ImageUtils.createBitmapSelector(0xffffff, R.drawable.handle_rotate, R.drawable.handle_rotate, android.R.attr.state_pressed));
        iv_rotate.setOnClickListener(this);

        int thumbSize = DeviceUtils.dpToPx(100.0F);
        // Builds the shared thumbnail once at 100dp per side and converts it to thumbMat, which
        // every filtered thumbnail starts from.
        thumbnail = scanProcess.getHandleBitmap(thumbSize, thumbSize);
        thumbMat = new Mat();
        Utils.bitmapToMat(thumbnail, thumbMat);

        for (int i = 0; i < filters.size(); i++) {
            // No filter yet when the edges were confirmed before they loaded.
            if (scanProcess.filter != null && filters.get(i).type == scanProcess.filter.type) {
                selectedIndex = i;
                break;
            }
        }

        //加载预览图
        new PreviewLoadThread().start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the thumbnail executor from taking new jobs once the screen is gone; shutdown does
        // not cancel jobs already queued, so those still run.
        if (filterList != null && filterList.getAdapter() instanceof FilterAdapter) {
            ((FilterAdapter) filterList.getAdapter()).executor.shutdown();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Back discards the crop output at scanProcess.cropPath before leaving the screen.
            case R.id.iv_return:
                //删除之前裁切的处理图
                String oldCachePath = scanProcess.cropPath;
                // Confirming before the corners load sends no crop file yet.
                if (!TextUtils.isEmpty(oldCachePath)) {
                    FileUtil.deleteRecursive(new File(oldCachePath), true);
                }
                onBackPressed();
                break;
            case R.id.iv_ok:
                // Saving uses the filter at selectedIndex; the render starts from the page data in
                // scanProcess, not from the preview bitmap.
                FilterItem item = filters.get(selectedIndex);
                new SaveResultThread(item).start();
                break;
            case R.id.iv_rotate:
                // The preview is rotated, so it must have loaded first.
                if(TextUtils.isEmpty(ImageUtils.getImageSizeString(scanProcess.originPath)) || previewView.getTag() == null){
                    return;
                }
                // The spinner is shown here on the UI thread and dismissed in the posted runnable
                // once the rotated, filtered bitmap is ready.
                loadingDialog.show();
                new Thread() {
                    @Override
                    public void run() {
                        ScanUtils.applyEdits(scanProcess);
                        // Rotates the stored unfiltered base, not the filtered image on screen,
                        // and writes it back as the tag so later filter picks start from the
                        // rotated image.
                        Bitmap bitmap = (Bitmap) previewView.getTag();
                        bitmap = ImageUtils.transformBitmap(bitmap, 1, -90);
                        previewView.setTag(bitmap);

                        ScanImageUtil scanImageUtil = new ScanImageUtil();
                        Mat mat = ScanImageUtil.bitmapToMat(bitmap);
                        // Reapplies the currently selected filter to a Mat copy of the rotated
                        // base.
                        ScanImageUtil.applyFilter(filters.get(selectedIndex).type, mat);
                        final Bitmap result = ScanImageUtil.matToBitmap(mat, false);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                loadingDialog.dismiss();
                                // Fits the image inside the screen keeping its aspect ratio: on a
                                // 1080x1920 screen (0.5625) a 3000x4000 image (0.75) is
                                // width-bound, giving 1080x1440, while a 1000x4000 image (0.25) is
                                // height-bound, giving 480x1920.
                                float ratio = screenWidth * 1.0f / screenHeight;
                                float bitmapRatio = result.getWidth() * 1.0f / result.getHeight();
                                int width,height;
                                if(ratio > bitmapRatio){
                                    height = screenHeight;
                                    width = (int) (height * bitmapRatio);
                                }else{
                                    width = screenWidth;
                                    height = (int) (width / bitmapRatio);
                                }
                                ViewGroup.LayoutParams layoutParams = previewView.getLayoutParams();
                                layoutParams.width = width;
                                layoutParams.height = height;
                                previewView.setLayoutParams(layoutParams);
                                previewView.setImageBitmap(result);
                            }
                        });
                    }
                }.start();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 0 is the result screen; its OK result and data are handed on to this screen's
        // caller and this screen closes, while any other result leaves it open.
        if (requestCode == 0 && resultCode == RESULT_OK) {
            setResult(RESULT_OK, data);
            finish();
        }
    }

    /**
     *加载预览图
     */
    final class PreviewLoadThread extends Thread {

        @Override
        public void run() {
            // Prefers the cropped image and falls back to the original when the crop path is empty
            // or does not decode; both are decoded against the screen size.
            String unFilterPath = scanProcess.cropPath;
            Bitmap bitmap = null;
            if (!TextUtils.isEmpty(unFilterPath)) {
                bitmap = ImageUtils.decodeSampledBitmap(unFilterPath, screenWidth, screenHeight);
            }

            String originPath = scanProcess.originPath;
            if (bitmap == null && !TextUtils.isEmpty(originPath)) {
                bitmap = ImageUtils.decodeSampledBitmap(originPath, screenWidth, screenHeight);
            }
            // When neither image decodes nothing is shown and the tag stays null, which blocks
            // rotation and makes filter clicks skip the preview.
            if (bitmap != null) {
                final Bitmap result = bitmap;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Same fit-to-screen sizing as after rotation.
                        float ratio = screenWidth * 1.0f / screenHeight;
                        float bitmapRatio = result.getWidth() * 1.0f / result.getHeight();
                        int width,height;
                        if(ratio > bitmapRatio){
                            height = screenHeight;
                            width = (int) (height * bitmapRatio);
                        }else{
                            width = screenWidth;
                            height = (int) (width / bitmapRatio);
                        }
                        ViewGroup.LayoutParams layoutParams = previewView.getLayoutParams();
                        layoutParams.width = width;
                        layoutParams.height = height;
                        previewView.setImageBitmap(result);
                        // The unfiltered bitmap becomes the tag; filter and rotation jobs read
                        // their input from there.
                        previewView.setTag(result);
                        //应用滤镜
                        FilterItem item = null;
                        // Reapplies the filter chosen in onCreate once the base image exists; at
                        // index 0 the plain image stays and scanProcess.filter is left unchanged.
                        if (selectedIndex > 0) {
                            item = filters.get(selectedIndex);
                            scanProcess.filter = item;
                            new ApplyFilterThread(item).start();
                        }
                    }
                });
            }
        }
    }

    /**
     *应用某种滤镜到预览图
     */
    final class ApplyFilterThread extends Thread {

        private FilterItem filter;

        /**
         * Constructed on the UI thread, so the spinner shows before the background render starts;
         * run dismisses it when the result is posted.
         */
        public ApplyFilterThread(FilterItem filter) {
            loadingDialog.show();
            this.filter = filter;
        }

        @Override
        public void run() {
            final Bitmap result;
            ScanImageUtil scanImageUtil = new ScanImageUtil();
            // Converts the unfiltered tag bitmap, so picking a new filter replaces the previous
            // one instead of stacking on it.
            Mat mat = ScanImageUtil.bitmapToMat((Bitmap)previewView.getTag());
            ScanImageUtil.applyFilter(filter.type, mat);
            result = ScanImageUtil.matToBitmap(mat,false);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loadingDialog.dismiss();
                    previewView.setImageBitmap(result);
                }
            });

        }
    }

    /**
     *保存结果
     */
    final class SaveResultThread extends Thread {
        private FilterItem filter;

        public SaveResultThread(FilterItem filterItem) {
            loadingDialog.show();
            filter = filterItem;
        }

        @Override
        public void run() {
            // Holds the lock on StringUtils.IS_OVER_ACTION for the whole save, so it never runs
            // alongside other code synchronized on that object, including a second save.
            synchronized (StringUtils.IS_OVER_ACTION) {
                scanProcess.filter = filter;
                ScanImageUtil scanImageUtil = new ScanImageUtil();
                // A one-element list starting at 1 is given to renderPage; its first element, read
                // after the render, is stored with the crop path.
                List<Float> ratios = new ArrayList<>();
                ratios.add(1f);
                final Bitmap result = scanImageUtil.renderPage(scanProcess, ratios, false);
                String imgPath = scanProcess.cropPath;
                // Without a crop path the result gets a new .jpg file in the .handle folder, named
                // after the current time in milliseconds.
                if (TextUtils.isEmpty(imgPath)) {
                    imgPath = new File(FileUtil.getExternalFilesSubDir(".handle"), System.currentTimeMillis() + ".jpg").getAbsolutePath();
                }
                // A missing or zero-width render writes no file, yet the path is still recorded
                // below.
                if (result != null && result.getWidth() > 0) {
                    JpegUtil.native_Compress(result, 100, imgPath);
                }

                // Records the path and ratio, then the database is opened, updated and closed in
                // that order before the result screen is started.
                scanProcess.setCrop(imgPath, ratios.get(0));
                FileDao dao = new FileDao(FilterActivity.this);
                dao.open();
                dao.updateEdit(scanProcess);
                dao.close();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        previewView.setImageBitmap(result);
                        loadingDialog.dismiss();
                        // Opens the result screen with request code 0, which onActivityResult
                        // handles.
                        Intent intent = new Intent(FilterActivity.this, SnapShotResultActivity.class);
                        intent.putExtra("type", 0);
                        intent.putExtra("EXTRA_SCANPROCESS", scanProcess);
                        startActivityForResult(intent, 0);
                    }
                });
            }
        }
    }

    /**
     * 间距
     */
    public final class SpaceDecoration extends RecyclerView.ItemDecoration {
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // Adds 5dp above and below each thumbnail and no spacing at the sides.
            int space = DeviceUtils.dpToPx(5.0F);
            outRect.set(0, space, 0, space);
        }
    }

    /**
     * RecyclerView适配器
     */
    final class FilterAdapter extends RecyclerView.Adapter<FilterAdapter.FilterViewHolder> {

        /**
         * One worker thread, so thumbnails render one after another in the order they were bound.
         */
        private ExecutorService executor = Executors.newSingleThreadExecutor();

        @Override
        public FilterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_dialog_filter, parent, false);
            FilterViewHolder viewHolder = new FilterViewHolder(view);
            // Selector background for the selection mark, so setSelected switches between its two
            // looks.
            StateListDrawable drawable = ImageUtils.createRoundRectSelector(0xff171f2a, ViewUtil.getColor(R.color.themeSub), DeviceUtils.dpToPx(5.0F), DeviceUtils.dpToPx(2.0F));
            ViewUtil.setBackground(viewHolder.selectedMark, drawable);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(FilterViewHolder holder, int position) {
            final int pos = position;
            final FilterViewHolder viewHolder = holder;
            FilterItem item = filters.get(position);
            if (thumbnail == null) {
                viewHolder.thumb.setImageBitmap(null);
            } else {
                // Position 0 shows the raw thumbnail; other positions are rendered off the UI
                // thread from a clone of thumbMat, with the position passed as the filter type,
                // and the clone is released after conversion.
                if (position == 0) {
                    viewHolder.thumb.setImageBitmap(thumbnail);
                } else {
                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            ScanImageUtil scanImageUtil = new ScanImageUtil();
                            Mat mat = thumbMat.clone();
                            ScanImageUtil.applyFilter(pos, mat);
                            final Bitmap bitmap = scanImageUtil.matToBitmap(mat, false);
                            mat.release();
                            ThreadUtils.runOnMain(new Runnable() {
                                @Override
                                public void run() {
                                    viewHolder.thumb.setImageBitmap(bitmap);
                                }
                            });
                        }
                    });
                }
            }
            holder.name.setText(item.name);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the row's position at click time, since the bound position can change;
                    // -1 means the row is no longer laid out, so the click is ignored.
                    int position = filterList.getChildAdapterPosition(v);
                    if (position >= 0) {
                        FilterViewHolder viewHolder = (FilterViewHolder) filterList.findViewHolderForAdapterPosition(position);
                        if (viewHolder != null) {
                            FilterItem item = filters.get(position);
                            // Before the preview loads, PreviewLoadThread applies the selection itself.
                            if (previewView.getTag() != null) {
                                new ApplyFilterThread(item).start();
                            }
                            // Marks the new row, then clears the old one only if it is on screen
                            // and differs; an off-screen old row is corrected when it is next
                            // bound.
                            viewHolder.selectedMark.setSelected(true);
                            int oldSelectedPos = selectedIndex;
                            selectedIndex = position;
                            FilterViewHolder oldSelectedViewHolder = (FilterViewHolder) filterList.findViewHolderForAdapterPosition(oldSelectedPos);
                            if (oldSelectedViewHolder != null && oldSelectedPos != position) {
                                oldSelectedViewHolder.selectedMark.setSelected(false);
                            }
                        }
                    }
                }
            });
            // Each bind sets the mark from selectedIndex, so a recycled row does not keep the
            // selection of the item it showed before.
            holder.selectedMark.setSelected(selectedIndex == position);
        }

        @Override
        public int getItemCount() {
            return filters.size();
        }

        @Override
        public void onViewRecycled(FilterViewHolder holder) {
            super.onViewRecycled(holder);
        }

        /**
         * Holds the thumbnail, filter name and selection mark views of one strip item.
         */
        final class FilterViewHolder extends RecyclerView.ViewHolder {
            ImageView thumb;
            private TextView name;
            View selectedMark;

            private FilterViewHolder(View itemView) {
                super(itemView);
                thumb = itemView.findViewById(R.id.iv_filter);
                name = itemView.findViewById(R.id.tv_name);
                selectedMark = itemView.findViewById(R.id.v_selected);
            }
        }

    }

}
