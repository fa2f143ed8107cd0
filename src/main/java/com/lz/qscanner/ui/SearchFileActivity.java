/*
 * Searches stored scan items under one parent directory as the user types, and lists the matches
 * with the typed text highlighted. Every edit starts a SearchThread that queries FileDao off the
 * main thread and posts the rows back through runOnUiThread. Those rows replace the shared results
 * list only if the input still holds the same keyword. FolderListAdapter reads that list to choose
 * a file or directory row, marks the first case-insensitive match in the name, and starts a
 * ThumbnailLoader for each bound row, which uses the view tag to skip stale images. Going back and
 * tapping a row both open FolderActivity and finish this screen.
 */
package com.lz.qscanner.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obvetro.util.DateUtil;
import com.obvetro.util.DeviceUtils;
import com.obvetro.util.ImageUtils;
import com.obvetro.util.ScanUtils;
import com.obvetro.util.ThemeColors;
import com.obvetro.util.ViewUtil;
import com.lz.qscanner.R;
import com.lz.qscanner.database.FileDao;
import com.lz.qscanner.model.ScanProcess;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SearchFileActivity extends BaseActivity implements OnClickListener {
	
	private EditText searchInput;
	private RelativeLayout clearButton;
	private RecyclerView recyclerView;
	
	private FolderListAdapter adapter;
	/**
	 * Shared between the search callbacks and the adapter; it is cleared and refilled only inside
	 * runOnUiThread runnables, followed by notifyDataSetChanged.
	 */
	private List<ScanProcess> results = new ArrayList<ScanProcess>();
	
	/**
	 * Scopes every search and is handed back to FolderActivity on back; it is 0 when the launching
	 * intent has no EXTRA_INT_DIR_ID.
	 */
	private int parentDirId;
	
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_file);
		
		Intent intent = getIntent();
		parentDirId = intent.getIntExtra("EXTRA_INT_DIR_ID", 0);
		
		RelativeLayout rlTitle = (RelativeLayout) findViewById(R.id.rl_title);
		// When setStatusBarColor reports true the title bar is given 35dp, otherwise 50dp.
		if (DeviceUtils.setStatusBarColor(this, ThemeColors.getThemeColor())) {
			rlTitle.getLayoutParams().height = DeviceUtils.dpToPx(35);
		} else {
			rlTitle.getLayoutParams().height = DeviceUtils.dpToPx(50);
		}
		
		LinearLayout backButton = (LinearLayout) findViewById(R.id.ll_back);
		backButton.setOnClickListener(this);
		
		ScanUtils.styleTitleBar(rlTitle,  null,  (ImageView) findViewById(R.id.iv_back));
		
		// Search input
		RelativeLayout inputLayout = (RelativeLayout) findViewById(R.id.rl_search);
		Drawable gradDrawable = ImageUtils.createRoundedRectDrawable(0xFFFFFFFF, DeviceUtils.dpToPx(5));
		ViewUtil.setBackground(inputLayout,  gradDrawable);
		searchInput = (EditText) findViewById(R.id.et_input_number);
		searchInput.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// A search thread starts for every edit, including the clear button's reset to
				// empty text; several may run at once, and each result is kept only if its keyword
				// still matches the input when it is posted.
				new SearchThread().start();
				if (s.length() == 0) {
					clearButton.setVisibility(View.GONE);
				} else {
					clearButton.setVisibility(View.VISIBLE);
				}
			}
		});
		
		// Clear button
		clearButton = (RelativeLayout) findViewById(R.id.rl_delete);
		clearButton.setOnClickListener(this);
		
		// File listing
		recyclerView = (RecyclerView) findViewById(R.id.rcv);
		ListSpacingDecoration deco = new ListSpacingDecoration();
		recyclerView.addItemDecoration(deco);
		recyclerView.setHasFixedSize(true);
		// 1 = vertical orientation
		LinearLayoutManager layoutMgr = new LinearLayoutManager(this, 1, false);
		recyclerView.setLayoutManager(layoutMgr);
		adapter = new FolderListAdapter();
		recyclerView.setAdapter(adapter);
		
		boolean is_light = DeviceUtils.isHighDensity();
		searchInput.setTextSize(is_light ? 13 : 14);
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.ll_back:
			onBackPressed();
			break;
		case R.id.rl_delete:
			// Emptying the field fires afterTextChanged, which hides this button and starts a
			// search that clears the list.
			searchInput.setText("");
			break;
		}
	}
	
	@Override
	public void onBackPressed() {
		// Back always reopens FolderActivity on the directory this search was scoped to, rather
		// than just popping this screen.
		Intent intent = new Intent(this, FolderActivity.class);
		intent.putExtra("EXTRA_INT_PARENTID",  parentDirId);
		startActivity(intent);
		this.finish();
	}
	
	/**
	 * Shows two row layouts chosen by getItemViewType: view type 0 for files and 1 for
	 * directories. Both are bound from the activity's results list.
	 */
	final class FolderListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
		
		private Drawable defaultIcon;
		private Bitmap tintedIcon;
		
		public FolderListAdapter() {
			defaultIcon = ViewUtil.getDrawable(R.drawable.folder_cloud);
			// Both icons are built once per adapter; in onBindViewHolder the tinted bitmap marks
			// items whose pushed flag is 0.
			tintedIcon = ImageUtils.createTintedResourceBitmap(R.drawable.folder_cloud,  0xFFE5E5E5);
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			RecyclerView.ViewHolder holder = null;
			View view;
			switch(viewType) {
			case 0:
				view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_folder_list, parent, false);
				holder = new FileViewHolder(view);
				StateListDrawable selector1 = ImageUtils.createRoundedSelector(0xFFFFFFFF,  0xFFF0F0F0,  null,  android.R.attr.state_pressed);
				ViewUtil.setBackground(holder.itemView,  selector1);
				
				final int radius = DeviceUtils.dpToPx(8);
				final int strokeWidth = DeviceUtils.dpToPx(5);
				// The outline uses a 5dp stroke and the same 8dp radius in all eight corner
				// values.
				StateListDrawable selector2 = ImageUtils.createStrokedSelector(0xFFF0F0F0,  strokeWidth, 0x00FFFFFF, 0x00FFFFFF, new float[] {radius, radius, radius, radius, radius, radius, radius, radius});
				ViewUtil.setBackground(((FileViewHolder) holder).edgeView,  selector2);
				
				// is_light picks the smaller text sizes: 13 instead of 14 for the name and 10
				// instead of 11 for the time.
				boolean is_light = DeviceUtils.isHighDensity();
				((FileViewHolder) holder).nameText.setTextSize(is_light ? 13 : 14);
				((FileViewHolder) holder).timeText.setTextSize(is_light ? 10 : 11);
				break;
				
			case 1:
				view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_folder_list_dir, parent, false);
				holder = new DirViewHolder(view);
				StateListDrawable selector = ImageUtils.createRoundedSelector(0xFFFFFFFF,  0xFFF0F0F0,  null,  android.R.attr.state_pressed);
				ViewUtil.setBackground(holder.itemView,  selector);
				
				StateListDrawable selectIcon = ImageUtils.createFolderSelector();
				((DirViewHolder) holder).selectIcon.setImageDrawable(selectIcon);
				
				is_light = DeviceUtils.isHighDensity();
				((DirViewHolder) holder).nameText.setTextSize(is_light ? 13 : 14);
				((DirViewHolder) holder).timeText.setTextSize(is_light ? 10 : 11);
				((DirViewHolder) holder).countText.setTextSize(is_light ? 10 : 11);
				break;
			}
			
			return holder;
		}

		@Override
		public int getItemViewType(int position) {
			ScanProcess item = results.get(position);
			// Any nonzero directory value counts as a folder, so it gets the directory layout and
			// its child count.
			return (item.directory == 0) ? 0 : 1;
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
			ScanProcess item = results.get(position);
			// Both formats read the same createTime, so a row shows a date line and a time line,
			// for example 2021/03/04 over 09:15.
			SimpleDateFormat dateFormat = DateUtil.createChinaFormat("yyyy/MM/dd");
			SimpleDateFormat timeFormat = DateUtil.createChinaFormat("HH:mm");
			Date date = new Date(item.createTime);
			String dateStr = dateFormat.format(date);
			String timeStr = timeFormat.format(date);
			
			ImageView ivPic = null;
			int viewType = getItemViewType(position);
			switch(viewType) {
			case 0:
				ivPic = ((FileViewHolder) holder).thumbnail;
				
				if (item.pushed == 0) {
					((FileViewHolder) holder).pushedIcon.setImageBitmap(tintedIcon);
				} else {
					((FileViewHolder) holder).pushedIcon.setImageDrawable(defaultIcon);
				}
				
				// Highlight searched text
				String text = item.name;
				SpannableStringBuilder ssb = new SpannableStringBuilder(text);   
				ForegroundColorSpan fcs = new ForegroundColorSpan(0xFFFF0000);
				String searchStr = searchInput.getText().toString();
				// The search ignores letter case (SQLite LIKE), so the match is looked up the same way.
				try {
					// For name "Invoice" and input "VOI", pos is 2 and the span covers 2 to 5.
					// When nothing matches, pos is -1, setSpan throws, and the catch shows the
					// plain name.
					int pos = text.toLowerCase().indexOf(searchStr.toLowerCase());
					ssb.setSpan(fcs,  pos,  pos+searchStr.length(),  Spanned.SPAN_EXCLUSIVE_INCLUSIVE); 
					((FileViewHolder) holder).nameText.setText(ssb);
				} catch(Exception ex) {
					ex.printStackTrace();
					((FileViewHolder) holder).nameText.setText(text);
				}
				
				((FileViewHolder) holder).timeText.setText(dateStr + "\n" + timeStr);
				((FileViewHolder) holder).selectIcon.setVisibility(View.GONE);
				break;
				
			case 1:
				ivPic = ((DirViewHolder) holder).thumbnail;
				
				// Highlight searched text
				text = item.name;
				ssb = new SpannableStringBuilder(text);   
				fcs = new ForegroundColorSpan(0xFFFF0000);
				searchStr = searchInput.getText().toString();
				// Directory rows check pos instead of relying on the exception, so a name without
				// the match shows up without a span.
				int pos = text.toLowerCase().indexOf(searchStr.toLowerCase());
				if (pos >= 0) {
					ssb.setSpan(fcs,  pos,  pos+searchStr.length(),  Spanned.SPAN_EXCLUSIVE_INCLUSIVE); 
				}
				((DirViewHolder) holder).nameText.setText(ssb);
				
				// A connection is opened and closed on every bind to fetch the number of children
				// whose parent is this item's processId.
				FileDao dao = new FileDao(SearchFileActivity.this);
				dao.open();
				int count = dao.countChildren(item.processId);
				dao.close();
				((DirViewHolder) holder).countText.setText(String.valueOf(count));
				
				((DirViewHolder) holder).timeText.setText(dateStr + "\n" + timeStr);
				((DirViewHolder) holder).selectIcon.setVisibility(View.GONE);
				break;
			}
			if (ivPic != null) {
				ThumbnailLoader thumbLoader = new ThumbnailLoader(ivPic,  item);
				// The tag always holds the newest loader for this view, which ThumbnailLoader
				// compares against before painting.
				ivPic.setTag(thumbLoader);
				thumbLoader.start();
			}
			
			OnClickListener listener = new OnClickListener() {
				@Override
				public void onClick(View view) {
					// The position is read when the row is tapped, not captured at bind time, so
					// the row maps to its current index; -1 (no position) is ignored.
					int position = recyclerView.getChildAdapterPosition(view);
					if(position >= 0) {
						ScanProcess item = results.get(position);
						Intent intent = new Intent(SearchFileActivity.this,  FolderActivity.class);
						// FolderActivity receives the item's parent folder plus the item's own
						// processId, so it can open where the match lives.
						intent.putExtra("EXTRA_INT_PARENTID",  Integer.valueOf(item.parentId));
						intent.putExtra("EXTRA_INT_PARENTID_POS",  item.processId);
						startActivity(intent);
						SearchFileActivity.this.finish();
					}
				}
			};
			
			holder.itemView.setOnClickListener(listener);
		}

		@Override
		public int getItemCount() {
			return results.size();
		}
		
		final class FileViewHolder extends RecyclerView.ViewHolder {
			
			private ImageView thumbnail;
			private ImageView selectIcon;
			private ImageView pushedIcon;
			private TextView nameText;
			private TextView timeText;
			private View edgeView;
			
			private FileViewHolder(View view) {
				super(view);
				thumbnail = (ImageView) view.findViewById(R.id.iv_pic);
				selectIcon = (ImageView) view.findViewById(R.id.iv_select);
				pushedIcon = (ImageView) view.findViewById(R.id.iv_pushed);
				nameText = (TextView) view.findViewById(R.id.tv_name);
				timeText = (TextView) view.findViewById(R.id.tv_time);
				edgeView = view.findViewById(R.id.v_edge);
			}
		}
		
		final class DirViewHolder extends RecyclerView.ViewHolder {
			
			private ImageView thumbnail;
			private ImageView selectIcon;
			private TextView countText;
			private TextView nameText;
			private TextView timeText;
			
			private DirViewHolder(View view) {
				super(view);
				thumbnail = (ImageView) view.findViewById(R.id.iv_pic);
				selectIcon = (ImageView) view.findViewById(R.id.iv_select);
				countText = (TextView) view.findViewById(R.id.tv_count);
				nameText = (TextView) view.findViewById(R.id.tv_name);
				timeText = (TextView) view.findViewById(R.id.tv_time);
			}
		}
	}
	
	/**
	 * Builds one thumbnail on its own thread, then sets it on the main thread only if the
	 * ImageView has not been rebound to a different item.
	 */
	final class ThumbnailLoader extends Thread {
		
		private ImageView imageView;
		private ScanProcess fileItem;
		
		public ThumbnailLoader(ImageView imageView,  ScanProcess fileItem) {
			this.imageView = imageView;
			this.fileItem = fileItem;
		}
		
		@Override
		public void run() {
			// The bitmap is requested with 100dp by 100dp arguments, converted to pixels for the
			// device.
			final Bitmap bitmap = fileItem.getHandleBitmap(DeviceUtils.dpToPx(100),  DeviceUtils.dpToPx(100));
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					// Skip if the view has since been bound to another item
					ThumbnailLoader current = (ThumbnailLoader) imageView.getTag();
					// With no tag the bitmap is set anyway; with a tag, it is set only when the
					// tagged loader's processId equals this one's.
					if (current != null) {
						ScanProcess item = current.fileItem;
						if (fileItem.processId != item.processId) {
							return;
						}
					}
					imageView.setImageBitmap(bitmap);
				}
			});
		}
		
	}
	
	public final class ListSpacingDecoration extends RecyclerView.ItemDecoration {
		
		private int lastSpacing;
		private int itemSpacing;
		private int firstSpacing;
		private int middleSpacing;
		
		public ListSpacingDecoration() {
			lastSpacing = DeviceUtils.dpToPx(5);
			itemSpacing = DeviceUtils.dpToPx(0);
			firstSpacing = (int) ((2 * itemSpacing - lastSpacing) / 3f);
			middleSpacing = (int) ((itemSpacing + lastSpacing) / 3f);
		}
		
		@Override
		public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
			int spacing = DeviceUtils.dpToPx(5);
			int position = recyclerView.getChildAdapterPosition(view);
			int count = parent.getAdapter().getItemCount();
			// Only the last row gets a 5dp bottom gap, and only when it is not at position 0; all
			// other rows get 1px. With 3 items, positions 0 and 1 get 1px and position 2 gets 5dp;
			// a single item gets 1px.
			if (position != 0 && position == count - 1) {
				outRect.set(0, 0, 0, spacing);
				return;
			}
			spacing = 1;
			outRect.set(0, 0, 0, spacing);
		}
	}
	
	/**
	 * Runs one query for the text present when it starts. The main-thread runnables compare that
	 * keyword with the current input, so a slow query cannot overwrite results for newer text.
	 */
	final class SearchThread extends Thread {

		@Override
		public void run() {
			super.run();
			final String keyword = searchInput.getText().toString();
			// Empty input skips the database and just clears the list, still checking that the
			// field is still empty.
			if (TextUtils.isEmpty(keyword)) {
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						if (!keyword.equals(searchInput.getText().toString())) {
							return;
						}
						results.clear();
						adapter.notifyDataSetChanged();
					}
				});
				return;
			}
			FileDao dao = new FileDao(SearchFileActivity.this);
			dao.open();
			// This local list hides the field of the same name, which is why the runnable refers
			// to SearchFileActivity.this.results to update the adapter's data.
			final List<ScanProcess> results = dao.searchFiles(parentDirId, keyword);
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					// A result for text that has since changed is dropped.
					if (!keyword.equals(searchInput.getText().toString())) {
						return;
					}
					SearchFileActivity.this.results.clear();
					// A null result leaves the list empty, so the adapter shows no rows.
					if (results != null) {
						SearchFileActivity.this.results.addAll(results);
					}
					adapter.notifyDataSetChanged();
				}
			});
			// The connection is closed after the runnable is posted; the runnable only uses the
			// list searchFiles already returned.
			dao.close();
		}
	}
}
