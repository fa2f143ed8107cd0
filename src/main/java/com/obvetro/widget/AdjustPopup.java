/*
 * Drives an adjustment popup in which a RecyclerView lists AdjustItems and a SeekBar edits the
 * value of the one chosen by selectedIndex. The adapter binds each row, marks the selected one and
 * moves the seek bar to its value; tapping a row moves the selection and rebinds both rows.
 * AdjustSeekListener writes seek values into changedItems and sends them to onPreview, and
 * AdjustOkListener sends the same list to onApply. getAdjustValue reads one adjustment's stored
 * value out of a ScanProcess.
 */
package com.obvetro.widget;

import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obvetro.util.DeviceUtils;
import com.obvetro.util.ImageUtils;
import com.obvetro.util.ViewUtil;
import com.lz.qscanner.R;
import com.lz.qscanner.model.AdjustItem;
import com.lz.qscanner.model.ScanProcess;

import java.util.ArrayList;
import java.util.List;

public final class AdjustPopup extends PopupWindow {
    public AdjustListener listener;
    public RecyclerView recyclerView;
    /**
     * Must be assigned before the adapter binds the selected row, since binding calls setProgress
     * on it.
     */
    public SeekBar seekBar;
    public AdjustAdapter adapter;
    public List<AdjustItem> items = new ArrayList<>();
    /**
     * Holds the same AdjustItem objects as items, added by AdjustSeekListener the first time each
     * one moves, so a value change shows in both lists.
     */
    public List<AdjustItem> changedItems = new ArrayList<>();
    /**
     * Adapter position of the selected row, starting at the first; AdjustSeekListener calls
     * items.get with it, so items must not be empty when the seek bar moves.
     */
    int selectedIndex = 0;

    /**
     * onBindViewHolder casts each holder to AdjustViewHolder, the type onCreateViewHolder returns.
     */
    public final class AdjustAdapter extends RecyclerView.Adapter {
        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
            AdjustViewHolder holder = (AdjustViewHolder) viewHolder;
            AdjustItem adjustItem = (AdjustItem) AdjustPopup.this.items.get(i);
            // The icon and name change color through the setSelected calls below.
            StateListDrawable createDualBitmapSelector = ImageUtils.createDualBitmapSelector(-7171438, -16185079, adjustItem.iconRes, adjustItem.iconRes, android.R.attr.state_selected);
            holder.icon.setImageDrawable(createDualBitmapSelector);
            holder.icon.setSelected(AdjustPopup.this.selectedIndex == i);
            // The selected row hides its icon and shows the background view and value text
            // instead, the same switch AdjustSeekListener makes with named constants; other rows
            // show only icon and name.
            holder.icon.setVisibility(AdjustPopup.this.selectedIndex == i ? 8 : 0);
            holder.background.setVisibility(AdjustPopup.this.selectedIndex == i ? 0 : 8);
            holder.valueText.setVisibility(AdjustPopup.this.selectedIndex == i ? 0 : 8);
            // The float value is truncated, so 37.8 is shown and sent to the seek bar as 37.
            int value = (int) adjustItem.value;
            holder.valueText.setText(String.valueOf(value));
            holder.nameText.setText(adjustItem.label);
            holder.nameText.setSelected(AdjustPopup.this.selectedIndex == i);
            if (AdjustPopup.this.selectedIndex == i) {
                // If the progress changes, the seek bar's listener runs with fromUser false;
                // AdjustSeekListener does not check that flag, so it records this item in
                // changedItems and calls onPreview.
                AdjustPopup.this.seekBar.setProgress(value);
            }
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    // Saved before selectedIndex is overwritten, so both the old and new positions
                    // reach adapter.notifyItemChanged. A negative position leaves the selection as it was.
                    int previous = AdjustPopup.this.selectedIndex;
                    RecyclerView recyclerView = AdjustPopup.this.recyclerView;
                    int position = recyclerView.getChildAdapterPosition(view);
                    if (position >= 0) {
                        AdjustPopup.this.selectedIndex = position;
                        AdjustPopup.this.adapter.notifyItemChanged(AdjustPopup.this.selectedIndex);
                        AdjustPopup.this.adapter.notifyItemChanged(previous);
                    }
                }
            });
        }

        @Override
        public final int getItemCount() {
            return AdjustPopup.this.items.size();
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            // Colors that do not depend on the item are set once per holder here; per-item state
            // waits for onBindViewHolder.
            View inflate = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.recycler_adjustpopup, viewGroup, false);
            AdjustViewHolder holder = new AdjustViewHolder(inflate);
            GradientDrawable createCircleDrawable = ImageUtils.createCircleDrawable(-1);
            ViewUtil.setBackground(holder.background, createCircleDrawable);
            ColorStateList createColorStateList = ImageUtils.createColorStateList(-7171438, -1, android.R.attr.state_selected);
            holder.nameText.setTextColor(createColorStateList);
            return holder;
        }

        final class AdjustViewHolder extends RecyclerView.ViewHolder {
            ImageView icon;
            private TextView nameText;
            TextView valueText;
            private View background;

            private AdjustViewHolder(View view) {
                super(view);
                icon = (ImageView) view.findViewById(R.id.iv);
                nameText = (TextView) view.findViewById(R.id.tv_name);
                valueText = (TextView) view.findViewById(R.id.tv_value);
                background = view.findViewById(R.id.v_bg);
            }
        }
    }

    /**
     * onPreview receives changedItems on each seek bar change; onApply receives the same list when
     * OK is tapped.
     */
    public interface AdjustListener {
        void onPreview(List<AdjustItem> adjustItemList);

        void onApply(List<AdjustItem> adjustItemList);
    }

    public final class SpaceDecoration extends RecyclerView.ItemDecoration {
        @Override
        public final void getItemOffsets(Rect rect, View view, RecyclerView recyclerView, RecyclerView.State state) {
            // Every item gets 5 dp on all four sides, so neighbouring items sit 10 dp apart.
            int spacing = DeviceUtils.dpToPx(5.0f);
            rect.set(spacing, spacing, spacing, spacing);
        }
    }

    // Falls back to 50 when the process holds no value for this adjustment.
    public static float getAdjustValue(ScanProcess scanProcess, int i) {
        // A null adjusts list and an empty one both end at the fallback.
        if (scanProcess.adjusts != null) {
            for (int i2 = 0; i2 < scanProcess.adjusts.size(); i2++) {
                AdjustItem adjustItem = (AdjustItem) scanProcess.adjusts.get(i2);
                // Matches the item's index field, not its list position; the first match wins.
                if (i == adjustItem.index) {
                    return adjustItem.value;
                }
            }
        }
        return 50.0f;
    }
}
