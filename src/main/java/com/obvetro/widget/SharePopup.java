/*
 * Builds a full-screen share sheet that lists up to eight share targets in a grid and routes a tap
 * on one of them to the matching share action. The constructor picks a target set by group index,
 * builds the popup and grid, and wires the outside-tap and cancel handlers. PlatformAdapter binds
 * each target and, on click, closes the popup, checks that the needed app is installed, and either
 * finishes the share locally (clipboard, SMS, email) or starts QQShareActivity. Results are
 * reported through ShareListener. show() and dismiss() do nothing if the constructor returned
 * early without creating the popup.
 */
package com.obvetro.widget;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.BounceInterpolator;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvetro.util.FileUtil;
import com.obvetro.util.ScanUtils;
import com.obvetro.util.ViewUtil;
import com.lz.qscanner.R;
import com.lz.qscanner.model.ShareContent;
import com.lz.qscanner.model.SharePlatform;
import com.lz.qscanner.ui.QQShareActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class SharePopup {
	/**
	 * Used for strings, inflation, package lookups and starting activities, so it must stay valid
	 * while the popup is open.
	 */
	Context context;
	/**
	 * Built once in the constructor from one resource group, and read by the adapter by position.
	 */
	List<SharePlatform> items;
	PopupWindow popupWindow;
	ShareContent shareContent;
	/**
	 * Optional and may be null; every callback site checks it first.
	 */
	public ShareListener listener;
	/**
	 * Set true by show() and false by dismiss() and by the dismiss listener, so it also clears
	 * when the window closes by a back press or an outside touch.
	 */
	boolean showing = false;
	
	public interface ShareListener{ void onSuccess(String platformName); void onFailure(String result); void onCancel(); }

	/**
	 * Caches the three child views of one grid cell in the view's tag, so recycled cells skip
	 * findViewById.
	 */
	static final class ViewHolder {
		ImageView icon;
		TextView name;
		View divider;
	}

	/**
	 * Each name array is paired with the icon array on the next line by index, so both must keep
	 * the same length and order.
	 */
	private static final int[] allNameIds   = {R.string.share_wechat, R.string.share_wechat_moment, R.string.share_qq_zone, R.string.share_qq, R.string.share_short_message, R.string.share_email, R.string.share_copy};
	private static final int[] allIconIds   = {R.drawable.ssdk_oks_classic_wechat, R.drawable.ssdk_oks_classic_wechatmoments, R.drawable.ssdk_oks_classic_qzone, R.drawable.ssdk_oks_classic_qq, R.drawable.ssdk_oks_classic_shortmessage, R.drawable.ssdk_oks_classic_email, R.drawable.ssdk_oks_classic_copy};
	/**
	 * A group with only the moments and zone targets.
	 */
	private static final int[] shortNameIds = {R.string.share_wechat_moment, R.string.share_qq_zone};
	private static final int[] shortIconIds = {R.drawable.ssdk_oks_classic_wechatmoments, R.drawable.ssdk_oks_classic_qzone};
	private static final int[] nameIds      = {R.string.share_wechat, R.string.share_wechat_moment, R.string.share_qq, R.string.share_qq_zone};
	private static final int[] iconIds      = {R.drawable.ssdk_oks_classic_wechat, R.drawable.ssdk_oks_classic_wechatmoments, R.drawable.ssdk_oks_classic_qq, R.drawable.ssdk_oks_classic_qzone};
	
	/**
	 * Group keys accepted by the constructor; key g selects nameIdGroups[g] and iconIdGroups[g].
	 */
	private static final int[] platformGroups = new int[] { 0, 1, 2 };
	private static final int[][] nameIdGroups = new int[][] { allNameIds, shortNameIds, nameIds, };
	private static final int[][] iconIdGroups = new int[][] { allIconIds, shortIconIds, iconIds, };
	
	

	/**
	 * group picks the target set (0 full list, 1 short list, 2 four-item list) and shareContent is
	 * what every target sends.
	 */
	public SharePopup(Context context, int group, ShareContent shareContent) {
		this.context = context;
		// Linear search for the matching key; for a matching group, items gets one SharePlatform
		// per name with priority set to its array index.
		for(int g = 0; g < platformGroups.length; g++){
			if(group != platformGroups[g]) continue;
			
			items = new ArrayList<SharePlatform>();
			for (int i = 0; i < nameIdGroups[g].length; i++) {
				SharePlatform item = new SharePlatform();
				item.name = context.getString(nameIdGroups[g][i]);
				item.iconResId = iconIdGroups[g][i];
				item.priority = i;
				items.add(item);
			}
			// Orders the list by SharePlatform's own natural ordering, which may differ from the
			// array order.
			Collections.sort(items);
			break;
		}
		
		// With no targets the method returns before popupWindow is created, and show() and
		// dismiss() then skip their work.
		if (items.size() == 0) {
			CustomToast.showToast("no QQ or Wechat installed");
			return;
		}

		this.shareContent = shareContent;
		View view = View.inflate(context, R.layout.popup_share, null);
		popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		// A fully transparent background drawable; with setFocusable(true) this lets the window
		// receive back presses and outside touches.
		popupWindow.setBackgroundDrawable(new ColorDrawable(0x00ffffff));
		popupWindow.setFocusable(true);
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override public void onDismiss() {
				showing = false;
			}
		});
		// Immersive full-screen flags exist only from API 19, so older releases skip them.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN);
		}
		
		// The root layout fills the screen, so a tap on empty space around the grid closes the
		// popup.
		RelativeLayout rl_parent = (RelativeLayout) view.findViewById(R.id.rl_parent);
		rl_parent.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				dismiss();
			}
		});
		
		GridView gv_platforms = (GridView) view.findViewById(R.id.gv_platforms);
		int itemCount = items.size();
		int numColumns = 0;
		// Column rule, traced: 1 to 3 items give 3, 4 gives 4, 5 or 6 give 3, 7 gives 4, 8 or more
		// give 4.
		if(itemCount > 0 && itemCount < 4)      numColumns = 3;
		else if(itemCount == 4)                 numColumns = 4;
		else if(itemCount > 4 && itemCount <= 6) numColumns = 3;
		else if(itemCount > 4 && itemCount < 8) numColumns = 4;
		else if(itemCount >= 8)                 numColumns = 4;
		gv_platforms.setNumColumns(numColumns);
		PlatformAdapter adapter = new PlatformAdapter();
		gv_platforms.setAdapter(adapter);
		
		TextView tv_cancel = (TextView) view.findViewById(R.id.tv_cancel);
		tv_cancel.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				dismiss();
			}
		});
		// Millimetre units keep the cancel text the same physical size on any screen density.
		tv_cancel.setTextSize(TypedValue.COMPLEX_UNIT_MM, 2.4f);
	}



	/**
	 * Renders the targets as grid cells and holds all the per-target share logic in its click
	 * handler.
	 */
	final class PlatformAdapter extends BaseAdapter {
		@Override public int getCount() {
			int size = items.size();
			// Caps the grid at 8 cells, so any target past index 7 is never shown.
			if(size >= 8) size = 8;
			return size;
		}
		/**
		 * getItem and getItemId return placeholders; the data is read straight from items in
		 * getView.
		 */
		@Override public Object getItem(int position) {
			return null;
		}
		@Override public long getItemId(int position) {
			return 0;
		}
		@Override public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			View view = convertView;
			// Inflate and cache the child views only for a new cell; recycled cells reuse the
			// ViewHolder stored in the tag.
			if (view == null) {
				viewHolder = new ViewHolder();
				view = View.inflate(context, R.layout.gridview_platforms, null);
				viewHolder.icon = (ImageView) view.findViewById(R.id.iv_icon);
				viewHolder.name = (TextView) view.findViewById(R.id.tv_name);
				viewHolder.divider = view.findViewById(R.id.view_divider);
				view.setTag(viewHolder);
				viewHolder.name.setTextSize(TypedValue.COMPLEX_UNIT_MM, 2.2f);
			} else {
				viewHolder = (ViewHolder) view.getTag();
			}

			SharePlatform item = items.get(position);
			final int iconResId = item.iconResId;
			viewHolder.icon.setImageResource(iconResId);
			final String name = item.name;
			viewHolder.name.setText(name);

			// Targets are told apart by comparing the display name with localized strings, so each
			// share string resource must be unique.
			view.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					if(listener != null && !TextUtils.isEmpty(platformName(name)) ){
					}
					// The popup closes before the share starts, so an install-check failure below
					// is reported only through the listener.
					dismiss();
					
					// Fixed key such as "QQ" or "Email" that is passed to onSuccess, independent
					// of the display language.
					final String platformName = platformName(name);

					// getPackageInfo throws NameNotFoundException when the package is missing, so
					// the flag turns true only if the call returns; on false the listener gets
					// onFailure and no share is attempted.
					if (name.equals(context.getString(R.string.share_qq))) {
						boolean installedQQ = false;
						try {
							context.getPackageManager().getPackageInfo("com.tencent.mobileqq", 0);
							installedQQ = true;
						} catch (PackageManager.NameNotFoundException e) {
							e.printStackTrace();
						}
						if (!installedQQ) {
							if(listener != null) listener.onFailure(context.getString(R.string.warning_qq_not_installed));
							return;
						}
					}
					else if (name.equals(context.getString(R.string.share_qq_zone))) {
						boolean installedQQ = false;
						try {
							context.getPackageManager().getPackageInfo("com.tencent.mobileqq", 0);
							installedQQ = true;
						} catch (PackageManager.NameNotFoundException e) {
							e.printStackTrace();
						}
						if (!installedQQ) {
							if(listener != null) listener.onFailure(context.getString(R.string.warning_qq_not_installed));
							return;
						}
					}
					else if (name.equals(context.getString(R.string.share_wechat))) {
						boolean installedWX = false;
						try {
							context.getPackageManager().getPackageInfo("com.tencent.mm", 0);
							installedWX = true;
						} catch (PackageManager.NameNotFoundException e) {
							e.printStackTrace();
						}
						if (!installedWX) {
							if(listener != null) listener.onFailure(context.getString(R.string.warning_wx_app_not_installed));
							return;
						}
					}
					else if (name.equals(context.getString(R.string.share_wechat_moment))) {
						boolean installedWX = false;
						try {
							context.getPackageManager().getPackageInfo("com.tencent.mm", 0);
							installedWX = true;
						} catch (PackageManager.NameNotFoundException e) {
							e.printStackTrace();
						}
						if (!installedWX) {
							if(listener != null) listener.onFailure(context.getString(R.string.warning_wx_app_not_installed));
							return;
						}
					}
					
					{
						// Copies of the shared fields that the branches below recombine per
						// target.
						final String title       = shareContent.title;
						final String titleUrl    = shareContent.titleUrl;
						final String text        = shareContent.text;
						final String imagePath   = shareContent.imagePath;
						
						if (name.equals(context.getString(R.string.share_qq))) {
							if(TextUtils.isEmpty(imagePath)){
								// Without an image the text is copied and the app is launched for
								// the user to paste, e.g. title "A", text "B", url "u" gives "A B
								// u", reported as "Copy".
								String copy = "";
								if(!TextUtils.isEmpty(title)) copy += title;
								if(!TextUtils.isEmpty(text)) copy += " " + text;
								if(!TextUtils.isEmpty(titleUrl)) copy += " " + titleUrl;
								ViewUtil.copyToClipboard(context, copy);
								ScanUtils.launchApp(context, "com.tencent.mobileqq", "QQ");
								if(listener != null) listener.onSuccess("Copy");
								return;
							}else{
								// Shares with an image open QQShareActivity with shareType 0.
								ShareContent shareContent = new ShareContent();
								shareContent.title = title;
								shareContent.titleUrl = titleUrl;
								shareContent.text = text;
								shareContent.imagePath = imagePath;
								Intent intent = new Intent(context, QQShareActivity.class);
								intent.putExtra("shareContent", SharePopup.this.shareContent);
								intent.putExtra("shareType", 0);
								context.startActivity(intent);
							}
						}
						else if (name.equals(context.getString(R.string.share_qq_zone))) {
							ShareContent shareContent = new ShareContent();
							shareContent.titleUrl = titleUrl;
							// If text is empty the title moves into text and title becomes "",
							// e.g. title "Doc" with empty text is sent as text "Doc", title "".
							if(!TextUtils.isEmpty(text)){
								shareContent.text = text;
								shareContent.title = title;
							}else{
								shareContent.text = title;
								shareContent.title = "";
							}
							shareContent.imagePath = imagePath;
							Intent intent = new Intent(context, QQShareActivity.class);
							intent.putExtra("shareContent", shareContent);
							intent.putExtra("shareType", 1);
							context.startActivity(intent);
						}
						else if (name.equals(context.getString(R.string.share_wechat)) || name.equals(context.getString(R.string.share_wechat_moment))) {
							Intent intent = new Intent(context, QQShareActivity.class);
							// The two chat targets share one activity and differ only in
							// shareType: 2 for share_wechat, 3 for share_wechat_moment.
							int shareType = name.equals(context.getString(R.string.share_wechat)) ? 2 : 3;
							intent.putExtra("shareType", shareType);
							intent.putExtra("shareContent", SharePopup.this.shareContent);
							context.startActivity(intent);
						}
						else if (name.equals(context.getString(R.string.share_facebook))) {
							ShareContent shareContent = new ShareContent();
							if(TextUtils.isEmpty(imagePath)){
								shareContent.extraInfo = "SHARE_TEXT";
								shareContent.text = text;
							}else{
								shareContent.extraInfo = "SHARE_WEBPAGE";
								shareContent.titleUrl = titleUrl;
							}
						}
						else if (name.equals(context.getString(R.string.share_twitter))) {
							ShareContent shareContent = new ShareContent();
							if(TextUtils.isEmpty(imagePath)){
								shareContent.extraInfo = "SHARE_TEXT";
								shareContent.text = text;
							}else{
								shareContent.extraInfo = "SHARE_IMAGE";
								shareContent.text = text + " " + titleUrl;
								shareContent.imagePath = imagePath;
							}
						}
						else if (name.equals(context.getString(R.string.share_short_message))) {
							// Text is used in preference to title, then the URL is added, e.g.
							// empty text, title "A", url "u" gives "A u".
							String copy = "";
							if(!TextUtils.isEmpty(text)) copy += text;
							else if(!TextUtils.isEmpty(title)) copy += title;
							if(!TextUtils.isEmpty(titleUrl)) copy += " " + titleUrl;
							// SENDTO with an empty smsto: URI opens the messaging app with no
							// recipient, and sms_body fills the draft.
							Intent msg = new Intent("android.intent.action.SENDTO", Uri.parse("smsto:"));
							msg.putExtra("sms_body", copy);
							context.startActivity(msg);
							if(listener != null) listener.onSuccess(platformName);
							return;
						}
						else if (name.equals(context.getString(R.string.share_email))) {
							String copy = "";
							if(!TextUtils.isEmpty(text)) copy += text;
							else if(!TextUtils.isEmpty(title)) copy += title;
							if(!TextUtils.isEmpty(titleUrl)) copy += " " + titleUrl;
							String imagePath2 = imagePath;
							// 非图片文件先复制为 share.png 再作为附件
							if(!TextUtils.isEmpty(imagePath) && !imagePath.endsWith(".png") && !imagePath.endsWith(".jpg") && !imagePath.endsWith(".jpeg")){
								// The copy goes in the same folder as the source, e.g.
								// "/sdcard/scan/doc.pdf" is copied to "/sdcard/scan/share.png".
								String filePath = imagePath.substring(0, imagePath.lastIndexOf(File.separator)) + File.separator + "share.png";
								FileUtil.copyFile(imagePath, filePath);
								imagePath2 = filePath;
							}
							File attachment = null;
							// An attachment is sent only if the file exists and is not empty;
							// otherwise the email goes without one.
							if(!TextUtils.isEmpty(imagePath2)){
								File file = new File(imagePath2);
								if(file.exists() && file.length() > 0) attachment = file;
							}
							ScanUtils.sendEmail(context, attachment, copy, title, null);
							if(listener != null) listener.onSuccess(platformName);
							return;
						}
						else if (name.equals(context.getString(R.string.share_copy))) {
							// Same join as the QQ text copy, title then text then URL, but a toast
							// confirms the copy instead of launching an app.
							String copy = "";
							if(!TextUtils.isEmpty(title)) copy += title;
							if(!TextUtils.isEmpty(text)) copy += " " + text;
							if(!TextUtils.isEmpty(titleUrl)) copy += " " + titleUrl;
							ViewUtil.copyToClipboard(context, copy);
							CustomToast.showToast(context.getString(R.string.customtoast_already_copied_to_clipboard));
							if(listener != null) listener.onSuccess(platformName);
							return;
						}
					}
					
					// Only branches that did not return reach here, so this static callback is set
					// after the activity is started; each outcome goes to the listener and then
					// closes the popup.
					QQShareActivity.setCallback(new QQShareActivity.ShareCallback(){
						@Override public void onShareSuccess() {
							if(listener != null) listener.onSuccess(platformName);
							dismiss();
						}
						@Override public void onShareFailure(String result) {
							if(listener != null) listener.onFailure(result);
							dismiss();
						}
						@Override public void onShareCancel() {
							if(listener != null) listener.onCancel();
							dismiss();
						}
					});
				}
			});

			// Only the first four cells show a divider; with four columns that is the first row.
			if (position > 3) {
				viewHolder.divider.setVisibility(View.GONE);
			} else {
				viewHolder.divider.setVisibility(View.VISIBLE);
			}
			return view;
		}
	}
	
	/**
	 * Maps a localized display name back to a fixed platform key by checking each share string in
	 * turn; a name that matches none gives "".
	 */
	final String platformName(String name){
		return  name.equals(context.getString(R.string.share_qq)) ? "QQ" :
			name.equals(context.getString(R.string.share_qq_zone)) ? "QZone" :
			name.equals(context.getString(R.string.share_wechat)) ? "Wechat" :
			name.equals(context.getString(R.string.share_wechat_moment)) ? "WechatMoments" :
			name.equals(context.getString(R.string.share_facebook)) ? "Facebook" :
			name.equals(context.getString(R.string.share_twitter)) ? "Twitter" :
			name.equals(context.getString(R.string.share_copy)) ? "Copy" :
			name.equals(context.getString(R.string.share_short_message)) ? "Message" : 
			name.equals(context.getString(R.string.share_email)) ? "Email" : ""; 
	}
	
	/**
	 * Shows the popup at the top of the anchor's window and queues a two-stage entry animation for
	 * the grid and the cancel button.
	 */
	public final void show(View anchor){
		try{
			if(popupWindow != null) {
				showing = true;

				View contentView = popupWindow.getContentView();
				popupWindow.showAtLocation(anchor, ViewUtil.getHorizontalGravity() | Gravity.TOP, 0, 0);
				
				// Stage one has zero duration and places the views at the 100-pixel start offset,
				// so stage two can begin from a known position.
				TranslateAnimation dismissAnim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 1f, Animation.ABSOLUTE, 100);
				dismissAnim.setDuration(0); 
				dismissAnim.setRepeatCount(0);
				dismissAnim.setAnimationListener(new Animation.AnimationListener() {
					@Override public void onAnimationStart(Animation animation) { }
					@Override public void onAnimationRepeat(Animation animation) { }
					// Stage two slides from a 100-pixel offset down to 0 over 150 ms with a
					// bounce, and delay 0.1 staggers each grid cell by a tenth of that duration.
					@Override public void onAnimationEnd(Animation animation) {
						TranslateAnimation showAnim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0, Animation.ABSOLUTE, 100, Animation.ABSOLUTE, 0);
						showAnim.setDuration(150);
						showAnim.setRepeatCount(0);
						showAnim.setInterpolator(new BounceInterpolator());
						
						View contentView = popupWindow.getContentView();
						GridView gv_platforms = (GridView) contentView.findViewById(R.id.gv_platforms);
						LayoutAnimationController lac = new LayoutAnimationController(showAnim);
						lac.setOrder(LayoutAnimationController.ORDER_NORMAL);
						lac.setDelay(0.1f);
						gv_platforms.setLayoutAnimation(lac);
						
						TextView tv_cancel = (TextView) contentView.findViewById(R.id.tv_cancel);
						tv_cancel.setAnimation(showAnim);
					}
				});
				
				// Stage one is installed as a layout animation with no stagger, so all cells jump
				// to the start offset together.
				GridView gv_platforms = (GridView) contentView.findViewById(R.id.gv_platforms);
				LayoutAnimationController lac = new LayoutAnimationController(dismissAnim);
				lac.setOrder(LayoutAnimationController.ORDER_NORMAL);
				lac.setDelay(0.0f);
				gv_platforms.setLayoutAnimation(lac);
				
				TextView tv_cancel = (TextView) contentView.findViewById(R.id.tv_cancel);
				tv_cancel.setAnimation(dismissAnim);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Clears the flag and closes the window; exceptions are caught and logged so this can be
	 * called from any click or callback.
	 */
	public final void dismiss(){
		try{
			if(popupWindow != null ) {
				showing = false;

				popupWindow.dismiss();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
}
