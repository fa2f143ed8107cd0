/*
 * Loads the bitmap for one page of HandleActivity's pager on a background thread and hands it to
 * that page's holder on the UI thread. When the original image's size can't be read, it first has
 * ScanImageUtil generate the handled image, and stops with a warning dialog if that reports any
 * message. It then decodes the first usable image among the handled image, the crop and the
 * original, each fitted to the container size. The UI step shows the result only if the holder
 * still belongs to this page and the page lies within five of the one on screen.
 */
package com.lz.qscanner.ui;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.obvetro.util.ImageUtils;
import com.obvetro.util.ScanImageUtil;
import com.obvetro.widget.WarningDialog;
import com.obvetro.widget.zoom.PhotoViewAttributes;
import com.lz.qscanner.R;
import com.lz.qscanner.model.ScanProcess;

import java.util.ArrayList;
import java.util.List;

final class LoadImageTask implements Runnable {

    final HandleActivity.PageAdapter adapter;
    final int position;
    final HandleActivity.PageAdapter.PageViewHolder holder;

    LoadImageTask(HandleActivity.PageAdapter adapter, int position, HandleActivity.PageAdapter.PageViewHolder holder) {
        this.adapter = adapter;
        this.position = position;
        this.holder = holder;
    }

    @Override
    public void run() {
        final Bitmap original;
        ScanProcess scanProcess = adapter.activity.pages.get(position);
        String originPath = scanProcess.originPath;
        if (TextUtils.isEmpty(ImageUtils.getImageSizeString(originPath))) {
            ScanImageUtil scanImageUtil = new ScanImageUtil();
            List<String> filterMsg = new ArrayList<>();
            scanImageUtil.generateHandledImage(scanProcess, filterMsg);
            // Only the first message is shown, and no image is loaded for this page.
            if (filterMsg.size() > 0) {
                adapter.activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new WarningDialog(adapter.activity, "", filterMsg.get(0), adapter.activity.getString(R.string.warning_i_know), "").show();
                    }
                });
                return;
            }
        }

        Bitmap bitmap = null;

        String cropPath = scanProcess.handlePath;
        // The handled image is tried only when isHandleProcessChanged reports a change; otherwise,
        // or if it fails to decode, the crop is tried next and then the original.
        if (!TextUtils.isEmpty(cropPath) && scanProcess.isHandleProcessChanged()) {
            bitmap = ImageUtils.decodeBitmapFill(cropPath, adapter.activity.containerWidth, adapter.activity.containerHeight);
        }

        String unFilterPath = scanProcess.cropPath;
        if (!TextUtils.isEmpty(unFilterPath) && bitmap == null) {
            bitmap = ImageUtils.decodeBitmapFill(unFilterPath, adapter.activity.containerWidth, adapter.activity.containerHeight);
        }

        if (bitmap == null && !TextUtils.isEmpty(originPath)) {
            bitmap = ImageUtils.decodeBitmapFill(originPath, adapter.activity.containerWidth, adapter.activity.containerHeight);
        }
        original = bitmap;
        adapter.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (original != null) {
                    // The item view's tag must hold an Integer page position; if the holder was
                    // rebound to another page meanwhile, this result is dropped.
                    int pos = (Integer) holder.itemView.getTag();
                    if (position != pos) {
                        return;
                    }
                    int curPos = adapter.activity.pageRecycler.getCurrentItem();
                    // For example, with page 10 on screen pages 5 to 15 are shown and page 16 is
                    // skipped.
                    if(Math.abs(curPos - pos) <= 5) {//只显示当前页附近的图片
                        ViewGroup.LayoutParams layoutParams = holder.photoView.getLayoutParams();
                        layoutParams.width = adapter.activity.containerWidth;
                        layoutParams.height = adapter.activity.containerHeight;
                        holder.photoView.setImageDrawable(new BitmapDrawable(adapter.activity.getResources(), original));
                        holder.photoView.setScaleType(PhotoViewAttributes.ScaleType.CENTER_INSIDE);
                        holder.photoView.zoomEnabled = true;
                        // The bitmap is kept as the photo view's tag alongside its drawable.
                        holder.photoView.setTag(original);
                        holder.progressBar.setVisibility(View.GONE);
                    }
                }

            }
        });
    }

}
