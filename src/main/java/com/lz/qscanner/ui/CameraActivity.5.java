package com.lz.qscanner.ui;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.StateListDrawable;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.obvetro.util.AppPrefs;
import com.obvetro.util.DeviceUtils;
import com.obvetro.util.ImageUtils;
import com.obvetro.util.ViewUtil;
import com.obvetro.widget.CustomToast;
import com.obvetro.widget.ProgressDialog;
import com.obvetro.widget.RLRoundCorner;
import com.lz.qscanner.R;
import com.lz.qscanner.model.FilterItem;
import com.lz.qscanner.model.IdPhotoSize;
import com.lz.qscanner.model.MenuItem;
import com.lz.qscanner.model.ScanProcess;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.opencv.android.Utils;
import org.opencv.core.Mat;

public class CameraActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Prefixing the action with the class name keeps it distinct from actions declared by other
     * classes.
     */
    public static final String ACTION_REFRESH = CameraActivity.class.getName() + ".ACTION_REFRESH";

    private ExecutorService executor;

    private RelativeLayout relativeLayout;

    private int previewHeight;
    private int previewHeight2;

    private CameraHandler handler;

    private ProgressDialog loadingDialog2;

    private int flashMode = 2;

    ThumbnailAdapter thumbnailAdapter;

    MenuItem currentCategory;

    /**
     * 已拍照、等待处理的图片
     */
    List<ScanProcess> photos = new ArrayList<>();

    /**
     * 滤镜列表
     */
    RecyclerView filterList;

    /**
     * Shows the dialog before checking for photos. With no photos, or a null list, it shows a
     * toast and dismisses the dialog straight away. Otherwise it posts message 10 with obj 0 and
     * leaves the dialog showing.
     */
    static void startProcessing(CameraActivity activity) {
        activity.loadingDialog2.setMessage(activity.getString(R.string.camera_preparing));
        activity.loadingDialog2.show();
        List<ScanProcess> list = activity.photos;
        if (list != null && list.size() > 0) {
            Message message = activity.handler.obtainMessage();
            message.what = 10;
            message.obj = 0;
            activity.handler.sendMessage(message);
            return;
        }
        CustomToast.show(activity.getString(R.string.customtoast_no_pic));
        activity.loadingDialog2.dismiss();
    }

    /**
     * Filter strip. Adapter position 0 is the "auto" entry, and position p shows filters[p - 1],
     * so the count is filters.size() + 1.
     */
    final class PageAdapter extends RecyclerView.Adapter {

        List<FilterItem> filters = new ArrayList<>();

        int selectedIndex = 0;

        private Bitmap originBitmap;

        Mat originMat;

        private ExecutorService executor = Executors.newSingleThreadExecutor();

        private int itemWidth;

        public PageAdapter() {

            filters.add(new FilterItem(0));
            filters.add(new FilterItem(1));
            filters.add(new FilterItem(2));
            filters.add(new FilterItem(3));
            filters.add(new FilterItem(4));

            originBitmap = ImageUtils.decodeResourceSampled(R.drawable.camera_filter_origin, 1);

            originMat = new Mat();

            Utils.bitmapToMat(originBitmap, originMat);

            // Sizes each cell so six fit across the padded screen. For example, a 1080 px screen
            // with 30 px padding gives (1080 - 60) / 6 = 170 px.
            itemWidth = (int) ((DeviceUtils.getScreenWidth() - filterList.getPaddingLeft() * 2) / 6f);

            // The stored filter index counts from the first filter, so 1 is added to skip the
            // "auto" slot at position 0.
            selectedIndex = AppPrefs.getInstance().getInt("KEY_INT_FILTER_INDEX") + 1;
        }

        @Override
        public final int getItemCount() {
            return filters.size() + 1;
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            final View view = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.recycler_camera_filter, viewGroup, false);

            FilterViewHolder filterViewHolder = new FilterViewHolder(view);

            int radi = DeviceUtils.dpToPx(5f);

            RLRoundCorner cornerView = filterViewHolder.cornerView;

            // All eight values are equal, so every corner gets the same 5 dp radius.
            cornerView.setRadii(new float[]{radi, radi, radi, radi, radi, radi, radi, radi});

            int colorSub = ViewUtil.getColor(R.color.themeSub);

            StateListDrawable selectedBg = ImageUtils.createRoundRectSelector(0x0, colorSub, radi, DeviceUtils.dpToPx(2f));
            ViewUtil.setBackground(filterViewHolder.selectedView, selectedBg);

            // Setting itemView selected also selects its children, so the name turns colorSub and
            // selectedView shows its border for the chosen filter.
            ColorStateList colorStateList = ImageUtils.createColorStateList(Color.WHITE, colorSub, android.R.attr.state_selected);
            filterViewHolder.nameView.setTextColor(colorStateList);

            filterViewHolder.itemView.getLayoutParams().width = itemWidth;

            return filterViewHolder;
        }

        @Override
        public final void a(RecyclerView.ViewHolder v) {
            super.a(v);
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder v, int position) {
            final FilterViewHolder viewHolder = (FilterViewHolder) v;
            // This is -1 for the "auto" cell. That cell never indexes filters, because both the
            // thumbnail and the name branch on position 0 first.
            final int pos = position - 1;

            if (originBitmap == null) {
                viewHolder.thumbnail.setImageBitmap(null);
            } else if (position == 1 || position == 0) {
                viewHolder.thumbnail.setImageBitmap(originBitmap);
            } else {

                // Filters run on the adapter's single-thread executor, so previews are built one
                // at a time and never on the UI thread.
                executor.execute(new Runnable() {
                    @Override
                    public void run() {

                        Mat srcMat = new Mat();
                        // Each filter gets its own copy, so a filter that writes into its input
                        // cannot change originMat for the next preview.
                        originMat.copyTo(srcMat);

                        Mat mat = filters.get(pos).process(srcMat);

                        // The bitmap takes the result's own width and height, because matToBitmap
                        // needs the Mat and the Bitmap to be the same size.
                        final Bitmap bitmap = Bitmap.createBitmap(mat.width(), mat.height(), Bitmap.Config.ARGB_8888);

                        Utils.matToBitmap(mat, bitmap);

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                viewHolder.thumbnail.setImageBitmap(bitmap);
                            }
                        });
                    }
                });

            }

            viewHolder.nameView.setText(position == 0 ? getString(R.string.camera_auto) : filters.get(pos).name);

            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tapped cell's adapter position becomes the selection. Rebinding every
                    // cell then clears the old highlight.
                    selectedIndex = filterList.getChildAdapterPosition(v);
                    notifyDataSetChanged();
                }
            });

            viewHolder.itemView.setSelected(selectedIndex == position);
        }

        final class FilterViewHolder extends RecyclerView.ViewHolder {

            ImageView thumbnail;

            private TextView nameView;

            public View selectedView;

            private RLRoundCorner cornerView;

            private FilterViewHolder(View itemView) {
                super(itemView);

                thumbnail = (ImageView) itemView.findViewById(R.id.iv_filter);
                nameView = (TextView) itemView.findViewById(R.id.tv_name);
                selectedView = itemView.findViewById(R.id.v_selected);
                cornerView = (RLRoundCorner) itemView.findViewById(R.id.rlRoundCorner);
            }

        }

    }

    final class ImageAdapter extends RecyclerView.Adapter {

        List<IdPhotoSize> sizes;

        private GridItemDecoration spacing;

        private int screenWidth = DeviceUtils.getScreenWidth();

        public ImageAdapter(List<IdPhotoSize> sizes, GridItemDecoration spacing) {
            this.sizes = sizes;
            this.spacing = spacing;
        }

        @Override
        public final int getItemCount() {
            return sizes.size();
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            final View view = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.recycler_selectsize, viewGroup, false);

            SizeViewHolder sizeViewHolder = new SizeViewHolder(view);

            ViewGroup.LayoutParams layoutParams = sizeViewHolder.itemView.getLayoutParams();

            // Removes the two inner gaps and two edges of a three-column row.
            float width = spacing.gap * 2 + spacing.edge * 2f;
            float w = screenWidth - DeviceUtils.dpToPx(40f) - width;
            // For example, at density 3 (gap 15 px, edge 0) on a 1080 px screen: (1080 - 120 - 30)
            // / 3 = 310 px.
            int itemWidth = (int) (w / 3f);

            layoutParams.width = itemWidth;

            DeviceUtils.isHighDensity();
            sizeViewHolder.titleView.setTextSize(13f);
            sizeViewHolder.valueView.setTextSize(11f);

            return sizeViewHolder;
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder v, int position) {
            SizeViewHolder viewHolder = (SizeViewHolder) v;

            final IdPhotoSize idPhotoSize = sizes.get(position);

            viewHolder.icon.setImageDrawable(ViewUtil.getDrawable(idPhotoSize.iconRes));
            viewHolder.titleView.setText(idPhotoSize.titleRes);
            viewHolder.valueView.setText(idPhotoSize.sizeLabel);

            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startProcessing(CameraActivity.this);
                }
            });
        }

        final class SizeViewHolder extends RecyclerView.ViewHolder {

            private ImageView icon;

            private TextView titleView;

            private TextView valueView;

            private SizeViewHolder(View itemView) {
                super(itemView);

                icon = (ImageView) itemView.findViewById(R.id.iv_pic);
                titleView = (TextView) itemView.findViewById(R.id.tv_name);
                valueView = (TextView) itemView.findViewById(R.id.tv_value);

            }

        }

    }

    /**
     * 证件照分类适配器
     */
    final class CategoryAdapter extends RecyclerView.Adapter {

        List<MenuItem> items;

        private CardDecoration spacing;

        /**
         * Starting at -1 means no card is highlighted and currentCategory is not set until a card
         * is tapped.
         */
        int selectedIndex = -1;

        private int screenWidth;

        RecyclerView recyclerView;

        public CategoryAdapter(List<MenuItem> items, CardDecoration spacing, RecyclerView recyclerView) {
            this.screenWidth = DeviceUtils.getScreenWidth();

            this.items = items;
            this.spacing = spacing;

            if (items != null && selectedIndex >= 0 && selectedIndex <= items.size() - 1) {
                currentCategory = items.get(selectedIndex);
            }

            this.recyclerView = recyclerView;
        }

        @Override
        public final int getItemCount() {
            return items.size();
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.recycler_camera_idcard, parent, false);

            IdCardViewHolder holder = new IdCardViewHolder(view);

            ViewGroup.LayoutParams layoutParams = holder.itemView.getLayoutParams();

            float width = (spacing.paddingStart * 2 + spacing.spacing * 2f
            );
            // Same three-column split as the size grid, using this decoration's start padding and
            // spacing.
            float w = (screenWidth - DeviceUtils.dpToPx(40f) - width);

            int itemWidth = (int) (w / 3f);

            layoutParams.width = itemWidth;

            final StateListDrawable bg = ImageUtils.createRoundedSelector(
                    Color.WHITE,
                    0xFFEEEEEE,
                    new float[]{DeviceUtils.dpToPx(5f)},
                    android.R.attr.state_selected);

            ViewUtil.setBackground(holder.itemView, bg);

            DeviceUtils.isHighDensity();
            holder.nameView.setTextSize(12f);

            return holder;
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder v, int position) {
            final IdCardViewHolder holder = (IdCardViewHolder) v;

            final MenuItem item = items.get(position);
            int iconRes = item.getIconRes();

            holder.thumbnail.setImageDrawable(ViewUtil.getDrawable(iconRes));
            holder.nameView.setText(item.getTitleRes());

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedIndex = recyclerView.getChildAdapterPosition(v);
                    // The range check keeps a position of -1, reported for a view not bound to the
                    // adapter, from indexing items.
                    if (selectedIndex >= 0 && selectedIndex <= items.size() - 1) {
                        currentCategory = items.get(selectedIndex);
                    }
                    notifyDataSetChanged();
                }
            });

            holder.itemView.setSelected(selectedIndex == position);

        }

        final class IdCardViewHolder extends RecyclerView.ViewHolder {

            private ImageView thumbnail;

            private TextView nameView;

            private IdCardViewHolder(View itemView) {
                super(itemView);

                thumbnail = (ImageView) itemView.findViewById(R.id.iv_pic);
                nameView = (TextView) itemView.findViewById(R.id.tv_name);
            }

        }

    }

    public final class CardDecoration extends RecyclerView.ItemDecoration {

        int spacing = DeviceUtils.dpToPx(8f);

        /**
         * recyclerview item start padding
         */
        int paddingStart;

        public CardDecoration(RecyclerView parent) {
            // Adds half a spacing to the list's left padding, matching the half spacing each cell
            // puts on its own left side.
            paddingStart = (int) (parent.getPaddingLeft() + spacing / 2f);
        }

        @Override
        public final void a(Rect outRect, View view, RecyclerView parent) {

            int spanCount = ((GridLayoutManager) parent.getLayoutManager()).b;

            int itemPosition = RecyclerView.d(view);
            parent.getAdapter().getItemCount();

            // The first row sits flush with the top, and later rows are pushed down 10 dp.
            int topMargin = itemPosition < spanCount ? 0 : DeviceUtils.dpToPx(10f);

            // Every column gets half the spacing on both sides, so neighbours end up a full
            // spacing apart. Columns from 3 upward leave outRect as passed in.
            int i = spacing / 2;

            int column = itemPosition % spanCount;
            if (column == 0) { //第0列
                outRect.set(i, topMargin, i, 0);
            } else if (column == 1) { //第1列
                outRect.set(i, topMargin, i, 0);
            } else if (column == 2) { //第2列
                outRect.set(i, topMargin, i, 0);
            }

        }

    }

    public final class SpacingDecoration extends RecyclerView.ItemDecoration {

        @Override
        public final void a(Rect outRect, View view, RecyclerView parent) {
            int i = DeviceUtils.dpToPx(10f);
            outRect.set(0, i, 0, i);
        }

    }

    public final class GridItemDecoration extends RecyclerView.ItemDecoration {

        int gap = DeviceUtils.dpToPx(5f);//item间间隔

        int edge = DeviceUtils.dpToPx(0f);//边缘间隔

        private int firstOffset;

        private int middleOffset;

        public GridItemDecoration() {
            // With edge 0 this is negative. For example, a gap of 15 px gives firstOffset = -5 and
            // middleOffset = 5. Each column's left and right insets then sum to 2 * (gap + edge) /
            // 3 (10 px here), so all three cells get the same width.
            firstOffset = (int) ((edge * 2 - gap) / 3f);
            middleOffset = (int) ((gap + edge) / 3f);
        }

        @Override
        public final void a(Rect outRect, View view, RecyclerView parent) {
            final int pos = RecyclerView.d(view);

            thumbnailAdapter.a(pos);

            int spanCount = ((GridLayoutManager) parent.getLayoutManager()).b;
            int itemPosition = RecyclerView.d(view);
            final int childCount = parent.getAdapter().getItemCount();

            final boolean lastRow;
            // When the count fills whole rows, the last row is the final spanCount items. For
            // example, 6 items in 3 columns gives items 3, 4 and 5.
            if (childCount % spanCount == 0) {
                lastRow = childCount - itemPosition <= spanCount;
            } else {
                // Otherwise the last row starts after the last full row. For example, 7 items in 3
                // columns gives 7 / 3 * 3 = 6, so only item 6.
                lastRow = itemPosition >= childCount / spanCount * spanCount;
            }

            final boolean firstRow = itemPosition < spanCount;

            final int column = itemPosition % spanCount;
            if (column == 0) { //第0列
                outRect.set(gap, firstRow ? 0 : edge, firstOffset, lastRow ? edge : 0);
            } else if (column == 1) { //第1列
                outRect.set(middleOffset, firstRow ? 0 : edge, middleOffset, lastRow ? edge : 0);
            } else if (column == 2) { //第2列
                outRect.set(firstOffset, firstRow ? 0 : edge, gap, lastRow ? edge : 0);
            }
        }

    }

    /**
     * Decodes one photo's square, 100 dp thumbnail off the UI thread.
     */
    final class BitmapLoadTask extends Thread {

        private ThumbnailAdapter.CameraViewHolder holder;

        private ScanProcess photo;

        private int reqWidth;
        private int reqHeight;

        public BitmapLoadTask(ThumbnailAdapter.CameraViewHolder holder, ScanProcess photo) {
            this.holder = holder;
            this.photo = photo;

            int size = DeviceUtils.dpToPx(100f);
            reqWidth = reqHeight = size;
        }

        @Override
        public final void run() {

            String handlePath = photo.handlePath;

            Bitmap handleBitmap = null;

            // The handled image is only used when its processing has changed.
            if (!TextUtils.isEmpty(handlePath)
                    && photo.isHandleProcessChanged()) {
                handleBitmap = ImageUtils.decodeSampledBitmap(handlePath, reqWidth, reqHeight);
            }

            String cropPath = photo.cropPath;
            // A crop, when present, replaces the handled image even if that one was decoded. The
            // original is used only when neither gave a bitmap.
            if (!TextUtils.isEmpty(cropPath)) {

                Bitmap crop = ImageUtils.decodeSampledBitmap(cropPath, reqWidth, reqHeight);

                handleBitmap = crop;
            }

            final Bitmap bitmap = handleBitmap != null ? handleBitmap : ImageUtils.decodeSampledBitmap(photo.originPath, reqWidth, reqHeight);

            // 缩略图已被其他任务占用时不再设置
            BitmapLoadTask afterTagPhoto = (BitmapLoadTask) holder.thumbnail.getTag();
            // The holder may since have been rebound to another photo's task. If the tagged task
            // is for a different processId, this result is dropped.
            if (afterTagPhoto != null && photo.processId != afterTagPhoto.photo.processId) {
                return;
            }

            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    if (bitmap != null) {

                        ScanProcess photo1 = photo;

                        // The spinner is hidden when the crop or handled file reports a size, or
                        // when the photo is not processing at all.
                        boolean hasPicture = !TextUtils.isEmpty(photo1.cropPath)
                                && !TextUtils.isEmpty(ImageUtils.getImageSizeString(photo1.cropPath));

                        hasPicture = !TextUtils.isEmpty(photo1.handlePath)
                                && !TextUtils.isEmpty(ImageUtils.getImageSizeString(photo1.handlePath)) || hasPicture;

                        hasPicture = !photo1.hasProcessing() || hasPicture;

                        holder.progressBar.setVisibility(hasPicture ? View.GONE : View.VISIBLE);
                    } else {
                        holder.progressBar.setVisibility(View.GONE);
                    }

                    holder.thumbnail.setImageBitmap(bitmap);
                }
            });

        }
    }

}
