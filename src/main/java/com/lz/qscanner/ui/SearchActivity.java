/*
 * Filters the entries held by PinyinSearch as the user types, and lists the matches with the
 * matched part highlighted. Each text change bumps searchGeneration and starts a SearchThread,
 * which captures the query and generation, tests every entry, and posts the ordered matches to
 * SearchResultHandler on the main thread. The handler drops any result whose generation is not the
 * latest, so overlapping searches cannot show stale matches. ResultAdapter draws each entry
 * according to the layoutType its match set. Tapping a row broadcasts the entry's startTag and
 * endTag as a country name and code, then closes the activity.
 */
package com.lz.qscanner.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvetro.util.DeviceUtils;
import com.obvetro.util.ImageUtils;
import com.obvetro.util.PinyinSearch;
import com.obvetro.util.ThemeColors;
import com.obvetro.util.ViewUtil;
import com.obvetro.widget.CountrySearchDialog;
import com.lz.qscanner.R;
import com.lz.qscanner.model.TextLine;
import com.lz.qscanner.model.TextSegment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SearchActivity extends BaseActivity implements View.OnClickListener {
    private EditText searchInput;
    private ListView resultList;
    private RelativeLayout clearButton;
    private TextView cancelButton;
    /**
     * Replaced as a whole by SearchResultHandler; the adapter reads it on every getView.
     */
    private List<TextLine> results = new ArrayList<>();
    private ResultAdapter resultAdapter;
    private SearchResultHandler uiHandler;
    /**
     * Read and written only on the UI thread: bumped per text change, captured by each
     * SearchThread's constructor and compared in the handler.
     */
    private int searchGeneration;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        // The status bar spacer is sized only when the colored status bar could be applied.
        if (DeviceUtils.setStatusBarColor(this, ThemeColors.getThemeColor())) {
            View vStatus = findViewById(R.id.v_status);
            vStatus.getLayoutParams().height = DeviceUtils.getStatusBarHeight(this);
        }

        // Created on the main thread, so posted results are handled there.
        uiHandler = new SearchResultHandler(this);
        findViewById(R.id.ll_parent);

        searchInput = (EditText) findViewById(R.id.et_search);
        searchInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Bumped before the thread is created, so the new thread captures the new value.
                searchGeneration++;
                SearchThread searchThread = new SearchThread();
                searchThread.start();
                if (s.length() == 0) {
                    clearButton.setVisibility(View.GONE);
                } else {
                    clearButton.setVisibility(View.VISIBLE);
                }
            }
        });

        clearButton = (RelativeLayout) findViewById(R.id.rl_delete);
        clearButton.setOnClickListener(this);
        clearButton.setVisibility(View.GONE);
        ImageView deleteIcon = (ImageView) findViewById(R.id.iv_delete);
        // 设置背景
        ViewUtil.setBackground(deleteIcon, ImageUtils.createOvalSelector(0xff666666, 0x88666666, android.R.attr.state_pressed));
        deleteIcon.setImageBitmap(ImageUtils.createTintedResourceBitmap(R.drawable.warning_close, 0xffffffff));

        cancelButton = (TextView) findViewById(R.id.tv_cancel);
        cancelButton.setOnClickListener(this);

        resultList = (ListView) findViewById(R.id.lv_searchResult);

        // High-density screens get the smaller text sizes.
        boolean is480Width = DeviceUtils.isHighDensity();
        searchInput.setTextSize(is480Width ? 14 : 16);
        cancelButton.setTextSize(is480Width ? 13 : 15);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_cancel:
                onBackPressed();
                break;
            case R.id.rl_delete:
                // Clearing fires afterTextChanged, which starts a search with an empty query.
                if (!TextUtils.isEmpty(searchInput.getText().toString()))
                    searchInput.setTextKeepState("");
                break;
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    final class SearchThread extends Thread {
        /**
         * Field initializers run in the constructor on the UI thread, so run() never reads the
         * EditText from the worker thread.
         */
        private final int generation = searchGeneration;
        private final String query = searchInput.getText().toString();

        @Override
        public void run() {
            String searchStr = query;

            PinyinSearch pysearch = PinyinSearch.getInstance();
            List<TextLine> segLines = new ArrayList<>();
            List<TextLine> containsLines = new ArrayList<>();
            List<TextLine> result = new ArrayList<>();

            if (searchStr != null) {
                // Strips one leading international dialing prefix. For example, "0086" becomes
                // "86", "+1" becomes "1", and "00" becomes "".
                if (searchStr.startsWith("00")) {
                    if (searchStr.length() > 2) {
                        searchStr = searchStr.substring(2);
                    } else {
                        searchStr = "";
                    }
                } else if (searchStr.startsWith("+")) {
                    if (searchStr.length() > 1) {
                        searchStr = searchStr.substring(1);
                    } else {
                        searchStr = "";
                    }
                }

                // Each entry is tested in order: startTag substring (vertical), then pinyin
                // segment match (unknown), then endTag substring (mixed). An empty query matches
                // every startTag at index 0, because contains("") is true.
                for (int i = 0; i < pysearch.results.size(); i++) {
                    List<TextSegment> segments = pysearch.results.get(i).segments;
                    StringBuffer sbPinyin = new StringBuffer();
                    String tag1 = pysearch.results.get(i).startTag;
                    List<Integer> indexTag = new ArrayList<Integer>();
                    if (tag1.contains(searchStr)) {
                        TextLine temp = pysearch.results.get(i);
                        indexTag.add(tag1.indexOf(searchStr));
                        // setDetails writes the match details into the entry object held in
                        // PinyinSearch.results itself.
                        temp.setDetails(TextLine.TextLineLayout.vertical, new StringBuffer(searchStr), indexTag);
                        containsLines.add(temp);
                    } else if (pysearch.matchSegments(segments, tag1, searchStr, sbPinyin, indexTag)) {
                        TextLine temp = pysearch.results.get(i);
                        temp.setDetails(TextLine.TextLineLayout.unknown, sbPinyin, indexTag);
                        segLines.add(temp);
                    } else {
                        TextLine temp = pysearch.results.get(i);
                        String tag2 = temp.endTag;
                        if (tag2.contains(searchStr)) {
                            indexTag.add(tag2.indexOf(searchStr));
                            temp.setDetails(TextLine.TextLineLayout.mixed, new StringBuffer(searchStr), indexTag);
                            containsLines.add(temp);
                        }
                    }
                }
                // Each group is sorted by position, and segment matches are listed ahead of
                // substring matches.
                if (segLines.size() > 0) {
                    Collections.sort(segLines, TextLine.positionComparator);
                }
                if (containsLines.size() > 0) {
                    Collections.sort(containsLines, TextLine.positionComparator);
                }
                result.addAll(segLines);
                result.addAll(containsLines);
            }
            Message message = uiHandler.obtainMessage();
            message.what = 0;
            // arg1 carries the generation, so the handler can tell whether this result is still
            // current.
            message.arg1 = generation;
            message.obj = result;
            uiHandler.sendMessage(message);
        }
    }

    /**
     * Holds the activity only weakly, and drops messages that arrive once it is gone or destroyed.
     */
    static final class SearchResultHandler extends Handler {
        private WeakReference<SearchActivity> activityRef;

        private SearchResultHandler(SearchActivity activity) {
            activityRef = new WeakReference<SearchActivity>(activity);
        }

        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {
            SearchActivity activity = activityRef.get();
            if (ViewUtil.isActivityDestroyed(activity))
                return;

            switch (msg.what) {
                case 0:
                    // Stale results are ignored. For example, after typing "a" (generation 1) and
                    // then "ab" (generation 2), a late result from generation 1 is dropped.
                    if (msg.arg1 != activity.searchGeneration)
                        break;
                    activity.results = (List<TextLine>) msg.obj;
                    // The adapter is created on the first result; later results only notify it.
                    if (activity.resultAdapter == null) {
                        activity.resultAdapter = activity.new ResultAdapter();
                        activity.resultList.setAdapter(activity.resultAdapter);
                    } else {
                        activity.resultAdapter.notifyDataSetChanged();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    final class ResultViewHolder {
        TextView nameView;
        TextView codeView;
    }

    final class ResultAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return results.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ResultViewHolder holder;
            // Rows are inflated once and then recycled through the holder stored in the view's
            // tag.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.listview_search_item, parent, false);
                holder = new ResultViewHolder();
                holder.nameView = (TextView) convertView.findViewById(R.id.tv_name);
                holder.codeView = (TextView) convertView.findViewById(R.id.tv_code);
                convertView.setTag(holder);

                boolean is480Width = DeviceUtils.isHighDensity();
                holder.nameView.setTextSize(is480Width ? 14 : 16);
                holder.codeView.setTextSize(is480Width ? 12 : 14);
                ViewUtil.setBackground(convertView, ImageUtils.createRoundedSelector(0xffffff, 0x11000000, null, android.R.attr.state_pressed));
            } else {
                holder = (ResultViewHolder) convertView.getTag();
            }
            int themeColor = ThemeColors.getThemeColor();

            TextLine item = results.get(position);
            final String name = item.startTag;
            final String code = item.endTag;
            int layoutType = item.layoutType;
            CharSequence outLeft = null;
            CharSequence outRight = null;
            new SpannableStringBuilder();
            // Highlighting depends on how the entry matched: mixed highlights the query inside the
            // code, unknown highlights the pinyin-matched character indexes in the name, vertical
            // highlights the query inside the name, and any other layout shows both texts plainly.
            if (layoutType == TextLine.TextLineLayout.mixed) {
                outRight = PinyinSearch.highlight(code, item.text.toString(), themeColor);
                outLeft = name;
                holder.nameView.setText(outLeft);
                holder.codeView.setText(outRight);
            } else if (layoutType == TextLine.TextLineLayout.unknown) {
                List<Integer> indexTag = item.charIndexes;
                outLeft = PinyinSearch.highlightIndices(name, indexTag, themeColor);
                outRight = code;
                holder.nameView.setText(outLeft);
                holder.codeView.setText(outRight);
            } else if (layoutType == TextLine.TextLineLayout.vertical) {
                outLeft = PinyinSearch.highlight(name, item.text.toString(), themeColor);
                outRight = code;
                holder.nameView.setText(outLeft);
                holder.codeView.setText(outRight);
            } else {
                outLeft = name;
                outRight = code;
                holder.nameView.setText(outLeft);
                holder.codeView.setText(outRight);
            }

            convertView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The selection goes out as a broadcast with CountrySearchDialog's action, and
                    // this activity then finishes.
                    Intent intent = new Intent(CountrySearchDialog.ACTION_COUNTRY_SELECTED);
                    intent.putExtra("country_name", name);
                    intent.putExtra("country_code", code);
                    sendBroadcast(intent);
                    onBackPressed();
                }
            });
            return convertView;
        }

    }
}
