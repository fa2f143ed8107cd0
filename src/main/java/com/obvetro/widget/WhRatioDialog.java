/*
 * A bottom-sliding dialog that lets the user choose a width:height ratio for the crop frame. The
 * choices are the source image's own size ("auto"), A4 landscape or portrait, typed values, step
 * buttons and ratios saved to a ".whratio" file. onCreateView copies the ScanProcess argument's
 * wRatio/hRatio into the initial and current pairs, loads the saved list and wires the return, ok
 * and save buttons. It then starts LoadSizeThread, which measures the source image off the main
 * thread and installs RatioAdapter back on the main thread. Every row, button and callback reads
 * and writes the shared currentWidth/currentHeight pair and reports changes through
 * SizeChangeListener; saved entries reuse LabelRegion with left as width, top as height and text
 * as name.
 */
package com.obvetro.widget;

import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obvetro.util.FileUtil;
import com.obvetro.util.ImageUtils;
import com.obvetro.util.ScanImageUtil;
import com.obvetro.util.ThreadUtils;
import com.obvetro.util.ViewUtil;
import com.lz.qscanner.R;
import com.lz.qscanner.model.LabelRegion;
import com.lz.qscanner.model.ScanProcess;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * 裁剪框宽高比例
 */
public final class WhRatioDialog extends androidx.fragment.app.DialogFragment {
	/**
	 * Set by the caller after construction; every call site null-checks it, so it may stay unset.
	 */
	public SizeChangeListener	listener;

	/**
	 * Taken from the arguments under "BUNDLE_SERIAL"; wRatio/hRatio give the starting ratio and
	 * handlePath the source image.
	 */
	private ScanProcess				cutParams;
	/**
	 * Stays null when reading the file throws; the adapter treats null as an empty list, and
	 * saving creates it lazily.
	 */
	private List<LabelRegion> ratioList;
	private RelativeLayout		rootLayout;
	/**
	 * Pixel size of the source image, filled in by LoadSizeThread and used by the "auto" row.
	 */
	public float originalWidth, originalHeight;
	/**
	 * The ratio being edited; a value of 0 or below in either field means no ratio is set yet.
	 */
	private float currentWidth, currentHeight;
	private RecyclerView recyclerView;
	private ImageView saveButton;
	/**
	 * Ratio at the time the dialog opened, reported back unchanged on cancel so the caller can
	 * restore it.
	 */
	private float initialWidth, initialHeight;
	private LoadingDialog		loadingDialog;
	
	public WhRatioDialog() {
		super();
	}
	
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		// 无边框样式
		setStyle(STYLE_NO_FRAME, R.style.dialog_fragment);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Keeps the keyboard hidden on open and pans rather than resizes the window when an input
		// row takes focus.
		getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
				| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
			getDialog().getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		}
		loadingDialog = new LoadingDialog(getActivity(), true, true);
		// Callers must put a ScanProcess under this key; the next two lines dereference it without
		// a check.
		cutParams = (ScanProcess) getArguments().getSerializable("BUNDLE_SERIAL");
		initialWidth = cutParams.wRatio;
		initialHeight = cutParams.hRatio;
		currentWidth = initialWidth;
		currentHeight = initialHeight;
		View v = inflater.inflate(R.layout.dialogf_whratio_hori, container);
		// Slides the layout up from one full height below its place to its resting place;
		// fillAfter keeps it there once the 100 ms run ends.
		TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1.0f,
				Animation.RELATIVE_TO_SELF, 0);
		animation.setDuration(100);// 设置动画持续时间
		animation.setRepeatCount(0);// 设置重复次数
		animation.setFillAfter(true);
		animation.setInterpolator(new DecelerateInterpolator());
		rootLayout = v.findViewById(R.id.rl_parent);
		rootLayout.startAnimation(animation);
		try {
			// Any read failure is only logged, leaving ratioList null.
			ratioList = (List<LabelRegion>) FileUtil.readObjectFile(
					new File(FileUtil.getExternalFilesSubDir(".whratio"), ".whratio"));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		recyclerView = v.findViewById(R.id.rcv);
		recyclerView.setHasFixedSize(true);
		// 水平方向
		recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), 0, false));
		ImageView returnButton = v.findViewById(R.id.iv_return);
		StateListDrawable drawable = ImageUtils.createBitmapSelector(0x88ffffff, R.drawable.handle_return,
				R.drawable.handle_return, android.R.attr.state_pressed);
		returnButton.setImageDrawable(drawable);
		returnButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (listener != null) {
					// The initial pair, not the current one, is reported, so edits made in the
					// dialog are discarded.
					listener.onSizeCancelled(initialWidth, initialHeight);
				}
				dismissWithAnimation();
			}
		});
		ImageView okButton = v.findViewById(R.id.iv_ok);
		drawable = ImageUtils.createBitmapSelector(0x88ffffff, R.drawable.handle_ok, R.drawable.handle_ok,
				android.R.attr.state_pressed);
		okButton.setImageDrawable(drawable);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onSizeConfirmed(currentWidth, currentHeight);
				}
				dismissWithAnimation();
			}
		});
		saveButton = v.findViewById(R.id.iv_save);
		drawable = ImageUtils.createBitmapSelector(0x88ffffff, R.drawable.whratio_save, R.drawable.whratio_save,
				android.R.attr.state_pressed);
		saveButton.setImageDrawable(drawable);
		saveButton.setOnClickListener(new View.OnClickListener() {
			// Resolved again on each click and then shared by the nested confirm and cancel
			// callbacks below.
			private File	ratioFile;
			
			@Override
			public void onClick(View v) {
				try {
					ratioFile = new File(FileUtil.getExternalFilesSubDir(".whratio"), ".whratio");
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				WarningDialog dialog = new WarningDialog(getActivity(), "",
						getResources().getString(R.string.warning_save_cut_ratio_hint),
						getString(R.string.warning_ok), getString(R.string.warning_cancel));
				dialog.show();
				dialog.listener = new WarningDialog.ButtonListener() {
					
					@Override
					public void onOk() {
						// Created here so a first save works even when the file could not be read.
						if (ratioList == null) {
							ratioList = new ArrayList<>();
						}
						final InputDialog inputRatioName = new InputDialog(getActivity(),
								getActivity().getString(R.string.dialoginput_nameing),
								getActivity().getString(R.string.dialoginput_rationame_hint), "",
								getString(R.string.warning_cancel), getString(R.string.warning_ok));
						inputRatioName.show();
						inputRatioName.confirmListener = new InputDialog.ConfirmListener() {
							
							@Override
							public void onConfirm(String edittext) {
								// Width goes into left, height into top and the name into text;
								// onBindViewHolder and updateSaveButton read the same fields back.
								LabelRegion ratio = new LabelRegion();
								ratio.left = currentWidth;
								ratio.top = currentHeight;
								ratio.text = edittext;
								ratioList.add(ratio);
								FileUtil.writeObjectFile(ratioList, ratioFile);
								RatioAdapter adapter = (RatioAdapter) recyclerView.getAdapter();
								// After the add, the new item has list index size - 1, and saved
								// rows start at adapter position 5, so its position is size + 4;
								// e.g. the first saved ratio lands at 5.
								final int position = ratioList.size() + 4;
								adapter.notifyItemInserted(position);
								// The scroll runs 500 ms after the insert notification rather than
								// right away.
								recyclerView.postDelayed(new Runnable() {
									
									@Override
									public void run() {
										recyclerView.scrollToPosition(position);
									}
								}, 500);
								
								// The current ratio is now in the list, so this hides the save
								// button.
								adapter.updateSaveButton();
							}
						};
						inputRatioName.cancelListener = new InputDialog.CancelListener() {
							@Override
							public void onCancel() {
								// Cancelling the name prompt still saves the ratio, with an empty
								// name, so its row shows only "w:h".
								LabelRegion ratio = new LabelRegion();
								ratio.left = currentWidth;
								ratio.top = currentHeight;
								ratio.text = "";
								ratioList.add(ratio);
								FileUtil.writeObjectFile(ratioList, ratioFile);
								RatioAdapter adapter = (RatioAdapter) recyclerView.getAdapter();
								final int position = ratioList.size() + 4;
								adapter.notifyItemInserted(position);
							}
						};
					}
					
					@Override
					public void onCancel() {
					}
				};
			}
		});
		// The thread's constructor shows the loading dialog on the calling thread before run
		// begins.
		new LoadSizeThread().start();
		return v;
	}
	
	/**
	 * Finds the image size in the background, fills a missing current ratio from it, then builds
	 * the list on the main thread.
	 */
	final class LoadSizeThread extends Thread {
		public LoadSizeThread() {
			loadingDialog.show();
		}
		
		@Override
		public void run() {
			float orginalCurrentWidth = cutParams.wRatio;
			float orginalCurrentHeight = cutParams.hRatio;
			// The size string is read from the file only when neither a width nor a height ratio
			// was given; otherwise the render fallback below is used.
			if (orginalCurrentHeight <= 0 && orginalCurrentWidth <= 0) {
				String size = ImageUtils.getImageSizeString(cutParams.handlePath);
				originalWidth = ImageUtils.getImageWidth(size);
				originalHeight = ImageUtils.getImageHeight(size);
			}
			// The fallback renders the page at scale 1. The ratio fields are zeroed for the call
			// and put back afterwards, so cutParams keeps its values.
			if (originalWidth <= 0 || originalHeight <= 0) {
				ScanImageUtil scanImageUtil = new ScanImageUtil();
				List<Float> scaleList = new ArrayList<>();
				scaleList.add(1f);
				cutParams.wRatio = 0;
				cutParams.hRatio = 0;
				Bitmap bitmap = scanImageUtil.renderPage(cutParams, scaleList, false);
				cutParams.wRatio = orginalCurrentWidth;
				cutParams.hRatio = orginalCurrentHeight;
				if (bitmap != null) {
					originalWidth = bitmap.getWidth();
					originalHeight = bitmap.getHeight();
				}
			}
			// With no usable ratio the dialog starts from the image's own size, which makes the
			// "auto" row selected.
			if (currentWidth <= 0 || currentHeight <= 0) {
				currentWidth = originalWidth;
				currentHeight = originalHeight;
			}
			// The adapter is built only after measuring, so every row binds against final sizes;
			// view work is posted to the main thread.
			ThreadUtils.runOnMain(new Runnable() {
				@Override
				public void run() {
					loadingDialog.dismiss();
					RatioAdapter adapter = new RatioAdapter();
					recyclerView.setAdapter(adapter);
					adapter.updateSaveButton();
				}
			});
		}
	}
	
	public void dismissWithAnimation() {
		// Slides the layout down by its full height over 80 ms; dismiss() runs only when the
		// animation ends, so the view leaves before the dialog closes.
		final TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, 1.0f);
		animation.setDuration(80);// 设置动画持续时间
		animation.setRepeatCount(0);// 设置重复次数
		animation.setFillAfter(true);
		animation.setInterpolator(new DecelerateInterpolator());
		rootLayout.startAnimation(animation);
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation a) {
			}
			
			@Override
			public void onAnimationRepeat(Animation a) {
			}
			
			@Override
			public void onAnimationEnd(Animation a) {
				dismiss();
			}
		});
	}
	
	/**
	 * Rows 0 to 4 are fixed (see the layout note above getItemViewType), followed by one row per
	 * saved ratio.
	 */
	final class RatioAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			RecyclerView.ViewHolder holder = null;
			View v;
			switch (viewType) {
				case 0:
					v = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_whratio_a4hori,
							parent, false);
					holder = new NameHolder(v);
					int color = ViewUtil.getColor(R.color.themeSub);
					// Text colour follows the selected state, so setSelected in onBindViewHolder
					// is what marks the active ratio.
					ColorStateList stateList = ImageUtils.createColorStateList(0xffffffff, color,
							android.R.attr.state_selected);
					NameHolder nameHandler = (NameHolder) holder;
					nameHandler.nameText.setTextColor(stateList);
					break;
				case 1:
					v = LayoutInflater.from(parent.getContext())
							.inflate(R.layout.recycler_whratio_ratio, parent, false);
					holder = new InputHolder(v);
					InputHolder editHolder = (InputHolder) holder;
					editHolder.widthEdit.setFilters(new InputFilter[] {new DecimalInputFilter()});
					editHolder.heightEdit.setFilters(new InputFilter[] {new DecimalInputFilter()});
					break;
				case 2:
					v = LayoutInflater.from(parent.getContext())
							.inflate(R.layout.recycler_whratio_add, parent, false);
					holder = new StepHolder(v);
					StepHolder stepHandler = (StepHolder) holder;
					StateListDrawable drawable = ImageUtils.createPressedBitmapSelector(50, R.drawable.minus);
					StepHolder buttonHolder = stepHandler;
					buttonHolder.minusButton.setImageDrawable(drawable);
					drawable = ImageUtils.createPressedBitmapSelector(50, R.drawable.add);
					buttonHolder.plusButton.setImageDrawable(drawable);
					buttonHolder.widthText.getPaint().setFakeBoldText(true);
					break;
			}
			return holder;
		}
		
		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			switch (getItemViewType(position)) {
				case 0:
					NameHolder handler = (NameHolder) holder;
					if (position == 1) {
						// A4 landscape is 297:210, and 297f / 210f gives 1.4142857f. The float
						// equality holds only when the quotient rounds to that same float; 594:420
						// matches, for example.
						handler.nameText.setSelected(currentHeight > 0 && (currentWidth / currentHeight == 1.4142857f));
						handler.nameText.setText(R.string.whratio_hori_a);
					} else if (position == 2) {
						// A4 portrait is 210:297, and 210f / 297f gives 0.7070707f.
						handler.nameText.setSelected(currentHeight > 0 && (currentWidth / currentHeight == 0.7070707f));
						handler.nameText.setText(R.string.whratio_ver_a);
					} else if (position == 0) {
						// "Auto" is marked when no ratio is set or the current pair equals the
						// measured image size.
						handler.nameText.setSelected((currentWidth <= 0 || currentHeight <= 0
								|| (currentWidth == originalWidth && currentHeight == originalHeight)));
						handler.nameText.setText(R.string.whratio_auto);
					} else {
						// Saved rows start at position 5, so the list index is position - 5;
						// position 6 shows ratioList.get(1).
						LabelRegion ratioRecord = ratioList.get(position - 4 - 1);
						handler.nameText.setSelected(currentHeight > 0
								&& (currentWidth / currentHeight == ratioRecord.left / ratioRecord.top));
						String name = ratioRecord.text;
						// A whole width prints without decimals; otherwise it is rounded to two
						// places: 12.345 gives Math.round(1234.5f) = 1235, shown as 12.35. The
						// height below is printed unrounded.
						int tempInt = Math.round(ratioRecord.left);
						String width = tempInt == ratioRecord.left ? String.valueOf(tempInt)
								: String.valueOf((float) Math.round(ratioRecord.left * 100f) / 100);
						
						tempInt = Math.round(ratioRecord.top);
						String height = tempInt == ratioRecord.top ? String.valueOf(tempInt)
								: String.valueOf(ratioRecord.top);
						String label = width + ":" + height;
						if (!TextUtils.isEmpty(name)) {
							label = name + "\n" + label;
						}
						handler.nameText.setText(label);
						handler.itemView.setOnLongClickListener(new View.OnLongClickListener() {
							@Override
							public boolean onLongClick(View v) {
								// The position is taken from the view at press time, so it stays
								// correct after inserts or removals shifted the rows.
								int pos = recyclerView.getChildAdapterPosition(v);
								int c = 4;
								// Only saved rows (positions above 4) can be deleted.
								if (pos > c) {
									final LabelRegion ratioRecord = ratioList.get(pos - c - 1);
									WarningDialog dialog = new WarningDialog(WhRatioDialog.this.getActivity(), "",
											WhRatioDialog.this.getString(R.string.warning_sure_to_del),
											WhRatioDialog.this.getString(R.string.warning_ok),
											WhRatioDialog.this.getString(R.string.warning_cancel));
									dialog.show();
									dialog.listener = new WarningDialog.ButtonListener() {
										
										@Override
										public void onOk() {
											// Removes the entry, rewrites the whole file with the
											// remaining list, then animates the row out and
											// rechecks the save button.
											ratioList.remove(ratioRecord);
											File ratioRecordFile = new File(
													FileUtil.getExternalFilesSubDir(".whratio"), ".whratio");
											FileUtil.writeObjectFile(ratioList, ratioRecordFile);
											RatioAdapter.this.notifyItemRemoved(pos);
											RatioAdapter.this.updateSaveButton();
										}
										
										@Override
										public void onCancel() {
										}
									};
								}
								return false;
							}
						});
					}
					handler.itemView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							int pos = recyclerView.getChildAdapterPosition(v);
							// These defaults are overwritten in every branch below.
							float width = 210, height = 297;
							if (pos == 1) {
								width = 297;
								height = 210;
							} else if (pos == 2) {
								width = 210;
								height = 297;
							} else if (pos == 0) {
								width = originalWidth;
								height = originalHeight;
							} else {
								final LabelRegion ratioRecord = ratioList.get(pos - 4 - 1);
								width = ratioRecord.left;
								height = ratioRecord.top;
							}
							currentWidth = width;
							currentHeight = height;
							// Rebinds every row, so the selection marks and the input fields all
							// show the new pair.
							RatioAdapter.this.notifyDataSetChanged();
							if (listener != null) {
								listener.onSizeChanged(currentWidth, currentHeight);
							}
							// The save button appears only after picking "auto"; A4 and saved
							// ratios are already stored choices.
							if (pos == 0) {
								saveButton.setVisibility(View.VISIBLE);
							} else {
								saveButton.setVisibility(View.GONE);
							}
						}
					});
					break;
				case 1:
					final InputHolder editHolder = (InputHolder) holder;
					// Recycled holders still carry the old watcher; it is detached first so the
					// setText calls below do not fire afterTextChanged and write back into the
					// current pair.
					if (editHolder.textWatcher != null) {
						editHolder.widthEdit.removeTextChangedListener(editHolder.textWatcher);
						editHolder.heightEdit.removeTextChangedListener(editHolder.textWatcher);
					}
					if (currentWidth <= 0 || currentHeight <= 0) {
						editHolder.widthEdit.setText("");
						editHolder.heightEdit.setText("");
					} else {
						int tempInt = Math.round(currentWidth);
						// Same formatting as the saved labels: whole numbers bare, others rounded
						// to two decimals for width.
						String tempWidth = tempInt == currentWidth ? String.valueOf(tempInt)
								: String.valueOf((float) Math.round(currentWidth * 100f) / 100);
						editHolder.widthEdit.setText(tempWidth);
						editHolder.widthEdit.setSelection(tempWidth.length());
						tempInt = Math.round(currentHeight);
						String tempHeight = tempInt == currentHeight ? String.valueOf(tempInt)
								: String.valueOf(currentHeight);
						editHolder.heightEdit.setText(tempHeight);
						editHolder.heightEdit.setSelection(tempHeight.length());
					}
					TextWatcher textWatcher = new TextWatcher() {
						
						@Override
						public void onTextChanged(CharSequence s, int start, int before, int count) {
						}
						
						@Override
						public void beforeTextChanged(CharSequence s, int start, int count, int after) {
						}
						
						@Override
						public void afterTextChanged(Editable s) {
							try {
								// Position 3 is the input row; both fields are read from whichever
								// holder is bound there now.
								InputHolder editHolder = (InputHolder) recyclerView.findViewHolderForAdapterPosition(3);
								if (editHolder != null) {
									String width = editHolder.widthEdit.getText().toString();
									String height = editHolder.heightEdit.getText().toString();
									// Empty or "." text makes Float.valueOf throw; the catch below
									// only logs it, so partial input leaves the current pair
									// untouched.
									float tempWidth = Float.valueOf(width);
									float tempHeight = Float.valueOf(height);
									// Both values positive are taken as they are. Otherwise a
									// negative value becomes 1 and a zero keeps the previous
									// value.
									if (tempWidth > 0 && tempHeight > 0) {
										currentWidth = tempWidth;
										currentHeight = tempHeight;
									} else {
										currentWidth = tempWidth < 0 ? 1f : currentWidth;
										currentHeight = tempHeight < 0 ? 1f : currentHeight;
									}
									editHolder.widthEdit.setSelection(width.length());
									editHolder.heightEdit.setSelection(height.length());
									LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView
											.getLayoutManager();
									int first = layoutManager.findFirstVisibleItemPosition();
									int last = layoutManager.findLastVisibleItemPosition();
									// Every visible row except 3 is refreshed, so the field being
									// typed in is not rebound and its text and cursor are left
									// alone.
									for (int i = first; i <= last; i++) {
										if (i != 3) {
											RatioAdapter.this.notifyItemChanged(i);
										}
									}
									updateSaveButton();
									if (listener != null) {
										listener.onSizeChanged(currentWidth, currentHeight);
									}
								}
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
					};
					editHolder.widthEdit.addTextChangedListener(textWatcher);
					editHolder.heightEdit.addTextChangedListener(textWatcher);
					editHolder.textWatcher = textWatcher;
					break;
				case 2:
					StepHolder stepHandler = (StepHolder) holder;
					stepHandler.minusButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The step grows with the width: below 1 it is 0.01, below 10 it is
							// 0.1, below 1000 it is 1, else 10. A width of 297 becomes 296; only
							// the width changes.
							float step = currentWidth < 1 ? .01f
									: (currentWidth < 10 ? .1f : (currentWidth < 1000 ? 1f : 10f));
							currentWidth -= step;
							// Going below zero resets the width to 1; e.g. 0.005 minus 0.01 gives
							// -0.005, which becomes 1.
							currentWidth = currentWidth < 0 ? 1 : currentWidth;
							RatioAdapter.this.notifyDataSetChanged();
							updateSaveButton();
							if (listener != null) {
								listener.onSizeChanged(currentWidth, currentHeight);
							}
						}
					});
					stepHandler.plusButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							float step = currentWidth < 1 ? .01f
									: (currentWidth < 10 ? .1f : (currentWidth < 1000 ? 1f : 10f));
							// The same step table applies, with no upper bound.
							currentWidth += step;
							RatioAdapter.this.notifyDataSetChanged();
							updateSaveButton();
							if (listener != null) {
								listener.onSizeChanged(currentWidth, currentHeight);
							}
						}
					});
					break;
			}
		}
		
		/**
		 * The save button stays hidden when the current quotient equals either A4 quotient or any
		 * saved entry's left/top quotient, compared as exact floats.
		 */
		void updateSaveButton() {
			// 当前比例与A4或已保存的比例相同时隐藏保存按钮
			boolean hasSameRatio = ((currentWidth / currentHeight) == 1.4142857f)
					|| ((currentWidth / currentHeight) == 0.7070707f);
			if (!hasSameRatio && ratioList != null && ratioList.size() > 0) {
				for (int i = 0; i < ratioList.size(); i++) {
					LabelRegion ratioRecord = ratioList.get(i);
					hasSameRatio = (currentWidth / currentHeight == ratioRecord.left / ratioRecord.top);
					if (hasSameRatio) {
						break;
					}
				}
			}
			saveButton.setVisibility(hasSameRatio ? View.GONE : View.VISIBLE);
		}
		
		// 0: 原图，1: A4横向，2: A4竖向，3: 宽高输入，4: 加减按钮，5起: 已保存的比例
		@Override
		public int getItemViewType(int position) {
			// Only positions 3 (input) and 4 (step buttons) have their own types; every other
			// position, saved rows included, uses the name row.
			switch (position) {
				case 3:
					return 1;
				case 4:
					return 2;
			}
			return 0;
		}
		
		@Override
		public int getItemCount() {
			// Five fixed rows plus one per saved ratio.
			return (ratioList == null ? 0 : ratioList.size()) + 5;
		}
		
		final class InputHolder extends RecyclerView.ViewHolder {
			private EditText widthEdit, heightEdit;
			/**
			 * Kept so the next bind of this holder can detach it before changing the text.
			 */
			private TextWatcher textWatcher;
			
			private InputHolder(View itemView) {
				super(itemView);
				widthEdit = itemView.findViewById(R.id.et_w);
				heightEdit = itemView.findViewById(R.id.et_h);
			}
		}
		
		final class NameHolder extends RecyclerView.ViewHolder {
			private TextView nameText;
			
			private NameHolder(View itemView) {
				super(itemView);
				nameText = itemView.findViewById(R.id.tv_name);
			}
		}
		
		final class StepHolder extends RecyclerView.ViewHolder {
			private ImageView minusButton, plusButton;
			private TextView widthText;
			
			private StepHolder(View itemView) {
				super(itemView);
				minusButton = itemView.findViewById(R.id.iv_minus);
				plusButton = itemView.findViewById(R.id.iv_plus);
				widthText = itemView.findViewById(R.id.tv_w);
			}
		}
	}
	
	/**
	 * 数字输入过滤：整数最多4位、小数位最多1位
	 */
	public final class DecimalInputFilter implements InputFilter {
		
		/**
		 * The number alternative allows up to four digits, optionally followed by a dot and at
		 * most one digit; the other alternatives are an empty string or a lone dot. "1234.5"
		 * passes, while "12345" and "1.23" fail.
		 */
		Pattern numberPattern = Pattern.compile("[0-9]{0,4}+((\\.[0-9]{0,1})?)||(\\.)?");
		
		@Override
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart,
				int dend) {
			// 仅当输入后的内容符合格式时才接受输入；空框时（含代码写入的尺寸）照收
			String result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end)
					+ dest.subSequence(dend, dest.length());
			// Because an empty field skips the check, bind's setText("12.35") into a cleared field
			// is accepted, even though it has two decimals.
			if (dest.length() > 0 && !numberPattern.matcher(result).matches()) {
				// Returning "" drops the edit; returning null keeps it unchanged.
				return "";
			}
			return null;
		}
	}
	
	/**
	 * onSizeChanged fires on each live edit; onSizeConfirmed and onSizeCancelled fire once, just
	 * before the dialog slides away.
	 */
	public interface SizeChangeListener {
		public void onSizeChanged(float w, float h);
		
		public void onSizeConfirmed(float w, float h);
		
		public void onSizeCancelled(float w, float h);
	}
	
}
