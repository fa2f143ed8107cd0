/*
 * Seek bar listener that writes each new progress into the selected adjustment and sends
 * changedItems to onPreview. It looks for the selected index in changedItems first and, on a miss,
 * adds that entry from items, so repeated moves of one item keep a single entry. It then updates
 * the visible row's text and icon directly instead of rebinding it.
 */
package com.obvetro.widget;

import android.view.View;
import android.widget.SeekBar;

import com.lz.qscanner.model.AdjustItem;

public final class AdjustSeekListener implements SeekBar.OnSeekBarChangeListener {
    final AdjustPopup adjustPopup;
    final AdjustPopup.AdjustListener adjustListener;

    public AdjustSeekListener(AdjustPopup adjustPopup, AdjustPopup.AdjustListener adjustListener) {
        this.adjustPopup = adjustPopup;
        this.adjustListener = adjustListener;
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        AdjustItem adjustItem = null;
        for (AdjustItem changed : adjustPopup.changedItems) {
            // Compares item index fields with selectedIndex, an adapter position, so this lookup
            // relies on each item's index being equal to its position in items.
            if (adjustPopup.selectedIndex == changed.index) {
                adjustItem = changed;
                break;
            }
        }
        if (adjustItem == null) {
            adjustItem = (AdjustItem) adjustPopup.items.get(adjustPopup.selectedIndex);
            adjustPopup.changedItems.add(adjustItem);
        }
        adjustItem.value = progress;
        adjustListener.onPreview(adjustPopup.changedItems);
        // Returns null when the row is not laid out, for example when scrolled away; that row then
        // shows the new value on its next bind.
        AdjustPopup.AdjustAdapter.AdjustViewHolder holder = (AdjustPopup.AdjustAdapter.AdjustViewHolder) adjustPopup.recyclerView.findViewHolderForAdapterPosition(adjustPopup.selectedIndex);
        if (holder != null) {
            holder.valueText.setText(String.valueOf(progress));
            holder.valueText.setVisibility(View.VISIBLE);
            holder.icon.setVisibility(View.GONE);
        }
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }
}
