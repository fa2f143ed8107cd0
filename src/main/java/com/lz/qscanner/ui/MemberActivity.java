/*
 * Loads the sell packages on a background thread, lets the user pick a row, then places an order
 * and hands a WeChat PayReq to the WeChat SDK. Each worker thread (LoadPackagesThread, PayThread,
 * CheckPaidThread) shows the loading dialog in its constructor on the UI thread. Results come back
 * through MemberHandler, which dismisses the dialog and updates packages and selectedIndex. The
 * payment answer arrives later as a broadcast to PayResultReceiver, which is registered for the
 * screen's lifetime. It starts CheckPaidThread to confirm membership against the server.
 */
package com.lz.qscanner.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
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

import com.obvetro.util.AppPrefs;
import com.obvetro.util.DeviceUtils;
import com.obvetro.util.ImageUtils;
import com.obvetro.util.ScanException;
import com.obvetro.util.ScanUtils;
import com.obvetro.util.ScannerApiClient;
import com.obvetro.util.StringUtils;
import com.obvetro.util.ThemeColors;
import com.obvetro.util.ViewUtil;
import com.obvetro.widget.LoadingDialog;
import com.obvetro.widget.WarningDialog;
import com.lz.qscanner.R;
import com.lz.qscanner.model.Counters;
import com.lz.qscanner.model.UserInfo;
import com.lz.qscanner.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * The membership screen every paywall opens. Extras: EXTRA_STRING_ORDER_FROM (a
 * ScannerApiClient.PaidFeature name, sent with the order) and EXTRA_STR_SOURCE (an EntrySource
 * name). It lists the sell packages and pays the chosen one through WeChat; the answer comes back
 * from WXPayEntryActivity. A payment counts only when the reloaded account is a member; then
 * PAY_SUCCESS_ACTION is sent, otherwise PAY_FAIL_ACTION and the failure is shown.
 */
public class MemberActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Sent within this package once the reloaded account shows a VIP expiry date; built from the
     * class name so it cannot clash with other actions.
     */
    public static final String PAY_SUCCESS_ACTION = MemberActivity.class.getName() + ".PAY_SUCCESS";
    /**
     * Sent for every failed pay step, from loading the account to the final membership check,
     * before the failure dialog appears.
     */
    public static final String PAY_FAIL_ACTION = MemberActivity.class.getName() + ".PAY_FAIL";

    /**
     * The screens that open this one with EXTRA_STR_SOURCE. The welcome pages finish themselves
     * after starting it, so closing this screen goes on to the camera for WelcomeActivity.
     */
    public enum EntrySource {
        WelcomeActivity, BDCardActivity, BDExcelActivity, BDReceiptActivity, MotionActivity
    }

    /**
     * Message codes for MemberHandler: 0 carries the package list, 1 and 2 carry an error text, 3
     * carries nothing.
     */
    private static final int MSG_PACKAGES = 0;
    private static final int MSG_LOAD_FAIL = 1;
    private static final int MSG_PAY_FAIL = 2;
    private static final int MSG_PAY_SUCCESS = 3;

    private String orderFrom;
    private EntrySource source;
    private List<Counters> packages = new ArrayList<>();
    /**
     * Index into packages of the highlighted row; reset to 0 on each load and checked against the
     * list size before paying.
     */
    private int selectedIndex = 0;
    private PackageAdapter adapter;
    private LoadingDialog loadingDialog;
    private MemberHandler handler;
    /**
     * Kept so onDestroy can unregister it.
     */
    private PayResultReceiver payReceiver;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_member);

        Intent intent = getIntent();
        // May be null; it is passed to payOrder unchanged.
        orderFrom = intent.getStringExtra("EXTRA_STRING_ORDER_FROM");
        // valueOf throws on a null or unknown name; source then stays null.
        try {
            source = EntrySource.valueOf(intent.getStringExtra("EXTRA_STR_SOURCE"));
        } catch (Exception e) {
            source = null;
        }

        handler = new MemberHandler(this);
        loadingDialog = new LoadingDialog(this, true, true);

        RelativeLayout titleBar = findViewById(R.id.rl_title);
        int themeColor = ThemeColors.getThemeColor();
        // The title bar is made 35dp tall when setStatusBarColor returns true, otherwise 50dp.
        if (DeviceUtils.setStatusBarColor(this, themeColor)) {
            titleBar.getLayoutParams().height = DeviceUtils.dpToPx(35);
        } else {
            titleBar.getLayoutParams().height = DeviceUtils.dpToPx(50);
        }
        TextView title = findViewById(R.id.tv_title);
        LinearLayout back = findViewById(R.id.ll_back);
        back.setOnClickListener(this);
        ScanUtils.styleTitleBar(titleBar, title, (ImageView) findViewById(R.id.iv_back));

        TextView more = findViewById(R.id.tv_more);
        more.setTextColor(ImageUtils.createColorStateList(themeColor, ThemeColors.withAlpha(themeColor, 0.5f), android.R.attr.state_pressed));
        more.setOnClickListener(this);

        TextView pay = findViewById(R.id.tv_pay);
        int themeSubColor = ViewUtil.getColor(R.color.themeSub);
        ViewUtil.setBackground(pay, ImageUtils.createRoundedSelector(themeSubColor, ThemeColors.withAlpha(themeSubColor, 0.5f), new float[]{DeviceUtils.dpToPx(30)}, android.R.attr.state_pressed));
        pay.setTextColor(ImageUtils.createColorStateList(0xEEFFFFFF, 0x22000000, android.R.attr.state_pressed));
        pay.setOnClickListener(this);

        RecyclerView recyclerView = findViewById(R.id.rcv);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new PackageAdapter();
        recyclerView.setAdapter(adapter);

        // WXPayEntryActivity sends the WeChat answer only to this package.
        payReceiver = new PayResultReceiver();
        // Registered on the application context, so it stays registered until onDestroy removes it
        // explicitly.
        IntentFilter filter = new IntentFilter(WXPayEntryActivity.payResultAction);
        // The not-exported flag can be passed only from API 33 on; older releases use the
        // two-argument form.
        if (Build.VERSION.SDK_INT >= 33) {
            getApplicationContext().registerReceiver(payReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getApplicationContext().registerReceiver(payReceiver, filter);
        }

        // Started last, after the adapter exists, because its reply replaces packages and notifies
        // the adapter.
        new LoadPackagesThread().start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The reset to null keeps a repeated call from unregistering the same receiver twice.
        if (payReceiver != null) {
            getApplicationContext().unregisterReceiver(payReceiver);
            payReceiver = null;
        }
    }

    @Override
    public void onBackPressed() {
        // The welcome pages finished themselves when they opened this screen.
        if (source == EntrySource.WelcomeActivity) {
            // For any other source, or none, the screen just finishes and returns to whatever
            // opened it.
            startActivity(new Intent(this, CameraActivity.class));
        }
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_back:
                onBackPressed();
                break;
            case R.id.tv_more: {
                Intent intent = new Intent(this, AgreementActivity.class);
                intent.putExtra("type", 3);
                startActivity(intent);
                break;
            }
            case R.id.tv_pay:
                // The bounds check makes the button do nothing while the list is empty, for
                // example before loading finishes or after it failed.
                if (selectedIndex >= 0 && selectedIndex < packages.size()) {
                    new PayThread(packages.get(selectedIndex)).start();
                }
                break;
        }
    }

    private void sendPayBroadcast(String action) {
        Intent intent = new Intent(action);
        // Receivers register with RECEIVER_NOT_EXPORTED, so the broadcast stays in this package.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    final class LoadPackagesThread extends Thread {

        /**
         * Created on the UI thread, so the dialog shows before the request starts.
         */
        public LoadPackagesThread() {
            loadingDialog.show();
        }

        @Override
        public void run() {
            // On success obj holds the package list, on failure the exception message; both go to
            // MemberHandler.
            Message msg = handler.obtainMessage();
            try {
                msg.obj = ScannerApiClient.getInstance().listSellPackages();
                msg.what = MSG_PACKAGES;
            } catch (ScanException e) {
                e.printStackTrace();
                msg.what = MSG_LOAD_FAIL;
                msg.obj = e.getMessage();
            }
            handler.sendMessage(msg);
        }
    }

    final class PayThread extends Thread {
        private Counters sellPackage;

        public PayThread(Counters sellPackage) {
            this.sellPackage = sellPackage;
            // Shown on the UI thread that builds the thread. On success run dismisses it itself;
            // on failure the handler does.
            loadingDialog.show();
        }

        @Override
        public void run() {
            Message msg = handler.obtainMessage();
            try {
                ArrayList<String> errors = new ArrayList<>();
                // The account is loaded first because the order needs the user id. errors collects
                // the reasons, and the first one, if any, becomes the failure text.
                UserInfo userInfo = ScannerApiClient.getInstance().loadAccount(errors, false);
                if (userInfo == null) {
                    throw new ScanException(errors.size() > 0 ? errors.get(0) : "load account fail");
                }
                // Counters carries the package: total is its id (see listSellPackages).
                String order = ScannerApiClient.getInstance().payOrder("wechat", sellPackage.total, userInfo.userId, orderFrom);
                // An empty reply is turned into a failure so it never reaches the JSON parse.
                if (TextUtils.isEmpty(order)) {
                    throw new ScanException("no order");
                }
                // The reply's fields are copied one to one into the PayReq; optString gives an
                // empty string for a missing key instead of throwing.
                JSONObject json = new JSONObject(order);
                PayReq req = new PayReq();
                req.appId = json.optString("appid");
                req.partnerId = json.optString("partnerid");
                req.prepayId = json.optString("prepayid");
                req.packageValue = json.optString("package");
                req.nonceStr = json.optString("noncestr");
                req.timeStamp = json.optString("timestamp");
                req.sign = json.optString("sign");
                // A new IWXAPI is made for each payment, bound to the app id WXPayEntryActivity
                // reports.
                IWXAPI api = WXAPIFactory.createWXAPI(MemberActivity.this, WXPayEntryActivity.getAppId());
                // The answer arrives through WXPayEntryActivity.payResultAction.
                api.sendReq(req);
                // Success sends no message, so the dialog is dismissed here on the UI thread and
                // the outcome waits for PayResultReceiver.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingDialog.dismiss();
                    }
                });
                return;
            } catch (Exception e) {
                e.printStackTrace();
                // Any exception, including a JSON parse error, becomes MSG_PAY_FAIL with text from
                // getErrorMessage.
                msg.what = MSG_PAY_FAIL;
                msg.obj = ScannerApiClient.getErrorMessage(e, null);
            }
            handler.sendMessage(msg);
        }
    }

    /**
     * A payment counts only when the account, loaded again from the server, is a member.
     */
    final class CheckPaidThread extends Thread {
        private int errCode;

        public CheckPaidThread(int errCode) {
            this.errCode = errCode;
            loadingDialog.show();
        }

        @Override
        public void run() {
            Message msg = handler.obtainMessage();
            // Failure is the default. The message is member_pay_fail with the WeChat code, so a
            // code of -1 shows as "-1". Only the branch below turns it into success.
            msg.what = MSG_PAY_FAIL;
            msg.obj = getString(R.string.member_pay_fail, String.valueOf(errCode));
            if (errCode == BaseResp.ErrCode.ERR_OK) {
                // Locks the shared MEMBER_ACTION object so this reload does not interleave with
                // other code that locks it.
                synchronized (StringUtils.MEMBER_ACTION) {
                    // Clears the same flag LoginActivity clears to mark the account for reloading,
                    // so loadAccount reloads it.
                    AppPrefs.getInstance().putBoolean("KEY_BOL_ACC_LOADED", false);
                    UserInfo userInfo = ScannerApiClient.getInstance().loadAccount(new ArrayList<String>(), false);
                    // A non-empty VIP expiry date is the only sign of success; a null account or
                    // an empty date keeps the failure message.
                    if (userInfo != null && !TextUtils.isEmpty(userInfo.getVipExpireDate())) {
                        msg.what = MSG_PAY_SUCCESS;
                    }
                }
            }
            handler.sendMessage(msg);
        }
    }

    final class PayResultReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || !WXPayEntryActivity.payResultAction.equals(intent.getAction())) {
                return;
            }
            // An intent without a payresult extra counts as ERR_COMM, so it is reported as a
            // failure with that code.
            new CheckPaidThread(intent.getIntExtra("payresult", BaseResp.ErrCode.ERR_COMM)).start();
        }
    }

    public static final class MemberHandler extends Handler {
        private WeakReference<MemberActivity> activityRef;

        private MemberHandler(MemberActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            MemberActivity activity = activityRef.get();
            // A reply can arrive after the screen is closed; then nothing is touched.
            if (ViewUtil.isActivityDestroyed(activity)) {
                return;
            }
            // The dialog is dismissed on every message, since each comes from a thread that showed
            // it.
            activity.loadingDialog.dismiss();
            switch (msg.what) {
                case MSG_PACKAGES:
                    // Replaces the list as a whole and selects the first row again.
                    activity.packages = (List<Counters>) msg.obj;
                    activity.selectedIndex = 0;
                    activity.adapter.notifyDataSetChanged();
                    break;
                case MSG_LOAD_FAIL:
                    new WarningDialog(activity, "", (String) msg.obj, activity.getString(R.string.warning_i_know), "").show();
                    break;
                case MSG_PAY_FAIL:
                    // Listeners hear of the failure before the dialog appears, and the screen
                    // stays open for another try.
                    activity.sendPayBroadcast(PAY_FAIL_ACTION);
                    new WarningDialog(activity, "", (String) msg.obj, activity.getString(R.string.warning_i_know), "").show();
                    break;
                case MSG_PAY_SUCCESS:
                    activity.sendPayBroadcast(PAY_SUCCESS_ACTION);
                    // Goes through onBackPressed rather than finish, so a screen opened from
                    // WelcomeActivity goes on to the camera.
                    activity.onBackPressed();
                    break;
            }
        }
    }

    // One row per sell package: months and price (payAmount is in fen).
    final class PackageAdapter extends RecyclerView.Adapter<PackageAdapter.PackageHolder> {

        @Override
        public int getItemCount() {
            return packages.size();
        }

        @NonNull
        @Override
        public PackageHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_member, parent, false);
            return new PackageHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull PackageHolder holder, int position) {
            Counters sellPackage = packages.get(position);
            holder.nameText.setText(getString(R.string.member_months, sellPackage.offset));
            // count is the price in fen, so 1990 is shown as 19.90.
            holder.priceText.setText(getString(R.string.member_price, String.format("%.2f", sellPackage.count / 100f)));
            holder.itemView.setSelected(position == selectedIndex);
            // The selected row is tinted with the theme color at 20% alpha; the others are white.
            holder.itemView.setBackgroundColor(position == selectedIndex ? ThemeColors.withAlpha(ThemeColors.getThemeColor(), 0.2f) : 0xFFFFFFFF);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read from the RecyclerView at click time, not taken from the
                    // bind, so a reused row reports where it is now.
                    RecyclerView parent = (RecyclerView) v.getParent();
                    int childPosition = parent.getChildAdapterPosition(v);
                    // A negative value means the row has no adapter position at the moment, for
                    // example during a layout change; the click is then ignored.
                    if (childPosition < 0) {
                        return;
                    }
                    selectedIndex = childPosition;
                    // A full refresh rebinds every row so the previously selected row loses its
                    // tint.
                    notifyDataSetChanged();
                }
            });
        }

        final class PackageHolder extends RecyclerView.ViewHolder {
            TextView nameText;
            TextView priceText;

            PackageHolder(@NonNull View itemView) {
                super(itemView);
                nameText = itemView.findViewById(R.id.tv_name);
                priceText = itemView.findViewById(R.id.tv_price);
            }
        }
    }
}
