/*
 * Presents a bottom dialog with a horizontal strip of five filter previews of one page image and
 * lets the user pick one. Position 0 shows the bitmap unchanged. Every other preview is rendered
 * on a worker thread by applying filter number N to a clone of an OpenCV Mat made from the bitmap,
 * then posted back to its view holder. Item taps move the highlight and call onSelect; OK calls
 * onConfirm with the selected item, return calls onCancel, and both buttons then dismiss.
 * Dismissal recycles visible thumbnails and the source bitmap, releases the Mat after queued
 * renders and stops the worker.
 */
package com.obvetro.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obvetro.util.DeviceUtils;
import com.obvetro.util.ImageUtils;
import com.obvetro.util.Logger;
import com.obvetro.util.ScanImageUtil;
import com.obvetro.util.ThreadUtils;
import com.obvetro.util.ViewUtil;
import com.lz.qscanner.R;
import com.lz.qscanner.model.FilterItem;
import com.lz.qscanner.model.ScanProcess;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.opencv.android.Utils;
import org.opencv.core.Mat;

public final class FilterDialog {
    public Dialog dialog;
    RecyclerView list;
    /**
     * Five items with types 0–4, indexed by adapter position; the position also picks the filter
     * applied to the thumbnail.
     */
    List<FilterItem> filters = new ArrayList<>();

    /**
     * Adapter position of the highlighted filter; starts at 0 and is overwritten from the page's
     * current filter.
     */
    int selected = 0;

    private ScanProcess page;

    FilterListener listener;

    /**
     * Shown as-is at position 0 and recycled when the dialog is dismissed, so the caller must not
     * draw it after dismissal.
     */
    private Bitmap source;

    static {
        try {
            // The native OpenCV library must be loaded before any Mat is created; a load failure
            // is only logged, and the class still initialises.
            System.loadLibrary("opencv_java4");
        }
        catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
            Logger.logErrorWithThrowable(Logger.scannerTag, "", e);
        }
    }

    /**
     * Native copy of the source bitmap, cloned for each thumbnail render and released on the
     * worker thread after dismissal.
     */
    Mat sourceMat;
    /**
     * @param bitmap 处理前的图片
     */
    public FilterDialog(final Activity activity,final ScanProcess page, Bitmap bitmap, FilterListener listener) {
        this.source = bitmap;
        this.sourceMat = new Mat();
        // Converts once here, so each render only clones the Mat instead of converting the bitmap
        // again.
        Utils.bitmapToMat(bitmap, this.sourceMat);
        this.listener = listener;
        this.page = page;
        this.dialog = new Dialog(activity, R.style.MyDialog);
        // Back and outside touches are ignored, so the dialog closes only through the return or OK
        // button, each of which calls the listener first.
        this.dialog.setCanceledOnTouchOutside(false);
        this.dialog.setCancelable(false);

        Window win = dialog.getWindow();
        win.setGravity(Gravity.BOTTOM);
        win.setContentView(R.layout.dialog_filter);
        win.setWindowAnimations(R.style.DialogWindowAnim);

        win.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        if (Build.VERSION.SDK_INT >= 19) {
            win.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        WindowManager.LayoutParams params = win.getAttributes();
        params.width = DeviceUtils.getScreenWidth();
        params.dimAmount = 0f;
        win.setAttributes(params);

        // Slides ll_parent up from one own height below to its place in 100ms; fill-after holds
        // the end position.
        Animation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0);
        anim.setDuration(100);
        anim.setRepeatCount(0);
        anim.setFillAfter(true);
        anim.setInterpolator(new DecelerateInterpolator());

        LinearLayout llParent = (LinearLayout) win.findViewById(R.id.ll_parent);
        llParent.startAnimation(anim);

        this.list = (RecyclerView) win.findViewById(R.id.rcv);

        this.list.addItemDecoration(new FilterItemDecoration());
        this.list.setHasFixedSize(true);

        // Orientation 0 is horizontal, not reversed.
        LinearLayoutManager manager = new LinearLayoutManager(activity, 0, false);
        this.list.setLayoutManager(manager);

        this.filters.add(new FilterItem(0));
        this.filters.add(new FilterItem(1));
        this.filters.add(new FilterItem(2));
        this.filters.add(new FilterItem(3));
        this.filters.add(new FilterItem(4));

        final FilterAdapter adapter = new FilterAdapter();
        list.setAdapter(adapter);

        // Copies the page's filter type into selected for types 0–4; any other type, or no filter,
        // keeps position 0. With type 3, for example, the fourth thumbnail is highlighted when it
        // binds.
        if (page.filter != null) {
            switch (page.filter.type) {
                case 0:
                    selected = 0;
                    break;
                case 1:
                    selected = 1;
                    break;
                case 2:
                    selected = 2;
                    break;
                case 3:
                    selected = 3;
                    break;
                case 4:
                    selected = 4;
                    break;
            }

        }
        ImageView ivReturn = (ImageView) win.findViewById(R.id.iv_return);
        // The image gets a 0x88ffffff tint while pressed; both states use the same image.
        ivReturn.setImageDrawable(ImageUtils.createBitmapSelector(0x88ffffff, R.drawable.handle_return, R.drawable.handle_return, android.R.attr.state_pressed));
        ivReturn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (listener != null) {
                    listener.onCancel();
                }
                dismiss();
            }
        });

        ImageView ivOk = (ImageView) win.findViewById(R.id.iv_ok);
        ivOk.setImageDrawable(ImageUtils.createBitmapSelector(0x88ffffff, R.drawable.handle_ok, R.drawable.handle_ok, android.R.attr.state_pressed));
        ivOk.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (listener != null) {
                    // Reads the item at the selected position; filters still holds all five items
                    // here, because it is cleared only on dismiss, which follows.
                    FilterItem item = filters.get(selected);
                    listener.onConfirm(item);
                }
                dismiss();
            }
        });

        this.dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override public void onDismiss(DialogInterface dialog) {
                // Starts at 1 because position 0 shows the source bitmap, which is recycled
                // separately below; only holders still attached can be found, so thumbnails
                // outside that set are not recycled here.
                for (int i = 1; i < filters.size(); i ++) {
                    FilterAdapter.FilterViewHolder holder = (FilterAdapter.FilterViewHolder) list.findViewHolderForAdapterPosition(i);
                    if (holder != null) {
                        ImageUtils.recycleImageViewBitmap(holder.thumbnail);
                    }
                }
                // Clearing the list before removing views leaves the adapter reporting zero items.
                filters.clear();;
                list.removeAllViews();
                // Queued after any pending thumbnail renders, so sourceMat is released once they finish.
                adapter.executor.execute(new Runnable() {
                    @Override public void run() {
                        sourceMat.release();
                    }
                });
                // shutdown still runs tasks already queued, including the release above, but
                // rejects new ones.
                adapter.executor.shutdown();
                bitmap.recycle();
                System.gc();
            }
        });
    }

    public final void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }


    public interface FilterListener {
        void onSelect(FilterItem filter);
        void onConfirm(FilterItem filter);
        void onCancel();
    }

    /**
     * Binds thumbnails and names and moves the selection highlight, reading filters, selected,
     * source and sourceMat from the enclosing dialog.
     */
    final class FilterAdapter extends RecyclerView.Adapter {

        @Override public int getItemCount() {
            return filters.size();
        }

        @Override public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_dialog_filter,parent,false);
            final FilterViewHolder holder = new FilterViewHolder(v);
            // Each holder's selectedView gets a rounded selector background, so toggling its
            // selected state switches between the two colors.
            StateListDrawable selected = ImageUtils.createRoundRectSelector(0xff171f2a, ViewUtil.getColor(R.color.themeSub), DeviceUtils.dpToPx(5), DeviceUtils.dpToPx(2));
            ViewUtil.setBackground(holder.selectedView, selected);
            return holder;
        }

        private ExecutorService executor;
        {
            // A single worker renders thumbnails one at a time in bind order, so renders never
            // touch sourceMat concurrently and the release queued on dismiss runs after them.
            executor = Executors.newSingleThreadExecutor();
        }
        @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

            final FilterViewHolder viewHolder = (FilterViewHolder) holder;
            final FilterItem item = filters.get(position);
            // Without a source bitmap, no thumbnail is shown and no render is queued.
            if (source == null) {
                viewHolder.thumbnail.setImageBitmap(null);
            }
            else {
                if (position == 0) {
                    viewHolder.thumbnail.setImageBitmap(source);
                }
                else {
                    executor.execute(new Runnable() {
                        @Override public void run() {
                            ScanImageUtil scanImageUtil = new ScanImageUtil();
                            // Each render filters a clone, leaving sourceMat unchanged for the
                            // other positions; the clone is released once it has been converted to
                            // a bitmap.
                            Mat clone = sourceMat.clone();
                            ScanImageUtil.applyFilter(position, clone);
                            final Bitmap bitmap = ScanImageUtil.matToBitmap(clone, false);
                            clone.release();
                            // View updates must happen on the main thread, so the finished bitmap
                            // is posted there.
                            ThreadUtils.runOnMain(new Runnable() {
                                @Override public void run() {
                                    viewHolder.thumbnail.setImageBitmap(bitmap);
                                }
                            });
                        }
                    });

                }
            }

            viewHolder.nameView.setText(item.name);
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // The position is looked up at tap time rather than taken from the bind,
                    // because the holder may have been rebound since; -1 means the view is no
                    // longer tied to an item.
                    int position = list.getChildAdapterPosition(v);
                    if (position >= 0) {
                        FilterViewHolder holder0 = (FilterViewHolder) list.findViewHolderForAdapterPosition(position);
                        if (holder0 != null) {
                            FilterItem item = filters.get(position);
                            if (listener != null) {
                                listener.onSelect(item);
                            }
                            // Highlights the tapped item, then clears the previous one if it is on
                            // screen; an off-screen previous item is corrected when it is rebound.
                            // Tapping the already selected item only calls onSelect again.
                            holder0.selectedView.setSelected(true);
                            int before = selected;
                            selected = position;
                            FilterViewHolder holder1 = (FilterViewHolder) list.findViewHolderForAdapterPosition(before);
                            if (holder1 != null && before != position) {
                                holder1.selectedView.setSelected(false);
                            }
                        }

                    }
                }
            });
            // Set on every bind, so a reused holder never keeps a stale highlight.
            viewHolder.selectedView.setSelected(selected == position);
        }


        @Override public void onViewRecycled(RecyclerView.ViewHolder holder) {
            super.onViewRecycled((FilterViewHolder) holder);
        }

        final class FilterViewHolder extends RecyclerView.ViewHolder {
            ImageView thumbnail;

            private TextView nameView;

            public View selectedView;

            private FilterViewHolder(View itemView) {
                super(itemView);
                this.thumbnail = itemView.findViewById(R.id.iv_filter);
                this.nameView = itemView.findViewById(R.id.tv_name);
                this.selectedView = itemView.findViewById(R.id.v_selected);
            }
        }


    }


    public final class FilterItemDecoration extends RecyclerView.ItemDecoration {

        @Override public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // No horizontal spacing; 5dp above and below each thumbnail.
            int topBottom = DeviceUtils.dpToPx(5);
            outRect.set(0, topBottom, 0, topBottom);

        }
    }
}
