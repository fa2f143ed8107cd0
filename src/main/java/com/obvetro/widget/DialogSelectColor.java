/*
 * Builds a bottom-anchored, full-width dialog holding a five-column grid of colour swatches taken
 * from R.array.colors. Tapping a swatch stores its index in AppPrefs, recolours the OK button with
 * the picked colour and passes the colour to colorListener; OK only dismisses. The constructor
 * wires the window, then the grid with its SpacingDecoration, layout manager and adapter. Callers
 * must set the public colorListener for taps to have any effect.
 */
package com.obvetro.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obvetro.util.AppPrefs;
import com.obvetro.util.DeviceUtils;
import com.obvetro.util.ImageUtils;
import com.obvetro.util.ThemeColors;
import com.obvetro.util.ViewUtil;
import com.lz.qscanner.R;
import com.lz.qscanner.ui.MyApplication;

/**
 * 选择颜色对话框
 */
public final class DialogSelectColor {

	public Dialog dialog;
	TextView okButton;
	RecyclerView recyclerView;
	int spanCount = 5; // 显示多少列
	/**
	 * Loaded when the object is created, before the constructor body runs, from the application
	 * instance's resources; its length is the item count of the grid.
	 */
	int[] colors = MyApplication.getInstance().getResources().getIntArray(R.array.colors);

	public DialogSelectColor(Context context) {
		dialog = new Dialog(context, R.style.MyDialog);

		dialog.setCanceledOnTouchOutside(true);
		dialog.setCancelable(true);

		Window window = dialog.getWindow();
		window.setGravity(Gravity.BOTTOM);
		window.setContentView(R.layout.dialog_select_color);
		window.setWindowAnimations(R.style.DialogWindowAnim);

		// Lets the dialog appear over the lock screen; on KitKat and later the status bar is also
		// made translucent.
		window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		}

		WindowManager.LayoutParams lp = window.getAttributes();
		// Width is set to the full screen width, which the column spacing computed from the screen
		// width relies on.
		lp.width = DeviceUtils.getScreenWidth();

		window.setAttributes(lp);

		recyclerView = (RecyclerView) window.findViewById(R.id.rcv);
		// recyclerView must already be assigned here, because the SpacingDecoration constructor
		// sets its padding.
		SpacingDecoration decoration = new SpacingDecoration();
		recyclerView.addItemDecoration(decoration);
		recyclerView.setHasFixedSize(true);
		MyGridLayoutManager layoutManagerGrid = new MyGridLayoutManager(context, spanCount);
		recyclerView.setLayoutManager(layoutManagerGrid);
		ColorAdapter adapter = new ColorAdapter();
		recyclerView.setAdapter(adapter);

		okButton = (TextView) window.findViewById(R.id.tv_ok);

		int themeColor = ThemeColors.getThemeColor();
		StateListDrawable sl = ImageUtils.createRoundedSelector(themeColor, ThemeColors.withAlpha(themeColor, 0.5f),
				new float[]{DeviceUtils.dpToPx(20)}, android.R.attr.state_pressed);
		ViewUtil.setBackground(okButton, sl);

		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (dialog != null)
					dialog.dismiss();
			}
		});
		DeviceUtils.isHighDensity();
		okButton.setTextSize(14);
	}

	final class ColorAdapter extends RecyclerView.Adapter {
		private int screenWidth = DeviceUtils.getScreenWidth();

		public ColorAdapter() {
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_dialog_select_color, parent, false);
			ColorViewHolder holder = new ColorViewHolder(v);
			return holder;
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
			ColorViewHolder holder = (ColorViewHolder) viewHolder;

			StateListDrawable sl = new StateListDrawable();
			// The selected state uses an oval with a 1dp white outline and every other state a
			// plain circle, both in this position's colour.
			GradientDrawable shape = ImageUtils.createOval(colors[position], Color.WHITE, DeviceUtils.dpToPx(1));
			GradientDrawable shape2 = ImageUtils.createCircleDrawable(colors[position]);

			sl.addState(new int[] {android.R.attr.state_selected}, shape);
			sl.addState(new int[] {}, shape2);

			ViewUtil.setBackground(holder.swatch, sl);
			holder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The position is looked up from the clicked view at click time rather than
					// captured at bind time, and a negative result (no adapter position) or a
					// missing listener ignores the tap.
					int pos = recyclerView.getChildAdapterPosition(v);
					if(pos>=0 && colorListener!=null){
						// Only the index is saved, so the stored value refers to a slot in
						// R.array.colors.
						AppPrefs.getInstance().putInt("KEY_INT_THEME_COLOR_INDEX", pos);
						int c = colors[pos];
						StateListDrawable sl = ImageUtils.createRoundedSelector(c, ThemeColors.withAlpha(c, 0.5f),
								new float[] {DeviceUtils.dpToPx(20)}, android.R.attr.state_pressed);
						ViewUtil.setBackground(okButton, sl);
						colorListener.onColorSelected(colors[pos]);
					}
				}
			});
		}

		@Override
		public int getItemCount() {
			return colors.length;
		}

		final class ColorViewHolder extends RecyclerView.ViewHolder {

			private View swatch;

			private ColorViewHolder(View v) {
				super(v);
				swatch = v.findViewById(R.id.v);
			}
		}
	}

	public class MyGridLayoutManager extends GridLayoutManager {

		public MyGridLayoutManager(Context context, int spanCount) {
			super(context, spanCount);
			// 1 is the vertical orientation constant, so rows fill left to right and the grid
			// scrolls vertically.
			super.setOrientation(1);
		}
	}


	public final class SpacingDecoration extends RecyclerView.ItemDecoration {
		private int column0Left;
		private int column0Right;
		private int column1Left;
		private int column1Right;
		private int column2Left;
		private int column2Right;
		private int column3Left;
		private int column3Right;
		private int column4Left;
		private int column4Right;

		public SpacingDecoration() {
			// The space left after five 30dp cells is cut into twelve equal gaps: two per column
			// plus the left and right padding. If dpToPx(30) gives 90 on a 1080 px screen, m is
			// 630 and each gap is 52 px.
			int m = DeviceUtils.getScreenWidth() - DeviceUtils.dpToPx(30) * spanCount;
			DeviceUtils.dpToPx(10);
			column0Right = column0Left = column1Right = column1Left = column2Right = column2Left =
					column3Right = column3Left = column4Right = column4Left = (int) (m / 12.0F);
			recyclerView.setPadding(column0Left,0,column0Left,0);
		}

		@Override
		public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {

			MyGridLayoutManager layoutManager = (MyGridLayoutManager) parent.getLayoutManager();
			int spanCount = layoutManager.getSpanCount();

			int position = parent.getChildAdapterPosition(view);

			int totalCount = parent.getAdapter().getItemCount();
			boolean isLastRow;
			// With 12 items and 5 columns the remainder case marks positions 10 and 11 as the last
			// row; with 10 items the exact case gives 10 - position <= 5, so positions 5 to 9.
			if(totalCount%spanCount==0){
				isLastRow = totalCount - position <= spanCount;
			}else {
				isLastRow = position >= ((totalCount / spanCount) * spanCount);
			}
			boolean isFirstRow = position < spanCount;

			int topSpace;
			int bottomSpace = 0;

			// The first row gets 15dp above it and other rows 10dp as row spacing; only the last
			// row gets 15dp below.
			if (isFirstRow) {
				topSpace = DeviceUtils.dpToPx(15);
			} else {
				topSpace = DeviceUtils.dpToPx(10);
			}
			if (isLastRow) {
				bottomSpace = DeviceUtils.dpToPx(15);
			}

			int column = position % spanCount;

			// Only columns 0 to 4 are handled, matching spanCount 5; a wider span would leave
			// outRect unchanged for the extra columns.
			if (column == 0) {
				outRect.set(column0Left, topSpace, column0Right, bottomSpace);
			}else
			if (column == 1) {
				outRect.set(column1Left, topSpace, column1Right, bottomSpace);
			}else
			if (column == 2) {
				outRect.set(column2Left, topSpace, column2Right, bottomSpace);
			}else
			if (column == 3) {
				outRect.set(column3Left, topSpace, column3Right, bottomSpace);
			}else
			if (column == 4) {
				outRect.set(column4Left, topSpace, column4Right, bottomSpace);
			}
		}
	}

	public OnColorSelectedListener colorListener;

	public interface OnColorSelectedListener {

		/**
		 * 选中颜色时回调，参数为颜色值
		 */
		void onColorSelected(int color);
	}

}
