/*
 * Shows a photographed table as an editable grid below the photo, then saves or exports it.
 * onCreate either parses the recognition JSON already in scanProcess.extension on LoadDataThread,
 * or sends the image for recognition on UploadOcrThread. Both post the parsed sheets or an error
 * text to ResultHandler, which fills the title lists and the cell grid on the main thread.
 * parseSheets writes columnCounts, columnOffsets and rowOffsets under each sheet index, and
 * long-press edits record cells in modifiedCells and addedCells under that same index. saveEdits
 * maps those grid positions back into the JSON and the database, and ExportExcelThread writes the
 * stored JSON to an .xls file for sharing.
 */
package com.lz.qscanner.ui;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import jxl.Workbook;
import jxl.WorkbookSettings;
import jxl.format.Alignment;
import jxl.format.Border;
import jxl.format.BorderLineStyle;
import jxl.format.Colour;
import jxl.format.VerticalAlignment;
import jxl.write.Label;
import jxl.write.WritableCellFormat;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import com.obvetro.util.DeviceUtils;
import com.obvetro.util.FileUtil;
import com.obvetro.util.ImageUtils;
import com.obvetro.util.JpegUtil;
import com.obvetro.util.Logger;
import com.obvetro.util.PermissionHelper;
import com.obvetro.util.ScanException;
import com.obvetro.util.ScanUtils;
import com.obvetro.util.ScannerApiClient;
import com.obvetro.util.ThemeColors;
import com.obvetro.util.ViewUtil;
import com.obvetro.widget.InputDialog;
import com.obvetro.widget.LoadingDialog;
import com.obvetro.widget.ShareDialog;
import com.obvetro.widget.WarningDialog;
import com.obvetro.widget.coordinate.CoordinateLinearLayout;
import com.obvetro.widget.excel.CellSize;
import com.obvetro.widget.excel.FormLayoutManager;
import com.obvetro.widget.excel.ScrollSynchronizer;
import com.obvetro.widget.zoom.PhotoView;
import com.obvetro.widget.zoom.PhotoViewAttributes;
import com.lz.qscanner.R;
import com.lz.qscanner.database.FileDao;
import com.lz.qscanner.model.AppInfo;
import com.lz.qscanner.model.ScanProcess;
import com.lz.qscanner.model.TableCell;
import com.lz.qscanner.model.TableData;
import com.lz.qscanner.model.UserInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Clicks on the middle bar, the back button and the menu all go through onClick. The intent must
 * carry EXTRA_SCANPROCESS and EXTRA_STR_PATH; otherwise onCreate closes the screen before building
 * any view beyond the content view.
 */
public class BDExcelActivity extends BaseActivity implements View.OnClickListener {
    //***************************************变量***********************************************************

    /**
     * 扫描信息
     */
    private ScanProcess scanProcess;
    /**
     * 图片路径
     */
    private String imagePath;
    /**
     * 顶部区域高度
     */
    private int titleHeight = DeviceUtils.dpToPx(200);


    /**
     * 执行任务或者处理结果
     */
    ResultHandler handler;

    /**
     * onCreate sets its height to 35dp when the status bar colour could be applied and to 50dp
     * otherwise.
     */
    private RelativeLayout titleLayout;

    /**
     * Switches between SHOW_TOP and HIDE_TOP. The middle bar toggles it, and each state change
     * turns hintImage with one of the two arrow animations.
     */
    private CoordinateLinearLayout coordinateLayout;
    /**
     * 顶部容器
     */
    private RelativeLayout topLayout;

    /**
     * 底部容器
     */
    private RelativeLayout bottomLayout;

    /**
     * 提示图标
     */
    private ImageView hintImage;

    /**
     * upArrowAnim turns the hint arrow from 180 back to 0 degrees when the top area shows, and
     * downArrowAnim turns it from 0 to 180 when the top hides. setFillAfter keeps the end angle,
     * so the arrow stays turned after the 200 ms run.
     */
    private RotateAnimation upArrowAnim;
    private RotateAnimation downArrowAnim;

    /**
     * recyclerview相关
     */
    RecyclerView formView;
    /**
     * topTitleView shows the column numbers 1 to n and leftTitleView shows the row numbers; both
     * scroll with the grid. bottomTitleView holds one tab per sheet and stays hidden until there
     * is more than one sheet.
     */
    RecyclerView topTitleView;
    RecyclerView leftTitleView;
    RecyclerView bottomTitleView;

    /**
     * Each adapter keeps the exact list object it was built with, so ResultHandler changes these
     * lists with clear and addAll instead of assigning new ones; a new list would not reach the
     * adapter.
     */
    private TitleAdapter leftTitleAdapter;
    private TitleAdapter topTitleAdapter;
    private TitleAdapter bottomTitleAdapter;

    /**
     * Filled only in ResultHandler: topTitles from the column count, bottomTitles from the sheet
     * count, and leftTitles from the row count once layout has completed.
     */
    private List<String> leftTitles;
    private List<String> topTitles;
    private List<String> bottomTitles;

    //**************************** 表格数据 ****************************************************************

    /**
     * 表格内容适配器
     */
    CellAdapter cellAdapter;
    /**
     * columnCounts是每个sheet的列数；sheets第一维是sheet，第二维是行索引从0开始，第三维是列索引从0开始
     */
    HashMap<Integer, Integer> columnCounts = new HashMap<>();
    /**
     * The rows of the sheet on screen, copied from sheets.get(selectedSheet) by ResultHandler. An
     * adapter position p maps to cells.get(p / columnCount).get(p % columnCount), where
     * columnCount is columnCounts.get(selectedSheet).
     */
    List<List<TableCell>> cells = new ArrayList<>();
    /**
     * Replaced by the list carried in each what=0 message. Its indices are the same sheet indices
     * used as keys in columnCounts, the offset maps and the edit maps.
     */
    List<List<List<TableCell>>> sheets = new ArrayList<>();

    /**
     * 每个sheet中表尾（rowOffsets）和表体（columnOffsets）的起始行
     */
    private HashMap<Integer, Integer> rowOffsets = new HashMap<>();
    /**
     * columnOffsets holds each sheet's first body row, which equals its header row count.
     * rowOffsets holds its first footer row. saveEdits uses both to tell which section a grid row
     * came from.
     */
    private HashMap<Integer, Integer> columnOffsets = new HashMap<>();


    /**
     * 被修改过的单元格,第一个是sheet index，第二个是修改过的cell
     */
    HashMap<Integer, List<TableCell>> modifiedCells = new HashMap<>();
    /**
     * 编辑中被创建的单元格,第一个是sheet index，第二个是创建的cell
     */
    HashMap<Integer, List<TableCell>> addedCells = new HashMap<>();
    //******************************************************************************************************


    int selectedSheet = 0;

    /**
     * 异步操作窗口
     */
    private LoadingDialog loadingDialog;
    /**
     * Kept as a field so the dialog callbacks in onClick can call performClick and run the export
     * path again once the edits are settled.
     */
    private LinearLayout menuLayout;


    /**
     * Set to true in one place only: UploadOcrThread, after a new recognition result has been
     * stored. When it is true, leaving through onBackPressed sets RESULT_OK.
     */
    private boolean edited;

    //*******************************************************************************************************

    /**
     * 网格线
     */
    public final class GridDecoration extends RecyclerView.ItemDecoration {

        /**
         * Outlines every visible child with 2-pixel black lines on all four sides. getItemOffsets
         * adds no gap, so touching items share an edge, and each of the two items draws that edge
         * at the same coordinate.
         */
        @Override
        public final void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
            super.onDraw(canvas, parent, state);

            int count = parent.getChildCount();
            for (int i = 0; i < count; i++) {
                View childView = parent.getChildAt(i);
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setColor(Color.parseColor("#000000"));
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(2);
                int right = childView.getRight() - 0;
                int bottom = childView.getBottom() - 0;
                int left = childView.getLeft() + 0;
                int top = childView.getTop() + 0;

                //右边
                canvas.drawLine(right, top, right, bottom, paint);
                //底部
                canvas.drawLine(left, bottom, right, bottom, paint);
                //顶部
                canvas.drawLine(left, top, right, top, paint);
                //左边
                canvas.drawLine(left, top, left, bottom, paint);

            }
        }

        /**
         * Zero offsets keep the lines on the item bounds and add no spacing between title items.
         */
        @Override
        public final void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            outRect.set(0, 0, 0, 0);
        }
    }


    /**
     * 只在单元格（含合并单元格）的右边和底边画线
     */
    public final class SelectionDecoration extends RecyclerView.ItemDecoration {

        /**
         * Draws only the edges where a cell's span ends: the bottom line on the last row of the
         * span and the right line on the last column. Example: a cell covering rows 2 and 3 of
         * column 1 gets only a right line at row 2 and both lines at row 3, so no line crosses the
         * inside of the merge. A single-position cell is its own last row and last column, so it
         * gets both lines.
         */
        @Override
        public final void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
            super.onDraw(canvas, parent, state);

            int count = parent.getChildCount();
            for (int i = 0; i < count; i++) {
                View childView = parent.getChildAt(i);
                int index = parent.getChildAdapterPosition(childView);
                // A child that is being removed, or is not yet bound, reports a negative adapter
                // position and is skipped.
                if (index < 0) {
                    continue;
                }
                // Position to grid: with 4 columns, position 9 is row 2, column 1. parseSheets
                // sorts every cell's rows and columns in ascending order, and placeholders share
                // their parent's lists, so the last entries mark the far edge of the span.
                int row = index / columnCounts.get(selectedSheet);
                int column = index % columnCounts.get(selectedSheet);
                TableCell tableCell = cells.get(row).get(column);
                List<Integer> rows = tableCell.rows;
                List<Integer> columns = tableCell.columns;
                Integer maxRow = rows.get(rows.size() - 1);
                Integer maxColumn = columns.get(columns.size() - 1);

                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setColor(Color.parseColor("#000000"));
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(2);
                int right = childView.getRight() - 0;
                int bottom = childView.getBottom() - 0;
                int left = childView.getLeft() + 0;
                int top = childView.getTop() + 0;

                if (row == maxRow && column == maxColumn) {
                    //右边和底部
                    canvas.drawLine(right, top, right, bottom, paint);
                    canvas.drawLine(left, bottom, right, bottom, paint);
                } else if (row == maxRow) {
                    //底部

                    canvas.drawLine(left, bottom, right, bottom, paint);
                } else if (column == maxColumn) {
                    //右边
                    canvas.drawLine(right, top, right, bottom, paint);
                }
            }
        }

        @Override
        public final void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            outRect.set(0, 0, 0, 0);
        }
    }

    //***********************************************适配器，回调等*******************************************************************

    /**
     * 表头和sheet标签的适配器
     */
    final class TitleAdapter extends RecyclerView.Adapter {
        /**
         * isLeft picks the row-label layout and sizes each label to its grid row. clickable marks
         * the sheet-tab adapter, which gets a selected-state background and a click handler.
         */
        private List<String> titles;
        private boolean isLeft;
        private boolean clickable;

        TitleAdapter(List<String> titles, boolean isLeft, boolean clickable) {
            this.titles = titles;
            this.isLeft = isLeft;
            this.clickable = clickable;
        }

        @Override
        @NonNull
        public final RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, final int typeText) {
            final View itemView;
            final TitleAdapter.TitleHolder titleHolder;

            itemView = LayoutInflater.from(parent.getContext()).inflate(isLeft ? R.layout.recycler_bdexcel_left_title : R.layout.recycler_bdexcel_top_title, parent, false);
            titleHolder = new TitleAdapter.TitleHolder(itemView);

            // The selector is built for state_selected; onBindViewHolder sets that state on the
            // tab whose position equals selectedSheet.
            if (clickable) {
                StateListDrawable drawable = ImageUtils.createRoundedSelector(0xffffff, 0x44000000, null, android.R.attr.state_selected);
                ViewUtil.setBackground(titleHolder.itemView, drawable);
            }

            return titleHolder;
        }

        @Override
        public final void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            TitleAdapter.TitleHolder titleHolder = (TitleAdapter.TitleHolder) holder;
            String text = titles.get(position);
            titleHolder.textView.setText(text);

            if (isLeft) {
                ViewGroup.LayoutParams textViewLayoutParams = titleHolder.textView.getLayoutParams();
                // A row label takes the height the form layout recorded for column 0 of the same
                // row, looked up by the key "row,0", for example "3,0" for the fourth label. A
                // missing or zero height leaves the height from the layout file. This lookup is
                // why ResultHandler builds the row labels only in the layout callback.
                CellSize cellSize = ((FormLayoutManager) formView.getLayoutManager()).cellSizes.get(position + "," + 0);
                int height = 0;
                if (cellSize != null) {
                    height = cellSize.height;
                }
                if (height > 0) {
                    textViewLayoutParams.height = height;
                }
            }

            if (clickable) {

                titleHolder.itemView.setSelected(selectedSheet == position);

                titleHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Only the sheet-tab adapter is clickable, so the tapped view's position
                        // is read from bottomTitleView at click time. A negative value means the
                        // view is no longer bound, and the click is ignored.
                        int position = bottomTitleView.getChildAdapterPosition(view);
                        if (position >= 0) {

                            // The header lists go back to their first item before the new sheet's
                            // titles and cells replace the old ones.
                            leftTitleView.scrollToPosition(0);
                            topTitleView.scrollToPosition(0);

                            // selectedSheet changes before the message is sent. ResultHandler
                            // reads it when it handles what=0 and rebuilds the titles and cells
                            // for that sheet from the same sheets list. The old and the new tab
                            // are then rebound so that only the new one is shown as selected.
                            Message message = handler.obtainMessage();
                            message.what = 0;
                            message.obj = sheets;
                            int temp = selectedSheet;
                            selectedSheet = position;
                            handler.sendMessage(message);
                            notifyItemChanged(position);
                            notifyItemChanged(temp);
                        }
                    }
                });
            }
        }

        @Override
        public final int getItemCount() {
            return titles.size();
        }

        final class TitleHolder extends RecyclerView.ViewHolder {
            public TextView textView;

            public TitleHolder(View itemView) {
                super(itemView);

                textView = itemView.findViewById(R.id.tv_txt);
            }
        }
    }

    /**
     * 表格内容布局的适配器
     */
    final class CellAdapter extends RecyclerView.Adapter {

        @Override
        public final void onViewRecycled(RecyclerView.ViewHolder holder) {
            super.onViewRecycled((CellAdapter.CellHolder) holder);
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int typeText) {
            View view = LayoutInflater.from(BDExcelActivity.this).inflate(R.layout.recycler_bdexcel_item, viewGroup, false);
            CellAdapter.CellHolder holder = new CellAdapter.CellHolder(view);
            return holder;
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder holder, int index) {
            CellAdapter.CellHolder cellHolder = (CellAdapter.CellHolder) holder;
            // Placeholder positions inside a merge carry empty text, so a merged cell's text
            // appears once, at its first row and column.
            int row = index / columnCounts.get(selectedSheet);
            int column = index % columnCounts.get(selectedSheet);
            TableCell cell = cells.get(row).get(column);
            String txt = cell.text;
            cellHolder.textView.setText(txt);
            cellHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // The position is read when the long press happens and is turned into a row
                    // and column with the column count of the sheet shown at that moment.
                    int position = formView.getChildAdapterPosition(view);
                    if (position < 0) {
                        return false;
                    }

                    final int row = position / columnCounts.get(selectedSheet);
                    final int column = position % columnCounts.get(selectedSheet);

                    final TableCell cell = cells.get(row).get(column);

                    final int currentRow;
                    final int currentColumn;
                    final String oldText;
                    // parent tells the kinds of position apart. Cells from the JSON point to
                    // themselves, and placeholders inside a merge point to their merge's cell, so
                    // a long press on either edits that one cell. Only the gap cells that
                    // parseSheets fills in have no parent.
                    final TableCell parent = cell.parent;
                    if (parent != null) {

                        if (!TextUtils.isEmpty(parent.text)) {
                            oldText = parent.text;
                        } else {
                            oldText = "";
                        }
                        currentRow = parent.rows.get(0);
                        currentColumn = parent.columns.get(0);
                    } else {

                        if (!TextUtils.isEmpty(cell.text)) {
                            oldText = cell.text;
                        } else {
                            oldText = "";
                        }
                        currentRow = cell.rows.get(0);
                        currentColumn = cell.columns.get(0);
                    }

                    // The dialog title is given the 1-based row and column of the cell being
                    // edited; for example, grid row 0, column 2 is passed as 1 and 3.
                    String title = getString(R.string.bdexcel_input_title, String.valueOf(currentRow + 1), String.valueOf(currentColumn + 1));

                    InputDialog inputDialog = new InputDialog(BDExcelActivity.this, title, getString(R.string.bdexcel_input_hint), oldText, getString(R.string.warning_cancel), getString(R.string.warning_ok));
                    inputDialog.show();

                    inputDialog.confirmListener = new InputDialog.ConfirmListener() {
                        @Override
                        public void onConfirm(String text) {
                            // Cleared input becomes the empty string. Confirming unchanged text
                            // records nothing, so opening the dialog and pressing OK does not
                            // count as an edit.
                            if (TextUtils.isEmpty(text)) {
                                text = "";
                            }
                            if (text.equals(oldText)) {
                                return;
                            }
                            // A cell from the JSON is added to the sheet's modifiedCells list
                            // once, compared by identity, because saveEdits later finds it again
                            // in its stored section by its first row and column.
                            if (parent != null) {
                                parent.text = text;
                                List<TableCell> tableCells = modifiedCells.get(selectedSheet);
                                if (tableCells == null) {
                                    tableCells = new ArrayList<>();
                                    modifiedCells.put(selectedSheet, tableCells);
                                }
                                boolean found = false;
                                for (int index = 0; index < tableCells.size(); index++) {
                                    if (tableCells.get(index) == parent) {
                                        found = true;
                                        break;
                                    }
                                }
                                if (!found) {
                                    tableCells.add(parent);
                                }
                            } else {
                                // A gap cell has no entry in the stored JSON, so non-empty text
                                // puts it in addedCells for saveEdits to create. Example: typing
                                // into a gap and then clearing it before saving removes the
                                // pending entry, so nothing is saved for that position.
                                cell.text = text;
                                List<TableCell> tableCells = addedCells.get(selectedSheet);
                                if (tableCells == null) {
                                    tableCells = new ArrayList<>();
                                    addedCells.put(selectedSheet, tableCells);
                                }
                                if (TextUtils.isEmpty(text)) {
                                    TableCell out = null;
                                    for (int index = 0; index < tableCells.size(); index++) {
                                        TableCell t = tableCells.get(index);
                                        if (t == cell) {
                                            out = t;
                                            break;
                                        }
                                    }
                                    if (out != null) {
                                        tableCells.remove(out);
                                    } else {
                                        // The text was saved earlier and is stored at this
                                        // position, so clearing it is recorded as a modification.
                                        List<TableCell> modified = modifiedCells.get(selectedSheet);
                                        if (modified == null) {
                                            modified = new ArrayList<>();
                                            modifiedCells.put(selectedSheet, modified);
                                        }
                                        modified.add(cell);
                                    }
                                } else {
                                    boolean found = false;
                                    for (int index = 0; index < tableCells.size(); index++) {
                                        if (tableCells.get(index) == cell) {
                                            found = true;
                                            break;
                                        }
                                    }
                                    if (!found) {
                                        tableCells.add(cell);
                                    }
                                }
                            }
                            // For a JSON cell this is the parent itself, stored at its first row
                            // and column; for a gap it is the gap cell. Only that one position is
                            // rebound, because that is where the text of a merge is shown.
                            cells.get(currentRow).get(currentColumn).text = text;
                            cellAdapter.notifyItemChanged(currentRow * columnCounts.get(selectedSheet) + currentColumn);
                        }
                    };
                    return true;
                }
            });
        }

        @Override
        public final int getItemCount() {
            // Before any data has loaded, columnCounts has no entry for selectedSheet, so unboxing
            // the null count throws and the count falls back to 0. Otherwise the count is rows
            // times columns; for example, 5 rows of 4 columns give 20 positions.
            int tempCount;
            try {
                tempCount = cells.size() * columnCounts.get(selectedSheet);
            } catch (Exception ex) {
                ex.printStackTrace();
                tempCount = 0;
            }
            return tempCount;
        }

        final class CellHolder extends RecyclerView.ViewHolder {
            public TextView textView;

            public CellHolder(View itemView) {
                super(itemView);

                textView = itemView.findViewById(R.id.tv_txt);
            }
        }
    }

    //*******************************************************************************************************


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_bd_excel);

        Intent intent = getIntent();
        // Both extras are needed. Without a ScanProcess, or when the image helper returns an empty
        // size string for the path, the screen closes at once.
        scanProcess = (ScanProcess) intent.getSerializableExtra("EXTRA_SCANPROCESS");
        imagePath = intent.getStringExtra("EXTRA_STR_PATH");

        if (scanProcess == null || TextUtils.isEmpty(ImageUtils.getImageSizeString(imagePath))) {
            finish();
            return;
        }

        // The loading dialog and the handler are created before any worker thread, because each
        // worker's constructor shows this dialog and each worker posts to this handler.
        loadingDialog = new LoadingDialog(this, false, false);
        handler = new ResultHandler(this);

        titleLayout = findViewById(R.id.rl_title);
        if (DeviceUtils.setStatusBarColor(this, ThemeColors.getThemeColor())) {
            ViewGroup.LayoutParams layoutParams = titleLayout.getLayoutParams();
            layoutParams.height = DeviceUtils.dpToPx(35);
        } else {
            ViewGroup.LayoutParams layoutParams = titleLayout.getLayoutParams();
            layoutParams.height = DeviceUtils.dpToPx(50);
        }
        TextView titleTextView = findViewById(R.id.tv_title);

        LinearLayout backLayout = findViewById(R.id.ll_back);
        backLayout.setOnClickListener(this);
        ImageView backImage = findViewById(R.id.iv_back);
        menuLayout = findViewById(R.id.ll_menu);
        menuLayout.setOnClickListener(this);

        ImageView menuImage = findViewById(R.id.iv_menu);
        menuImage.setImageDrawable(ImageUtils.createDualBitmapSelector(0xffffffff, 0x88ffffff, R.drawable.complete_share, R.drawable.complete_share, android.R.attr.state_pressed));

        ScanUtils.styleTitleBar(titleLayout, titleTextView, backImage);

        coordinateLayout = findViewById(R.id.cll);

        // hintImage and both animations are assigned further down in onCreate; the listener reads
        // them only when a state change arrives.
        coordinateLayout.setOnStateChangeLister(new CoordinateLinearLayout.OnStateChangeListener() {
            @Override
            public void onStateChanged(CoordinateLinearLayout.ScrollState state) {
                if (state == CoordinateLinearLayout.ScrollState.HIDE_TOP) {
                    hintImage.startAnimation(downArrowAnim);
                } else if (state == CoordinateLinearLayout.ScrollState.SHOW_TOP) {
                    hintImage.startAnimation(upArrowAnim);
                }
            }
        });

        RelativeLayout rl_mid = findViewById(R.id.cll_rl_mid);
        rl_mid.setOnClickListener(this);

        TextView hintText = findViewById(R.id.tv_hint);
        hintImage = findViewById(R.id.iv_hint);

        // The photo gets the screen width and titleHeight, the same height given to topLayout, and
        // it is scaled to fit the width.
        PhotoView photoView = findViewById(R.id.photoView);
        photoView.zoomEnabled = true;
        photoView.setScaleType(PhotoViewAttributes.ScaleType.FIT_WIDTH);

        int width = DeviceUtils.getScreenWidth();

        Bitmap bitmap = ImageUtils.loadBitmapOriented(imagePath);

        ViewGroup.LayoutParams layoutParams = photoView.getLayoutParams();
        layoutParams.width = width;
        layoutParams.height = titleHeight;
        photoView.setImageDrawable(new BitmapDrawable(getResources(), bitmap));

        topLayout = findViewById(R.id.cll_rl_top);
        ViewGroup.LayoutParams layoutParamsTop = topLayout.getLayoutParams();
        layoutParamsTop.height = titleHeight;

        upArrowAnim = new RotateAnimation(180, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        upArrowAnim.setDuration(200);
        upArrowAnim.setRepeatCount(0);
        upArrowAnim.setFillAfter(true);

        downArrowAnim = new RotateAnimation(0, 180, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        downArrowAnim.setDuration(200);
        downArrowAnim.setRepeatCount(0);
        downArrowAnim.setFillAfter(true);

        bottomLayout = findViewById(R.id.cll_rl_bot);
        formView = findViewById(R.id.rv_form);
        bottomTitleView = findViewById(R.id.rv_bot_title);
        // Sheet tabs stay hidden until ResultHandler finds more than one sheet.
        bottomTitleView.setVisibility(View.GONE);
        bottomTitles = new ArrayList<>();
        bottomTitleAdapter = new TitleAdapter(bottomTitles, false, true);
        bottomTitleView.setAdapter(bottomTitleAdapter);
        bottomTitleView.addItemDecoration(new GridDecoration());
        bottomTitleView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));

        topTitleView = findViewById(R.id.rv_top_title);
        leftTitleView = findViewById(R.id.rv_left_title);
        leftTitleView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        leftTitles = new ArrayList<>();
        leftTitleAdapter = new TitleAdapter(leftTitles, true, false);
        leftTitleView.setAdapter(leftTitleAdapter);
        leftTitleView.addItemDecoration(new GridDecoration());

        topTitleView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        topTitles = new ArrayList<>();
        topTitleAdapter = new TitleAdapter(topTitles, false, false);
        topTitleView.setAdapter(topTitleAdapter);
        topTitleView.addItemDecoration(new GridDecoration());

        // The layout manager receives the column count in ResultHandler. SelectionDecoration draws
        // the cell borders, so merged cells show no inner lines.
        FormLayoutManager formLayoutManager = new FormLayoutManager(formView);
        formView.setLayoutManager(formLayoutManager);
        formView.addItemDecoration(new SelectionDecoration());
        cellAdapter = new CellAdapter();
        formView.setAdapter(cellAdapter);

        // The grid and both header lists scroll together. The sheet tabs are not part of this
        // group.
        ScrollSynchronizer scrollSynchronizer = new ScrollSynchronizer();
        scrollSynchronizer.addRecyclerView(formView);
        scrollSynchronizer.addRecyclerView(topTitleView);
        scrollSynchronizer.addRecyclerView(leftTitleView);

        // When a stored result exists, it is parsed at once and the user is asked whether to
        // recognise the image again: onOk keeps the stored result, and onCancel runs recognition
        // after the parse. Without a stored result, recognition starts directly.
        if (!TextUtils.isEmpty(scanProcess.extension)) {
            final LoadDataThread loadDataThread = new LoadDataThread();
            loadDataThread.start();
            WarningDialog warningDialog = new WarningDialog(this, "", getString(R.string.warning_ocr_again), getString(R.string.warning_cancel), getString(R.string.warning_ok));
            warningDialog.show();
            warningDialog.listener = new WarningDialog.ButtonListener() {
                @Override
                public void onOk() {

                }

                @Override
                public void onCancel() {
                    // Recognition starts only after the stored data has been parsed and shown.
                    new Thread() {
                        @Override
                        public void run() {
                            try {
                                loadDataThread.join();
                            } catch (InterruptedException ex) {
                                ex.printStackTrace();
                            }
                            // UploadOcrThread's constructor shows the loading dialog, so it is
                            // created on the main thread. Because of the join, the older stored
                            // parse, which posts through the same handler, cannot arrive after the
                            // new result.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    new UploadOcrThread().start();
                                }
                            });
                        }
                    }.start();
                }
            };
        } else {
            new UploadOcrThread().start();
        }

        // The hint text is set to 13 on high-density screens and to 14 otherwise.
        hintText.setTextSize(DeviceUtils.isHighDensity() ? 13 : 14);
    }


    /**
     * Turns every form in scanProcess.extension into one sheet: a rectangular grid of TableCell
     * rows with header, body and footer stacked, 0-based indices, and merged cells filling every
     * position they cover. Forms without any cell get no sheet, so sheet indices count only the
     * forms with cells. Returns null when there is no form or when any exception occurs. It runs
     * on worker threads and writes columnCounts, columnOffsets and rowOffsets as it goes.
     */
    private List<List<List<TableCell>>> parseSheets() {
        //sheets，第一层是sheet，第二层是行，第三层是该行的单元格
        List<List<List<TableCell>>> sheets = null;
        try {

            List<TableData> tableDataList = new ArrayList<>();
            String extension = this.scanProcess.extension;

            if (!TextUtils.isEmpty(extension)) {
                //解析excel json
                JSONArray jsonSheets = new JSONArray(extension);
                if (jsonSheets.length() > 0) {
                    for (int sheetIndex = 0; sheetIndex < jsonSheets.length(); sheetIndex++) {
                        JSONObject jsonSheet = jsonSheets.optJSONObject(sheetIndex);
                        JSONArray jsonForms = jsonSheet.optJSONArray("forms");
                        if (jsonForms != null && jsonForms.length() > 0) {
                            //一个sheet里面有很多表格
                            for (int formIndex = 0; formIndex < jsonForms.length(); formIndex++) {
                                JSONObject jsonForm = jsonForms.optJSONObject(formIndex);
                                TableData tableData = new TableData();
                                tableData.fromJson(jsonForm);

                                tableDataList.add(tableData);
                            }
                        }
                    }
                }
            }

            // Having no form at all ends here with null, which both workers report as "no data".
            if (tableDataList.size() <= 0) {
                return null;
            }

            sheets = new ArrayList<>();

            for (int tableIndex = 0; tableIndex < tableDataList.size(); tableIndex++) {
                //外层循环，所有sheet
                List<TableCell> newCells = new ArrayList<>();
                // maxY ends one past the last header row, which is the header row count when JSON
                // rows start at 1. Body rows are shifted down by it.
                int maxY = 0;
                TableData table = tableDataList.get(tableIndex);
                if (table.header != null) {
                    for (int headerIndex = 0; headerIndex < table.header.size(); headerIndex++) {
                        TableCell cell = table.header.get(headerIndex);
                        List<Integer> segYs = cell.rows;
                        List<Integer> segXs = cell.columns;
                        List<Integer> rows = new ArrayList<>();
                        List<Integer> columns = new ArrayList<>();
                        //行列索引转换为从0开始
                        TableCell newCell = new TableCell();
                        newCell.init(columns, rows, cell.text);
                        newCell.parent = newCell;
                        newCells.add(newCell);

                        // Example: a header cell spanning JSON rows 1 and 2 gets 0-based rows 0
                        // and 1, so maxY becomes 2 and body row 1 lands on grid row 2.
                        int currentMaxY = segYs.get(0) - 1;
                        for (int y = 0; y < segYs.size(); y++) {
                            int currentY = segYs.get(y) - 1;
                            if (currentY > currentMaxY) {
                                currentMaxY = currentY;
                            }
                            rows.add(currentY);
                        }
                        for (int x = 0; x < segXs.size(); x++) {
                            int currentX = segXs.get(x) - 1;
                            columns.add(currentX);
                        }
                        if (currentMaxY >= maxY) {
                            maxY = currentMaxY + 1;
                        }

                        //正序排序
                        Collections.sort(rows, new Comparator<Integer>() {
                            @Override
                            public int compare(Integer integer, Integer t1) {
                                return integer - t1;
                            }
                        });
                        Collections.sort(columns, new Comparator<Integer>() {
                            @Override
                            public int compare(Integer o1, Integer o2) {
                                return o1 - o2;
                            }
                        });
                    }
                }
                // bodyMaxY starts at maxY, so a form without a body puts its footer directly below
                // the header.
                int bodyMaxY = maxY;
                if (table.body != null) {
                    for (int bodyIndex = 0; bodyIndex < table.body.size(); bodyIndex++) {
                        TableCell cell = table.body.get(bodyIndex);
                        List<Integer> segYs = cell.rows;
                        List<Integer> segXs = cell.columns;
                        List<Integer> rows = new ArrayList<>();
                        List<Integer> columns = new ArrayList<>();
                        //行列索引转换为从0开始，表体接在表头之后
                        TableCell newCell = new TableCell();
                        newCell.init(columns, rows, cell.text);
                        newCell.parent = newCell;
                        newCells.add(newCell);

                        // Body rows are shifted by maxY. Continuing the example, a body cell at
                        // JSON row 3 lands on grid row 4 and raises bodyMaxY to 5, which is where
                        // footer row 1 then lands.
                        int currentMaxY = segYs.get(0) - 1 + maxY;
                        for (int y = 0; y < segYs.size(); y++) {
                            int currentY = segYs.get(y) - 1 + maxY;
                            if (currentY > currentMaxY) {
                                currentMaxY = currentY;
                            }
                            rows.add(currentY);
                        }
                        for (int x = 0; x < segXs.size(); x++) {
                            int currentX = segXs.get(x) - 1;
                            columns.add(currentX);
                        }
                        if (currentMaxY >= bodyMaxY) {
                            bodyMaxY = currentMaxY + 1;
                        }

                        //正序排序
                        Collections.sort(rows, new Comparator<Integer>() {
                            @Override
                            public int compare(Integer integer, Integer t1) {
                                return integer - t1;
                            }
                        });
                        Collections.sort(columns, new Comparator<Integer>() {
                            @Override
                            public int compare(Integer o1, Integer o2) {
                                return o1 - o2;
                            }
                        });
                    }
                }
                if (table.footer != null) {
                    for (int footerIndex = 0; footerIndex < table.footer.size(); footerIndex++) {
                        TableCell cell = table.footer.get(footerIndex);
                        List<Integer> segYs = cell.rows;
                        List<Integer> segXs = cell.columns;
                        List<Integer> rows = new ArrayList<>();
                        List<Integer> columns = new ArrayList<>();
                        //行列索引转换为从0开始，表尾接在表体之后
                        TableCell newCell = new TableCell();
                        newCell.parent = newCell;
                        newCell.init(columns, rows, cell.text);
                        newCells.add(newCell);

                        // Footer rows only need shifting by bodyMaxY. Nothing is placed below
                        // them, so no further maximum is kept.
                        for (int y = 0; y < segYs.size(); y++) {
                            int currentY = segYs.get(y) - 1 + bodyMaxY;

                            rows.add(currentY);
                        }
                        for (int x = 0; x < segXs.size(); x++) {
                            int currentX = segXs.get(x) - 1;
                            columns.add(currentX);
                        }

                        //正序排序
                        Collections.sort(rows, new Comparator<Integer>() {
                            @Override
                            public int compare(Integer integer, Integer t1) {
                                return integer - t1;
                            }
                        });
                        Collections.sort(columns, new Comparator<Integer>() {
                            @Override
                            public int compare(Integer o1, Integer o2) {
                                return o1 - o2;
                            }
                        });
                    }
                }

                //开始撑大区域
                List<List<TableCell>> tableCellLists = new ArrayList<>();
                int maxRow = 0;
                int maxColumn = 0;
                HashMap<Integer, HashMap<Integer, TableCell>> contentCells = new HashMap<>();

                if (newCells.size() > 0) {
                    //按起始行正序排序
                    Collections.sort(newCells, new Comparator<TableCell>() {
                        @Override
                        public int compare(TableCell cell1, TableCell cell2) {
                            Integer row1 = cell1.rows.get(0);
                            Integer row2 = cell2.rows.get(0);
                            int y = row1 - row2;
                            if (y == 0) {
                                Integer column1 = cell1.columns.get(0);
                                Integer column2 = cell2.columns.get(0);
                                return column1 - column2;
                            }
                            return y;
                        }
                    });

                    for (int cellIndex = 0; cellIndex < newCells.size(); cellIndex++) {
                        TableCell newCell = newCells.get(cellIndex);

                        List<Integer> rows = newCell.rows;
                        List<Integer> columns = newCell.columns;

                        Integer maxCurrentRow = rows.get(rows.size() - 1);
                        Integer minCurrentRow = rows.get(0);
                        Integer maxCurrentColumn = columns.get(columns.size() - 1);
                        Integer minCurrentColumn = columns.get(0);

                        // Each cell fills the full rectangle from its smallest to its largest row
                        // and column. The top-left position holds the cell itself. Every other
                        // covered position gets a placeholder with empty text that shares the
                        // cell's row and column lists and names the cell as parent; edits and
                        // borders rely on this to find the merge.
                        for (int x = 0; x <= maxCurrentRow - minCurrentRow; x++) {
                            for (int y = 0; y <= maxCurrentColumn - minCurrentColumn; y++) {

                                HashMap<Integer, TableCell> rowHashMap = contentCells.get(minCurrentRow + x);
                                if (rowHashMap == null) {
                                    rowHashMap = new HashMap<>();
                                    contentCells.put(minCurrentRow + x, rowHashMap);
                                }

                                if (x == 0 && y == 0) {

                                    rowHashMap.put(minCurrentColumn + y, newCell);
                                } else {
                                    TableCell empCell = new TableCell();
                                    empCell.init(newCell.columns, newCell.rows, "");
                                    empCell.parent = newCell;
                                    rowHashMap.put(minCurrentColumn + y, empCell);
                                }

                            }
                        }

                        // The sheet's size is the largest last row and the largest last column
                        // over all cells, both 0-based; a last column of 3 gives columnCounts 4.
                        int tableHeight = rows.get(rows.size() - 1);
                        int tableWidth = columns.get(columns.size() - 1);

                        if (tableHeight > maxRow) {
                            maxRow = tableHeight;
                        }
                        if (tableWidth > maxColumn) {
                            maxColumn = tableWidth;
                        }
                    }

                    //记录当前sheet的列数
                    columnCounts.put(sheets.size(), maxColumn + 1);

                    // Every position of the rectangle from 0 to maxRow by 0 to maxColumn is
                    // emitted, row by row. A row missing from contentCells makes rows.get throw;
                    // the exception is caught and the cell stays null. tableCellLists.get(y)
                    // throws at the first column of each new row, and that path appends the new
                    // row list.
                    for (int y = 0; y <= maxRow; y++) {
                        for (int x = 0; x <= maxColumn; x++) {
                            HashMap<Integer, TableCell> rows = contentCells.get(y);
                            TableCell cell = null;
                            try {
                                cell = rows.get(x);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            List<TableCell> tableCells = null;
                            try {
                                tableCells = tableCellLists.get(y);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            if (tableCells == null) {
                                tableCells = new ArrayList<>();
                                tableCellLists.add(tableCells);
                            }

                            if (cell == null) {
                                //个别情况下该位置会是空，初始化一个cell
                                cell = new TableCell();
                                // A gap cell covers only its own position and gets no parent.
                                // CellAdapter relies on this to record edits to it in addedCells
                                // instead of modifiedCells.
                                List<Integer> emptyRows = new ArrayList<>();
                                emptyRows.add(y);
                                List<Integer> emptyColumns = new ArrayList<>();
                                emptyColumns.add(x);
                                cell.init(emptyColumns, emptyRows, "");
                            }
                            tableCells.add(cell);
                        }
                    }
                    // Stored under the index this sheet receives on the next line: columnOffsets
                    // gets the first body row, and rowOffsets gets the first footer row.
                    columnOffsets.put(sheets.size(), maxY);
                    rowOffsets.put(sheets.size(), bodyMaxY);

                    sheets.add(tableCellLists);
                }
            }
            return sheets;
        } catch (Exception ex) {
            ex.printStackTrace();
            Logger.logErrorWithThrowable(Logger.scannerTag, ex.getMessage(), ex);
        }
        return null;
    }

    /**
     * The handler is static and holds the activity only through a weak reference, so queued
     * messages do not keep a closed activity reachable. Messages that arrive after the activity is
     * destroyed are dropped. A what=0 message carries the sheet list, and a what=1 message carries
     * an error text.
     */
    public static final class ResultHandler extends Handler {
        private WeakReference<BDExcelActivity> activityRef;

        ResultHandler(BDExcelActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public final void handleMessage(final Message msg) {
            super.handleMessage(msg);

            final BDExcelActivity activity = activityRef.get();
            if (ViewUtil.isActivityDestroyed(activity)) {
                return;
            }

            int typeText = msg.what;
            switch (typeText) {
                case 0:
                    // what=0 comes both from the workers and from sheet-tab clicks. It rebuilds
                    // the titles and the grid for selectedSheet from the list it carries.
                    activity.loadingDialog.dismiss();

                    List<List<List<TableCell>>> sheets = (List<List<List<TableCell>>>) msg.obj;
                    activity.sheets = sheets;
                    List<String> topTableStrings = new ArrayList<>();
                    // Column labels run from 1 to the sheet's column count, for example 1, 2, 3
                    // for three columns.
                    for (int i = 0; i < activity.columnCounts.get(activity.selectedSheet); i++) {
                        topTableStrings.add(String.valueOf(i + 1));
                    }
                    activity.topTitles.clear();
                    activity.topTitles.addAll(topTableStrings);
                    activity.topTitleAdapter.notifyDataSetChanged();

                    if (sheets.size() > 1) {
                        activity.bottomTitleView.setVisibility(View.VISIBLE);
                        List<String> bottomTableStrings = new ArrayList<>();
                        for (int i = 0; i < sheets.size(); i++) {
                            bottomTableStrings.add("sheet" + (i + 1));
                        }
                        activity.bottomTitles.clear();
                        activity.bottomTitles.addAll(bottomTableStrings);
                        activity.bottomTitleAdapter.notifyDataSetChanged();
                    }

                    // The layout manager receives the new column count before the cell list is
                    // replaced and the adapter is notified.
                    FormLayoutManager formLayoutManager = (FormLayoutManager) activity.formView.getLayoutManager();
                    formLayoutManager.setColumnCount(activity.columnCounts.get(activity.selectedSheet));
                    activity.cells.clear();
                    activity.cells.addAll(sheets.get(activity.selectedSheet));
                    activity.cellAdapter.notifyDataSetChanged();
                    // Row labels wait for this callback because TitleAdapter sizes each label from
                    // the row heights that the layout manager records in cellSizes.
                    formLayoutManager.layoutListener = new FormLayoutManager.LayoutListener() {
                        @Override
                        public void onLayoutComplete() {
                            List<String> leftTableStrings = new ArrayList<>();
                            TextPaint textPaint = new TextPaint();

                            // The label column is as wide as the row count measured at a 2.5 mm
                            // text size, rounded up, plus 10dp. The count, for example "120" for
                            // 120 rows, has as many digits as the longest label.
                            float fontPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM,
                                    2.5f,
                                    MyApplication.getInstance().getResources().getDisplayMetrics());

                            int fontSpPx = (int) (fontPx + 0.5f);
                            textPaint.setTextSize(fontSpPx);
                            float width = textPaint.measureText(String.valueOf(sheets.get(activity.selectedSheet).size()));
                            activity.leftTitleView.getLayoutParams().width = (int) Math.ceil(width) + DeviceUtils.dpToPx(10);

                            for (int i = 0; i < sheets.get(activity.selectedSheet).size(); i++) {
                                leftTableStrings.add(String.valueOf(i + 1));
                            }
                            activity.leftTitles.clear();
                            activity.leftTitles.addAll(leftTableStrings);
                            activity.leftTitleAdapter.notifyDataSetChanged();
                        }
                    };
                    break;
                case 1:
                    activity.loadingDialog.dismiss();
                    String errMsg = (String) msg.obj;

                    // An error text equal to "no TableDetections" shows a fixed hint whose button
                    // leaves the screen through onBackPressed. Any other text is shown as it is.
                    if (!TextUtils.isEmpty(errMsg) && errMsg.equals("no TableDetections")) {
                        String warnText = activity.getString(R.string.warning_excel_hint);
                        WarningDialog warningDialog = new WarningDialog(activity, "", warnText, activity.getString(R.string.warning_i_know), "");
                        warningDialog.show();
                        warningDialog.listener = new WarningDialog.ButtonListener() {
                            @Override
                            public void onOk() {
                                activity.onBackPressed();
                            }

                            @Override
                            public void onCancel() {

                            }
                        };
                    } else {
                        WarningDialog warningDialog = new WarningDialog(activity, "", errMsg, activity.getString(R.string.warning_i_know), "");
                        warningDialog.show();
                    }
                    break;
            }
        }
    }

    /**
     * Parses the stored JSON again without any network call. Its constructor shows the loading
     * dialog on the creating thread, so it is created on the main thread. ResultHandler dismisses
     * the dialog for both outcomes.
     */
    final class LoadDataThread extends Thread {
        public LoadDataThread() {
            loadingDialog.show();
        }

        public final void run() {
            super.run();
            Message msg = handler.obtainMessage();
            try {
                msg.what = 0;
                List<List<List<TableCell>>> sheets = parseSheets();

                // An empty result becomes a ScanException so that its text "no data" reaches the
                // handler unchanged. Other exceptions are turned into text by ScannerApiClient.
                if (sheets == null || sheets.size() <= 0) {
                    throw new ScanException("no data");
                }
                msg.obj = sheets;
            } catch (Exception ex) {
                ex.printStackTrace();

                msg.what = 1;
                String errMsg = "";
                if (ex instanceof ScanException) {
                    errMsg = ex.getMessage();
                } else {
                    errMsg = ScannerApiClient.getInstance().getErrorMessage(ex, "");
                }
                msg.obj = errMsg;
            }

            handler.sendMessage(msg);
        }
    }

    /**
     * Writes the stored JSON, not the grid on screen, to a new .xls file, so unsaved edits are
     * left out. onClick saves or discards them before starting this thread.
     */
    final class ExportExcelThread extends Thread {
        public ExportExcelThread() {
            loadingDialog.show();
        }

        public final void run() {
            FileOutputStream outputStream = null;
            try {
                List<TableData> tableDataList = new ArrayList<>();

                String extension = scanProcess.extension;

                // With an empty extension, no file is created and no share dialog opens; only the
                // loading dialog is dismissed.
                if (!TextUtils.isEmpty(extension)) {
                    //解析excel json
                    JSONArray jsonSheets = new JSONArray(extension);
                    if (jsonSheets.length() > 0) {
                        for (int sheetIndex = 0; sheetIndex < jsonSheets.length(); sheetIndex++) {
                            JSONObject jsonSheet = jsonSheets.optJSONObject(sheetIndex);
                            JSONArray jsonForms = jsonSheet.optJSONArray("forms");
                            if (jsonForms != null && jsonForms.length() > 0) {
                                //一个sheet里面有很多表格
                                for (int formIndex = 0; formIndex < jsonForms.length(); formIndex++) {
                                    JSONObject jsonForm = jsonForms.optJSONObject(formIndex);
                                    TableData tableData = new TableData();
                                    tableData.fromJson(jsonForm);

                                    tableDataList.add(tableData);
                                }
                            }
                        }
                    }


                    // The file is named after the current time in milliseconds and placed in the
                    // app's .excel directory.
                    final File excelFile = new File(FileUtil.getExternalFilesSubDir(".excel"), System.currentTimeMillis() + ".xls");
                    WorkbookSettings settings = new WorkbookSettings();
                    outputStream = new FileOutputStream(excelFile);
                    WritableWorkbook book = Workbook.createWorkbook(outputStream, settings);

                    if (tableDataList.size() > 0) {

                        // Forms are walked from last to first, and each new sheet is inserted at
                        // index 0, so the workbook ends up ordered sheet1, sheet2 and so on. A
                        // sheet's number is the form's position among all forms, forms without
                        // cells included.
                        for (int sheetIndex = tableDataList.size() - 1; sheetIndex >= 0; sheetIndex--) {
                            //外层循环，所有sheet
                            TableData table = tableDataList.get(sheetIndex);
                            final WritableSheet sheet = book.createSheet("sheet" + (sheetIndex + 1), 0);
                            int maxY = 0;
                            if (table.header != null) {
                                for (int headerIndex = 0; headerIndex < table.header.size(); headerIndex++) {
                                    TableCell cell = table.header.get(headerIndex);
                                    List<Integer> segYs = cell.rows;
                                    List<Integer> segXs = cell.columns;

                                    // Header and footer labels are written without a format. Only
                                    // body cells get wrapping, centring and a thin black border.
                                    sheet.addCell(new Label(segXs.get(0) - 1, segYs.get(0) - 1, cell.text));

                                    // minX and maxX hold the row range, and minY and maxY2 hold
                                    // the column range. jxl's Label takes column then row, and
                                    // mergeCells takes first column, first row, last column, last
                                    // row. For example, a cell at JSON rows 1 to 2 and column 3 is
                                    // merged from column 2, row 0 to column 2, row 1.
                                    int minX = segYs.get(0) - 1;
                                    int maxX = segYs.get(0) - 1;
                                    int minY = segXs.get(0) - 1;
                                    int maxY2 = segXs.get(0) - 1;

                                    for (int y = 0; y < segYs.size(); y++) {
                                        int currentY = segYs.get(y) - 1;
                                        if (currentY > maxX) {
                                            maxX = currentY;
                                        }
                                        if (currentY < minX) {
                                            minX = currentY;
                                        }
                                    }
                                    for (int x = 0; x < segXs.size(); x++) {
                                        int currentX = segXs.get(x) - 1;
                                        if (currentX > maxY2) {
                                            maxY2 = currentX;
                                        }
                                        if (currentX < minY) {
                                            minY = currentX;
                                        }
                                    }

                                    // Only spans larger than one position are merged.
                                    if (minX < maxX || minY < maxY2) {
                                        sheet.mergeCells(minY, minX, maxY2, maxX);
                                    }

                                    // maxY and bodyMaxY follow the same rule as in parseSheets, so
                                    // the rows in the file match the grid rows on screen.
                                    if (maxX >= maxY) {
                                        maxY = maxX + 1;
                                    }
                                }
                            }
                            int bodyMaxY = maxY;
                            if (table.body != null) {
                                for (int bodyIndex = 0; bodyIndex < table.body.size(); bodyIndex++) {
                                    TableCell cell = table.body.get(bodyIndex);
                                    List<Integer> segYs = cell.rows;
                                    List<Integer> segXs = cell.columns;

                                    WritableCellFormat format = new WritableCellFormat();

                                    format.setWrap(true);
                                    format.setAlignment(Alignment.CENTRE);
                                    format.setVerticalAlignment(VerticalAlignment.CENTRE);
                                    format.setBorder(Border.ALL, BorderLineStyle.THIN, Colour.BLACK);

                                    // Body rows are shifted down by the header height maxY.
                                    sheet.addCell(new Label(segXs.get(0) - 1, segYs.get(0) - 1 + maxY, cell.text, format));

                                    int minX = segYs.get(0) - 1 + maxY;
                                    int maxX = segYs.get(0) - 1 + maxY;
                                    int minY = segXs.get(0) - 1;
                                    int maxY2 = segXs.get(0) - 1;

                                    for (int y = 0; y < segYs.size(); y++) {
                                        int currentY = segYs.get(y) - 1 + maxY;
                                        if (currentY > maxX) {
                                            maxX = currentY;
                                        }
                                        if (currentY < minX) {
                                            minX = currentY;
                                        }
                                    }
                                    for (int x = 0; x < segXs.size(); x++) {
                                        int currentX = segXs.get(x) - 1;
                                        if (currentX > maxY2) {
                                            maxY2 = currentX;
                                        }
                                        if (currentX < minY) {
                                            minY = currentX;
                                        }
                                    }

                                    if (minX < maxX || minY < maxY2) {
                                        sheet.mergeCells(minY, minX, maxY2, maxX);
                                    }

                                    if (maxX >= bodyMaxY) {
                                        bodyMaxY = maxX + 1;
                                    }
                                }
                            }
                            if (table.footer != null) {
                                for (int footerIndex = 0; footerIndex < table.footer.size(); footerIndex++) {
                                    TableCell cell = table.footer.get(footerIndex);
                                    List<Integer> segYs = cell.rows;
                                    List<Integer> segXs = cell.columns;

                                    // Footer rows are shifted by bodyMaxY, which is one past the
                                    // last body row.
                                    sheet.addCell(new Label(segXs.get(0) - 1, segYs.get(0) - 1 + bodyMaxY, cell.text));

                                    int minX = segYs.get(0) - 1 + bodyMaxY;
                                    int maxX = segYs.get(0) - 1 + bodyMaxY;
                                    int minY = segXs.get(0) - 1;
                                    int maxY2 = segXs.get(0) - 1;

                                    for (int y = 0; y < segYs.size(); y++) {
                                        int currentY = segYs.get(y) - 1 + bodyMaxY;
                                        if (currentY > maxX) {
                                            maxX = currentY;
                                        }
                                        if (currentY < minX) {
                                            minX = currentY;
                                        }
                                    }
                                    for (int x = 0; x < segXs.size(); x++) {
                                        int currentX = segXs.get(x) - 1;
                                        if (currentX > maxY2) {
                                            maxY2 = currentX;
                                        }
                                        if (currentX < minY) {
                                            minY = currentX;
                                        }
                                    }

                                    if (minX < maxX || minY < maxY2) {
                                        sheet.mergeCells(minY, minX, maxY2, maxX);
                                    }
                                }
                            }
                        }
                    }

                    // The workbook is written and closed before the share dialog can hand the file
                    // to another app.
                    book.write();
                    book.close();

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ignoreNextStop = true;
                            AppInfo appInfo = new AppInfo();
                            appInfo.init(getString(R.string.sharesys_download), ViewUtil.getDrawable(R.drawable.share_save), "", "");
                            ShareDialog shareDialog = new ShareDialog(BDExcelActivity.this, appInfo);
                            shareDialog.show();
                            shareDialog.shareListener = new ShareDialog.OnShareTargetSelectedListener() {
                                @Override
                                public void onShareTargetSelected(AppInfo appInfo) {
                                    // An empty package name marks the save entry passed in as
                                    // AppInfo, which goes to ScanUtils.saveFilesToDir. Any other
                                    // target gets a share intent aimed at that exact component.
                                    if (TextUtils.isEmpty(appInfo.packageName)) {
                                        ScanUtils.saveFilesToDir(BDExcelActivity.this, 1, excelFile);
                                    } else {
                                        ComponentName componentName = new ComponentName(appInfo.packageName, appInfo.className);
                                        Intent intent = ScanUtils.buildFileShareIntent(excelFile, componentName);
                                        startActivity(intent);
                                    }
                                }
                            };
                        }
                    });
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                Logger.logErrorWithThrowable(Logger.scannerTag, ex.getMessage(), ex);
                final String errMsg = ScannerApiClient.getInstance().getErrorMessage(ex, "");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        WarningDialog warningDialog = new WarningDialog(BDExcelActivity.this, "", errMsg, getString(R.string.warning_i_know), "");
                        warningDialog.show();
                    }
                });
            } finally {
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }

            // Runs after the try block on every path, including an empty extension where nothing
            // is written, so the loading dialog always closes.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loadingDialog.dismiss();
                }
            });
        }
    }

    /**
     * Sends the image for recognition, stores the returned JSON in scanProcess.extension and in
     * the database, and then parses it the same way LoadDataThread does. Non-members are sent to
     * the membership page instead. No message is posted in that case, so the loading dialog is
     * dismissed there.
     */
    final class UploadOcrThread extends Thread {
        public UploadOcrThread() {
            loadingDialog.show();
        }

        public final void run() {
            super.run();

            if (!ScanUtils.isVip()) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Intent openMember = new Intent(BDExcelActivity.this, MemberActivity.class);
                        openMember.putExtra("EXTRA_STR_SOURCE", MemberActivity.EntrySource.BDExcelActivity.name());
                        openMember.putExtra("EXTRA_STRING_ORDER_FROM", ScannerApiClient.PaidFeature.TABLE.name());
                        startActivity(openMember);
                        loadingDialog.dismiss();
                    }
                });
                return;
            }

            Message msg = handler.obtainMessage();
            try {
                ScannerApiClient apiClient = ScannerApiClient.getInstance();
                ScanProcess scanProcess = BDExcelActivity.this.scanProcess;

                String localPath = imagePath;
                try {
                    // The image is decoded within fixed limits, compressed into a temporary file,
                    // read back with its orientation applied, and the temporary file is deleted.
                    // The reloaded bitmap is what gets base64-encoded into the "data" field.
                    Bitmap compressedBitmap = ImageUtils.decodeBitmapFit(localPath, 4096, 2048 * 1800);

                    File compressedFile = new File(FileUtil.getExternalFilesSubDir(".excel"), System.currentTimeMillis() + ".png");
                    JpegUtil.native_Compress(compressedBitmap, 100, compressedFile.getAbsolutePath());
                    compressedBitmap = ImageUtils.loadBitmapOriented(compressedFile.getAbsolutePath());
                    FileUtil.deleteRecursive(compressedFile, true);

                    String base64Str = ImageUtils.bitmapToBase64(compressedBitmap);
                    JSONObject param = new JSONObject();
                    param.put("data", base64Str);

                    String apiUrl = "https://scanner.example/api/third/getExcel";
                    String resp = apiClient.postJsonWithTimeout(apiUrl, param.toString(), null, "utf-8", 120000);

                    Logger.logError(Logger.syncTag, resp);
                    // checkResponse turns the reply into a JSON object. Its "obj" string replaces
                    // the stored recognition result and is saved before parsing, so a later parse
                    // failure still leaves the new result stored.
                    JSONObject object = ScannerApiClient.checkResponse(resp);

                    scanProcess.extension = object.optString("obj");

                    FileDao fileDao = new FileDao(MyApplication.getInstance());
                    fileDao.open();
                    fileDao.saveExcelContent(scanProcess);
                    fileDao.close();
                } catch (Exception ex) {
                    // A ScanException is rethrown as it is so that its message reaches the user.
                    // Any other failure becomes a ScanException carrying the client's error text,
                    // which the outer catch then posts as what=1.
                    ex.printStackTrace();
                    String defaultMsg;
                    if (ex instanceof ScanException) {
                        throw (ScanException) ex;
                    }
                    defaultMsg = ScannerApiClient.getErrorMessage(ex, null);
                    throw new ScanException(defaultMsg);
                }

                // Set as soon as the new result is stored, so the caller learns of it through
                // RESULT_OK even if the parse below fails.
                edited = true;

                msg.what = 0;
                List<List<List<TableCell>>> sheets = parseSheets();

                if (sheets == null || sheets.size() <= 0) {
                    throw new ScanException("no data");
                }
                msg.obj = sheets;
            } catch (Exception ex) {
                ex.printStackTrace();

                msg.what = 1;
                String errMsg = "";
                if (ex instanceof ScanException) {
                    errMsg = ex.getMessage();
                } else {
                    errMsg = ScannerApiClient.getInstance().getErrorMessage(ex, "");
                }
                msg.obj = errMsg;
            }

            handler.sendMessage(msg);
        }
    }

    /**
     * Unsaved edits bring up a choice: onOk saves them and closes, and onCancel closes without
     * saving. On every path, RESULT_OK is set only when a recognition ran during this visit.
     */
    @Override
    public void onBackPressed() {
        if (modifiedCells.size() != 0 || addedCells.size() != 0) {
            WarningDialog warningDialog = new WarningDialog(BDExcelActivity.this, "", getString(R.string.warning_save_edit), getString(R.string.warning_ok), getString(R.string.warning_cancel));
            warningDialog.show();
            warningDialog.listener = new WarningDialog.ButtonListener() {
                @Override
                public void onOk() {
                    try {
                        saveEdits(BDExcelActivity.this);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    if (edited) {
                        setResult(RESULT_OK);
                    }
                    finish();
                }

                @Override
                public void onCancel() {
                    if (edited) {
                        setResult(RESULT_OK);
                    }
                    finish();
                }
            };
        } else {

            if (edited) {
                setResult(RESULT_OK);
            }

            finish();
        }
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();

        switch (viewId) {
            // Tapping the middle bar shows the top area when it is hidden and hides it when it is
            // shown.
            case R.id.cll_rl_mid:
                if (coordinateLayout.getState() == CoordinateLinearLayout.ScrollState.SHOW_TOP) {
                    coordinateLayout.setState(CoordinateLinearLayout.ScrollState.HIDE_TOP);
                } else {
                    coordinateLayout.setState(CoordinateLinearLayout.ScrollState.SHOW_TOP);
                }
                break;
            case R.id.ll_back: {
                onBackPressed();
                break;
            }
            case R.id.ll_menu: {
                // Unsaved edits are settled first. onOk saves them and clicks the menu again,
                // which reaches the export once both maps are empty; if the save failed, they
                // still hold entries and the prompt appears again. onCancel drops them and reloads
                // the stored JSON so the grid stops showing them.
                if (modifiedCells.size() != 0 || addedCells.size() != 0) {
                    WarningDialog warningDialog = new WarningDialog(BDExcelActivity.this, "", getString(R.string.warning_save_edit), getString(R.string.warning_ok), getString(R.string.warning_cancel));
                    warningDialog.show();
                    warningDialog.listener = new WarningDialog.ButtonListener() {
                        @Override
                        public void onOk() {
                            try {
                                saveEdits(BDExcelActivity.this);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            menuLayout.performClick();
                        }

                        @Override
                        public void onCancel() {
                            modifiedCells.clear();
                            addedCells.clear();
                            new LoadDataThread().start();
                            menuLayout.performClick();
                        }
                    };
                    return;
                }

                List<String> msg = new ArrayList<>();
                // A loaded account without a VIP expiry date goes to the membership page. When no
                // account is returned, the export still starts.
                UserInfo userInfo = ScannerApiClient.getInstance().loadAccount(msg, false);

                if (userInfo != null && TextUtils.isEmpty(userInfo.getVipExpireDate())) {
                    Intent intent = new Intent(BDExcelActivity.this, MemberActivity.class);
                    intent.putExtra("EXTRA_STRING_ORDER_FROM", ScannerApiClient.PaidFeature.TABLE.name());
                    startActivity(intent);
                    return;
                }

                // The export reads scanProcess.extension, which by now holds every saved edit.
                new ExportExcelThread().start();
                break;
            }
        }
    }

    /**
     * 保存编辑
     */
    static void saveEdits(final BDExcelActivity activity) {
        // Writes addedCells and modifiedCells back into the stored JSON and the database, then
        // clears both. Each form is rebuilt from extension. tableDataList.size() at that point
        // counts the earlier forms with cells, which is the sheet index parseSheets gave the form,
        // used for the edit maps and the offsets. Forms without cells are put back in place
        // afterwards. On any exception both maps keep their entries.
        try {
            // Holds the forms with cells in their original order. Its size before each add is the
            // sheet index that parseSheets gave the form being processed.
            List<TableData> tableDataList = new ArrayList<>();

            String extension = activity.scanProcess.extension;
            // Forms without cells, keyed by their position among all forms.
            HashMap<Integer, TableData> emptyForms = new HashMap<>();

            if (!TextUtils.isEmpty(extension)) {
                //解析excel json
                JSONArray jsonSheets = new JSONArray(extension);
                if (jsonSheets.length() > 0) {
                    for (int sheetIndex = 0; sheetIndex < jsonSheets.length(); sheetIndex++) {
                        JSONObject jsonSheet = jsonSheets.optJSONObject(sheetIndex);
                        JSONArray jsonForms = jsonSheet.optJSONArray("forms");
                        if (jsonForms != null && jsonForms.length() > 0) {
                            //一个sheet里面有很多表格
                            for (int formIndex = 0; formIndex < jsonForms.length(); formIndex++) {
                                JSONObject jsonForm = jsonForms.optJSONObject(formIndex);
                                TableData tableData = new TableData();
                                tableData.fromJson(jsonForm);


                                // parseSheets gives forms without cells no sheet.
                                if ((tableData.header == null || tableData.header.size() == 0)
                                        && (tableData.body == null || tableData.body.size() == 0)
                                        && (tableData.footer == null || tableData.footer.size() == 0)) {
                                    // Example: for forms A (no cells), B, C (no cells) and D, A is
                                    // stored under 0 and C under 2, while B and D take sheet
                                    // indices 0 and 1.
                                    emptyForms.put(tableDataList.size() + emptyForms.size(), tableData);
                                    continue;
                                }
                                List<TableCell> addedTableCells = activity.addedCells.get(tableDataList.size());
                                if (addedTableCells != null) {
                                    for (int addedIndex = 0; addedIndex < addedTableCells.size(); addedIndex++) {
                                        TableCell addedTableCell = addedTableCells.get(addedIndex);

                                        // Grid rows are mapped back to 1-based section rows. With
                                        // the header ending before grid row 2 and the footer
                                        // starting at 5, an added cell at grid row 3, column 0
                                        // goes to the body at row 2, column 1, and grid row 6 goes
                                        // to the footer at row 2.
                                        int row = addedTableCell.rows.get(0);
                                        //row 是合并后表格中的行，需要换算成所在区域内的行
                                        if (row < activity.columnOffsets.get(tableDataList.size())) {
                                            //加到header
                                            List<Integer> rows = new ArrayList<>();
                                            rows.add(row + 1);
                                            List<Integer> columns = new ArrayList<>();
                                            columns.add(addedTableCell.columns.get(0) + 1);
                                            TableCell cell = new TableCell();
                                            cell.init(columns, rows, addedTableCell.text);
                                            List<TableCell> tableCells = tableData.header;
                                            if (tableCells == null) {
                                                tableCells = new ArrayList<>();
                                                tableData.header = tableCells;
                                            }
                                            tableCells.add(cell);
                                        } else if (row >= activity.columnOffsets.get(tableDataList.size()) && row < activity.rowOffsets.get(tableDataList.size())) {
                                            //加到body
                                            List<Integer> rows = new ArrayList<>();
                                            rows.add(row - activity.columnOffsets.get(tableDataList.size()) + 1);
                                            List<Integer> columns = new ArrayList<>();
                                            columns.add(addedTableCell.columns.get(0) + 1);
                                            TableCell cell = new TableCell();
                                            cell.init(columns, rows, addedTableCell.text);
                                            List<TableCell> tableCells = tableData.body;
                                            if (tableCells == null) {
                                                tableCells = new ArrayList<>();
                                                tableData.body = tableCells;
                                            }
                                            tableCells.add(cell);
                                        } else {
                                            //加到footer
                                            List<Integer> rows = new ArrayList<>();
                                            rows.add(row - activity.rowOffsets.get(tableDataList.size()) + 1);
                                            List<Integer> columns = new ArrayList<>();
                                            columns.add(addedTableCell.columns.get(0) + 1);
                                            TableCell cell = new TableCell();
                                            cell.init(columns, rows, addedTableCell.text);
                                            List<TableCell> tableCells = tableData.footer;
                                            if (tableCells == null) {
                                                tableCells = new ArrayList<>();
                                                tableData.footer = tableCells;
                                            }
                                            tableCells.add(cell);
                                        }
                                    }
                                }
                                List<TableCell> modifiedTableCells = activity.modifiedCells.get(tableDataList.size());
                                if (modifiedTableCells != null) {
                                    for (int modifiedIndex = 0; modifiedIndex < modifiedTableCells.size(); modifiedIndex++) {
                                        TableCell modifiedTableCell = modifiedTableCells.get(modifiedIndex);

                                        // A modified cell is found again by the 1-based first row
                                        // and first column of a stored cell in the matching
                                        // section, and the first match gets the new text. row + 1
                                        // is an int, so the Integer from the list is unboxed and
                                        // compared by value.
                                        int row = modifiedTableCell.rows.get(0);
                                        int column = modifiedTableCell.columns.get(0);
                                        //row 是合并后表格中的行，需要换算成所在区域内的行
                                        if (row < activity.columnOffsets.get(tableDataList.size())) {
                                            //在header里面找
                                            if (tableData.header != null && tableData.header.size() > 0) {
                                                for (int index = 0; index < tableData.header.size(); index++) {
                                                    TableCell headerCell = tableData.header.get(index);
                                                    // parseSheets sorted only its own copies, so the
                                                    // lists read from the JSON are sorted here, in
                                                    // place, before get(0) is taken as the first row and
                                                    // column.
                                                    Collections.sort(headerCell.rows, new Comparator<Integer>() {
                                                        @Override
                                                        public int compare(Integer integer, Integer t1) {
                                                            return integer - t1;
                                                        }
                                                    });
                                                    Collections.sort(headerCell.columns, new Comparator<Integer>() {
                                                        @Override
                                                        public int compare(Integer integer, Integer t1) {
                                                            return integer - t1;
                                                        }
                                                    });

                                                    if (headerCell.rows.get(0) == row + 1 && headerCell.columns.get(0) == column + 1) {
                                                        headerCell.text = modifiedTableCell.text;
                                                        break;
                                                    }
                                                }
                                            }
                                        } else if (row >= activity.columnOffsets.get(tableDataList.size()) && row < activity.rowOffsets.get(tableDataList.size())) {
                                            //在body里面找
                                            if (tableData.body != null && tableData.body.size() > 0) {
                                                for (int index = 0; index < tableData.body.size(); index++) {
                                                    TableCell bodyCell = tableData.body.get(index);
                                                    Collections.sort(bodyCell.rows, new Comparator<Integer>() {
                                                        @Override
                                                        public int compare(Integer integer, Integer t1) {
                                                            return integer - t1;
                                                        }
                                                    });
                                                    Collections.sort(bodyCell.columns, new Comparator<Integer>() {
                                                        @Override
                                                        public int compare(Integer integer, Integer t1) {
                                                            return integer - t1;
                                                        }
                                                    });
                                                    if (bodyCell.rows.get(0) == row - activity.columnOffsets.get(tableDataList.size()) + 1 && bodyCell.columns.get(0) == column + 1) {
                                                        bodyCell.text = modifiedTableCell.text;
                                                        break;
                                                    }
                                                }
                                            }
                                        } else {
                                            //在footer里面找
                                            if (tableData.footer != null && tableData.footer.size() > 0) {
                                                for (int index = 0; index < tableData.footer.size(); index++) {
                                                    TableCell footerCell = tableData.footer.get(index);
                                                    Collections.sort(footerCell.rows, new Comparator<Integer>() {
                                                        @Override
                                                        public int compare(Integer integer, Integer t1) {
                                                            return integer - t1;
                                                        }
                                                    });
                                                    Collections.sort(footerCell.columns, new Comparator<Integer>() {
                                                        @Override
                                                        public int compare(Integer integer, Integer t1) {
                                                            return integer - t1;
                                                        }
                                                    });
                                                    if (footerCell.rows.get(0) == row - activity.rowOffsets.get(tableDataList.size()) + 1 && footerCell.columns.get(0) == column + 1) {
                                                        footerCell.text = modifiedTableCell.text;
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                                tableDataList.add(tableData);
                            }
                        }
                    }
                }
            }

            // Empty forms go back in ascending position order. In the example above, [B, D]
            // becomes [A, B, D] at index 0 and then [A, B, C, D] at index 2, which is the original
            // order.
            int formCount = tableDataList.size() + emptyForms.size();
            for (int index = 0; index < formCount; index++) {
                TableData emptyForm = emptyForms.get(index);
                if (emptyForm != null) {
                    tableDataList.add(index, emptyForm);
                }
            }

            // Each form becomes its own top-level entry holding a one-element "forms" array, so
            // forms that shared an entry in the recognition result are written as separate
            // entries. parseSheets and the export read both shapes the same way.
            JSONArray jsonArray = new JSONArray();
            for (int index = 0; index < tableDataList.size(); index++) {
                JSONObject jsonObject = new JSONObject();
                JSONArray jsonForms = new JSONArray();
                JSONObject jsonForm = tableDataList.get(index).toJson();
                if (jsonForm != null) {
                    jsonForms.put(jsonForm);
                }
                jsonObject.put("forms", jsonForms);
                jsonArray.put(jsonObject);
            }

            String content = jsonArray.toString();
            // The new JSON replaces extension in memory and in the database before the edit maps
            // are cleared, so later saves, exports and reloads read the edited text.
            activity.scanProcess.extension = content;

            FileDao fileDao = new FileDao(MyApplication.getInstance());
            fileDao.open();
            fileDao.saveExcelContent(activity.scanProcess);
            fileDao.close();

            activity.addedCells.clear();
            activity.modifiedCells.clear();
        } catch (Exception ex) {
            ex.printStackTrace();
            Logger.logErrorWithThrowable(Logger.scannerTag, ex.getMessage(), ex);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request 0 with RESULT_OK reloads the record by processId and copies only its uuid into
        // scanProcess. Request 1 is passed to PermissionHelper.
        switch (requestCode) {
            case 0:
                if (resultCode == RESULT_OK) {
                    //从数据库重新读取uuid
                    FileDao fileDao = new FileDao(BDExcelActivity.this);
                    fileDao.open();
                    ScanProcess newScanProcess = fileDao.getFileById(scanProcess.processId);
                    scanProcess.uuid = newScanProcess.uuid;
                    fileDao.close();
                }
                break;
            case 1:
                PermissionHelper.onSettingsResult(this, requestCode);
        }
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Permission results for request 1 go to PermissionHelper; other request codes are
        // ignored.
        switch (requestCode) {
            case 1:
                PermissionHelper.onRequestPermissionsResult(this, requestCode, permissions);
        }
    }
}
