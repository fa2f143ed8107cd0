/*
 * Shows a themed dialog listing menu entries given as string resource ids, plus a cancel row
 * tinted with the theme colour. Each resource id also serves as that entry's type code: the
 * adapter uses it as the row text, and the click handler passes the same int to ItemClickListener.
 * With autoDismiss set, the dialog closes before the listener runs; without it, the dialog stays
 * open for further picks.
 */
package com.obvetro.widget;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obvetro.util.DeviceUtils;
import com.obvetro.util.ImageUtils;
import com.obvetro.util.ThemeColors;
import com.obvetro.util.ViewUtil;
import com.lz.qscanner.R;

import java.util.List;

public final class MiddleMenuDialog {
    private Dialog dialog;
    /**
     * Read on each click, so it can be set after construction; without a listener, a click only
     * dismisses, and only when autoDismiss is set.
     */
    public ItemClickListener itemClickListener;

    public interface ItemClickListener {
        void onItemSelected(int type);
    }

    final class MenuViewHolder {
        TextView textView;
        LinearLayout container;

        private MenuViewHolder() {
        }
    }

    /**
     * Renders one row per resource id and reuses recycled rows through the holder stored in the
     * view tag.
     */
    final class MenuAdapter extends BaseAdapter {
        private List<Integer> items;
        private Activity activity;

        private MenuAdapter(List<Integer> items, Activity activity) {
            this.items = items;
            this.activity = activity;
        }

        public int getCount() {
            return this.items.size();
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        public View getView(int index, View view, ViewGroup parent) {
            MenuViewHolder viewHolder;
            if (view == null) {
                viewHolder = new MenuViewHolder();
                view = View.inflate(this.activity, R.layout.listview_middle_menu, null);
                viewHolder.textView = (TextView) view.findViewById(R.id.tv_menu);
                viewHolder.container = (LinearLayout) view.findViewById(R.id.ll_parent);
                view.setTag(viewHolder);

            } else {
                viewHolder = (MenuViewHolder) view.getTag();
            }

            StateListDrawable lld = ImageUtils.createRoundedSelector(0xffffff, 0x11000000,
                    null, android.R.attr.state_pressed);

            int item = ((Integer) this.items.get(index)).intValue();
            // setText(int) treats the value as a string resource id, so each item must name an
            // existing string resource or the lookup throws.
            viewHolder.textView.setText(item);
            ViewUtil.setBackground(viewHolder.textView, lld);

            boolean isHigDensity = DeviceUtils.isHighDensity();
            // 14sp on high-density screens, 16sp otherwise.
            viewHolder.textView.setTextSize(isHigDensity ? 14 : 16);
            return view;
        }
    }

    /**
     * The same items list feeds both the adapter and the click handler, so position n is both the
     * row shown and the type reported.
     */
    public MiddleMenuDialog(final List<Integer> items, Activity activity, final boolean autoDismiss) {
        this.dialog = new Dialog(activity, R.style.MyDialog);
        this.dialog.setCanceledOnTouchOutside(true);
        this.dialog.setCancelable(true);
        int textColor = ThemeColors.getThemeColor();
        Window window = this.dialog.getWindow();
        window.setContentView(R.layout.dialog_middle_menu);
        window.setWindowAnimations(R.style.DialogWindowAnim);

        LinearLayout parent = (LinearLayout) window.findViewById(R.id.ll_parent);
        float radius = DeviceUtils.dpToPx(5);
        ViewUtil.setBackground(parent, ImageUtils.createRoundedRectDrawable(Color.WHITE, radius));

        ListView lvMenu = (ListView) window.findViewById(R.id.lv_menu);
        lvMenu.setAdapter(new MenuAdapter(items, activity));
        lvMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long arg3) {
                // The order is dismiss, then notify; without autoDismiss, the menu is still open
                // when the callback runs.
                if (autoDismiss) {
                    MiddleMenuDialog.this.dismiss();
                }
                if (MiddleMenuDialog.this.itemClickListener != null) {
                    // The reported type is the int at the clicked position; for example, tapping
                    // the second of two rows reports items.get(1).
                    int type = ((Integer) items.get(position)).intValue();
                    MiddleMenuDialog.this.itemClickListener.onItemSelected(type);
                }
            }
        });
        TextView cancel = (TextView) window.findViewById(R.id.tv_cancel);
        StateListDrawable lld = ImageUtils.createRoundedSelector(0xffffff,
                0x11000000, null, android.R.attr.state_pressed);
        ViewUtil.setBackground(cancel, lld);
        // Cancel closes the menu without notifying itemClickListener.
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MiddleMenuDialog.this.dismiss();
            }
        });
        // Only the cancel row takes the theme colour, read once at construction; item rows keep
        // the layout's text colour.
        cancel.setTextColor(textColor);
        boolean isHigDensity = DeviceUtils.isHighDensity();
        cancel.setTextSize(isHigDensity ? 14 : 16);
    }

    public void show() {
        try {
            if (this.dialog != null) {
                this.dialog.show();
            }
        } catch (Exception e) {
            // Exceptions from show are printed and dropped instead of reaching the caller.
            e.printStackTrace();
        }
    }

    public void dismiss() {
        try {
            if (this.dialog != null) {
                this.dialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
