/*
 * Builds a cancelable dialog that lists three IdPhotoSize entries, created from indices 0 to 2, in
 * a three-column RecyclerView grid, and reports the tapped entry to onSelectListener before
 * dismissing itself. The constructor sets the window width to the screen width minus 40 dp, then
 * creates the spacing decoration, the layout manager and the adapter. SizeAdapter reads
 * layoutParams.width and the decoration's spacings to size each cell, while the decoration calls
 * the adapter, so both must exist before the first layout pass. items is the shared list that the
 * adapter binds from and the click handler indexes into.
 */
package com.obvetro.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obvetro.util.DeviceUtils;
import com.obvetro.util.ImageUtils;
import com.obvetro.util.ViewUtil;
import com.lz.qscanner.R;
import com.lz.qscanner.model.IdPhotoSize;

import java.util.ArrayList;
import java.util.List;

public final class SelectSizeDialog {
    public Dialog dialog;
    /**
     * Optional; when null, a tap still dismisses the dialog but reports nothing.
     */
    public OnSizeSelectedListener onSelectListener;
    private Integer[] menuLabelIds = new Integer[]{
        Integer.valueOf(R.string.selectsize_menu_one), 
        Integer.valueOf(R.string.selectsize_menu_two),
        Integer.valueOf(R.string.selectsize_menu_idphoto)};
    SizeAdapter adapter;
    /**
     * Window attributes captured in the constructor; SizeAdapter derives the cell width from their
     * width, so that width must be set before any views are created.
     */
    final WindowManager.LayoutParams layoutParams;
    /**
     * Filled with three entries in the constructor; adapter position n maps to items.get(n).
     */
    List<IdPhotoSize> items;
    GridSpacingDecoration spacingDecoration;
    private RecyclerView recyclerView;

    public interface OnSizeSelectedListener {
        void onSizeSelected(IdPhotoSize idPhotoSize);
    }

    // Offsets are split so that all three columns end up the same width.
    public final class GridSpacingDecoration extends RecyclerView.ItemDecoration {
        /**
         * Outer margin to the left of column 0 and to the right of column 2; the adapter also
         * subtracts it twice from the window width when sizing cells.
         */
        int horizontalSpacing = DeviceUtils.dpToPx(5.0f);
        private int sideOffset;
        private int centerOffset;
        /**
         * Gap between rows; at 0 dp every top and bottom inset below works out to 0.
         */
        int verticalSpacing = DeviceUtils.dpToPx(0.0f);

        public GridSpacingDecoration() {
            // Example with horizontalSpacing 15 px and verticalSpacing 0: sideOffset = (0 - 15) /
            // 3 = -5 and centerOffset = 15 / 3 = 5. Column 0 then takes 15 + (-5) = 10 px, column
            // 1 takes 5 + 5 = 10 px, and column 2 takes -5 + 15 = 10 px.
            this.sideOffset = (int) ((((float) (this.verticalSpacing * 2)) - ((float) this.horizontalSpacing)) / 3.0f);
            this.centerOffset = (int) (((float) (this.horizontalSpacing + this.verticalSpacing)) / 3.0f);
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            int nowPosition = parent.getChildAdapterPosition(view);
            int remainder;
            int itemCountRemainder;
            boolean bIsLast;
            boolean bIsTop;
            int nColumnCount;
            int currentColumn;
            int itemCount;
            adapter.getItemViewType(nowPosition);
            // Assumes a GridLayoutManager; with any other layout manager this cast throws.
            nColumnCount = ((GridLayoutManager) parent.getLayoutManager()).getSpanCount();
            currentColumn = parent.getChildAdapterPosition(view);
            itemCount = parent.getAdapter().getItemCount();
            // bIsLast marks the final row. With an exact multiple of the column count, that row is
            // the last nColumnCount positions; otherwise it is every position at or after
            // remainder * nColumnCount. For 3 items in 3 columns, itemCount - position is 3, 2 and
            // 1, so all three items are last.
            itemCountRemainder = itemCount % nColumnCount;
            remainder = itemCount / nColumnCount;
            if (itemCountRemainder == 0 && itemCount - currentColumn <= nColumnCount || 
            		(itemCountRemainder != 0 && currentColumn >= (remainder * nColumnCount))) {
                bIsLast = true;
            } else {
                bIsLast = false;
            }
            // Positions 0 to nColumnCount - 1 form the top row, which gets no top inset.
            if (currentColumn < nColumnCount) {
                bIsTop = true;
            } else {
                bIsTop = false;
            }
            // Only columns 0, 1 and 2 are assigned offsets; with more than three spans, items in
            // later columns get no outRect.set call here.
            remainder = currentColumn % nColumnCount;
            if (remainder == 0) {
                outRect.set(this.horizontalSpacing, bIsTop ? 0 : this.verticalSpacing, this.sideOffset, bIsLast ? this.verticalSpacing : 0);
            } else if (remainder == 1) {
                outRect.set(this.centerOffset, bIsTop ? 0 : this.verticalSpacing, this.centerOffset, bIsLast ? this.verticalSpacing : 0);
            } else if (remainder ==2) {
                outRect.set(this.sideOffset, bIsTop ? 0 : this.verticalSpacing, this.horizontalSpacing, bIsLast ? this.verticalSpacing : 0);
            }
        }
    }

    final class SizeAdapter extends RecyclerView.Adapter {
    	private int screenWidth = DeviceUtils.getScreenWidth();

        public SizeAdapter(){
        }	  
          
        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup p, int viewType) {
            View view = LayoutInflater.from(p.getContext()).inflate(R.layout.recycler_selectsize, p, false);
            SizeViewHolder vh = new SizeViewHolder(view);
            // Splits the window width, minus both outer margins and twice verticalSpacing, into
            // three. For example, a width of 1000 px with horizontalSpacing 15 px and
            // verticalSpacing 0 gives (1000 - 30) / 3 = 323 px per cell.
            int itemWidth = (int) ((((float) ((layoutParams.width - (spacingDecoration.horizontalSpacing * 2)) - (spacingDecoration.verticalSpacing * 2))) / 3.0f));
            vh.itemView.getLayoutParams().width = itemWidth;
            boolean isHighDensity = DeviceUtils.isHighDensity();
            vh.nameText.setTextSize(isHighDensity ? 12.0f : 13.0f);
            vh.valueText.setTextSize(isHighDensity ? 10.0f : 11.0f);
            return vh;
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            SizeViewHolder vh = (SizeViewHolder) holder;
            IdPhotoSize item = SelectSizeDialog.this.items.get(position);
            vh.icon.setImageDrawable(ViewUtil.getDrawable(item.iconRes));
            vh.nameText.setText(item.titleRes);
            vh.valueText.setText(item.sizeLabel);
            // A new listener is set on every bind because the holder may be reused for another
            // position.
            vh.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    // Reads the clicked view's current adapter position instead of capturing
                    // position, so the handler follows whatever item the view now shows.
                    int selectedIndex = recyclerView.getChildAdapterPosition(v);
                    if (onSelectListener != null) {
                        onSelectListener.onSizeSelected(items.get(selectedIndex));
                    }
                    try {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        @Override
        public final int getItemCount() {
            return SelectSizeDialog.this.items.size();
    	}

    	final class SizeViewHolder extends RecyclerView.ViewHolder {
            private TextView nameText;
            private ImageView icon;
            private TextView valueText;

            private SizeViewHolder(View v) {
                super(v);
                icon = (ImageView) v.findViewById(R.id.iv_pic);
                nameText = (TextView) v.findViewById(R.id.tv_name);
                valueText = (TextView) v.findViewById(R.id.tv_value);
            }       
        }
    }

	public SelectSizeDialog(Context context) {
		this.dialog = new Dialog(context, R.style.MyDialog);
        this.dialog.setCanceledOnTouchOutside(true);
        this.dialog.setCancelable(true);
        Window dialogWindow = this.dialog.getWindow();
        dialogWindow.setContentView(R.layout.dialog_select_size);
        dialogWindow.setWindowAnimations(R.style.DialogWindowAnim);
        this.layoutParams = dialogWindow.getAttributes();
        this.layoutParams.width = DeviceUtils.getScreenWidth() - DeviceUtils.dpToPx(40.0f);
        dialogWindow.setAttributes(this.layoutParams);
        dialogWindow.addFlags(524288);
        LinearLayout rlParent = (LinearLayout) dialogWindow.findViewById(R.id.ll_parent);
        ViewUtil.setBackground(rlParent, ImageUtils.createRoundedRectDrawable(Color.WHITE, (float) DeviceUtils.dpToPx(5.0f)));
        TextView titleText = (TextView) dialogWindow.findViewById(R.id.tv_title);
        
        // Three entries, one per grid column, built from indices 0, 1 and 2; each entry supplies
        // the icon, title and size label that onBindViewHolder shows.
        items = new ArrayList<IdPhotoSize>();
        IdPhotoSize item = new IdPhotoSize(0);
        items.add(item);
        item = new IdPhotoSize(1);
        items.add(item);
        item = new IdPhotoSize(2);
        items.add(item);
        
        this.recyclerView = (RecyclerView) dialogWindow.findViewById(R.id.rcv);
        // The decoration is created before the adapter, and both exist before setAdapter, because
        // onCreateViewHolder reads spacingDecoration and getItemOffsets reads adapter during
        // layout.
        this.spacingDecoration = new GridSpacingDecoration();
        this.recyclerView.addItemDecoration(this.spacingDecoration);
        this.recyclerView.setHasFixedSize(true);
        this.recyclerView.setLayoutManager(new GridLayoutManager(context, 3));
        this.adapter = new SizeAdapter();
        this.recyclerView.setAdapter(this.adapter);        
        
        boolean isHighDensity = DeviceUtils.isHighDensity();
        titleText.setTextSize(isHighDensity ? 14.0f : 15.0f);
    }    
}
