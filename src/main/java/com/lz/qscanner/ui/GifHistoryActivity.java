/*
 * Shows a newest-first list of saved history records of one kind (Gif, OldRestore or IDPhoto,
 * chosen by an intent extra) and lets the user open a record or delete several at once. A LoadTask
 * thread reads that kind's serialized list from app storage, sorts it and posts it to UiHandler,
 * which fills items and refreshes HistoryAdapter. Tapping the subtitle or long-pressing a row
 * enters edit mode, where taps toggle rows in selectedItems instead of opening them. DeleteTask
 * removes the selected records' files on a background thread, rewrites the stored list and posts
 * back so the handler drops them from items. Each bound row starts a ThumbnailLoader thread whose
 * bitmap is applied only if the row still shows the same record.
 */
package com.lz.qscanner.ui;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obvetro.util.DateUtil;
import com.obvetro.util.DeviceUtils;
import com.obvetro.util.FileUtil;
import com.obvetro.util.ImageUtils;
import com.obvetro.util.ScanUtils;
import com.obvetro.util.ThemeColors;
import com.obvetro.util.ViewUtil;
import com.obvetro.widget.CustomToast;
import com.obvetro.widget.LoadingDialog;
import com.obvetro.widget.WarningDialog;
import com.lz.qscanner.R;
import com.lz.qscanner.model.Gif;
import com.lz.qscanner.model.IdPhoto;
import com.lz.qscanner.model.OldRestore;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * 历史记录列表
 */
public class GifHistoryActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Shown by the LoadTask and DeleteTask constructors on the calling thread and dismissed by
     * UiHandler for each result code it handles.
     */
    private LoadingDialog loadingDialog;
    /**
     * Chosen once in onCreate; every cast of a record in this class to Gif, OldRestore or IdPhoto
     * relies on all records in items being of the kind it names.
     */
    SourceType sourceType;
    TextView subTitleView;
    RecyclerView historyList;
    HistoryAdapter adapter;
    /**
     * Records shown by the list, newest first. It is replaced or shrunk only inside UiHandler on
     * the main thread, where the adapter also reads it.
     */
    List<Object> items = new ArrayList<Object>();
    LinearLayout menuLayout;
    TextView selectView;
    TextView deleteView;
    /**
     * Edit-mode selection holding the same objects as items; contains and remove go by equals, so
     * rows are matched by record equality.
     */
    List<Object> selectedItems = new ArrayList<Object>();
    private UiHandler uiHandler;
    /**
     * Tracks whether the select button currently means select-all or unselect-all; a long press
     * resets it to false.
     */
    private boolean allSelected = false;
    LinearLayout backLayout;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gif_history);
        String typeStr = getIntent().getStringExtra("EXTRA_STR_SOURCE");
        // valueOf throws for a null or unknown name, leaving sourceType null so it falls back to
        // Gif below; the extra must hold an exact constant name such as "IDPhoto".
        try {
            sourceType = SourceType.valueOf(typeStr);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (sourceType == null) {
            sourceType = SourceType.Gif;
        }

        // Created here on the main thread so its messages are handled there; it must exist before
        // LoadTask starts because the task posts its result to it.
        uiHandler = new UiHandler(this);

        loadingDialog = new LoadingDialog(this, true, true);

        RelativeLayout titleLayout = (RelativeLayout) findViewById(R.id.rl_title);
        // A shorter 35dp bar is used when the status bar colour could be set, otherwise a 50dp
        // bar.
        if (DeviceUtils.setStatusBarColor(this, ThemeColors.getThemeColor()))
            titleLayout.getLayoutParams().height = DeviceUtils.dpToPx(35);
        else
            titleLayout.getLayoutParams().height = DeviceUtils.dpToPx(50);
        TextView titleView = (TextView) findViewById(R.id.tv_title);
        backLayout = (LinearLayout) findViewById(R.id.ll_back);
        backLayout.setOnClickListener(this);
        ImageView backView = (ImageView) findViewById(R.id.iv_back);
        subTitleView = (TextView) findViewById(R.id.tv_subTitle);
        subTitleView.setOnClickListener(this);
        // White text when idle and transparent while pressed, as press feedback.
        ColorStateList textColor = ImageUtils.createColorStateList(Color.WHITE, Color.TRANSPARENT, android.R.attr.state_pressed);
        subTitleView.setTextColor(textColor);
        ScanUtils.styleTitleBar(titleLayout, titleView, backView);

        historyList = (RecyclerView) findViewById(R.id.rcv);     //列表
        // Adds a 1px gap under each row and a 5dp gap under the last one.
        SpacingDecoration decoration = new SpacingDecoration();
        historyList.addItemDecoration(decoration);
        historyList.setHasFixedSize(true);
        historyList.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        adapter = new HistoryAdapter();
        historyList.setAdapter(adapter);

        menuLayout = (LinearLayout) findViewById(R.id.ll_menu);
        int themeColor = ThemeColors.getThemeColor();
        menuLayout.setBackgroundColor(themeColor);
        // Edit mode is off at start; the menu's visibility is the flag that the adapter and both
        // listeners check for edit mode.
        menuLayout.setVisibility(View.GONE);

        selectView = (TextView) findViewById(R.id.tv_select);
        textColor = ImageUtils.createColorStateList(Color.WHITE, Color.TRANSPARENT, android.R.attr.state_pressed);
        selectView.setTextColor(textColor);
        selectView.setOnClickListener(this);
        deleteView = (TextView) findViewById(R.id.tv_del);
        textColor = ImageUtils.createColorStateList(Color.WHITE, Color.TRANSPARENT, android.R.attr.state_pressed);
        deleteView.setTextColor(textColor);
        deleteView.setOnClickListener(this);
        // Disabled at start because the selection is still empty.
        deleteView.setEnabled((selectedItems.size() > 0) ? true : false);

        // Started last, after handler, adapter and dialog exist, because its constructor shows the
        // dialog and its result refreshes the adapter.
        new LoadTask().start();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_back:
                onBackPressed();
                break;

            case R.id.tv_select:
                // Select-all copies every record in items into the selection and unselect empties
                // it; the whole list is rebound so every check mark follows.
                if (!allSelected) {
                    allSelected = true;
                    selectView.setText(R.string.recover_unselect_all);
                    selectedItems.clear();
                    selectedItems.addAll(items);
                } else {
                    allSelected = false;
                    selectView.setText(R.string.recover_select_all);
                    selectedItems.clear();
                }
                adapter.notifyDataSetChanged();
                // The label carries the count, e.g. three selected records give the delete text
                // followed by " ( 3 )".
                deleteView.setText(getString(R.string.gif_his_del) + " ( " + selectedItems.size() + " )");
                deleteView.setEnabled(selectedItems.size() > 0 ? true : false);
                break;

            case R.id.tv_subTitle:
                // Toggles edit mode. Unlike the long-press entry, this leaves selectedItems and
                // allSelected as they were, so an earlier selection is still marked when edit mode
                // is entered again.
                if (menuLayout.getVisibility() == View.GONE) {
                    menuLayout.setVisibility(View.VISIBLE);
                    subTitleView.setText(R.string.warning_cancel);
                    // The back button is hidden while editing, so the subtitle, now showing the
                    // cancel text, is the on-screen way to leave edit mode.
                    backLayout.setVisibility(View.GONE);
                } else {
                    menuLayout.setVisibility(View.GONE);
                    subTitleView.setText(R.string.gif_his_edit);
                    backLayout.setVisibility(View.VISIBLE);
                }
                adapter.notifyDataSetChanged();
                break;

            case R.id.tv_del:
                // Deleting asks for confirmation first; DeleteTask starts only from onOk, and an
                // empty selection just shows a toast.
                if (selectedItems != null && selectedItems.size() > 0) {
                    WarningDialog warningDialog = new WarningDialog(this, "", "确定要删除么？", getString(R.string.warning_ok), getString(R.string.warning_cancel));
                    warningDialog.show();
                    warningDialog.listener = new WarningDialog.ButtonListener() {
                        @Override
                        public void onOk() {
                            new DeleteTask().start();
                        }

                        @Override
                        public void onCancel() {

                        }
                    };
                } else {
                    CustomToast.showToast(getString(R.string.customtoast_select_del));
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Closes the screen directly, also while in edit mode.
        finish();
    }


    /**
     * 删除
     */
    final class DeleteTask extends Thread {
        /**
         * Runs on the thread that creates the task (the dialog callback), so the dialog is shown
         * and items is copied before the background work starts; run() edits only this copy, and
         * items stays untouched until UiHandler handles the result.
         */
        public DeleteTask() {
            loadingDialog.show();
            remaining = new ArrayList<>(items);
        }

        private final List<Object> remaining;

        @Override
        public void run() {
            // Code 4 reports success with the saved list; code 5 carries the exception message,
            // which UiHandler shows in a warning dialog.
            Message resultMessage = uiHandler.obtainMessage();
            try {
                List<String> delPaths = new ArrayList<>();
                // First pass: drop each selected record from the remaining copy and delete the file it produced
                // outright (the video for Gif, the new path for OldRestore, the mask for IdPhoto).
                // Its source path is only collected here, for the shared-use check below.
                for (int i = 0; i < selectedItems.size(); i++) {
                    Object cursor = selectedItems.get(i);
                    // List.remove goes by equals and drops the first equal record from the copy.
                    remaining.remove(cursor);

                    if (sourceType == SourceType.Gif) {
                        Gif gif = (Gif) cursor;
                        String videoPath = gif.getVideoPath();
                        FileUtil.deleteRecursive(new File(videoPath), true);
                        delPaths.add(gif.getPath());
                    } else if (sourceType == SourceType.OldRestore) {
                        OldRestore oldRestore = (OldRestore) cursor;
                        String newPath = oldRestore.getNewPath();
                        FileUtil.deleteRecursive(new File(newPath), true);
                        delPaths.add(oldRestore.getOldPath());
                    } else if (sourceType == SourceType.IDPhoto) {
                        IdPhoto idPhoto = (IdPhoto) cursor;
                        String newPath = idPhoto.getMaskPath();
                        FileUtil.deleteRecursive(new File(newPath), true);
                        delPaths.add(idPhoto.getOriginPath());
                    }
                }
                // A source file can back more than one record, so every source path still used by
                // a record left in the remaining copy is taken out of delPaths first. Only sources that no
                // remaining record points at are deleted from disk.
                for (int i = 0; i < remaining.size(); i++) {
                    Object cursor = remaining.get(i);
                    if (sourceType == SourceType.Gif) {
                        Gif gif = (Gif) cursor;
                        String oldPath = gif.getPath();
                        if (delPaths.contains(oldPath)) {
                            // removeAll with a singleton drops every copy of the path, since the
                            // same source is collected once per selected record using it. Example:
                            // selected A and B both use s1 and kept C also uses s1, so delPaths
                            // goes from [s1, s1] to [] and s1 stays on disk.
                            delPaths.removeAll(Collections.singleton(oldPath));
                        }
                    } else if (sourceType == SourceType.OldRestore) {
                        OldRestore oldRestore = (OldRestore) cursor;
                        String oldPath = oldRestore.getOldPath();
                        if (delPaths.contains(oldPath)) {
                            delPaths.removeAll(Collections.singleton(oldPath));
                        }
                    } else {
                        IdPhoto idPhoto = (IdPhoto) cursor;
                        String oldPath = idPhoto.getOriginPath();
                        if (delPaths.contains(oldPath)) {
                            delPaths.removeAll(Collections.singleton(oldPath));
                        }
                    }
                }
                // Whatever paths are left are used by no remaining record and are deleted.
                for (int i = 0; i < delPaths.size(); i++) {
                    String s = delPaths.get(i);
                    FileUtil.deleteRecursive(new File(s), true);
                }

                // Overwrites the stored list with the records left; these directory and file names
                // must match the ones LoadTask reads for the same kind.
                if (sourceType == SourceType.Gif) {
                    File appDir = FileUtil.getExternalFilesSubDir("gif");
                    File itemsFile = new File(appDir, "gifs");
                    FileUtil.writeObjectFile(remaining, itemsFile);
                } else if (sourceType == SourceType.IDPhoto) {
                    File appDir = FileUtil.getExternalFilesSubDir("idPhoto");
                    File itemsFile = new File(appDir, "idPhoto");
                    FileUtil.writeObjectFile(remaining, itemsFile);
                } else {
                    File appDir = FileUtil.getExternalFilesSubDir("restore");
                    File itemsFile = new File(appDir, "restore");
                    FileUtil.writeObjectFile(remaining, itemsFile);
                }
                resultMessage.what = 4;
                resultMessage.obj = remaining;
            } catch (Exception e) {
                e.printStackTrace();
                resultMessage.what = 5;
                resultMessage.obj = e.getMessage();
            }
            uiHandler.sendMessage(resultMessage);
        }
    }


    /**
     * Binds each record in items to a row; a row's content depends on sourceType and, in edit
     * mode, on selectedItems.
     */
    final class HistoryAdapter extends RecyclerView.Adapter {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_gif_his_list, parent, false);
            ItemViewHolder holder = new ItemViewHolder(view);

            // Backgrounds and text sizes are set once per created holder, since they don't depend
            // on the bound record.
            StateListDrawable sl = ImageUtils.createRoundedSelector(Color.WHITE, 0xfff0f0f0, null, android.R.attr.state_pressed);
            ViewUtil.setBackground(holder.itemView, sl);

            // Every corner gets the same 8dp radius, with a 5dp stroke width for the edge view's
            // selector.
            int radius = DeviceUtils.dpToPx(8);
            int strokeWith = DeviceUtils.dpToPx(5);
            float[] radii = {radius, radius, radius, radius, radius, radius, radius, radius};
            sl = ImageUtils.createStrokedSelector(0xfff0f0f0, strokeWith, 0x00ffffff, 0x00ffffff, radii);
            ViewUtil.setBackground(holder.edgeView, sl);

            sl = ImageUtils.createFolderSelector();
            holder.checkView.setImageDrawable(sl);

            // Smaller text on high-density screens: sizes 13 and 10 instead of 14 and 11.
            boolean hd = DeviceUtils.isHighDensity();
            holder.nameView.setTextSize(hd ? 13 : 14);
            holder.timeView.setTextSize(hd ? 10 : 11);
            return holder;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
            Object cursor = items.get(position);
            long createTs;
            String name;
            // Builds the row title per kind: a Gif uses its stored name, while the other two kinds
            // compose one from their fields.
            if (sourceType == SourceType.Gif) {
                Gif gif = (Gif) cursor;
                createTs = gif.getCreateTime();
                name = gif.getName();
            } else if (sourceType == SourceType.IDPhoto) {
                IdPhoto idPhoto = (IdPhoto) cursor;
                createTs = idPhoto.getCreateTime();
                // Colour index 1 picks the gif_blue text, 0 gif_red and anything else gif_white;
                // type 0, 1 or anything else then picks the size text. Example: index 0 and type 1
                // give the gif_red text, a space, then selectsize_menu_two.
                int color = idPhoto.getColorIndex();
                String colorStr = "";
                if (color == 1) {
                    colorStr = getString(R.string.gif_blue);
                } else if (color == 0) {
                    colorStr = getString(R.string.gif_red);
                } else {
                    colorStr = getString(R.string.gif_white);
                }
                int type = idPhoto.getType();
                if (type == 0) {
                    name = colorStr + " " + getString(R.string.selectsize_menu_one);
                } else if (type == 1) {
                    name = colorStr + " " + getString(R.string.selectsize_menu_two);
                } else {
                    name = colorStr + " " + getString(R.string.selectsize_menu_idphoto);
                }
            } else {
                OldRestore oldRestore = (OldRestore) cursor;
                createTs = oldRestore.getCreateTime();
                int withColor = oldRestore.getWithColor();
                int withRestore = oldRestore.getWithRestore();
                int withScratch = oldRestore.getWithScratch();
                name = "";
                // Flags equal to 1 are joined with commas in restore, scratch, colour order; e.g.
                // restore 1, scratch 0, colour 1 yields the restore text, a comma, then the colour
                // text. With no flag set the title stays empty.
                if (withRestore == 1) {
                    name = getString(R.string.gif_with_restore);
                }
                if (withScratch == 1) {
                    name += (TextUtils.isEmpty(name) ? "" : ",") + getString(R.string.gif_with_scratch);
                }
                if (withColor == 1) {
                    name += (TextUtils.isEmpty(name) ? "" : ",") + getString(R.string.gif_with_color);
                }
            }

            // Date and time are shown on two lines of the time view, a yyyy/MM/dd date above an
            // HH:mm time.
            SimpleDateFormat fmt = DateUtil.createChinaFormat("yyyy/MM/dd");
            SimpleDateFormat hhmm = DateUtil.createChinaFormat("HH:mm");
            Date date = new Date(createTs);
            String datePart = fmt.format(date);
            String timePart = hhmm.format(date);

            ImageView thumbnailView = itemViewHolder.thumbnailView;
            // The loader is stored as the view's tag before it starts, so a loader finishing late
            // can see the view now belongs to a newer one. Its constructor clears the old bitmap,
            // so a recycled row shows no stale picture meanwhile.
            ThumbnailLoader loader = new ThumbnailLoader(cursor, thumbnailView);
            thumbnailView.setTag(loader);
            loader.start();

            itemViewHolder.nameView.setText(name);
            itemViewHolder.timeView.setText(datePart + "\n" + timePart);

            // A visible menu means edit mode: selected rows get a check mark with no padding and
            // unselected ones 3dp padding; updateCheckState applies the same rule to a single row.
            if (menuLayout.getVisibility() == View.VISIBLE) {
                itemViewHolder.checkView.setVisibility(View.VISIBLE);
                itemViewHolder.checkView.setSelected(selectedItems.contains(cursor));
                if (selectedItems.contains(cursor)) {
                    itemViewHolder.checkView.setPadding(0, 0, 0, 0);
                } else {
                    int px = DeviceUtils.dpToPx(3);
                    itemViewHolder.checkView.setPadding(px, px, px, px);
                }
            } else {
                itemViewHolder.checkView.setVisibility(View.GONE);
            }

            // New listeners are set on every bind; they look the position up at click time, so
            // they stay correct after the list changes.
            itemViewHolder.itemView.setOnClickListener(new ItemClickListener(this));
            itemViewHolder.itemView.setOnLongClickListener(new ItemLongClickListener(this));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Holds a row's views, looked up once per inflated row.
         */
        final class ItemViewHolder extends RecyclerView.ViewHolder {
            ImageView thumbnailView;
            ImageView checkView;
            TextView nameView;
            TextView timeView;
            View edgeView;

            private ItemViewHolder(@NonNull View itemView) {
                super(itemView);
                thumbnailView = itemView.findViewById(R.id.iv_pic);
                checkView = itemView.findViewById(R.id.iv_select);
                nameView = itemView.findViewById(R.id.tv_name);
                timeView = itemView.findViewById(R.id.tv_time);
                edgeView = itemView.findViewById(R.id.v_edge);
            }
        }
    }

    /**
     * 加载缩略图
     */
    final class ThumbnailLoader extends Thread {
        /**
         * The record whose picture is loaded; its kind must match sourceType for the casts in
         * run().
         */
        private Object data;
        private ImageView imageView;

        public ThumbnailLoader(Object data, ImageView imageView) {
            this.data = data;
            this.imageView = imageView;
            imageView.setImageBitmap(null);
        }

        @Override
        public void run() {
            // Picture path per kind: getNewPath for OldRestore, getPath for Gif and getOriginPath
            // for IDPhoto.
            String path = "";
            if (sourceType == SourceType.OldRestore) {
                OldRestore oldRestore = (OldRestore) data;
                path = oldRestore.getNewPath();
            } else if (sourceType == SourceType.Gif) {
                Gif gif = (Gif) data;
                path = gif.getPath();
            } else if (sourceType == SourceType.IDPhoto) {
                IdPhoto idPhoto = (IdPhoto) data;
                path = idPhoto.getOriginPath();
            }
            // Decoding runs on this background thread, sampled toward a 100dp square, so scrolling
            // isn't blocked by it.
            int size = DeviceUtils.dpToPx(100);
            Bitmap bitmap = ImageUtils.decodeSampledBitmap(path, size, size);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // ImageView 已被复用到其他数据时不再设置图片
                    ThumbnailLoader tag = (ThumbnailLoader) imageView.getTag();
                    if (tag != null) {
                        // A key is built for the tag's record and for this loader's record;
                        // IDPhoto records join origin path, mask path, colour index, type and
                        // creation time, since several records can share one origin file. The
                        // bitmap is applied only when both keys match.
                        String newPath = "";
                        if (sourceType == SourceType.OldRestore) {
                            OldRestore oldRestore = (OldRestore) tag.data;
                            newPath = oldRestore.getNewPath();
                        } else if (sourceType == SourceType.Gif) {
                            Gif gif = (Gif) tag.data;
                            newPath = gif.getPath();
                        } else {
                            IdPhoto idPhoto = (IdPhoto) tag.data;
                            newPath = idPhoto.getOriginPath() + idPhoto.getMaskPath() + idPhoto.getColorIndex() + idPhoto.getType() + idPhoto.getCreateTime();
                        }
                        String currentPath;
                        if (sourceType == SourceType.OldRestore) {
                            OldRestore oldRestore = (OldRestore) data;
                            currentPath = oldRestore.getNewPath();
                        } else if (sourceType == SourceType.Gif) {
                            Gif gif = (Gif) data;
                            currentPath = gif.getPath();
                        } else {
                            IdPhoto idPhoto = (IdPhoto) data;
                            currentPath = idPhoto.getOriginPath() + idPhoto.getMaskPath() + idPhoto.getColorIndex() + idPhoto.getType() + idPhoto.getCreateTime();
                        }
                        if (currentPath.equals(newPath))
                            imageView.setImageBitmap(bitmap);
                    } else {
                        // With no tag there is no newer owner to compare against, so the bitmap is
                        // set directly.
                        imageView.setImageBitmap(bitmap);
                    }
                }
            });
        }
    }

    /**
     * 列表项间距
     */
    public final class SpacingDecoration extends RecyclerView.ItemDecoration {

        private int topSpacing = DeviceUtils.dpToPx(5);
        private int bottomSpacing = DeviceUtils.dpToPx(0);
        private int firstOffset = (int) ((bottomSpacing * 2 - topSpacing) / 3f);
        private int middleOffset = (int) ((topSpacing + bottomSpacing) / 3f);

        @Override
        public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
            // Gives the last row a 5dp bottom gap and every other row 1px. Example: with 3 rows,
            // position 2 gets 5dp; a lone row at position 0 gets 1px, since position 0 is
            // excluded.
            final int position = parent.getChildAdapterPosition(view);
            int itemCount = parent.getAdapter().getItemCount();
            int spacing = DeviceUtils.dpToPx(5);
            if (position != 0 && position == (itemCount - 1)) { // 最后一个
                outRect.set(0, 0, 0, spacing);
            } else {
                outRect.set(0, 0, 0, 1);
            }
        }
    }

    /**
     * 列表项点击.
     */
    final class ItemClickListener implements View.OnClickListener {
        final HistoryAdapter adapter;

        ItemClickListener(HistoryAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public void onClick(View view) {
            // getChildAdapterPosition returns a negative NO_POSITION when the row has no current
            // adapter position, so such clicks are ignored.
            final int position = historyList.getChildAdapterPosition(view);
            if (position >= 0) {
                Object cursor = items.get(position);
                // In edit mode a tap toggles the record in the selection and refreshes only that
                // row and the delete count; otherwise it opens the detail screen for the record's
                // kind.
                if (menuLayout.getVisibility() == View.VISIBLE) {
                    if (selectedItems.contains(cursor)) {
                        selectedItems.remove(cursor);
                    } else {
                        selectedItems.add(cursor);
                    }
                    updateCheckState(position);
                    deleteView.setText(getString(R.string.gif_his_del) + " ( " + selectedItems.size() + " )");
                    deleteView.setEnabled(selectedItems.size() > 0 ? true : false);
                } else {
                    if (sourceType == SourceType.Gif) {
                        Gif gif = (Gif) cursor;
                        Intent intent = new Intent(GifHistoryActivity.this, MotionResultActivity.class);
                        intent.putExtra("path", gif.getVideoPath());
                        intent.putExtra("type", MotionResultActivity.ResultKind.GifHistory.name());
                        startActivity(intent);
                        // Passing 0 for both animations switches off the screen transition.
                        overridePendingTransition(0, 0);
                    } else if (sourceType == SourceType.OldRestore) {
                        OldRestore oldRestore = (OldRestore) cursor;
                        Intent intent = new Intent(GifHistoryActivity.this, RestoreResultActivity.class);
                        intent.putExtra("oldRestore", oldRestore);
                        startActivity(intent);
                        overridePendingTransition(0, 0);
                    } else {
                        IdPhoto idPhoto = (IdPhoto) cursor;
                        Intent intent = new Intent(GifHistoryActivity.this, IDPhotoActivity.class);
                        intent.putExtra("EXTRA_IDPHOTO", idPhoto);
                        startActivity(intent);
                        overridePendingTransition(0, 0);
                    }
                }
            }
        }

        /**
         * Redraws one row's check mark without rebinding the list; a row that is off screen has no
         * holder and picks up its state when it is next bound.
         */
        private void updateCheckState(int position) {
            RecyclerView.ViewHolder holder = historyList.findViewHolderForAdapterPosition(position);
            if (holder != null) {
                HistoryAdapter.ItemViewHolder activityHolder = (HistoryAdapter.ItemViewHolder) holder;
                ImageView checkView = activityHolder.checkView;
                if (checkView != null) {
                    if (menuLayout.getVisibility() == View.VISIBLE) {
                        checkView.setVisibility(View.VISIBLE);

                        checkView.setSelected(selectedItems.contains(items.get(position)));
                        if (checkView.isSelected()) {
                            checkView.setPadding(0, 0, 0, 0);
                        } else {
                            int px = DeviceUtils.dpToPx(3);
                            checkView.setPadding(px, px, px, px);
                        }
                    } else {
                        checkView.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    /**
     * 长按进入批量编辑模式.
     */
    final class ItemLongClickListener implements View.OnLongClickListener {
        final HistoryAdapter adapter;

        ItemLongClickListener(HistoryAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public boolean onLongClick(View v) {
            // Already in edit mode: the press is consumed with no change, and returning true keeps
            // it from also counting as a tap.
            if (menuLayout.getVisibility() == View.VISIBLE) {
                return true;
            }
            // Entering edit mode here always starts from an empty selection and the select-all
            // label.
            menuLayout.setVisibility(View.VISIBLE);
            backLayout.setVisibility(View.GONE);
            selectView.setText(R.string.recover_select_all);
            allSelected = false;
            subTitleView.setText(R.string.warning_cancel);
            selectedItems.clear();
            adapter.notifyDataSetChanged();
            deleteView.setText(getString(R.string.gif_his_del) + " ( " + selectedItems.size() + " )");
            deleteView.setEnabled(selectedItems.size() > 0);
            return true;
        }
    }

    /**
     * 加载图片列表
     */
    final class LoadTask extends Thread {
        /**
         * Shows the dialog on the creating thread, the main thread in onCreate, before the read
         * starts.
         */
        public LoadTask() {
            loadingDialog.show();
        }

        @Override
        public void run() {
            Message resultMessage = uiHandler.obtainMessage();
            List<Object> data = new ArrayList<>();
            if (sourceType == SourceType.Gif) {
                File appDir = FileUtil.getExternalFilesSubDir("gif");
                File itemsFile = new File(appDir, "gifs");
                // The stored file holds a serialized list; a null result becomes an empty list, so
                // the screen just shows no rows.
                List<Gif> gifs = (List<Gif>) FileUtil.readObjectFile(itemsFile);
                if (gifs == null)
                    gifs = new ArrayList<>();
                // Sorts newest first: for times 2000 and 1000, d is 1000 > 0, so -1 puts the 2000
                // record first. The other two kinds use the same comparator.
                Collections.sort(gifs, new Comparator() {
                    @Override
                    public int compare(Object o1, Object o2) {
                        Gif r1 = (Gif) o1;
                        Gif r2 = (Gif) o2;
                        long d = (r1.getCreateTime() - r2.getCreateTime());
                        if (d > 0)
                            return -1;
                        else if (d < 0)
                            return 1;
                        return 0;
                    }
                });
                data.addAll(gifs);
            } else if (sourceType == SourceType.IDPhoto) {
                File appDir = FileUtil.getExternalFilesSubDir("idPhoto");
                File itemsFile = new File(appDir, "idPhoto");
                List<IdPhoto> idPhotos = (List<IdPhoto>) FileUtil.readObjectFile(itemsFile);
                if (idPhotos == null)
                    idPhotos = new ArrayList<>();
                Collections.sort(idPhotos, new Comparator() {
                    @Override
                    public int compare(Object o1, Object o2) {
                        IdPhoto r1 = (IdPhoto) o1;
                        IdPhoto r2 = (IdPhoto) o2;
                        long d = (r1.getCreateTime() - r2.getCreateTime());
                        if (d > 0)
                            return -1;
                        else if (d < 0)
                            return 1;
                        return 0;
                    }
                });
                data.addAll(idPhotos);
            } else {
                File appDir = FileUtil.getExternalFilesSubDir("restore");
                File itemsFile = new File(appDir, "restore");
                List<OldRestore> oldRestores = (List<OldRestore>) FileUtil.readObjectFile(itemsFile);
                if (oldRestores == null)
                    oldRestores = new ArrayList<>();
                Collections.sort(oldRestores, new Comparator() {
                    @Override
                    public int compare(Object o1, Object o2) {
                        OldRestore r1 = (OldRestore) o1;
                        OldRestore r2 = (OldRestore) o2;
                        long d = (r1.getCreateTime() - r2.getCreateTime());
                        if (d > 0)
                            return -1;
                        else if (d < 0)
                            return 1;
                        return 0;
                    }
                });
                data.addAll(oldRestores);
            }

            // Code 0 carries the loaded, sorted list.
            resultMessage.what = 0;
            resultMessage.obj = data;
            uiHandler.sendMessage(resultMessage);
        }
    }

    /**
     * Static and holding only a WeakReference, so pending messages don't keep a closed activity
     * alive; messages arriving after it is collected are dropped.
     */
    static final class UiHandler extends Handler {
        WeakReference<GifHistoryActivity> activityRef;

        private UiHandler(GifHistoryActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public synchronized void handleMessage(Message msg) {
            super.handleMessage(msg);
            GifHistoryActivity activity = activityRef.get();
            if (activity == null) return;
            switch (msg.what) {
                case 0:
                    activity.loadingDialog.dismiss();
                    List<Object> data = (List<Object>) msg.obj;
                    // items is cleared and refilled in place, because the adapter reads this same
                    // list object.
                    activity.items.clear();
                    if (data != null) {
                        activity.items.addAll(data);
                    }
                    activity.adapter.notifyDataSetChanged();
                    break;

                case 4:
                    activity.loadingDialog.dismiss();
                    // DeleteTask took the selected records out of its own copy only. This step
                    // removes them from items, then empties the selection and resets the delete count to zero.
                    activity.items.removeAll(activity.selectedItems);
                    activity.selectedItems.clear();
                    activity.adapter.notifyDataSetChanged();
                    activity.deleteView.setText(activity.getString(R.string.gif_his_del) + " ( " + activity.selectedItems.size() + " )");
                    activity.deleteView.setEnabled(activity.selectedItems.size() > 0 ? true : false);
                    break;

                case 1:
                case 5:
                    // Error codes show the message text in a warning dialog with a single confirm
                    // button.
                    activity.loadingDialog.dismiss();
                    String error = (String) msg.obj;
                    WarningDialog warningDialog = new WarningDialog(activity, "", error, activity.getString(R.string.warning_i_know), "");
                    warningDialog.show();
                    break;
            }
        }
    }

    /**
     * The constant names are what the EXTRA_STR_SOURCE extra must carry, since onCreate parses it
     * with valueOf.
     */
    public enum SourceType {
        OldRestore, Gif, IDPhoto
    }
}
