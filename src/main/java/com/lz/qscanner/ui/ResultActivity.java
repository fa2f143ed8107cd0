/*
 * Lists image files, showing a thumbnail and a file name for each. The files come from the "paths"
 * string list extra or, when it is absent, from every file in the app cache directory "process".
 * onCreate fills paths before the adapter is attached, and the adapter reads that list for each
 * row.
 */
package com.lz.qscanner.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obvetro.util.FileUtil;
import com.obvetro.util.ImageUtils;
import com.lz.qscanner.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ResultActivity extends Activity {
	private List<String> paths;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_result);
		
		paths = getIntent().getStringArrayListExtra("paths");
		
		// This is the fallback when no extra was passed. File.listFiles gives no guaranteed order
		// and returns null on failure, which leaves the list empty.
		if (paths == null) {
			File cacheDir = FileUtil.getAppCacheDir("process");
			paths = new ArrayList<String>();
			
			File[] tempFiles = cacheDir.listFiles();
			if ((tempFiles != null) && (tempFiles.length > 0)) {
				for (int i=0; i<tempFiles.length; ++i) {
					paths.add(tempFiles[i].getAbsolutePath());
				}
			}
		}
		
		ListView lv = (ListView) findViewById(R.id.lv);
		lv.setAdapter(new PathListAdapter());
	}
	
	public final class PathListAdapter extends BaseAdapter {
		
		@Override
		public final int getCount() {
			return paths.size();
		}

		@Override
		public final Object getItem(int position) {
			return paths.get(position);
		}

		@Override
		public final long getItemId(int position) {
			return position;
		}
		
		@Override
		public final View getView(int position, View convertView, ViewGroup parent) {
			ItemHolder holder;
			View view;
			// New row views are inflated once and keep their child views in an ItemHolder tag,
			// which recycled rows reuse.
			if (convertView == null) {
				holder = new ItemHolder();
				view = getLayoutInflater().inflate(R.layout.listview_pic, null);
				holder.imageView = (ImageView)view.findViewById(R.id.iv);
				holder.nameView = (TextView)view.findViewById(R.id.tv);
                view.setTag(holder);
			} else {
				holder = (ItemHolder)convertView.getTag();
				view = convertView;
			}
			
			String str = paths.get(position);
			// The bitmap is decoded on the UI thread each time a row is bound, not cached.
			Bitmap b = ImageUtils.decodeBitmapDimensions(str, 2);
			holder.imageView.setImageBitmap(b);
			// Keeps the text after the last separator; a path with none gives lastIndexOf -1, so
			// the whole string is shown.
			str = str.substring(str.lastIndexOf(File.separator) + 1);
			holder.nameView.setText(str);
	        return view;
		}
	}
	
	final class ItemHolder {
	   ImageView imageView;
	   TextView nameView;
	}
}
