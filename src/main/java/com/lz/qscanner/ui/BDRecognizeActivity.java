/*
 * onCreate checks the extras and builds the title, picture and result list. When
 * scanRecord.language already holds a stored answer, it shows that answer and asks whether to
 * recognize again; otherwise it starts RecognizeThread at once. RecognizeThread sends non-VIP
 * users to MemberActivity; for others, recognize() rewrites the crop, posts it, checks the reply,
 * stores the category's part and returns it. The outcome travels as a Message to ActivityHandler,
 * which closes the loading dialog and either feeds showResult or shows the error. modified is set
 * only when recognize() returns and decides the result code on leaving.
 */
package com.lz.qscanner.ui;

import android.content.Intent;
import android.graphics.Bitmap;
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obvetro.util.DeviceUtils;
import com.obvetro.util.ImageUtils;
import com.obvetro.util.JpegUtil;
import com.obvetro.util.Logger;
import com.obvetro.util.ScanException;
import com.obvetro.util.ScanUtils;
import com.obvetro.util.ScannerApiClient;
import com.obvetro.util.ThemeColors;
import com.obvetro.util.ViewUtil;
import com.obvetro.widget.LoadingDialog;
import com.obvetro.widget.WarningDialog;
import com.lz.qscanner.R;
import com.lz.qscanner.database.FileDao;
import com.lz.qscanner.model.RecognizeItem;
import com.lz.qscanner.model.ScanProcess;
import com.lz.qscanner.model.WineInfo;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Object recognition result screen, opened by BDCropActivity (request 5) with EXTRA_STR_PATH (the
 * crop), EXTRA_SCANPROCESS and extraEnumType (a RecognizeItem.RecognizeType name). The crop goes
 * to the image-classify service of the type's category, the answer is listed and kept in
 * scanProcess.language (saved by FileDao.saveRegObjectContent, read back by BDCropActivity).
 * RESULT_OK follows a successful recognition.
 */
public class BDRecognizeActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Full class name plus a suffix; the value must be the name of a RecognizeItem.RecognizeType
     * constant.
     */
    public static final String extraEnumType = BDRecognizeActivity.class.getName() + ".EXTRA_ENUM_TYPE";

    /**
     * Shared with RecognizeThread, which overwrites its language field on success.
     */
    private ScanProcess scanRecord;
    private String imagePath;
    private RecognizeItem recognizeItem;
    /**
     * Written on the worker thread after a successful recognize() and read by onBackPressed.
     */
    private boolean modified;
    /**
     * Rows shown by ResultAdapter; showResult clears and refills this list, and it is only called
     * on the UI thread.
     */
    private List<WineInfo> results = new ArrayList<>();
    private ResultAdapter adapter;
    private LoadingDialog loadingDialog;
    private ActivityHandler handler;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bd_recognize);

        Intent intent = getIntent();
        scanRecord = (ScanProcess) intent.getSerializableExtra("EXTRA_SCANPROCESS");
        imagePath = intent.getStringExtra("EXTRA_STR_PATH");
        // valueOf throws on a null or unknown name; the check below then closes the screen.
        try {
            recognizeItem = new RecognizeItem(RecognizeItem.RecognizeType.valueOf(intent.getStringExtra(extraEnumType)));
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (scanRecord == null || TextUtils.isEmpty(ImageUtils.getImageSizeString(imagePath)) || recognizeItem == null) {
            finish();
            return;
        }

        loadingDialog = new LoadingDialog(this, false, false);
        handler = new ActivityHandler(this);

        RelativeLayout titleBar = findViewById(R.id.rl_title);
        if (DeviceUtils.setStatusBarColor(this, ThemeColors.getThemeColor())) {
            titleBar.getLayoutParams().height = DeviceUtils.dpToPx(35);
        } else {
            titleBar.getLayoutParams().height = DeviceUtils.dpToPx(50);
        }
        TextView title = findViewById(R.id.tv_title);
        title.setText(recognizeItem.getTitleRes());
        LinearLayout back = findViewById(R.id.ll_back);
        back.setOnClickListener(this);
        ScanUtils.styleTitleBar(titleBar, title, (ImageView) findViewById(R.id.iv_back));

        ImageView picture = findViewById(R.id.iv_pic);
        picture.setImageBitmap(ImageUtils.decodeBitmapFill(imagePath, DeviceUtils.getScreenWidth(), DeviceUtils.dpToPx(200)));

        RecyclerView list = findViewById(R.id.rcv);
        list.setLayoutManager(new LinearLayoutManager(this));
        adapter = new ResultAdapter();
        list.setAdapter(adapter);

        // A stored answer is shown at once. Cancel keeps it and changes nothing, while OK reruns
        // recognition and replaces it.
        if (!TextUtils.isEmpty(scanRecord.language)) {
            showResult(scanRecord.language);
            final WarningDialog warningDialog = new WarningDialog(this, "", getString(R.string.warning_ocr_again), getString(R.string.warning_ok), getString(R.string.warning_cancel));
            warningDialog.show();
            warningDialog.listener = new WarningDialog.ButtonListener() {
                @Override
                public void onOk() {
                    new RecognizeThread().start();
                }

                @Override
                public void onCancel() {
                }
            };
        } else {
            new RecognizeThread().start();
        }
    }

    @Override
    public void onBackPressed() {
        // Leaving without a new recognition keeps the default result, RESULT_CANCELED.
        if (modified) {
            setResult(RESULT_OK);
        }
        finish();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ll_back) {
            onBackPressed();
        }
    }

    /**
     * content is the category's part of the reply: its "result" is either a list of
     * keyword/name entries with scores or one object of named fields (wine, currency, landmark).
     */
    private void showResult(String content) {
        // Cleared first, so a rerun replaces the old rows instead of adding to them.
        results.clear();
        try {
            JSONObject json = new JSONObject(content);
            Object result = json.opt("result");
            // Example: a result array of two objects gives two rows through fromJson, and entries
            // that are not objects are skipped. A result object gives whatever parseWineInfos
            // builds from its fields. Anything else leaves the list empty.
            if (result instanceof JSONArray) {
                JSONArray array = (JSONArray) result;
                for (int i = 0; i < array.length(); i++) {
                    JSONObject item = array.optJSONObject(i);
                    if (item != null) {
                        WineInfo info = new WineInfo();
                        info.fromJson(item);
                        results.add(info);
                    }
                }
            } else if (result instanceof JSONObject) {
                results.addAll(WineInfo.parseWineInfos((JSONObject) result));
            }
        } catch (Exception e) {
            // A parse error is only printed; rows parsed before it stay, and the list is still
            // refreshed.
            e.printStackTrace();
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Created on the UI thread, so the dialog shows before start(). Non-VIP users get
     * MemberActivity instead of recognition, as on the other recognition screens.
     */
    final class RecognizeThread extends Thread {

        public RecognizeThread() {
            loadingDialog.show();
        }

        @Override
        public void run() {
            // A non-VIP user gets no request, no stored answer and no change to modified. The
            // dialog closes once MemberActivity is launched.
            if (!ScanUtils.isVip()) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(BDRecognizeActivity.this, MemberActivity.class);
                        intent.putExtra("EXTRA_STRING_ORDER_FROM", ScannerApiClient.PaidFeature.IMAGERECOGNITION.name());
                        startActivity(intent);
                        loadingDialog.dismiss();
                    }
                });
                return;
            }
            // what 0 carries the answer string and what 1 carries the error text; both go to the
            // handler.
            Message msg = handler.obtainMessage();
            try {
                msg.obj = recognize();
                // Set only after recognize() has returned, so the stored answer exists before the
                // result code can become RESULT_OK.
                modified = true;
                msg.what = 0;
            } catch (Exception e) {
                e.printStackTrace();
                Logger.logErrorWithThrowable(Logger.scannerTag, "", e);
                msg.what = 1;
                msg.obj = ScannerApiClient.getErrorMessage(e, null);
            }
            handler.sendMessage(msg);
        }

        /**
         * Sent like ScannerApiClient's card and receipt requests: the crop is fitted and
         * re-encoded over itself, then posted as Base64 with a token from the app server.
         */
        private String recognize() throws Exception {
            String category = recognizeItem.category;
            // The bitmap is shrunk to the decodeBitmapFit limits, then written back over imagePath
            // at quality 100, so the upload is this re-encoded copy.
            Bitmap bmp = ImageUtils.decodeBitmapFit(imagePath, 4096, 3686400);
            JpegUtil.native_Compress(bmp, 100, imagePath);
            // Read back from the file just written, with its orientation applied.
            Bitmap bitmap = ImageUtils.loadBitmapOriented(imagePath);

            ScannerApiClient apiClient = ScannerApiClient.getInstance();
            // The token is placed in the query string of the request URL.
            String token = apiClient.getBaiduToken("1");
            String api = "https://aip.baidubce.com/api/v1/solution/direct/imagerecognition/combination?access_token=" + token;
            JSONObject param = new JSONObject();
            // The body holds the Base64 image and a one-element scenes array containing the
            // category.
            param.put("image", ImageUtils.bitmapToBase64(bitmap));
            param.put("scenes", new JSONArray().put(category));
            HashMap<String, String> headers = new HashMap<>();
            headers.put("Content-Type", "application/json;charset=utf-8");
            String result = apiClient.postJson(api, param.toString(), headers, "utf-8");
            Logger.logError(Logger.syncTag, category + "," + result);

            JSONObject json = new JSONObject(result);
            // resultCode "-1" is the HTTP helper's local error; the service's own come as
            // error_code and error_msg.
            if (json.optString("resultCode").equals("-1")) {
                throw new ScanException(json.optString("reason"));
            }
            if (json.has("error_msg") || json.has("error_code")) {
                // Example: error_code 110 with error_msg m gives the message 110,m.
                throw new ScanException(json.optString("error_code") + "," + json.optString("error_msg"));
            }
            // The answer sits under result, keyed by the category. A reply without it counts as a
            // failure with the connect_reg_fail text.
            JSONObject results = json.optJSONObject("result");
            JSONObject sceneResult = results == null ? null : results.optJSONObject(category);
            if (sceneResult == null) {
                throw new ScanException(getString(R.string.connect_reg_fail));
            }
            String content = sceneResult.toString();

            // Stored on the record and in the database before returning, so the next open of this
            // screen finds it in scanRecord.language.
            scanRecord.language = content;
            // Opened and closed around the single save.
            FileDao dao = new FileDao(MyApplication.getInstance());
            dao.open();
            dao.saveRegObjectContent(scanRecord);
            dao.close();
            return content;
        }
    }

    public static final class ActivityHandler extends Handler {
        /**
         * Weak, so a pending message does not keep a closed screen in memory.
         */
        private WeakReference<BDRecognizeActivity> activityRef;

        private ActivityHandler(BDRecognizeActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            BDRecognizeActivity activity = activityRef.get();
            if (ViewUtil.isActivityDestroyed(activity)) {
                return;
            }
            // The dialog is closed for both outcomes.
            activity.loadingDialog.dismiss();
            if (msg.what == 0) {
                activity.showResult((String) msg.obj);
            } else {
                // A failure leaves any earlier rows on screen and only shows the message.
                new WarningDialog(activity, "", (String) msg.obj, activity.getString(R.string.warning_i_know), "").show();
            }
        }
    }

    // One row per result: name (or field label), score when the service gave one, and the
    // description or field value.
    final class ResultAdapter extends RecyclerView.Adapter<ResultAdapter.ResultHolder> {

        @Override
        public int getItemCount() {
            return results.size();
        }

        @NonNull
        @Override
        public ResultHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_bd_recognize, parent, false);
            return new ResultHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ResultHolder holder, int position) {
            WineInfo info = results.get(position);
            // remote rows are label/value pairs and get no score; the other rows show keyword,
            // score and description.
            if (info.source == WineInfo.WineInfoSource.remote) {
                holder.nameText.setText(TextUtils.isEmpty(info.label) ? "" : info.label);
                holder.scoreText.setText("");
                holder.descText.setText(info.value);
            } else {
                holder.nameText.setText(info.keyword);
                // Example: a score of 0.8734 shows as 87%; a negative score leaves the field
                // blank.
                holder.scoreText.setText(info.score >= 0 ? Math.round(info.score * 100) + "%" : "");
                holder.descText.setText(TextUtils.isEmpty(info.description) ? "" : info.description);
            }
            // Hidden when the description or value is empty, so no blank line shows under the
            // name.
            holder.descText.setVisibility(TextUtils.isEmpty(holder.descText.getText()) ? View.GONE : View.VISIBLE);
        }

        final class ResultHolder extends RecyclerView.ViewHolder {
            TextView nameText;
            TextView scoreText;
            TextView descText;

            ResultHolder(@NonNull View itemView) {
                super(itemView);
                nameText = itemView.findViewById(R.id.tv_name);
                scoreText = itemView.findViewById(R.id.tv_score);
                descText = itemView.findViewById(R.id.tv_desc);
            }
        }
    }
}
