/*
 * Builds a picker that shows nine recognition categories, starting with ALL, as a three-column
 * grid of icon-and-label tiles inside a rounded white dialog, and hands the tapped category to a
 * listener. The constructor sets the window size and style, fills a fixed item list, and attaches
 * a spacing decoration, a three-span grid layout manager and the adapter to one RecyclerView. The
 * adapter reads the decoration's edgeOffset and spacing to compute tile width, so those fields
 * link the two classes. A tap calls the listener, if set, and then dismisses the dialog.
 */
package com.obvetro.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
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
import com.lz.qscanner.model.RecognizeItem;

import java.util.ArrayList;
import java.util.List;

final public class RecognizeTypeDialog {
  /**
   * Created in the constructor and exposed publicly; the tile click handler dismisses it after a
   * selection.
   */
  public Dialog dialog;
  /**
   * Looked up on each tile click, so it may be assigned after construction; when null, a tap just
   * closes the dialog.
   */
  public RecognizeTypeListener listener;

  public RecognizeTypeDialog(Context context) {
    dialog = new Dialog(context, R.style.MyDialog);
    // Tapping outside or pressing back closes the dialog without calling the listener.
    dialog.setCanceledOnTouchOutside(true);
    dialog.setCancelable(true);

    Window window = dialog.getWindow();
    window.setContentView(R.layout.dialog_select_recognizetype);
    window.setWindowAnimations(R.style.DialogWindowAnim);
    WindowManager.LayoutParams lp = window.getAttributes();
    // The window is 40dp narrower than the screen; the adapter subtracts the same 40dp for tile
    // width, so the two must stay equal.
    lp.width = DeviceUtils.getScreenWidth() - DeviceUtils.dpToPx(40);
    window.setAttributes(lp);
    // Lets the dialog window appear above the lock screen.
    window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

    LinearLayout parent = (LinearLayout) window.findViewById(R.id.ll_parent);
    Drawable bg = ImageUtils.createRoundedRectDrawable(Color.WHITE, DeviceUtils.dpToPx(5));
    ViewUtil.setBackground(parent, bg);

    TextView titleTextView = (TextView) window.findViewById(R.id.tv_title);

    // List order is display order, filled row by row: nine items in three columns give three full
    // rows, ALL at top left.
    List<RecognizeItem> items = new ArrayList<>();
    items.add(new RecognizeItem(RecognizeItem.RecognizeType.ALL));
    items.add(new RecognizeItem(RecognizeItem.RecognizeType.Animal));
    items.add(new RecognizeItem(RecognizeItem.RecognizeType.Plant));
    items.add(new RecognizeItem(RecognizeItem.RecognizeType.Brand));
    items.add(new RecognizeItem(RecognizeItem.RecognizeType.Fruit));
    items.add(new RecognizeItem(RecognizeItem.RecognizeType.Food));
    items.add(new RecognizeItem(RecognizeItem.RecognizeType.Wine));
    items.add(new RecognizeItem(RecognizeItem.RecognizeType.Coin));
    items.add(new RecognizeItem(RecognizeItem.RecognizeType.Architecture));


    // divider line fading out towards both ends
    View divider = (View)window.findViewById(R.id.v_divider);
    int lineColor = 0x44000000;
    // Six evenly spaced stops: transparent, faint, two stops of the line color in the middle, then
    // mirrored back.
    int[] dividerColors = {0x00000000, 0x11000000, lineColor, lineColor, 0x11000000, 0x00000000};
    GradientDrawable dividerDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, dividerColors);
    dividerDrawable.setShape(GradientDrawable.RECTANGLE);
    ViewUtil.setBackground(divider, dividerDrawable);

    RecyclerView recyclerView = (RecyclerView) window.findViewById(R.id.rcv);
    GridSpacingDecoration decoration = new GridSpacingDecoration(recyclerView);
    recyclerView.addItemDecoration(decoration);
    recyclerView.setHasFixedSize(true);
    // Span count 3 must match colCount in onCreateViewHolder and the three remainder branches in
    // getItemOffsets.
    GridLayoutManager layoutManager = new GridLayoutManager(context, 3);
    recyclerView.setLayoutManager(layoutManager);
    RecognizeTypeAdapter adapter = new RecognizeTypeAdapter(items, decoration, recyclerView);
    recyclerView.setAdapter(adapter);

    // Title is 15sp, or 14sp on devices DeviceUtils reports as high density.
    float textSize = 15f;
    if (DeviceUtils.isHighDensity()) {
      textSize = 14f;
    }
    titleTextView.setTextSize(textSize);
  }

  /**
   * Puts half the spacing on each side of a tile, so neighbours are one full spacing apart, and a
   * 10dp gap above every row except the first; with nine items that is above rows two and three.
   */
  public final class GridSpacingDecoration extends RecyclerView.ItemDecoration {
    int edgeOffset;
    /**
     * If dpToPx scales by 3 this is 6px.
     */
    int spacing = DeviceUtils.dpToPx(2);
    public GridSpacingDecoration(RecyclerView recyclerView) {
      // Left padding plus half a spacing; with zero padding and 6px spacing this gives 3.
      edgeOffset = (int) (recyclerView.getPaddingLeft() + spacing / 2.0f);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
      GridLayoutManager layoutManager = (GridLayoutManager) parent.getLayoutManager();
      int spanCount = layoutManager.getSpanCount();
      // Can be RecyclerView.NO_POSITION (-1) while a view is removed; -1 % 3 is -1 in Java, so no
      // branch below runs and outRect keeps its incoming values.
      int childPosition = parent.getChildAdapterPosition(view);
      parent.getAdapter().getItemCount();

      int topOffset = DeviceUtils.dpToPx(10);
      // Positions 0 to 2 form the first row and get no top gap; position 4 (Fruit) gets 10dp.
      if (childPosition < spanCount) {
        topOffset = 0;
      }

      int bottomOffset = 0;

      // Half the spacing, truncated toward zero: 6px gives 3, 3px gives 1.
      int singleWidth = (int)(spacing / 2f);

      // Position 7 (Coin) has remainder 1 and takes the middle branch; only remainders 0 to 2 are
      // handled, so a span count above 3 would leave later columns without offsets.
      if (childPosition % spanCount == 0) { // left
        outRect.set(singleWidth, topOffset, singleWidth, bottomOffset);
      } else if (childPosition % spanCount == 1) { // center
        outRect.set(singleWidth, topOffset, singleWidth, bottomOffset);
      } else if (childPosition % spanCount == 2) { // right
        outRect.set(singleWidth, topOffset, singleWidth, bottomOffset);
      }
    }

  }

  final class RecognizeTypeAdapter extends RecyclerView.Adapter<RecognizeTypeAdapter.RecognizeViewHolder> {
    /**
     * Captured once at adapter creation; a later rotation or resize does not change it.
     */
    private int screenWidth = DeviceUtils.getScreenWidth();
    List<RecognizeItem> items;

    private GridSpacingDecoration decoration;
    private RecyclerView recyclerView;

    public RecognizeTypeAdapter(List<RecognizeItem> _items, GridSpacingDecoration decoration, RecyclerView recyclerView) {
      super();

      this.items = _items;
      this.decoration = decoration;
      this.recyclerView = recyclerView;
    }

    @Override
    public RecognizeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      View v = (View) LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_camera_idcard, parent, false);
      RecognizeViewHolder holder = new RecognizeViewHolder(v);

      // three columns share the dialog width
      int colCount = 3;
      // If dpToPx scales by 3 on a 1080px screen with zero padding: (1080 - 120 - 3*2 - 6*2) / 3 =
      // 314px per tile, with the int cast dropping any fraction.
      holder.itemView.getLayoutParams().width = (int) ((screenWidth - DeviceUtils.dpToPx(40) - decoration.edgeOffset * 2 - decoration.spacing * 2.0f) / colCount);

      // Tiles are white with 5dp rounded corners and turn light grey while pressed.
      StateListDrawable selector = ImageUtils.createRoundedSelector(Color.WHITE, 0xffeeeeee, new float[]{DeviceUtils.dpToPx(5)},
          android.R.attr.state_pressed);
      ViewUtil.setBackground(holder.itemView, selector);

      {
        float textSize = 12f;
        if (DeviceUtils.isHighDensity()) {
          textSize = 12f;
        }
        // Labels use 12sp on every density.
        holder.label.setTextSize(textSize);
      }

      return holder;
    }

    @Override
    public void onBindViewHolder(RecognizeViewHolder holder, int position) {
      RecognizeItem item = items.get(position);

      int iconRes = item.iconRes;
      // Icon and label are both replaced on every bind, so a recycled holder shows only the
      // current item.
      Drawable temp = ViewUtil.getDrawable(iconRes);
      holder.icon.setImageDrawable(temp);
      holder.label.setText(item.titleRes);

      holder.itemView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          // Taken at click time rather than from the bind argument, so it stays correct after
          // rebinding; NO_POSITION (-1) skips the listener.
          int position = recyclerView.getChildAdapterPosition(view);
          if (position >= 0) {
            if (listener != null) {
              final RecognizeItem item = items.get(position);
              listener.onRecognizeTypeSelected(item);
            }
          }

          // Dismiss comes after the listener and runs even with no listener or an invalid
          // position; any exception it throws is printed and swallowed.
          try {
            if (dialog != null)
              dialog.dismiss();
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      });
    }

    @Override
    public int getItemCount() {
      return items.size();
    }

    /**
     * Caches the icon and label views of recycler_camera_idcard so binding avoids repeated
     * lookups.
     */
    final class RecognizeViewHolder extends RecyclerView.ViewHolder {
      private ImageView icon;
      private TextView label;

      private RecognizeViewHolder(View itemView) {
        super(itemView);

        icon = (ImageView) itemView.findViewById(R.id.iv_pic);
        label = (TextView) itemView.findViewById(R.id.tv_name);
      }
    }
  }

  /**
   * Assigned to listener by the caller; receives the RecognizeItem whose tile was tapped,
   * including the ALL entry.
   */
  public interface RecognizeTypeListener {
    void onRecognizeTypeSelected(RecognizeItem item);
  }

}
