package com.lz.qscanner.ui;

import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Rect;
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

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obvetro.util.AppPrefs;
import com.obvetro.util.AppUtils;
import com.obvetro.util.DeviceUtils;
import com.obvetro.util.FileUtil;
import com.obvetro.util.Logger;
import com.obvetro.util.ScanException;
import com.obvetro.util.ScanUtils;
import com.obvetro.util.ScannerApiClient;
import com.obvetro.util.StringUtils;
import com.obvetro.util.ThemeColors;
import com.obvetro.util.UpdateManager;
import com.obvetro.util.ViewUtil;
import com.obvetro.widget.LoadingDialog;
import com.obvetro.widget.MiddleMenuDialog;
import com.obvetro.widget.WarningDialog;
import com.obvetro.widget.CustomToast;
import com.lz.qscanner.R;
import com.lz.qscanner.model.UserInfo;
import com.lz.qscanner.service.BaseService;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AboutActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Receives LogoutThread results on the looper of the thread that built it, which is the main
     * thread because it is created in onCreate.
     */
    private MessageHandler handler;
    /**
     * Shown by the LogoutThread constructor and dismissed by MessageHandler on both outcomes, so
     * it covers the whole network call.
     */
    private LoadingDialog progressDialog;
    RecyclerView recyclerView;

    /**
     * Row model: each entry is a string resource ID that serves as the row's label and as the key
     * the click handler switches on, so a new row needs a matching case there.
     */
    List<Integer> items;
    UpdateManager updateManager;
    /**
     * System parameters loaded once in onCreate. Only the ADR_USER_SERVICE_QQ entry is read, first
     * to decide whether the contact row appears and later to parse the contact channels.
     */
    HashMap<String, String> userServiceInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        // Must exist before any row can be tapped, because the update row calls getLoadingDialog
        // on it.
        updateManager=new UpdateManager(this);
        handler = new MessageHandler(this);
        progressDialog = new LoadingDialog(this, true, false);

        RelativeLayout rl_title = findViewById(R.id.rl_title);
        View v_adjust = findViewById(R.id.v_adjust);
        // The spacer grows to the status bar height only when the helper reports it applied the
        // colour, so the title sits below a tinted status bar; otherwise the spacer keeps its
        // layout height.
        if (DeviceUtils.setStatusBarColor(this, ThemeColors.getThemeColor())) {
            v_adjust.getLayoutParams().height = DeviceUtils.getStatusBarHeight(this);
        }
        TextView tv_title = findViewById(R.id.tv_title);
        LinearLayout ll_back = findViewById(R.id.ll_back);
        ll_back.setOnClickListener(this);
        ImageView iv_back = findViewById(R.id.iv_back);
        ScanUtils.styleTitleBar(rl_title,tv_title,iv_back);
        // This order is the display order. A logged-in user whose parameters carry a contact value
        // sees six rows, and a logged-out user without one sees four.
        items=new ArrayList<>();
        items.add(R.string.about_update);
        items.add(R.string.agree_title_agree);
        items.add(R.string.agree_title_privacy);
        // The unregister row appears only while the stored login flag is true, since unregistering
        // needs an account.
        if (AppPrefs.getInstance().getBoolean("KEY_BOL_LOGINED")){
            items.add(R.string.about_unregister);
        }
        userServiceInfo=ScannerApiClient.getInstance().loadSysParams(new ArrayList<String>(),false);
        // The result may be null, so both null and an empty contact value leave the contact row
        // out.
        if (userServiceInfo!=null&&!TextUtils.isEmpty(userServiceInfo.get("ADR_USER_SERVICE_QQ"))){
            items.add(R.string.agree_title_contact_us);
        }
        items.add(R.string.about_withdraw_authority);
        recyclerView = findViewById(R.id.rcv);
        // The list is fully built before the adapter is set and is not changed afterwards, which
        // fits a fixed-size RecyclerView.
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager=new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.addItemDecoration(new SpacingDecoration());
        AboutAdapter aboutAdapter=new AboutAdapter();
        recyclerView.setAdapter(aboutAdapter);

        TextView tv_versionName=findViewById(R.id.tv_appName);
        tv_versionName.setText(getString(R.string.app_name)+": "+ AppUtils.getVersionName());
        TextView tv_copyright=findViewById(R.id.tv_copyrighteh);
        // High-density screens get smaller footer text: 8sp instead of 10sp.
        boolean highDensity = DeviceUtils.isHighDensity();
        tv_versionName.setTextSize(highDensity ? 8f : 10f);
        tv_copyright.setTextSize(highDensity ? 8f : 10f);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including the first one after onCreate and each return from the
        // agreement or settings screens.
        updateManager.checkUpdate();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the construction in onCreate by releasing what UpdateManager registered for
        // this activity.
        updateManager.unregister();
    }

    @Override
    public void onClick(View v) {
        // Only the back area registers this listener; rows have their own listeners in the
        // adapter.
        switch (v.getId()) {
            case R.id.ll_back:
                onBackPressed();
                break;
        }
    }
    /**
     * Static, with a WeakReference, so a pending message does not keep a finished activity
     * reachable. Each message re-fetches the activity and is dropped when it is gone or reported
     * destroyed.
     */
    static final class MessageHandler extends Handler {
        private WeakReference<AboutActivity> activityRef;
        private MessageHandler(AboutActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }
        @Override
        public final void handleMessage(Message message) {
            super.handleMessage(message);
            final AboutActivity activity = this.activityRef.get();
            if (ViewUtil.isActivityDestroyed(activity)) {
                return;
            }

            // LogoutThread.run sends only codes 2 and 3; any other value is ignored.
            switch (message.what) {
                case 2: {
                    activity.progressDialog.dismiss();
                    CustomToast.showToast(activity.getString(R.string.toast_unregister_suc));
                    Intent intent = new Intent(activity, CameraActivity.class);
                    // CLEAR_TOP finishes the activities stacked above an existing CameraActivity.
                    // Finishing this one as well leaves the camera screen in front without the
                    // About screen behind it, and passing 0, 0 skips the transition animation.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    activity.startActivity(intent);
                    activity.overridePendingTransition(0, 0);
                    activity.finish();
                }
                break;
                case 3: {
                    activity.progressDialog.dismiss();
                    // obj holds the ScanException message that LogoutThread set for failures.
                    String errorMsg = (String) message.obj;
                    new WarningDialog(activity, "", errorMsg, activity.getString(R.string.warning_i_know), "").show();
                }
                break;
            }
        }
    }
    public final class AboutAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public final int getItemCount() {
            return items.size();
        }
        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated against the parent for layout params but not attached; RecyclerView
            // attaches the row itself.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_about, parent, false);
            AboutViewHolder viewHolder = new AboutViewHolder(view);
            // 界面字号设置
            boolean isHighDensity = DeviceUtils.isHighDensity();
            // Row labels use 14sp on high-density screens and 16sp otherwise.
            viewHolder.nameView.setTextSize(isHighDensity ? 14f : 16f);
            return viewHolder;
        }
        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final AboutViewHolder aboutViewHolder=(AboutViewHolder) holder;
            int type=items.get(position);
            // type is a string resource ID, so this resolves the label from resources.
            aboutViewHolder.nameView.setText(type);
            aboutViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is looked up from the clicked view at click time rather than
                    // captured at bind time, because a recycled view may be rebound to another
                    // row. The resource ID at that position selects the action.
                    int index=recyclerView.getChildAdapterPosition(v);
                    final int resId=items.get(index);
                    switch (resId){
                        case R.string.about_withdraw_authority:
                            // The hint is formatted with the confirm button's label and the app
                            // name, so the text names the button the user is about to press.
                            final WarningDialog warningDialog = new WarningDialog(AboutActivity.this, getString(R.string.warning_title_withdraw_auth),
                                    getString(R.string.warning_hint_withdraw_auth, getString(R.string.warning_to_withdraw), getString(R.string.app_name)), getString(R.string.warning_to_withdraw), getString(R.string.warning_cancel));
                            warningDialog.show();
                            // Assigning the listener after show() still works, because button
                            // clicks can only arrive later on the same main thread.
                            warningDialog.listener = new WarningDialog.ButtonListener() {
                                @Override
                                public void onOk() {
                                    ViewUtil.openAppDetail(AboutActivity.this,getPackageName(),MyApplication.getInstance().getString(R.string.app_name),-1);
                                }

                                @Override
                                public void onCancel() {

                                }
                            };
                            break;
                        case R.string.about_unregister:
                            WarningDialog warningDialog1 = new WarningDialog(AboutActivity.this, "",
                                    getString(R.string.warning_unregister_hint),
                                    getString(R.string.warning_ok),
                                    getString(R.string.warning_cancel));
                            warningDialog1.show();
                            warningDialog1.listener = new WarningDialog.ButtonListener() {
                                @Override
                                public void onOk() {
                                    // The LogoutThread constructor shows the progress dialog on
                                    // this UI thread before start() moves the network work off it.
                                    new LogoutThread().start();
                                }

                                @Override
                                public void onCancel() {

                                }
                            };
                            break;
                        case R.string.about_update:
                            // The update manager's loading dialog is shown here and handled by
                            // UpdateManager from then on; the service receives a one-element
                            // loadType list holding 4.
                            updateManager.getLoadingDialog().show();
                            // 启动后台服务
                            Intent intent = new Intent(AboutActivity.this, BaseService.class);
                            ArrayList<Integer> list = new ArrayList<>();
                            list.add(4);
                            intent.putExtra("loadType", list);
                            boolean isAppInForeground = AppUtils.isAppInForeground();
                            // From Android 8 on, an app in the background may not start a plain
                            // service, so startForegroundService is used there. In the foreground,
                            // or below API 26, startService is enough.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O&&!isAppInForeground)
                                startForegroundService(intent);
                            else
                                startService(intent);
                            break;
                        case R.string.agree_title_agree:
                            Intent agreementIntent = new Intent(AboutActivity.this, AgreementActivity.class);
                            // AgreementActivity gets type 0 for the user agreement row and type 1
                            // for the privacy row.
                            agreementIntent.putExtra("type", 0);
                            startActivity(agreementIntent);
                            break;
                        case R.string.agree_title_privacy:
                            Intent privacyIntent = new Intent(AboutActivity.this, AgreementActivity.class);
                            privacyIntent.putExtra("type", 1);
                            startActivity(privacyIntent);
                            break;
                        case R.string.agree_title_contact_us:
                            // This case is reachable only when onCreate found this value
                            // non-empty. Each channel is pulled out as a named parameter and may
                            // still be empty on its own.
                            String contactWays=userServiceInfo.get("ADR_USER_SERVICE_QQ");
                            final String qq= StringUtils.getPathParamValue("qq",contactWays);
                            final String weChat= StringUtils.getPathParamValue("wechat",contactWays);
                            final String email=StringUtils.getPathParamValue("email",contactWays);
                            final String qqqun=StringUtils.getPathParamValue("qqqun",contactWays);
                            // count is the number of non-empty channels and decides between acting
                            // directly and showing a menu.
                            int count=0;
                            if(!TextUtils.isEmpty(qq)) count++;
                            if(!TextUtils.isEmpty(weChat)) count++;
                            if(!TextUtils.isEmpty(email)) count++;
                            if(!TextUtils.isEmpty(qqqun)) count++;

                            // With anything other than exactly one channel, a menu lists the
                            // non-empty ones in the order qq, qqqun, email, weChat; for example,
                            // with only email and weChat set, count is 2 and the menu shows email
                            // then weChat. This local items list shadows the adapter's field and
                            // only feeds the dialog.
                            if(count!=1){
                                List<Integer> items = new ArrayList<>();
                                if (!TextUtils.isEmpty(qq)) {
                                    items.add(R.string.middlemenu_qq);
                                }
                                if (!TextUtils.isEmpty(qqqun)) {
                                    items.add(R.string.middlemenu_qqun);
                                }
                                if (!TextUtils.isEmpty(email)) {
                                    items.add(R.string.middlemenu_email);
                                }
                                if (!TextUtils.isEmpty(weChat)) {
                                    items.add(R.string.middlemenu_wechat);
                                }
                                MiddleMenuDialog dialog = new MiddleMenuDialog(items,AboutActivity.this,true);
                                dialog.show();
                                dialog.itemClickListener = new MiddleMenuDialog.ItemClickListener() {
                                    @Override
                                    public void onItemSelected(int resId) {
                                        switch (resId) {
                                            case R.string.middlemenu_qq:
                                                // Opens the messaging app by package name and copies
                                                // the contact ID to the clipboard, so the user can
                                                // paste it there; the toast confirms the copy.
                                                ScanUtils.launchApp(AboutActivity.this,"com.tencent.mobileqq","QQ");
                                                ViewUtil.copyToClipboard(AboutActivity.this,qq);
                                                CustomToast.showToast(getString(R.string.customtoast_copied_user_service_qq));
                                                break;
                                            case R.string.middlemenu_wechat:
                                                ScanUtils.launchApp(AboutActivity.this,"com.tencent.mm",getString(R.string.middlemenu_wechat));
                                                ViewUtil.copyToClipboard(AboutActivity.this,weChat);
                                                CustomToast.showToast(getString(R.string.customtoast_copied_user_service_wechat));
                                                break;
                                            case R.string.middlemenu_email:
                                                String userId = "";
                                                String userServiceEmailTitle = "";
                                                String[] emailReceivers = new String[]{email};
                                                // The subject gets the user ID in brackets when the
                                                // account loads, for example the fixed feedback
                                                // prefix followed by [1024] for user ID 1024;
                                                // otherwise the prefix alone is used.
                                                UserInfo userInfo = ScannerApiClient.getInstance().loadAccount(new ArrayList<String>(), false);
                                                if (userInfo != null) {
                                                    userId = userInfo.userId;
                                                    userServiceEmailTitle = "问题反馈[" + userId + "]";
                                                } else {
                                                    userServiceEmailTitle = "问题反馈";
                                                }
                                                // The address is copied as well, so the user can
                                                // still reach it if no mail app handles the send.
                                                ScanUtils.sendEmail(AboutActivity.this, null, "", userServiceEmailTitle, emailReceivers);
                                                ViewUtil.copyToClipboard(AboutActivity.this,email);
                                                CustomToast.showToast(getString(R.string.customtoast_copied_user_service_email));
                                                break;
                                            case R.string.middlemenu_qqun:
                                                ScanUtils.launchApp(AboutActivity.this,"com.tencent.mobileqq","QQ");
                                                ViewUtil.copyToClipboard(AboutActivity.this,qqqun);
                                                CustomToast.showToast(getString(R.string.customtoast_copied_user_service_qqqun));
                                                break;
                                        }
                                    }
                                };

                            } else {
                                // count is 1 here, so exactly one of these branches runs, and each
                                // one repeats the matching menu action.
                                if (!TextUtils.isEmpty(qq)) {
                                    ScanUtils.launchApp(AboutActivity.this,"com.tencent.mobileqq","QQ");
                                    ViewUtil.copyToClipboard(AboutActivity.this,qq);
                                    CustomToast.showToast(getString(R.string.customtoast_copied_user_service_qq));
                                } else if (!TextUtils.isEmpty(weChat)) {
                                    ScanUtils.launchApp(AboutActivity.this,"com.tencent.mm",getString(R.string.middlemenu_wechat));
                                    ViewUtil.copyToClipboard(AboutActivity.this,weChat);
                                    CustomToast.showToast(getString(R.string.customtoast_copied_user_service_wechat));
                                } else if (!TextUtils.isEmpty(email)) {
                                    String userId = "";
                                    String userServiceEmailTitle = "";
                                    String[] emailReceivers = new String[]{email};
                                    UserInfo userInfo = ScannerApiClient.getInstance().loadAccount(new ArrayList<String>(), false);
                                    if (userInfo != null) {
                                        userId = userInfo.userId;
                                        userServiceEmailTitle = "问题反馈[" + userId + "]";
                                    } else {
                                        userServiceEmailTitle = "问题反馈";
                                    }
                                    ScanUtils.sendEmail(AboutActivity.this, null, "", userServiceEmailTitle, emailReceivers);
                                    ViewUtil.copyToClipboard(AboutActivity.this,email);
                                    CustomToast.showToast(getString(R.string.customtoast_copied_user_service_email));
                                } else if (!TextUtils.isEmpty(qqqun)) {
                                    ScanUtils.launchApp(AboutActivity.this,"com.tencent.mobileqq","QQ");
                                    ViewUtil.copyToClipboard(AboutActivity.this,qqqun);
                                    CustomToast.showToast(getString(R.string.customtoast_copied_user_service_qqqun));
                                }
                            }
                            break;
                    }
                }
            });
        }
        public final class AboutViewHolder extends RecyclerView.ViewHolder {
            /**
             * Label view looked up once per holder, so binding does not call findViewById again.
             */
            private TextView nameView;

            public AboutViewHolder(View itemView) {
                super(itemView);
                this.nameView = itemView.findViewById(R.id.tv_name);
            }
        }
    }
    public final class SpacingDecoration extends RecyclerView.ItemDecoration {
        @Override
        public final void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // Each row gets 2dp above and below, so neighbouring rows end up 4dp apart and the
            // first row sits 2dp below the list top.
            int space = DeviceUtils.dpToPx(2.0F);
            outRect.set(0, space, 0, space);
        }
        @Override
        public final void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
            // Only delegates; the decoration adds spacing and draws nothing.
            super.onDraw(c, parent, state);
        }
    }
    /**
     * Must be constructed on the main thread, because the constructor shows progressDialog; run
     * then does the network work and reports through handler.
     */
    final class LogoutThread extends Thread {
        public LogoutThread() {
            progressDialog.show();
        }

        @Override
        public final void run() {
            super.run();
            // Obtained up front so the success and failure paths fill the same message, which is
            // sent exactly once at the end.
            Message msg = handler.obtainMessage();
            try {
                ScannerApiClient api = ScannerApiClient.getInstance();
                try {
                    // The path carries the user ID and the register UUID, filled in by
                    // String.format below.
                    String method = "users/logout/%s/%s";
                    ArrayList<String> errors = new ArrayList<>();
                    UserInfo userInfo = ScannerApiClient.getInstance().loadAccount(errors,false);
                    // Any error collected while loading the account aborts before the request and
                    // reports the first message.
                    if (errors.size()>0){
                        throw new ScanException(errors.get(0));
                    }
                    String userId = userInfo.userId;
                    String registerId = userInfo.registerUuid;
                    String content = "";
                    String acc = String.format(method, userId, registerId);
                    String url = "https://service.example/api/" + acc;
                    String result = api.postJson(url, content, (HashMap) null, "utf-8");
                    Logger.logError(Logger.syncTag, "result:" + result);
                    // The response goes through checkResponse before any local state is cleared,
                    // so the local logout happens only when that call completes without throwing.
                    ScannerApiClient.checkResponse(result);
                    //用户退出后，用户ID置为空

                    AppPrefs.getInstance().putString("KEY_STR_USERID", "");
                    // Along with the user ID, the account-loaded and login flags are reset and the
                    // .ACC file is emptied, so the next launch does not treat the user as logged
                    // in.
                    AppPrefs.getInstance().putBoolean("KEY_BOL_ACC_LOADED", false);
                    AppPrefs.getInstance().putBoolean("KEY_BOL_LOGINED", false);
                    FileUtil.writeTextFile("", ".ACC");
                    // Auto-sync is turned off only when it was on, since syncing needs a logged-in
                    // user.
                    if (AppPrefs.getInstance().getBoolean("KEY_BOL_AUTO_SYN")) {
                        AppPrefs.getInstance().putBoolean("KEY_BOL_AUTO_SYN", false);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Every failure becomes a ScanException: an existing one is rethrown
                    // unchanged, and any other exception is wrapped with a message derived from
                    // it.
                    if (e instanceof ScanException){
                        throw (ScanException) e;
                    }else{
                        throw new ScanException(ScannerApiClient.getErrorMessage(e,null));
                    }
                }
                // Reached only when no exception was thrown, so code 2 always means the local
                // logout state was written.
                msg.what = 2;
            } catch (ScanException e) {
                e.printStackTrace();
                msg.what = 3;
                msg.obj = e.getMessage();
            }
            // Sent from this worker thread but handled on the main looper, where the dialog and UI
            // can be touched safely.
            handler.sendMessage(msg);
        }
    }
}
