/*
 * Shows the user's recoverable scanned files and folders as fetched from the server, and lets them
 * select entries to restore or delete. onCreate builds the title bar, bottom menu and list, then
 * starts LoadTask. LoadTask, RecoverTask and DeleteTask run network calls on background threads
 * and report through RecoverHandler, whose message codes pair success and failure for each
 * operation. The list data (items) and the selection (selectedItems) are shared by the adapter,
 * the click handlers and the handler, and the handler changes them only on the main thread. Edit
 * mode has no flag of its own: cancelView being visible means edit mode, and both binding and
 * clicks test that visibility.
 */
package com.lz.qscanner.ui;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obvetro.util.DateUtil;
import com.obvetro.util.DeviceUtils;
import com.obvetro.util.FileUtil;
import com.obvetro.util.ImageDownloader;
import com.obvetro.util.ImageUtils;
import com.obvetro.util.Logger;
import com.obvetro.util.ScanException;
import com.obvetro.util.ScanUtils;
import com.obvetro.util.ScannerApiClient;
import com.obvetro.util.ThemeColors;
import com.obvetro.util.ViewUtil;
import com.obvetro.widget.CustomToast;
import com.obvetro.widget.LoadingDialog;
import com.obvetro.widget.WarningDialog;
import com.lidroid.xutils.BitmapUtils;
import com.lz.qscanner.R;
import com.lz.qscanner.database.FileDao;
import com.lz.qscanner.model.ScanProcess;
import com.lz.qscanner.model.UserInfo;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Implements OnClickListener once for the back, select-all, cancel, recover and delete controls,
 * and onClick dispatches on the view id.
 */
public class RecoverActivity extends BaseActivity implements View.OnClickListener {
	
	// 标题栏
	private TextView titleView;
	/**
	 * Tapping this view enters edit mode and toggles between select-all and unselect-all, so its
	 * text mirrors allSelected.
	 */
	private TextView subTitleView;
	private LinearLayout backLayout;
	// 取消
	private TextView cancelView;
	
	// 菜单栏
	private LinearLayout menuLayout;
	
	// 文件夹列表(后台)
	private List<ScanProcess> items = new ArrayList<>();
	
	// 全部选中状态
	private boolean allSelected = false;
	// 选中数据
	private List<ScanProcess> selectedItems = new ArrayList<>();
	// 列表控件
	private RecyclerView recyclerView;
	/**
	 * The adapter reads items and selectedItems directly, so any change to either list must be
	 * followed by a notify call to show on screen.
	 */
	private FolderAdapter adapter;
	// xUtils缓存处理对象
	private BitmapUtils bitmapUtils;
	
	// 设置返回时跳转目标界面用
	private int parentId;
	// 加载中
	private LoadingDialog loadingDialog;
	// 消息处理对象
	private RecoverHandler handler;
	// static消息处理对象
	final static class RecoverHandler extends Handler {
		/**
		 * A weak reference, so a message still queued after the screen has finished does not keep
		 * the activity alive.
		 */
		WeakReference<RecoverActivity> activityRef; 
		private RecoverHandler(RecoverActivity activity) {
			super();
			this.activityRef = new WeakReference<RecoverActivity>(activity);
		}
		@Override
		public synchronized void handleMessage(Message msg) {
			super.handleMessage(msg);
			RecoverActivity activity = this.activityRef.get();
			// If the activity is already gone, the result is dropped and nothing touches views.
			if(activity == null) return;
			// Codes: 0/1 are load success/failure, 2/3 are recover success/failure, and 4/5 are
			// delete success/failure.
			switch (msg.what) {
			case 0:// load 后
				Message message = (Message) msg;
				activity.loadingDialog.dismiss();
				// obj is the list from searchRecoverFiles. A null result leaves the list empty
				// rather than failing.
				List<ScanProcess> result = (List<ScanProcess>) message.obj;
				activity.items.clear();
				if(result != null)activity.items.addAll(result);
				activity.adapter.notifyDataSetChanged();
				break;
			case 2:// recover 后
			case 4:// delete 后
				activity.loadingDialog.dismiss();
				// Recover and delete both drop the selected entries locally instead of reloading.
				// Matching depends on ScanProcess equality, and removal must happen before the
				// selection is cleared on the next lines.
				activity.items.removeAll(activity.selectedItems);
				activity.adapter.notifyDataSetChanged();
				activity.selectedItems.clear();
				activity.titleView.setText(activity.getString(R.string.recover_select_count, String.valueOf(activity.selectedItems.size())));
				// 跳转到 正常状态 
				activity.cancelView.performClick();
				break;
			case 1:// load 失败
			case 3:// recover 失败
			case 5:// delete 失败
				activity.loadingDialog.dismiss();
				// Failure messages carry the exception text as obj, and it is shown in a
				// single-button dialog.
				String error = (String) msg.obj;
				new WarningDialog(activity, "", error, activity.getString(R.string.warning_i_know), "").show();
				break;
			default:
				break;
			}
		}
	}
	// 获取列表线程
	final class LoadTask extends Thread {
		/**
		 * Shows the loading dialog in the constructor, so the task must be built on the UI thread.
		 * The handler dismisses the dialog for both outcomes.
		 */
		public LoadTask() {
			super();
			loadingDialog.show();
		}
		@Override
		public final void run() {
			ScannerApiClient client = ScannerApiClient.getInstance();
			Message msg = handler.obtainMessage();
			try {
				// An empty query string is passed to the search.
				List<ScanProcess> result = client.searchRecoverFiles("");
				msg.what = 0;
				msg.obj = result;
			} catch (ScanException e) {
				e.printStackTrace();
				msg.what = 1;
				msg.obj = e.getMessage();
			}
			// Exactly one message is sent per run, with code 0 or code 1.
			handler.sendMessage(msg);
		}
	}
	// 恢复处理线程
	final class RecoverTask extends Thread {
		public RecoverTask() {
			super();
			loadingDialog.show();
		}
		@Override
		public final void run() {
			ScannerApiClient client = ScannerApiClient.getInstance();
			Message msg = handler.obtainMessage();
			try {
				// Sends the current selection. On success, the handler's case 2 removes those
				// entries from the list.
				List<ScanProcess> result = client.recoverFiles(selectedItems);
				msg.what = 2;
				msg.obj = result;
			} catch (ScanException e) {
				e.printStackTrace();
				msg.what = 3;
				msg.obj = e.getMessage();
			}
			handler.sendMessage(msg);
		}
	}
	// 删除处理线程
	final class DeleteTask extends Thread {
		public DeleteTask() {
			super();
			loadingDialog.show();
		}
		@Override
		public final void run() {
			ScannerApiClient client = ScannerApiClient.getInstance();
			Message msg = handler.obtainMessage();
			try {
				List<ScanProcess> sps = selectedItems;
		        try {
		            // account check ;
		        	ArrayList<String> errors = new ArrayList<String>();
					// loadAccount reports problems by appending to errors, and the first entry
					// becomes the failure message.
					ScannerApiClient.getInstance().loadAccount(errors, false);
		            if(errors.size() > 0) throw new ScanException(errors.get(0));
		            // 拼接待删除的serverId
		            String keys = "";
		            // Joins the selected server ids with commas. For example, ids 12, 40 and 7
		            // give "12,40,7". The selection is never empty here because onClick checks it
		            // first.
		            for (int i = 0, l = sps.size(); i < l; i++) {
		            	long serverId = sps.get(i).serverId;
		            	keys = keys + (i==0?"":",") + serverId;
		            }
		            // The joined id list fills the single %s in the request path.
		            String urlstr = String.format("https://files.example/api/file-stores/%s", keys, "utf-8");
		            // Sends an HTTP DELETE with no body. The raw response is logged on the next
		            // line before being checked.
		            String result = client.sendRequest(urlstr, null, "utf-8", "DELETE");
		            Logger.logError(Logger.syncTag, urlstr+","+result);
		            ScannerApiClient.checkResponse(result);// 捕获错误信息;
		        } catch (Exception e) {
		            e.printStackTrace();
		            // A ScanException is rethrown as is, and any other exception is wrapped with
		            // the client's error text. The outer catch turns both into code 5.
		            throw e instanceof ScanException ? (ScanException) e : new ScanException(ScannerApiClient.getErrorMessage(e, null));
		        }
				msg.what = 4;
				msg.obj = items;
			} catch (ScanException e) {
				e.printStackTrace();
				msg.what = 5;
				msg.obj = e.getMessage();
			}
			handler.sendMessage(msg);
		}
	}
	
	// 列表项间距
	public final class ItemSpacingDecoration extends RecyclerView.ItemDecoration {
	    /**
	     * Sizes are converted from dp to pixels when the decoration is created.
	     */
	    private int largeSpace = DeviceUtils.dpToPx(5.0F);
	    private int smallSpace = DeviceUtils.dpToPx(0.0F);
	    private int firstOffset = (int) ((smallSpace * 2 - largeSpace) / 3.0f);
	    private int lastOffset = (int) ((largeSpace + smallSpace) / 3.0f);
	    
	    @Override
        public final void getItemOffsets(Rect rect, View view, RecyclerView parent, RecyclerView.State state) {
	        // The last item gets a 5dp bottom gap unless it is also the first one, and every other
	        // item gets a 1px separator. For example, with 3 items, positions 0 and 1 get 1px and
	        // position 2 gets 5dp, while a single-item list gets just 1px.
	        int position = parent.getChildAdapterPosition(view);
	        int itemCount = parent.getAdapter().getItemCount();
	        int bottomMargin =  DeviceUtils.dpToPx(5.0F);
	        // 最后一项(非首项)底部留白,其余为1px分隔
	        if (position == 0 || position != itemCount - 1) {
	        	rect.set(0, 0, 0, 1);
	        } else {
	            rect.set(0, 0, 0, bottomMargin);
	        }
	    }
	}
	
	/**
	 * Uses two row layouts, and getItemViewType picks one from each entry's directory field.
	 */
	final class FolderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
		// 0:文件;1:文件夹;
		public final static int ITEM_TYPE_FILE = 0;
		public final static int ITEM_TYPE_FOLDER = 1;
		public FolderAdapter() {
			super();
			// Holds the plain icon and a light-gray tinted bitmap of the same resource. Binding
			// chooses between them by the entry's pushed value.
			this.defaultDrawable = ViewUtil.getDrawable(R.drawable.folder_cloud);
			this.folderBitmap = ImageUtils.createTintedResourceBitmap(R.drawable.folder_cloud, 0xffe5e5e5);
		}
		private Drawable defaultDrawable;
		private Bitmap folderBitmap;
		
		// 文件类布局 
		public final class FileViewHolder extends RecyclerView.ViewHolder {
			private View edgeView;
			private ImageView picView;
			private ImageView selectView;
			private ImageView pushedView;
	        private TextView nameView;
	        private TextView timeView;
	        private FileViewHolder(View view) {
	            super(view);
	            this.picView = (ImageView) view.findViewById(R.id.iv_pic);
	            this.selectView = (ImageView) view.findViewById(R.id.iv_select);
	            this.pushedView = (ImageView) view.findViewById(R.id.iv_pushed);
	            this.nameView = (TextView) view.findViewById(R.id.tv_name);
	            this.timeView = (TextView) view.findViewById(R.id.tv_time);
	            this.edgeView = view.findViewById(R.id.v_edge);
	        }
	    }
		
		// 加载缩略图任务
		final class ThumbLoadThread extends Thread {
			private ImageView imageView;
			private ScanProcess item;
			public ThumbLoadThread(ScanProcess item, ImageView imageView) {
				this.item = item;
				this.imageView = imageView;
				// Runs on the UI thread from onBindViewHolder and clears the old image right away,
				// so a recycled row does not show the previous entry's thumbnail while loading.
				imageView.setImageBitmap(null);
			}
			@Override
			public final void run() {
				// The thread itself only posts back to the UI thread, and the actual fetch and
				// caching are left to ImageDownloader with the shared BitmapUtils.
				runOnUiThread(new Runnable() {
					@Override
					public final void run() {
				        // Appends a resize query asking for an image 500 wide.
				        String url = item.fileUrl+"?x-oss-process=image/resize,w_500";
				        ImageDownloader.displayBitmap(bitmapUtils, imageView, url, new ImageDownloader.BitmapCallback() {
				            @Override
				            public void onSuccess(Bitmap bitmap) {
				            	// The view's tag holds the latest ThumbLoadThread for this view. A
				            	// result whose processId differs from that thread's item belongs
				            	// to a row that has since been recycled, so it is ignored.
				            	ThumbLoadThread thumbLoad = (ThumbLoadThread) imageView.getTag();
				            	// 控件已被复用给其他项时不显示
				        		if(thumbLoad != null && item.processId != thumbLoad.item.processId) return;
				            	imageView.setImageBitmap(bitmap);
				            }
				            @Override
				            public void onFailure() {
				            	ThumbLoadThread thumbLoad = (ThumbLoadThread) imageView.getTag();
				        		if(thumbLoad != null && item.processId != thumbLoad.item.processId) return;
								imageView.setImageBitmap(null);
				            }
				        });
					}
				});
			}
		}
		
		// 文件夹类布局
		public final class FolderViewHolder extends RecyclerView.ViewHolder {
			private ImageView picView;
			private TextView countView;
			private ImageView selectView;
	        private TextView nameView;
	        private TextView timeView;
	        private FolderViewHolder(View view) {
	            super(view);
	            this.picView = (ImageView) view.findViewById(R.id.iv_pic);
	            this.selectView = (ImageView) view.findViewById(R.id.iv_select);
	            this.countView = (TextView) view.findViewById(R.id.tv_count);
	            this.nameView = (TextView) view.findViewById(R.id.tv_name);
	            this.timeView = (TextView) view.findViewById(R.id.tv_time);
	        }
	    }
	    
	    // ItemType 大概相当于 一户不同户型
	    @Override
        public final int getItemViewType(int position) {
	        // A directory value of 0 means a file row, and any other value means a folder row.
	        return items.get(position).directory == 0 ? ITEM_TYPE_FILE : ITEM_TYPE_FOLDER;
	    }
	    
	    // 根据不同的viewType 相当于 不同的户型 将原布局文件填充到内存...
	    @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
	        View c = null;
	        RecyclerView.ViewHolder holder = null;
	        switch (viewType) {
	            case ITEM_TYPE_FILE:
	                // Inflated with attachToRoot false because RecyclerView attaches the row
	                // itself.
	                c = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_folder_list, parent, false);
	                holder = new FileViewHolder(c);
	                // 选中效果
	        		StateListDrawable selector = ImageUtils.createRoundedSelector(0xFFFFFFFF, 0xFFF0F0F0, null, android.R.attr.state_pressed);
	        		ViewUtil.setBackground(((FileViewHolder)holder).itemView, selector);
	        		// The 8dp radius is applied to all four corners, given as eight values because
	        		// each corner has an x and a y radius. The 5dp stroke draws the edge frame.
	        		int radius = DeviceUtils.dpToPx(8.0F);
	        		int stroke = DeviceUtils.dpToPx(5.0F);
		    		StateListDrawable edge = ImageUtils.createStrokedSelector(0xFFF0F0F0, stroke, 0x00FFFFFF, 0x00FFFFFF, new float[] {radius,radius,radius,radius,radius,radius,radius,radius});
		    		ViewUtil.setBackground(((FileViewHolder)holder).edgeView, edge);
	        		// 选中statelist
	        		StateListDrawable seldrawable = ImageUtils.createFolderSelector();
	        		((FileViewHolder)holder).selectView.setImageDrawable(seldrawable);
	        		// 根据机型自适应 
	        		boolean dense = DeviceUtils.isHighDensity();
	        		((FileViewHolder)holder).nameView.setTextSize(dense?13:14);
	        		((FileViewHolder)holder).timeView.setTextSize(dense?10:11);
	        		
	                break;
	            case ITEM_TYPE_FOLDER:
	                // Folder rows use their own layout, which has a child count and no thumbnail
	                // or pushed icon.
	                c = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_folder_list_dir, parent, false);
	                holder = new FolderViewHolder(c);
	                // 选中效果
	        		StateListDrawable selector2 = ImageUtils.createRoundedSelector(0xFFFFFFFF, 0xFFF0F0F0, null, android.R.attr.state_pressed);
	        		ViewUtil.setBackground(((FolderViewHolder)holder).itemView, selector2);
	        		// 选中statelist
	        		StateListDrawable seldrawable2 = ImageUtils.createFolderSelector();
	        		((FolderViewHolder)holder).selectView.setImageDrawable(seldrawable2);
	        		// 根据机型自适应 
	        		boolean dense2 = DeviceUtils.isHighDensity();
	        		((FolderViewHolder)holder).nameView.setTextSize(dense2?13:14);
	        		((FolderViewHolder)holder).countView.setTextSize(dense2?10:11);
	        		((FolderViewHolder)holder).timeView.setTextSize(dense2?10:11);
	        		
	                break;
	        }
	        // Only types 0 and 1 come from getItemViewType, so a null holder is not reached.
	        return holder;
	    }
	    
	    // 数据设置到控件
	    @Override
        public final void onBindViewHolder(final RecyclerView.ViewHolder v, int position) {
	        final ScanProcess process = items.get(position);
	        
	    	// 时间显示设置,换行显示
	    	SimpleDateFormat format1 = DateUtil.createChinaFormat("yyyy/MM/dd");
	    	SimpleDateFormat format2 = DateUtil.createChinaFormat("HH:mm");
	        // createTime is read as epoch milliseconds and shown as the date on one line and the
	        // time on the next.
	        Date d1 = new Date(process.createTime);
			String s1 = format1.format(d1);
			String s2 = format2.format(d1);
			
			int viewType = getItemViewType(position);
			switch (viewType) {
			case ITEM_TYPE_FILE:
	            FileViewHolder fileHolder = ((FileViewHolder)v);
	            // 加载缩略图 重复判断
	            boolean isChanged = true;
	            if(fileHolder.picView != null) {
	            	if(fileHolder.picView.getTag() != null) {
	            		ThumbLoadThread thumbLoad = (ThumbLoadThread) fileHolder.picView.getTag(); 
	            		String imgUrl1 = thumbLoad.item.fileUrl;
	            		String imgUrl2 = process.fileUrl;
	            		if(!TextUtils.isEmpty(imgUrl1) && !TextUtils.isEmpty(imgUrl2)) {
	            			if(imgUrl1.equals(imgUrl2)) isChanged = false;
	            		}
	            	}
	            	if(isChanged) {
	            		ThumbLoadThread thumbLoad = new ThumbLoadThread(process, fileHolder.picView);
	            		// The tag is set before starting, so the download callback compares
	            		// against this new load.
	            		fileHolder.picView.setTag(thumbLoad);
	            		thumbLoad.start();
	            	}
	            }
	            // 上传状态图标
	            if(process.pushed == 0) {
	            	// A pushed value of 0 shows the gray tinted bitmap, and any other value shows
	            	// the default icon.
	            	fileHolder.pushedView.setImageBitmap(folderBitmap);
	            } else {
	            	fileHolder.pushedView.setImageDrawable(defaultDrawable);
	            }
	            // 文件名
	            fileHolder.nameView.setText(process.name);
	            // 日期时间 
	            fileHolder.timeView.setText(s1+"\n"+s2);
	            
	            // 普通 编辑 处理 
	            if(cancelView.getVisibility() == View.VISIBLE) {
	        		// Selection marks appear only in edit mode, and their selected state comes
	        		// from membership in selectedItems.
	        		fileHolder.selectView.setVisibility(View.VISIBLE);
	        		// setSelected(判断集合包含关系)
	        		fileHolder.selectView.setSelected(selectedItems.contains(items.get(position)));
	        		// 选中的设置,使其没有白边
	        		if(selectedItems.contains(items.get(position))) {
	        			// A selected mark is drawn without padding and an unselected one with 3dp
	        			// padding, so the selected state fills the whole view.
	        			fileHolder.selectView.setPadding(0, 0, 0, 0);
	        		} else {
	        			int padding = DeviceUtils.dpToPx(3.0F);
	        			fileHolder.selectView.setPadding(padding, padding, padding, padding);
	        		}
	        	} else {
	        		fileHolder.selectView.setVisibility(View.GONE);
	        	}
	            break;
			case ITEM_TYPE_FOLDER:
				FolderViewHolder folderHolder = ((FolderViewHolder)v);
	            // 文件夹名
				folderHolder.nameView.setText(process.name);
	            // 显示数量
				FileDao dao = new FileDao(RecoverActivity.this);
				dao.open();
				int count = dao.countChildren(process.processId);
				dao.close();
				folderHolder.countView.setText(String.valueOf(count));
	            // 日期时间 
				folderHolder.timeView.setText(s1+"\n"+s2);
	            
	            // 普通 编辑 处理 
	            if(cancelView.getVisibility() == View.VISIBLE) {
	            	folderHolder.selectView.setVisibility(View.VISIBLE);
	            	// setSelected(判断集合包含关系)
	            	folderHolder.selectView.setSelected(selectedItems.contains(items.get(position)));
	            	// 选中的设置,使其没有白边
	        		if(folderHolder.selectView.isSelected()) {
	        			folderHolder.selectView.setPadding(0, 0, 0, 0);
	        		} else {
	        			int padding = DeviceUtils.dpToPx(3.0F);
	        			folderHolder.selectView.setPadding(padding, padding, padding, padding);
	        		}
	        	} else {
	        		folderHolder.selectView.setVisibility(View.GONE);
	        	}
			// The folder case runs on into default, which does nothing more.
			default:
				break;
			}
	        
	        // 卡片点击
	        v.itemView.setOnClickListener(new View.OnClickListener() {
				// The listener is recreated on every bind. The position is looked up at click
				// time, so it stays right after items are removed, and clicks do nothing outside
				// edit mode.
				public final void onClick(View view) {
					// 非编辑 状态下禁止操作
					if(cancelView.getVisibility() != View.VISIBLE) return;
	            	// 获取当前控件对应的position
					RecyclerView recyc = recyclerView;
					int index = recyc.getChildAdapterPosition(view);
					// A view no longer bound to an adapter position yields -1, which is ignored.
					if(index < 0)return;
	            	// 切换选中状态
	            	ScanProcess process = items.get(index);
	            	// Toggles membership, and a second tap on the same entry removes it again.
	            	if(selectedItems.contains(process)) {
	            		selectedItems.remove(process);
	            	} else {
	            		selectedItems.add(process);
	            	}
	            	// 更新网格数据:加入对勾
	            	ImageView selectView = null;
	            	// Updates only the holder currently on screen instead of rebinding the whole
	            	// list, which would restart thumbnail checks for every row.
	            	RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(index);
	            	if(holder != null) {
	            		if(holder instanceof FileViewHolder) {
	            			selectView = ((FileViewHolder)holder).selectView;
	            		} else if(holder instanceof FolderViewHolder) {
	            			selectView = ((FolderViewHolder)holder).selectView;
	            		}
	            		if(selectView != null) {
	            			if(cancelView.getVisibility() == View.VISIBLE) {
	            				selectView.setVisibility(View.VISIBLE);
	            				// setSelected(判断集合包含关系)
	            				selectView.setSelected(selectedItems.contains(items.get(index)));
	            				// 选中的设置,使其没有白边
	            				if(selectView.isSelected()) {
	            					selectView.setPadding(0, 0, 0, 0);
	            				} else {
	            					int padding = DeviceUtils.dpToPx(3.0F);
	            					selectView.setPadding(padding, padding, padding, padding);
	            				}
	            			} else {
	            				selectView.setVisibility(View.GONE);
	            			}
	            		}
	            	}
	            	// 更新标题栏
	            	titleView.setText(getString(R.string.recover_select_count, String.valueOf(selectedItems.size())));
				};
	        });
	        // 卡片长按
	        v.itemView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View view) {
					// In edit mode a long press is consumed and does nothing. Returning true also
					// stops a normal click from firing afterwards.
					if(cancelView.getVisibility() == View.VISIBLE) return true;
					// 菜单显示
					menuLayout.setVisibility(View.VISIBLE);
					// 取消按钮 
					cancelView.setVisibility(View.VISIBLE);
					// 返回按钮
					backLayout.setVisibility(View.GONE);
					// 全选按钮
					subTitleView.setText(R.string.recover_select_all);
					// 清除selected数据
					selectedItems.clear();
					// Reset so the next tap on the subtitle selects everything.
					allSelected = false;
					// A full rebind is needed so every row now shows its unselected mark.
					adapter.notifyDataSetChanged();
					// 顶部显示
					titleView.setText(getString(R.string.recover_select_count, String.valueOf(selectedItems.size())));
					return true;
				}
			});
	    }
	    
	    // 有多个卡片就是多长的 
	    @Override
        public final int getItemCount() {
	        // The count follows items, which LoadTask results and the handler's removals change.
	        return items.size();
	    }
	}
	
	// 初始化操作
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recover);
		// 设置 xUtils
		bitmapUtils = new BitmapUtils(this, FileUtil.getAppCacheDir(".bitmap").getAbsolutePath());
		bitmapUtils.configDefaultConnectTimeout(15000);
		bitmapUtils.configDefaultShowOriginal(true);
		// The memory cache is off, so repeated thumbnails come from the disk cache or the network.
		bitmapUtils.configMemoryCacheEnabled(false);
		
		// Defaults to 0 when the extra is missing, and is passed back to FolderActivity on back.
		parentId = getIntent().getIntExtra("EXTRA_INT_DIR_ID", 0);
		
		/// 初始化 ///
		
		handler = new RecoverHandler(RecoverActivity.this);
		loadingDialog = new LoadingDialog(RecoverActivity.this, true, true);
		
		/// 事件绑定 ///
		
		// 顶部标题
		RelativeLayout topLayout = (RelativeLayout) findViewById(R.id.rl_title);
		
		int color = ThemeColors.getThemeColor();
		// setStatusBarColor reports whether it applied the color. The title bar is 35dp when it
		// did and 50dp when it did not.
		if(DeviceUtils.setStatusBarColor(this, color)) {
			// 统一系统顶部标题栏状态 
			ViewGroup.LayoutParams layoutParams = topLayout.getLayoutParams();
			layoutParams.height = DeviceUtils.dpToPx(35.0F);
		} else {
			ViewGroup.LayoutParams layoutParams = topLayout.getLayoutParams();
			layoutParams.height = DeviceUtils.dpToPx(50.0F);
		}
		
		// 标题
		titleView = (TextView) findViewById(R.id.tv_title);
		// 返回按钮
		backLayout = (LinearLayout) findViewById(R.id.ll_back);
		// 返回点击
		backLayout.setOnClickListener(this);
		
		ImageView icView1 = (ImageView)findViewById(R.id.iv_back);
		subTitleView = (TextView) findViewById(R.id.tv_subTitle);
		subTitleView.setOnClickListener(this);
		
		// 文字色值
		ColorStateList textColors = ImageUtils.createColorStateList(0xffffffff, 0, android.R.attr.state_pressed);
		subTitleView.setTextColor(textColors);
		
		// This view's visibility is the edit-mode switch for the whole screen, and it starts
		// hidden so the screen opens in normal mode.
		cancelView = (TextView) findViewById(R.id.tv_cancel);
		// 文字色值
		ColorStateList textColors2 = ImageUtils.createColorStateList(0xffffffff, 0, android.R.attr.state_pressed);
		cancelView.setTextColor(textColors2);
		cancelView.setOnClickListener(this);
		// 取消按钮
		cancelView.setVisibility(View.GONE);
		
		// 配置颜色
		ScanUtils.styleTitleBar(topLayout, titleView, icView1);
		
		
		// 初始化列表
		recyclerView = (RecyclerView) findViewById(R.id.rcv);
		// RecyclerView.ItemDecoration
		ItemSpacingDecoration spacingDecoration = new ItemSpacingDecoration();
		recyclerView.addItemDecoration(spacingDecoration);
		recyclerView.setHasFixedSize(true);
		recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
		// The adapter is set after cancelView and the other views are assigned, since binding
		// reads them.
		adapter = new FolderAdapter();
		recyclerView.setAdapter(adapter);
		
		/// 按钮绑定 ///
		
		// 菜单栏
		menuLayout = (LinearLayout) findViewById(R.id.ll_menu);
		int menuColor = ThemeColors.getThemeColor();
		menuLayout.setBackgroundColor(menuColor);
		// The recover/delete menu stays hidden until edit mode is entered.
		menuLayout.setVisibility(View.GONE);
		
		// 恢复按钮
		TextView recoverView = (TextView) findViewById(R.id.tv_recover);
		// 文字色值
		ColorStateList textColors3 = ImageUtils.createColorStateList(0xffffffff, 0, android.R.attr.state_pressed);
		recoverView.setTextColor(textColors3);
		recoverView.setOnClickListener(this);

		// The icon is decoded with sample size 1 and given explicit 20dp bounds, which
		// setCompoundDrawables requires in order to draw it.
		Bitmap factoryBitmap = ImageUtils.decodeResourceSampled(R.drawable.camera_vip, 1);
        BitmapDrawable factoryDrawable = new BitmapDrawable(this.getResources(), factoryBitmap);
        factoryDrawable.setBounds(0, 0, DeviceUtils.dpToPx(20.0F), DeviceUtils.dpToPx(20.0F));
        recoverView.setCompoundDrawables(factoryDrawable, null, null, null);
		
        // 删除按钮
		TextView delView = (TextView) findViewById(R.id.tv_del);
		// 文字色值
		ColorStateList textColors1 = ImageUtils.createColorStateList(0xffffffff, 0, android.R.attr.state_pressed);
		delView.setTextColor(textColors1);
		delView.setOnClickListener(this);
		
		// 加载后台数据 
		new LoadTask().start();
		
		// 自适应
		boolean dense = DeviceUtils.isHighDensity();
		// On high-density devices, the title bar and menu text is one size smaller.
		subTitleView.setTextSize(dense?14:15);
		cancelView.setTextSize(dense?14:15);
		recoverView.setTextSize(dense?14:15);
		delView.setTextSize(dense?14:15);
	}

	@Override
	public void onBackPressed() {
		// Back always opens FolderActivity with the saved parentId and finishes this screen,
		// rather than just popping the back stack.
		Intent intent = new Intent(this, FolderActivity.class);
		intent.putExtra("EXTRA_INT_PARENTID", parentId);
		startActivity(intent);
		
		// No enter animation is used, and this screen fades out.
		overridePendingTransition(0, R.anim.welcome_fade_away);
		finish();
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch(id) {
		case R.id.ll_back:
			// 返回按钮
			onBackPressed();
			break;
		case R.id.tv_recover:
			// 恢复按钮
			if(selectedItems == null || selectedItems.size() <= 0) {
				// Recovery needs at least one selected entry.
				CustomToast.showToast(getString(R.string.customtoast_select_recover));
				return;
			} else {
				// 非会员 
				ArrayList<String> errors = new ArrayList<>();
				ScannerApiClient client = ScannerApiClient.getInstance();
				// The account is loaded on the UI thread. Membership is false only when an account
				// is returned and its VIP expiry is empty, so a null account counts as a member.
				UserInfo account = client.loadAccount(errors, false);
				boolean member = false;
				if(account != null && TextUtils.isEmpty(account.getVipExpireDate())) {
					member = false;
				} else {
					member = true;
				}
				if(!member) {
					Intent intent3 = new Intent(RecoverActivity.this, MemberActivity.class);
					// Non-members are sent to MemberActivity tagged with the recover feature name,
					// and no recovery starts.
					intent3.putExtra("EXTRA_STRING_ORDER_FROM", ScannerApiClient.PaidFeature.RECOVER_FILE.name());
					
					startActivity(intent3);
					return;
				}
				
				new RecoverTask().start();
			}
			break;
		case R.id.tv_del:
			// 删除按钮
			if(selectedItems == null || selectedItems.size() <= 0) {
				CustomToast.showToast(getString(R.string.customtoast_select_recover_for_delete));
				return;
			} else {
				// Delete has no membership check, only the non-empty selection check.
				new DeleteTask().start();
			}
			break;
		case R.id.tv_subTitle:
			// 编辑:全选 
			menuLayout.setVisibility(View.VISIBLE);
			// 取消按钮 
			cancelView.setVisibility(View.VISIBLE);
			// 返回按钮
			backLayout.setVisibility(View.GONE);
			// 全选按钮
			if(allSelected == false) {
				// The first tap selects every loaded item and the next tap clears them. For
				// example, with 4 items the title count goes to 4 and then back to 0.
				allSelected = true;
				subTitleView.setText(R.string.recover_unselect_all);
				// 全选功能
				selectedItems.clear();
				selectedItems.addAll(items);
			} else {
				allSelected = false;
				subTitleView.setText(R.string.recover_select_all);
				// 取消全选功能
				selectedItems.clear();
			}
			// A rebind shows the marks on every row and also shows them when this tap is what
			// entered edit mode.
			adapter.notifyDataSetChanged();
			// 更新顶部标题栏
			titleView.setText(getString(R.string.recover_select_count, String.valueOf(selectedItems.size())));
			break;
		case R.id.tv_cancel:
			// 取消按钮
			// 菜单栏
			menuLayout.setVisibility(View.GONE);
			// 取消按钮
			cancelView.setVisibility(View.GONE);
			// 返回按钮
			backLayout.setVisibility(View.VISIBLE);
			// 顶部显示
			titleView.setText(R.string.recover_title);
			// 全选按钮
			subTitleView.setText(R.string.recover_select_all);
			// selectedItems is not cleared here. Long press clears it on re-entry, and the
			// subtitle tap replaces or clears it.
			allSelected = false;
			// The rebind hides every selection mark now that cancelView is gone.
			adapter.notifyDataSetChanged();
			break;
		default:
			break;
		}
	}
}
