/*
 * Lays out RecyclerView items as a grid with `columns` cells per row. It stores each cell's pixel
 * rectangle in content coordinates and attaches views only for rectangles that meet the visible
 * area. onLayoutChildren resets state when the item count changes and posts layoutTask. That task
 * obtains a view for every position, reusing sizes cached in cellSizes under "row,column" keys,
 * builds itemRects in position order, sets the scroll range and attaches the first visible block.
 * The scroll methods clamp the offset, reposition or recycle attached children and attach newly
 * visible ones, with itemAttached tracking which positions hold a view. setColumnCount must run
 * before layout because rows and columns come from dividing by it.
 */
package com.obvetro.widget.excel;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * 多类型表单布局管理器
 */
public class FormLayoutManager extends RecyclerView.LayoutManager {

    /**
     * Delegates to the private constructor; the byte argument only selects that overload.
     */
    public FormLayoutManager(RecyclerView recyclerView) {this(recyclerView, (byte) 0);}

    /**
     * 每个item的尺寸表，key是cell的行和列组合，如：2,1表示第2行第1列的表格。
     */
    public HashMap<String, CellSize> cellSizes = new HashMap<>();
    /**
     * Called from layoutTask once every item rect is computed, before the scroll range is set and
     * before any view is attached.
     */
    public LayoutListener layoutListener;

    /**
     * 当前已滚动的像素
     */
    protected int scrollX, scrollY;
    /**
     * 能滚动的最大像素
     */
    protected int maxScrollX, maxScrollY;
    /**
     * 创建Item列，必须设置
     */
    private int columns;
    /**
     * 表格宽度，由measure得出
     */
    private int totalWidth;
    /**
     * 表格高度，由measure得出
     */
    private int totalHeight;
    /**
     * 采用预测量时，当前页面表格的行数
     */
    private int pageSize;
    /**
     * item列开始，列 ，用作新添加的表格查看上次列尺寸记录的列偏移量。
     */
    private int lastRow;
    /**
     * Together with lastRow, this records the grid cell of the rect placed most recently.
     * computeItemRect compares against both to tell a new row from a new column, and
     * onLayoutChildren resets both to 0 before each full pass.
     */
    private int lastColumn;
    /**
     * 采用预测量
     */
    private boolean hasMeasured = true;
    /**
     * 记录每个item的位置
     */
    private List<Rect> itemRects = new ArrayList<>();
    /**
     * item加载情况
     */
    private List<Boolean> itemAttached = new ArrayList<>();
    /**
     * 缓存上次item总数，用来判断是否是新添加数据的情况
     */
    protected int lastItemCount;
    /**
     * 位2：首次布局时水平方向滚动到末端
     * 位4：首次布局时竖直方向滚动到末端
     */
    private int fitFlags;
    private RecyclerView recyclerView;
    /**
     * Kept from onLayoutChildren because layoutTask runs later on the handler and needs a recycler
     * to obtain views.
     */
    private RecyclerView.Recycler recycler;
    /**
     * 1：item宽度有不同，高度都要一样。
     * 2：item高度有不同，宽度都要一样。
     * 0：尚未确定。
     */
    private int layoutMode = 0;
    private boolean horizontalScrollEnabled = true;
    private boolean verticalScrollEnabled = true;


    /**
     * 创建item的列数，必须设置
     */
    public final void setColumnCount(int columns) {
        this.columns = columns;
        // Restores both offsets to the maxima saved by an earlier fit-to-end pass, which are 0 if
        // none ran, so the next layout starts there.
        scrollX = maxScrollX;
        scrollY = maxScrollY;
        lastItemCount = 0; // lastItemCount == items之前重新赋值，预测量才会量尺寸
        // Cached sizes are keyed by row and column, so a new column count makes them invalid.
        cellSizes.clear();
    }

    private FormLayoutManager(RecyclerView recyclerView, byte o) {
        this.hasMeasured = true;
        // Columns stays 0 until setColumnCount is called; layoutTask divides by it.
        this.columns = 0;
        this.recyclerView = recyclerView;

    }

    @Override
    public final RecyclerView.LayoutParams generateDefaultLayoutParams() {
        // Children default to wrap-content in both directions, so measureChildWithMargins reports
        // each item's natural size.
        return new RecyclerView.LayoutParams(RecyclerView.LayoutParams.WRAP_CONTENT, RecyclerView.LayoutParams.WRAP_CONTENT);
    }


    /**
     * 布局列表
     */
    @Override
    public final void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State s) {
        // A changed item count forces a full relayout by zeroing lastItemCount. An unchanged,
        // nonzero count goes to the else branch, which only rebinds and repositions.
        if (lastItemCount != getItemCount()) {
            lastItemCount = 0;
        }
        // A null recyclerView also takes the full path, which keeps the else branch from
        // dereferencing it.
        if (lastItemCount == 0 || recyclerView == null) {
            lastItemCount = getItemCount();
            this.recycler = recycler;
            if (getItemCount() == 0) {
                detachAndScrapAttachedViews(recycler);
                // With no items, every view is scrapped and message 100 is passed straight to
                // handleMessage instead of being queued.
                Message msg = handler.obtainMessage(100);
                handler.handleMessage(msg);
                return;
            }
            if (!hasMeasured) {
                columns = hasMeasured ? columns : getItemCount() / pageSize; //指定一页填充的表格数
            }
            // Both lists are emptied before layoutTask refills them in position order, so index i
            // of each matches adapter position i.
            itemAttached.clear();
            itemRects.clear();
            detachAndScrapAttachedViews(recycler);// 标注为可重复现有Item
            lastRow = 0;
            lastColumn = 0;
            // Removing any pending task before posting keeps at most one layout queued.
            // Measurement happens on a later turn of the message loop, not inside this layout
            // call.
            handler.removeCallbacks(layoutTask);
            handler.post(layoutTask);
        } else {
            // With the same item count, each attached child is rebound to its adapter position
            // without fetching a new view.
            for (int i = 0; i < getChildCount(); i++) {
                View view = getChildAt(i);
                int position = getPosition(view);
                recyclerView.getAdapter().onBindViewHolder(recyclerView.getChildViewHolder(view), position);
            }
            // A zero-distance vertical scroll re-lays children at their stored rects and attaches
            // any cells that have become visible.
            scrollVerticallyBy(0, recycler, s);
        }
    }

    /* 计算可见宽、高度 */
    private int availableHeight() {return getHeight() - getPaddingBottom() - getPaddingTop();}

    private int availableWidth() {return getWidth() - getPaddingLeft() - getPaddingRight();}

    /**
     * 是否允许水平滚动
     *
     * @return 水平滚动开关是否打开
     */
    @Override
    public final boolean canScrollHorizontally() {
        return this.horizontalScrollEnabled;
    }

    /**
     * 是否允许垂直滚动
     *
     * @return 垂直滚动开关是否打开
     */
    @Override
    public final boolean canScrollVertically() {
        return this.verticalScrollEnabled;
    }

    /**
     * 执行上下滚动的具体逻辑代码
     *
     * @param dy 请求滚动的距离
     * @return 返回实际滚动的补偿dy 主要判断边界情况
     */
    @Override
    public final int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State s) {
        // With no children, the request is returned unchanged and scrollY does not move.
        if (getChildCount() <= 0)  // 没有子项，不滚；
            return dy;

        // Clamps dy so scrollY stays within 0 and max(0, totalHeight - availableHeight). Example:
        // totalHeight 1000, availableHeight 400, scrollY 550 and dy 100 give dy = 600 - 550 = 50.
        if (scrollY + dy < 0)  // 已经滑到顶部
            dy = -scrollY;
        else if (scrollY + dy > (totalHeight < availableHeight() ? 0 : totalHeight - availableHeight()))  // 已经滑到底部
            dy = (totalHeight < availableHeight() ? 0 : totalHeight - availableHeight()) - scrollY;

        scrollY += dy;

        Rect visibleRect = visibleRect();

        List<Integer> detachItems = new ArrayList<>();
        List<View> detachViews = new ArrayList<>();

        // Children that no longer meet the viewport are only collected here and are removed after
        // the attach pass. The rest move to their stored rect minus the new offset.
        for (int i9 = getChildCount() - 1; i9 >= 0; i9--) {  // 在显示范围外的item隐藏
            View childAt = getChildAt(i9);
            int position = getPosition(childAt);
            Rect itemRect = itemRects.get(position);
            if (!Rect.intersects(itemRect, visibleRect)) {
                detachItems.add(position);
                detachViews.add(childAt);
            } else {
                layoutDecorated(childAt, itemRect.left - scrollX, itemRect.top - scrollY, itemRect.right - scrollX, itemRect.bottom - scrollY);
                itemAttached.set(position, true);
            }
        }

        // These are the adapter positions of the first and last child in view order, read before
        // any removal, and the attach scans start from them.
        View firstChild = getChildAt(0);
        View lastChild = getChildAt(getChildCount() - 1);
        int first = getPosition(firstChild);
        int last = getPosition(lastChild);
        // A downward or zero scroll scans forward from first to the end and appends views. An
        // upward scroll scans backward from last to 0 and inserts views at index 0.
        if (dy >= 0) {
            for (int i = first; i < getItemCount(); i++) {
                attachIfVisible(i, recycler, false);
            }
        } else {
            for (int i = last; i >= 0; i--) {
                attachIfVisible(i, recycler, true);
            }
        }
        // Removal runs after the scans, and each removed position is flagged unattached so a later
        // scan can attach it again.
        for (int i = 0; i < detachViews.size(); i++) {// 移除不可见的view
            View detachView = detachViews.get(i);
            removeAndRecycleView(detachView, recycler);
            itemAttached.set(detachItems.get(i), false);
        }
        // The clamped dy tells RecyclerView how much of the request was consumed.
        return dy;
    }

    /**
     * 执行左右滚动的具体逻辑代码
     *
     * @param dx 请求滚动的距离
     * @return 返回实际滚动的补偿dx 主要判断边界情况
     */
    @Override
    public final int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State s) {
        if (getChildCount() <= 0)
            return dx;
        // Same clamp as the vertical case, measured against totalWidth and availableWidth.
        if (scrollX + dx < 0) // 如果已经滑到最左
            dx = -scrollX;
        else if (scrollX + dx > (totalWidth < availableWidth() ? 0 : totalWidth - availableWidth())) // 如果已经滑到最右
            dx = (totalWidth < availableWidth() ? 0 : totalWidth - availableWidth()) - scrollX;
        scrollX += dx;
        Rect visibleRect = visibleRect();

        List<Integer> detachItems = new ArrayList<>();
        List<View> detachViews = new ArrayList<>();

        for (int i9 = getChildCount() - 1; i9 >= 0; i9--) {
            View childAt = getChildAt(i9);
            int position = getPosition(childAt);
            Rect itemRect = itemRects.get(position);
            if (!Rect.intersects(itemRect, visibleRect)) {
                detachItems.add(position);
                detachViews.add(childAt);
            } else {
                layoutDecorated(childAt, itemRect.left - scrollX, itemRect.top - scrollY, itemRect.right - scrollX, itemRect.bottom - scrollY);
                itemAttached.set(position, true);
            }
        }

        View firstChild = getChildAt(0);
        View lastChild = getChildAt(getChildCount() - 1);
        int first = getPosition(firstChild);
        int last = getPosition(lastChild);
        // Same attach scan as vertical scrolling, chosen by the sign of dx.
        if (dx >= 0) {
            for (int i = first; i < getItemCount(); i++) {
                attachIfVisibleHorizontally(i, recycler, false);
            }
        } else {
            for (int i = last; i >= 0; i--) {
                attachIfVisibleHorizontally(i, recycler, true);
            }
        }
        for (int i = 0; i < detachViews.size(); i++) {
            View detachView = detachViews.get(i);
            removeAndRecycleView(detachView, recycler);
            itemAttached.set(detachItems.get(i), false);
        }
        return dx;
    }

    /**
     * Adds a view only when the position's rect meets the viewport and itemAttached shows no view
     * there yet, so repeated scans of the same position do not add a second view.
     */
    private void attachIfVisible(int position, RecyclerView.Recycler recycler, boolean atFirst) {
        Rect visibleRect = visibleRect();
        Rect itemRect = itemRects.get(position);
        if (Rect.intersects(visibleRect, itemRect)) {
            if (!itemAttached.get(position)) {
                View view = recycler.getViewForPosition(position);
                if (atFirst) {
                    addView(view, 0);
                } else {
                    addView(view);
                }
                // Raising the minimum height to the rect's height makes a shorter cell fill a row
                // that a taller neighbour stretched.
                view.setMinimumHeight(itemRect.height());
                measureChildWithMargins(view, 0, 0);
                // The stored rect is in content coordinates; subtracting the scroll offsets gives
                // the on-screen position.
                layoutDecorated(view, itemRect.left - scrollX, itemRect.top - scrollY, itemRect.right - scrollX, itemRect.bottom - scrollY);
                itemAttached.set(position, true);
            }
        }
    }

    /**
     * Same steps as attachIfVisible(int, …); this one is used by horizontal scrolling.
     */
    private void attachIfVisibleHorizontally(int position, RecyclerView.Recycler recycler, boolean atFirst) {
        Rect visibleRect = visibleRect();
        Rect itemRect = itemRects.get(position);
        if (Rect.intersects(visibleRect, itemRect)) {
            if (!itemAttached.get(position)) {
                View view = recycler.getViewForPosition(position);
                if (atFirst) {
                    addView(view, 0);
                } else {
                    addView(view);
                }
                view.setMinimumHeight(itemRect.height());
                measureChildWithMargins(view, 0, 0);
                layoutDecorated(view, itemRect.left - scrollX, itemRect.top - scrollY, itemRect.right - scrollX, itemRect.bottom - scrollY);
                itemAttached.set(position, true);
            }
        }
    }


    /**
     * 可视区域
     */
    private Rect visibleRect() {
        // Content-space rectangle currently on screen, offset by scrollX and scrollY so it can be
        // intersected directly with the unscrolled itemRects.
        return new Rect(getPaddingLeft() + scrollX, getPaddingTop() + scrollY, getWidth() + getPaddingRight() + scrollX, availableHeight() + scrollY);
    }

    /**
     * 竖直方向上，已经滑动的距离
     *
     * @param state 当前内容的状态
     * @return 竖直方向上，已经滑动的距离
     */
    @Override
    public final int computeVerticalScrollOffset(@NonNull RecyclerView.State state) {
        return scrollY;
    }

    /**
     * 竖直方向上，内容的总高度
     *
     * @param state 当前内容的状态
     * @return 竖直方向上，内容的总高度
     */
    @Override
    public final int computeVerticalScrollRange(@NonNull RecyclerView.State state) {
        // Offset, range and extent together size the scrollbars; totalHeight stays 0 until
        // layoutTask has run.
        return totalHeight;
    }

    /**
     * 竖直方向上，内容的视觉高度
     *
     * @param state 当前内容的状态
     * @return 竖直方向上，内容的视觉高度
     */
    @Override
    public final int computeVerticalScrollExtent(@NonNull RecyclerView.State state) {
        return availableHeight();
    }


    /**
     * 水平方向上，已经滑动的距离
     *
     * @param state 当前内容的状态
     * @return 水平方向上，已经滑动的距离
     */
    @Override
    public final int computeHorizontalScrollOffset(@NonNull RecyclerView.State state) {
        return scrollX;
    }

    /**
     * 水平方向上，内容的总宽度
     *
     * @param state 当前内容的状态
     * @return 水平方向上，内容的总宽度
     */
    @Override
    public final int computeHorizontalScrollRange(@NonNull RecyclerView.State state) {
        // totalWidth stays 0 until layoutTask has run.
        return totalWidth;
    }

    /**
     * 水平方向上，内容的视觉宽度
     *
     * @param state 当前内容的状态
     * @return 水平方向上，内容的视觉宽度
     */
    @Override
    public final int computeHorizontalScrollExtent(@NonNull RecyclerView.State state) {
        return availableWidth();
    }

    /**
     * 判断item布局模式。要求item根布局要么宽都一样，要么高都一样。
     */
    private void checkItemLayoutMode(int formWidth, int formHeight) {
        // Compares against one cached cell, whichever the HashMap yields first. layoutMode starts
        // at 0; a differing width selects mode 1 and a differing height mode 2, and a difference in
        // the other dimension afterwards throws. The exception is caught in layoutTask, which then
        // abandons the pass.
        if (cellSizes.size() > 0) {
            int oldFormWidth = 0, oldFormHeight = 0;
            Iterator<CellSize> cellSizeIterator = cellSizes.values().iterator();
            if (cellSizeIterator.hasNext()) {
                CellSize cellSize = cellSizeIterator.next();
                oldFormWidth = cellSize.width;
                oldFormHeight = cellSize.height;
            }
            if (oldFormWidth != formWidth) {
                if (layoutMode == 2) {
                    throw new RuntimeException("多类型表格item的根布局要么宽都要一样，要么高都要一样，不能同时存在宽高都跟其他item不同的布局。");
                } else {
                    layoutMode = 1;
                }
            }
            if (oldFormHeight != formHeight) {
                if (layoutMode == 1) {
                    throw new RuntimeException("多类型表格item的根布局要么宽都要一样，要么高都要一样，不能同时存在宽高都跟其他item不同的布局。");
                } else {
                    layoutMode = 2;
                }
            }
        }
    }

    /**
     * 计算item位置
     */
    private Rect computeItemRect(int i, int j, int formWidth, int formHeight) {
        // The origin-anchored default is used only for the first item. A new row starts at left 0
        // below the previous rect; a new column in the same row starts at the previous rect's
        // right edge on the same top.
        int left = 0, top = 0, right = formWidth, bottom = formHeight;
        if (itemRects.size() > 0) {
            Rect prevRect = itemRects.get(itemRects.size() - 1);  // 跟前一个item比较尺寸
            if (lastRow != i) {
                lastRow = i; // 换行
                lastColumn = j;
                top = prevRect.bottom;
                bottom += top;
            } else if (lastColumn != j) {  // 同一行的新列
                lastRow = i;
                lastColumn = j; // 换列
                left = prevRect.right;
                right += left;
                top = prevRect.top;
                bottom += top;
                // Example with 3 columns: cells (2,0) and (2,1) span top 200 to bottom 250, and
                // adding (2,2) with height 80 gives bottom 280. The loop then runs from 8 / 3 * 3
                // = 6 to 7 and raises both earlier rects of row 2 to 280. This relies on itemRects
                // holding one rect per position in row-major order.
                if (bottom > prevRect.bottom) {  // 顺序：2-1，2-2，2-3。加入2-3时，2-3高大，改变2-1到2-3的高度。
                    prevRect.bottom = bottom;  // 调整前item的尺寸。
                    for (int i5 = itemRects.size() / columns * columns; i5 < itemRects.size(); i5++) {
                        itemRects.get(i5).bottom = bottom;
                    }
                } else if (bottom < prevRect.bottom) {  // 新item较矮时，沿用前一个item的高度
                    bottom = prevRect.bottom;
                }
            }
        }
        return new Rect(left, top, right, bottom);
    }

    /**
     * Runs when the handler delivers the posted task. Any exception, including the mixed-size
     * error from checkItemLayoutMode, is printed and ends the pass early, leaving the lists partly
     * filled.
     */
    private Runnable layoutTask = new Runnable() {
        @Override
        public void run() {
            try {
                // This local shadows the field. It holds the previous iteration's row for height
                // equalisation and is kept apart from computeItemRect's bookkeeping.
                int lastRow = 0;
                // 计算item尺寸
                for (int i = 0; i < getItemCount(); i++) {

                    int row = i / columns;  // 正计算的行列
                    int column = i % columns;

                    // A view is obtained for every position, but measuring happens only for keys
                    // missing from cellSizes.
                    View itemView = recycler.getViewForPosition(i);  // 先测量所有item尺寸，方便一次性准备好itemRects。
                    int formWidth, formHeight;
                    String sizeKey = row + "," + column;
                    // Sizes cached by an earlier pass with the same column count skip measurement,
                    // so later passes reuse them.
                    if (cellSizes.containsKey(sizeKey)) {
                        formWidth = cellSizes.get(sizeKey).width;
                        formHeight = cellSizes.get(sizeKey).height;
                    } else {
                        measureChildWithMargins(itemView, 0, 0);
                        formWidth = getDecoratedMeasuredWidth(itemView);
                        formHeight = getDecoratedMeasuredHeight(itemView);
                        // The mode check runs before this cell is stored, so it compares the new
                        // size with an older cached cell.
                        checkItemLayoutMode(formWidth, formHeight);
                        cellSizes.put(sizeKey, new CellSize(formWidth, formHeight));
                    }
                    Rect itemRect = computeItemRect(row, column, formWidth, formHeight);
                    itemRects.add(itemRect);
                    itemAttached.add(false);

                    // Equalises heights within a row in cellSizes. A taller cell raises every
                    // earlier cell of its row; a shorter one is raised to its left neighbour's
                    // height. Example: row 1 heights 40 then 60 set cell (1,0) to 60, and a
                    // following 50 is stored as 60. These cached values affect later passes; the
                    // rects of this pass are equalised in computeItemRect.
                    if (lastRow == row) {  // 仍在同一行
                        // 检查同行的其他列格子高度是否要调整
                        CellSize prevColumnSize = cellSizes.get(lastRow + "," + (column - 1));
                        if (prevColumnSize != null) {  // 如果存在前一个格子的量
                            if (formHeight > prevColumnSize.height) {  // 如果新尺寸高更大，则调整之前的尺寸
                                for (int k = row * columns; k < i; k ++) {  // 调整同行之前的item
                                    cellSizes.get(row + "," + (k % columns)).height = formHeight;
                                }
                            } else if (formHeight < prevColumnSize.height) {  // 如果新尺寸高更小，则调整现在的尺寸
                                cellSizes.get(sizeKey).height = prevColumnSize.height;
                            }
                        }
                    } else {
                        // The first cell of a new row has no left neighbour to compare, so only
                        // the tracker moves.
                        lastRow = row;
                    }
                }

                if (layoutListener != null) {
                    layoutListener.onLayoutComplete();
                }

                // 计算可滚范围
                Rect lastRect = itemRects.get(itemRects.size() - 1);
                // The content size is taken from the last item's rect: its right edge becomes the
                // total width and its bottom edge the total height.
                totalWidth = lastRect.right;
                totalHeight = lastRect.bottom;
                // Bit 2 or bit 4 of fitFlags jumps to the right or bottom end, but only while the
                // saved maximum is 0. A nonzero maximum skips the jump later, and setColumnCount
                // reuses it as the starting offset.
                if ((fitFlags & 2) > 0 && maxScrollX == 0) {
                    maxScrollX = totalWidth - availableWidth();
                    scrollX = maxScrollX;
                }
                if ((fitFlags & 4) > 0 && maxScrollY == 0) {
                    maxScrollY = totalHeight - availableHeight();
                    scrollY = maxScrollY;
                }

                // 在可见范围的item加载可见视图
                int firstVisibleRow = 0, firstVisibleColumn = 0;
                // Finds the row and column of the first position whose rect meets the viewport; if
                // none does, both stay 0.
                for (int i = 0; i < getItemCount(); i ++) {
                    int row = i / columns;
                    int column = i % columns;
                    Rect itemRect = itemRects.get(i);
                    if (Rect.intersects(visibleRect(), itemRect)) {
                        firstVisibleRow = row;
                        firstVisibleColumn = column;
                        break;
                    }
                }
                // The smallest cached width and height bound how many cells can fit on screen.
                int minFormWidth = 0, minFormHeight = 0;
                for (CellSize cs : cellSizes.values()) {
                    if (minFormWidth == 0) {
                        minFormWidth = cs.width;
                        minFormHeight = cs.height;
                    } else {
                        if (cs.width < minFormWidth) {
                            minFormWidth = cs.width;
                        }
                        if (cs.height < minFormHeight) {
                            minFormHeight = cs.height;
                        }
                    }
                }
                // One extra row and column cover partial cells at the edges. Example:
                // availableHeight 1000 and smallest height 300 give ceil(3.33) + 1 = 5 rows to
                // try.
                int visibleRows = (int) Math.ceil(availableHeight() * 1f / minFormHeight) + 1;
                int visibleColumns = (int) Math.ceil(availableWidth() * 1f / minFormWidth) + 1;
                for (int i = firstVisibleRow; i < firstVisibleRow + visibleRows; i++) {
                    // Columns stop at the column count. Rows continue until a position past the
                    // last item is reached, which sends the completion message and ends the pass.
                    for (int j = firstVisibleColumn; j < firstVisibleColumn + visibleColumns && j < columns; j++) {
                        int k = i * columns + j;
                        if (k >= itemRects.size()) {
                            Message msg = handler.obtainMessage(100);
                            handler.handleMessage(msg);
                            return;
                        }
                        Rect itemRect = itemRects.get(k);
                        if (Rect.intersects(visibleRect(), itemRect)) {
                            // Each visible cell gets a view stretched to its row height and placed
                            // at its rect minus the scroll offsets.
                            View itemView = recycler.getViewForPosition(k);
                            itemView.setMinimumHeight(itemRect.height());
                            addView(itemView);
                            measureChildWithMargins(itemView, 0, 0);
                            layoutDecorated(itemView, itemRect.left - scrollX, itemRect.top - scrollY, itemRect.right - scrollX, itemRect.bottom - scrollY);
                        }
                    }
                }

                // Message 100 is handled synchronously through handleMessage, as in the empty-list
                // path.
                Message msg = handler.obtainMessage(100);
                handler.handleMessage(msg);
            } catch (Exception e0) {
                // The exception is printed and not rethrown, so layout simply stops at the failing
                // step.
                e0.printStackTrace();
            }
        }
    };

    /**
     * The no-argument Handler binds to the looper of the thread that constructs this manager, and
     * layoutTask is posted there.
     */
    private Handler handler = new Handler();

    /**
     * Callback for the moment every item rect has been computed.
     */
    public interface LayoutListener {
        void onLayoutComplete();
    }
}
