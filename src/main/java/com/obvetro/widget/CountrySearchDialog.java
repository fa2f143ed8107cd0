/*
 * Shows a country picker dialog whose list is filled in the background, and hands the chosen name
 * and code to a listener as a map. The constructor builds the window, wires the alphabet bar to
 * the letter views of the layout, and starts a loader thread. The loader's result reaches
 * ResultHandler as message 1. ResultHandler builds a first-letter index on another thread and then
 * sets the adapter on the main thread. While the dialog is showing, a receiver listens for the
 * selection broadcast, so a choice can come from a row tap or from an intent with name and code
 * extras; both paths dismiss the dialog before calling the listener.
 */
package com.obvetro.widget;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvetro.util.DeviceUtils;
import com.obvetro.util.ImageUtils;
import com.obvetro.util.PinyinSearch;
import com.obvetro.util.Singleton;
import com.obvetro.util.StringUtils;
import com.obvetro.util.ThemeColors;
import com.obvetro.util.ViewUtil;
import com.lz.qscanner.R;
import com.lz.qscanner.model.TextLine;
import com.lz.qscanner.ui.SearchActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CountrySearchDialog {
    /**
     * Action accepted by CountryActionReceiver while the dialog is showing. The intent must carry
     * non-empty "country_name" and "country_code" extras, or it is ignored.
     */
    public static final String ACTION_COUNTRY_SELECTED = (CountrySearchDialog.class.getName() + ".ACTION_CODE_SELECED");
    private CountryAdapter adapter;
    private QuickAlphabeticBar alphabeticBar;
    private TextView currentAlphaView;
    private Dialog dialog;
    /**
     * Tracks the dialog's state: set true by the show listener and false by the dismiss listener.
     */
    protected boolean isShowing;
    private ListView listView;
    /**
     * Size in sp for the section headers and the floating letter on high-density screens;
     * largeTextSize (16) replaces it on other screens.
     */
    private int normalTextSize = 14;
    /**
     * Gets the selection from both the row tap and the broadcast. When it is null, a row tap still
     * dismisses the dialog, while a broadcast is ignored entirely.
     */
    public OnCountrySelectedListener listener;
    /**
     * Non-null only between show and dismiss; the dismiss listener relies on this to unregister it
     * at most once.
     */
    private CountryActionReceiver receiver;
    private ProgressCustom progressView;
    private Context context;
    private int largeTextSize = 16;
    /**
     * Created while the dialog is constructed, so it is bound to the looper of the constructing
     * thread. It keeps the dialog only through a weak reference.
     */
    private ResultHandler resultHandler = new ResultHandler(this, (byte) 0);

    /**
     * Turns a selection broadcast into the same listener call and map shape that a row tap
     * produces.
     */
    final class CountryActionReceiver extends BroadcastReceiver {
        private CountryActionReceiver() {
        }

        CountryActionReceiver(byte b2) {
            this();
        }

        /**
         * Returns without acting on a null intent, a null or different action, a missing listener,
         * or an empty name or code. Otherwise it dismisses first, which unregisters this receiver,
         * and then passes the two-entry map.
         */
        public final void onReceive(Context arg0, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                if (action != null) {
                    if (action.equals(CountrySearchDialog.ACTION_COUNTRY_SELECTED) && CountrySearchDialog.this.listener != null) {
                        String countryName = intent.getStringExtra("country_name");
                        String countryCode = intent.getStringExtra("country_code");
                        if (!TextUtils.isEmpty(countryName) && !TextUtils.isEmpty(countryCode)) {
                            CountrySearchDialog.this.dismiss();
                            Map<String, String> map = new HashMap<>();
                            map.put("country_name", countryName);
                            map.put("country_code", countryCode);
                            CountrySearchDialog.this.listener.onCountrySelected(map);
                        }
                    }
                }
            }
        }
    }

    public interface OnCountrySelectedListener {
        void onCountrySelected(Map<String, String> map);
    }

    /**
     * Runs the search off the main thread. The keys and letter map given to the dialog's
     * constructor are only forwarded to the search here.
     */
    final class CountryLoaderThread extends Thread {
        private List<String> sortKeys;
        private HashMap<String, Integer> letterPositions;

        public CountryLoaderThread(List<String> sortKeys2, HashMap<String, Integer> letterPositions2) {
            this.sortKeys = sortKeys2;
            this.letterPositions = letterPositions2;
        }

        public final void run() {
            // The list returned by the search is sent as msg.obj without changes, tagged as
            // message 1 for ResultHandler.
            List<TextLine> lines = PinyinSearch.getInstance().search(CountrySearchDialog.this.context, this.sortKeys, this.letterPositions);
            Message msg = CountrySearchDialog.this.resultHandler.obtainMessage();
            msg.what = 1;
            msg.obj = lines;
            CountrySearchDialog.this.resultHandler.sendMessage(msg);
        }
    }

    /**
     * Draws one row per TextLine: startTag is the shown name, endTag the code, and label the
     * section letter. Headers only group rows correctly when rows with equal labels sit next to
     * each other.
     */
    final class CountryAdapter extends BaseAdapter {
        private List<TextLine> countries;
        private Context context;

        final class ViewHolder {
            TextView codeView;
            TextView firstLetterView;
            View dividerView;
            TextView nameView;

            private ViewHolder() {
            }

            ViewHolder(byte b2) {
                this();
            }
        }

        CountryAdapter(Context context2, List list, HashMap hashMap, byte b2) {
            this(context2, list, hashMap);
        }

        /**
         * Handing the letter map to the bar and making it visible here means the bar appears only
         * once loaded data exists. This constructor runs inside the runnable that ResultHandler's
         * worker posts to the main looper.
         */
        private CountryAdapter(Context context2, List<TextLine> countries2, HashMap<String, Integer> letterPositions) {
            this.countries = new ArrayList();
            this.countries = countries2;
            this.context = context2;
            CountrySearchDialog.this.alphabeticBar.setAlphaIndexer(letterPositions);
            CountrySearchDialog.this.alphabeticBar.setVisibility(View.VISIBLE);
        }

        public final int getCount() {
            return countries.size();
        }

        public final Object getItem(int position) {
            return null;
        }

        public final long getItemId(int position) {
            return 0;
        }

        /**
         * A recycled view already carries its ViewHolder in its tag. The item click listener later
         * reads the name and code back from that same holder.
         */
        public final View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                holder = new ViewHolder((byte) 0);
                convertView = View.inflate(this.context, R.layout.listview_country, null);
                holder.firstLetterView = (TextView) convertView.findViewById(R.id.tv_firNum);
                holder.nameView = (TextView) convertView.findViewById(R.id.tv_name);
                holder.codeView = (TextView) convertView.findViewById(R.id.tv_code);
                holder.dividerView = convertView.findViewById(R.id.view_divider);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            ViewUtil.setBackground(convertView, ImageUtils.createRoundedSelector(-1, 285212672, new float[]{0.0f}, android.R.attr.state_pressed));
            TextLine line = countries.get(position);
            String countryName = line.startTag;
            String countryCode = line.endTag;
            String firstLetter = line.label;
            // Starting from a single space makes row 0 show its header unless its label is itself
            // a space.
            String preLetter = " ";
            if (position - 1 >= 0) {
                preLetter = countries.get(position - 1).label;
            }
            // Example with labels A, A, B: row 0 shows header A and a divider because the next row
            // is A. Row 1 hides both its header and divider because the next row is B. Row 2 shows
            // header B and no divider because it is the last row.
            if (!preLetter.equals(firstLetter)) {
                holder.firstLetterView.setVisibility(View.VISIBLE);
                holder.firstLetterView.setText(firstLetter);
            } else {
                holder.firstLetterView.setVisibility(View.GONE);
            }
            // A divider appears only between two rows with the same letter, so the last row never
            // gets one.
            if (position + 1 <= countries.size() - 1) {
                if (countries.get(position + 1).label.equals(firstLetter)) {
                    holder.dividerView.setVisibility(View.VISIBLE);
                } else {
                    holder.dividerView.setVisibility(View.GONE);
                }
            } else {
                holder.dividerView.setVisibility(View.GONE);
            }
            holder.nameView.setText(countryName);
            holder.codeView.setText(countryCode);
            // Font sizes follow screen density: a 14 sp header with 13.7 sp name and code on
            // high-density screens, and 16 sp with 15.7 sp elsewhere.
            boolean highDensity = DeviceUtils.isHighDensity();
            TextView textView = holder.firstLetterView;
            int i = normalTextSize;
            if (!highDensity) {
                i = largeTextSize;
            }
            textView.setTextSize((float) i);
            holder.nameView.setTextSize(highDensity ? 13.7f : 15.7f);
            TextView textView2 = holder.codeView;
            textView2.setTextSize(highDensity ? 13.7f : 15.7f);
            return convertView;
        }
    }

    /**
     * Static and weakly linked to its dialog, so a queued message does not keep a discarded dialog
     * reachable.
     */
    static final class ResultHandler extends Handler {
        private WeakReference<CountrySearchDialog> ownerRef;

        ResultHandler(CountrySearchDialog owner, byte b) {
            this(owner);
        }

        private ResultHandler(CountrySearchDialog owner) {
            this.ownerRef = new WeakReference<>(owner);
        }

        public final void handleMessage(Message msg) {
            super.handleMessage(msg);
            CountrySearchDialog owner = this.ownerRef.get();
            // A message is handled only if the dialog still exists and is showing. Results that
            // arrive before show() or after dismissal are therefore discarded.
            if (owner != null && owner.dialog.isShowing()) {
                switch (msg.what) {
                    case 1:
                        owner.progressView.setVisibility(View.GONE);
                        final List<TextLine> countries = (List) msg.obj;
                        // The index loop runs on a new thread, so it does not hold the handler's
                        // thread.
                        new Thread() {
                            public final void run() {
                                final HashMap<String, Integer> letterPositions = new HashMap<>();
                                // Keeps the first position for each key that
                                // StringUtils.firstLetterIndex returns for a name. For example,
                                // names mapping to A, A, B give {A=0, B=2}, which the bar receives
                                // through the adapter.
                                for (int i = 0; i < countries.size(); i++) {
                                    String firstLetter = StringUtils.firstLetterIndex(((TextLine) countries.get(i)).startTag);
                                    if (!letterPositions.containsKey(firstLetter)) {
                                        letterPositions.put(firstLetter, i);
                                    }
                                }
                                Singleton.getInstance();
                                Runnable showList = new Runnable() {
                                    public final void run() {
                                        owner.progressView.setVisibility(View.GONE);
                                        // Because the adapter is created only when none exists, a
                                        // later result does not replace a list that is already
                                        // shown.
                                        if (owner.adapter == null) {
                                            owner.adapter = owner.new CountryAdapter(owner.context, countries, letterPositions, (byte) 0);
                                            owner.listView.setAdapter(owner.adapter);
                                        }
                                    }
                                };
                                // The adapter must be set on the main thread
                                if (Looper.myLooper() == Looper.getMainLooper()) {
                                    showList.run();
                                    return;
                                }
                                // On this worker thread, myLooper is not the main looper, so
                                // showList is posted to a handler on the main looper and runs
                                // there.
                                Handler mainHandler = new Handler(Looper.getMainLooper());
                                try {
                                    mainHandler.post(showList);
                                } catch (Exception e) {
                                }
                            }
                        }.start();
                        break;
                }
            }
        }
    }

    /**
     * Mirrors the first visible row's letter in the floating label. It does nothing until the
     * adapter exists and hides the label when the list is empty.
     */
    public final class ScrollListener implements AbsListView.OnScrollListener {
        public final void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if (adapter != null && adapter.countries != null && currentAlphaView != null) {
                if (adapter.countries.size() > 0) {
                    currentAlphaView.setVisibility(View.VISIBLE);
                    currentAlphaView.setText(((TextLine) adapter.countries.get(firstVisibleItem)).label);
                    return;
                }
                currentAlphaView.setVisibility(View.GONE);
            }
        }

        public final void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        public ScrollListener() {
        }
    }

    /**
     * The sortKeys and letterPositions arguments only feed the loader thread; the adapter later
     * gets an index rebuilt from the loaded rows.
     */
    public CountrySearchDialog(final Context context, List<String> sortKeys, final HashMap<String, Integer> letterPositions) {
        this.context = context;
        this.dialog = new Dialog(context, R.style.MyDialog);
        this.dialog.setCanceledOnTouchOutside(true);
        this.dialog.setCancelable(true);
        Window w = this.dialog.getWindow();
        w.setContentView(R.layout.dialog_search);
        w.setWindowAnimations(R.style.DialogWindowAnim);
        WindowManager.LayoutParams params = w.getAttributes();
        // For example, if 40 dp converts to 120 px, a 1080 px wide screen gives a 960 px wide
        // dialog. The height likewise loses 80 dp from the screen height.
        params.width = DeviceUtils.getScreenWidth() - DeviceUtils.dpToPx(40.0f);
        params.height = DeviceUtils.getScreenHeight() - DeviceUtils.dpToPx(80.0f);
        w.setAttributes(params);
        w.addFlags(524288);
        this.progressView = (ProgressCustom) w.findViewById(R.id.customProgress);
        // The spinner stays visible until ResultHandler receives the loaded list.
        this.progressView.setVisibility(View.VISIBLE);
        this.dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            // Unregistering here pairs with the registration in onShow. Setting receiver to null
            // keeps a repeated dismiss from unregistering a receiver that is already removed.
            public final void onDismiss(DialogInterface dialog) {
                CountrySearchDialog.this.isShowing = false;
                if (CountrySearchDialog.this.receiver != null) {
                    context.unregisterReceiver(CountrySearchDialog.this.receiver);
                    CountrySearchDialog.this.receiver = null;
                }
            }
        });
        this.dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            // Each show registers a fresh receiver. On API 33 and later an export flag is
            // required, and RECEIVER_NOT_EXPORTED limits delivery to broadcasts from within the
            // app.
            public final void onShow(DialogInterface dialog) {
                CountrySearchDialog.this.isShowing = true;
                CountrySearchDialog.this.receiver = new CountryActionReceiver((byte) 0);
                IntentFilter filter = new IntentFilter();
                filter.addAction(CountrySearchDialog.ACTION_COUNTRY_SELECTED);
                if (Build.VERSION.SDK_INT >= 33) {
                    context.registerReceiver(CountrySearchDialog.this.receiver, filter, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    context.registerReceiver(CountrySearchDialog.this.receiver, filter);
                }
            }
        });
        RelativeLayout rl_parent = (RelativeLayout) w.findViewById(R.id.rl_parent);
        ViewUtil.setBackground(rl_parent, ImageUtils.createRoundedDrawable(-1, new float[]{DeviceUtils.contextDpToPx(context, 10.0f)}));
        this.alphabeticBar = (QuickAlphabeticBar) w.findViewById(R.id.fast_scroller);
        // Stays hidden until the adapter constructor shows it with data.
        this.alphabeticBar.setVisibility(View.GONE);
        TextView tv_title = (TextView) w.findViewById(R.id.tv_title);
        int iconSize = DeviceUtils.contextDpToPx(context, 13.0f);
        // Places the search icon, scaled to a 13 dp square, at the left of the title.
        Bitmap bmp = ImageUtils.decodeResourceSampled(R.drawable.search, 1);
        BitmapDrawable drawable = new BitmapDrawable(context.getResources(), bmp);
        drawable.setBounds(0, 0, iconSize, iconSize);
        tv_title.setCompoundDrawables(drawable, null, null, null);
        tv_title.setTextColor(ImageUtils.createColorStateList(-16777216, 0, android.R.attr.state_pressed));
        tv_title.setOnClickListener(new View.OnClickListener() {
            // Opens SearchActivity on top of the dialog without dismissing it, so the receiver
            // stays registered for a selection broadcast.
            public final void onClick(View v) {
                context.startActivity(new Intent(context, SearchActivity.class));
            }
        });
        this.currentAlphaView = (TextView) w.findViewById(R.id.tv_currentAlpha);
        this.currentAlphaView.setVisibility(View.GONE);
        this.listView = (ListView) w.findViewById(R.id.lv_menu);
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // Dismisses before notifying. The map is built from the tapped row's text views rather
            // than from the data list, so it holds exactly what getView displayed.
            public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                CountrySearchDialog.this.dismiss();
                if (CountrySearchDialog.this.listener != null) {
                    Map<String, String> map = new HashMap<>();
                    CountryAdapter.ViewHolder holder = (CountryAdapter.ViewHolder) view.getTag();
                    map.put("country_name", holder.nameView.getText().toString());
                    map.put("country_code", holder.codeView.getText().toString());
                    CountrySearchDialog.this.listener.onCountrySelected(map);
                }
            }
        });
        this.listView.setOnScrollListener(new ScrollListener());
        // Binds the alphabet bar to the letter views of this dialog's layout
        QuickAlphabeticBar bar = this.alphabeticBar;
        bar.touchEnabled = true;
        bar.rootLayout = rl_parent;
        bar.popupText = (TextView) rl_parent.findViewById(R.id.tv_showSelectedLetter);
        // Loads the popup letter's typeface from the app's assets by file name.
        bar.popupText.setTypeface(Typeface.createFromAsset(bar.context.getAssets(), "zimu.ttf"));
        bar.indicatorColor = ThemeColors.getThemeColor();
        int letterBgColor = bar.indicatorColor;
        BitmapFactory.Options options = new BitmapFactory.Options();
        Bitmap letterBg = BitmapFactory.decodeResource(bar.getResources(),
                R.drawable.quickalphabeticbar_pressed_letter_bg, options);
        // extractAlpha keeps only the shape of the pressed-letter background. Drawing that shape
        // with a paint in the theme color gives the same shape filled with that color, which
        // becomes the popup's background.
        Bitmap tintedLetterBg = Bitmap.createBitmap(letterBg.getWidth(), letterBg.getHeight(), letterBg.getConfig());
        Canvas canvas = new Canvas(tintedLetterBg);
        Paint paint = new Paint();
        paint.setColor(letterBgColor);
        Matrix matrix = new Matrix();
        canvas.drawBitmap(letterBg.extractAlpha(), matrix, paint);
        ViewUtil.setBackground(bar.popupText, new BitmapDrawable(bar.context.getResources(), tintedLetterBg));
        bar.popupText.setVisibility(View.GONE);
        bar.letterPound = (TextView) rl_parent.findViewById(R.id.v_pound);
        bar.letterA = (TextView) rl_parent.findViewById(R.id.v_a);
        bar.letterB = (TextView) rl_parent.findViewById(R.id.v_b);
        bar.letterC = (TextView) rl_parent.findViewById(R.id.v_c);
        bar.letterD = (TextView) rl_parent.findViewById(R.id.v_d);
        bar.letterE = (TextView) rl_parent.findViewById(R.id.v_e);
        bar.letterF = (TextView) rl_parent.findViewById(R.id.v_f);
        bar.letterG = (TextView) rl_parent.findViewById(R.id.v_g);
        bar.letterH = (TextView) rl_parent.findViewById(R.id.v_h);
        bar.letterI = (TextView) rl_parent.findViewById(R.id.v_i);
        bar.letterJ = (TextView) rl_parent.findViewById(R.id.v_j);
        bar.letterK = (TextView) rl_parent.findViewById(R.id.v_k);
        bar.letterL = (TextView) rl_parent.findViewById(R.id.v_l);
        bar.letterM = (TextView) rl_parent.findViewById(R.id.v_m);
        bar.letterN = (TextView) rl_parent.findViewById(R.id.v_n);
        bar.letterO = (TextView) rl_parent.findViewById(R.id.v_o);
        bar.letterP = (TextView) rl_parent.findViewById(R.id.v_p);
        bar.letterQ = (TextView) rl_parent.findViewById(R.id.v_q);
        bar.letterR = (TextView) rl_parent.findViewById(R.id.v_r);
        bar.letterS = (TextView) rl_parent.findViewById(R.id.v_s);
        bar.letterT = (TextView) rl_parent.findViewById(R.id.v_t);
        bar.letterU = (TextView) rl_parent.findViewById(R.id.v_u);
        bar.letterV = (TextView) rl_parent.findViewById(R.id.v_v);
        bar.letterW = (TextView) rl_parent.findViewById(R.id.v_w);
        bar.letterX = (TextView) rl_parent.findViewById(R.id.v_x);
        bar.letterY = (TextView) rl_parent.findViewById(R.id.v_y);
        bar.letterZ = (TextView) rl_parent.findViewById(R.id.v_z);
        // This handler is also bound to the constructing thread's looper.
        bar.handler = new Handler();
        bar.letterCount = bar.indexLetters.length;
        // This is the same tv_currentAlpha view held in currentAlphaView, so ScrollListener and
        // the bar both write to it.
        bar.hintText = (TextView) rl_parent.findViewById(R.id.tv_currentAlpha);
        bar.highDensity = DeviceUtils.isHighDensity();
        // High-density sizes in sp come first, others second: pound sign 13/15, hint 15/18, popup
        // 17/20, and letters A to Z 10/12.
        bar.letterPound.setTextSize(bar.highDensity ? 13.0f : 15.0f);
        bar.hintText.setTextSize(bar.highDensity ? 15.0f : 18.0f);
        bar.popupText.setTextSize(bar.highDensity ? 17.0f : 20.0f);
        float letterSize = bar.highDensity ? 10 : 12;
        bar.letterA.setTextSize(letterSize);
        bar.letterB.setTextSize(letterSize);
        bar.letterC.setTextSize(letterSize);
        bar.letterD.setTextSize(letterSize);
        bar.letterE.setTextSize(letterSize);
        bar.letterF.setTextSize(letterSize);
        bar.letterG.setTextSize(letterSize);
        bar.letterH.setTextSize(letterSize);
        bar.letterI.setTextSize(letterSize);
        bar.letterJ.setTextSize(letterSize);
        bar.letterK.setTextSize(letterSize);
        bar.letterL.setTextSize(letterSize);
        bar.letterM.setTextSize(letterSize);
        bar.letterN.setTextSize(letterSize);
        bar.letterO.setTextSize(letterSize);
        bar.letterP.setTextSize(letterSize);
        bar.letterQ.setTextSize(letterSize);
        bar.letterR.setTextSize(letterSize);
        bar.letterS.setTextSize(letterSize);
        bar.letterT.setTextSize(letterSize);
        bar.letterU.setTextSize(letterSize);
        bar.letterV.setTextSize(letterSize);
        bar.letterW.setTextSize(letterSize);
        bar.letterX.setTextSize(letterSize);
        bar.letterY.setTextSize(letterSize);
        bar.letterZ.setTextSize(letterSize);
        // The list is linked only after every letter view and size is set.
        this.alphabeticBar.setListView(this.listView);
        // Loading starts before show() is called, so ResultHandler only keeps the result if the
        // dialog is showing by the time it arrives.
        new CountryLoaderThread(sortKeys, letterPositions).start();
        boolean highDensity = DeviceUtils.isHighDensity();
        tv_title.setTextSize(highDensity ? 15.0f : 17.0f);
        this.currentAlphaView.setTextSize(highDensity ? (float) this.normalTextSize : (float) this.largeTextSize);
    }

    /**
     * Any exception from Dialog.show is printed rather than thrown to the caller.
     */
    public final void show() {
        try {
            if (this.dialog != null) {
                this.dialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Also called by the receiver and the item click. It triggers the dismiss listener, which
     * unregisters the receiver, and any exception is printed rather than thrown.
     */
    public final void dismiss() {
        try {
            if (this.dialog != null) {
                this.dialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
