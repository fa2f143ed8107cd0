/*
 * Shares a ShareContent to QQ chat, Qzone, a WeChat chat or WeChat Moments, chosen by the integer
 * shareType extra 0 to 3, and reports the outcome through a static ShareCallback. onCreate builds
 * and sends the request. QQ results return through onActivityResult into an IUiListener, while
 * WeChat results arrive as a broadcast from WXEntryActivity caught by MyBroadcastReceiver. Each
 * outcome calls the callback, if set, and finishes the activity. Callers must call setCallback
 * before starting the activity, since the callback is static and shared by every instance, and a
 * pause followed by a resume also finishes the activity.
 */
package com.lz.qscanner.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.obvetro.util.ImageUtils;
import com.obvetro.util.Logger;
import com.lz.qscanner.model.ShareContent;
import com.lz.qscanner.wxapi.WXEntryActivity;
import com.lz.qscanner.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.ArrayList;

/**
 * 分享到QQ、QQ空间或微信
 */
public class QQShareActivity extends BaseActivity {

    /**
     * Static so it can be set before the activity exists; it stays set after the activity finishes
     * and is replaced only by the next setCallback call.
     */
    private static ShareCallback callback;
    private IUiListener uiListener;
    private MyBroadcastReceiver receiver;

    // 外部持有的接口，调用该接口把分享结果返回到外面
    public interface ShareCallback {
        void onShareSuccess();

        void onShareFailure(String reason);

        void onShareCancel();
    }

    public static void setCallback(ShareCallback callback) {
        QQShareActivity.callback = callback;
    }

    /**
     * Set on the first pause, which happens when the QQ or WeChat app comes to the front; the next
     * resume then closes this activity even if no result was delivered.
     */
    private boolean finishOnResume = false;

    @Override
    protected void onResume() {
        super.onResume();
        if (finishOnResume) {
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        finishOnResume = true;
    }

    @Override
    protected void onCreate(Bundle instance) {
        super.onCreate(instance);
        Intent intent = getIntent();
        // -1 is the default when the extra is absent; a value outside 0 to 3 passes this check but
        // reaches the empty default branch below and sends nothing.
        int shareType = intent.getIntExtra("shareType", -1);
        if (shareType == -1) {
            finish();
            return;
        }
        ShareContent shareContent = (ShareContent) intent.getSerializableExtra("shareContent");
        if (shareContent == null) {
            finish();
            return;
        }
        String title = shareContent.title;
        String webUrl = shareContent.titleUrl;
        String text = shareContent.text;
        String shareFile = shareContent.imagePath;
        String logoUrl = shareContent.imageUrl;
        switch (shareType) {
            case 0:
            case 1: {
                // QQ分享
                uiListener = new IUiListener() {
                    @Override
                    public void onComplete(Object o) {
                        Logger.logError("scanner", "onComplete:" + o.toString());
                        if (callback != null) {
                            callback.onShareSuccess();
                        }
                        // 主动调用finish()
                        finish();
                    }

                    @Override
                    public void onError(UiError uiError) {
                        Logger.logError("scanner", "UiError:" + uiError.errorMessage);
                        if (callback != null) {
                            callback.onShareFailure(uiError.errorMessage);
                        }
                        // 主动调用finish()
                        finish();
                    }

                    @Override
                    public void onCancel() {
                        Logger.logError("scanner", "onCancel");
                        if (callback != null) {
                            callback.onShareCancel();
                        }
                        // 主动调用finish()
                        finish();
                    }

                    @Override
                    public void onWarning(int i) {
                        // Warnings are only logged; they neither call the callback nor finish the
                        // activity.
                        Logger.logError("scanner", "onWarning, i:" + i);
                    }
                };
                Tencent tencent = Tencent.createInstance("YOUR_QQ_APP_ID", this);
                Bundle params = new Bundle();
                // For chat, a non-empty image URL selects a titled link share that shows that
                // remote image; otherwise only the local image path is sent.
                if (shareType == 0) {
                    // 分享到聊天
                    if (!TextUtils.isEmpty(logoUrl)) {
                        // 图文分享
                        params.putInt("shareType", 0);
                        params.putInt("req_type", 1);
                        params.putString("title", title);
                        params.putString("summary", text);
                        params.putString("targetUrl", webUrl);
                        params.putString("imageUrl", logoUrl);
                    } else {
                        // 分享本地图片
                        params.putInt("shareType", 0);
                        params.putInt("req_type", 5);
                        params.putString("imageLocalUrl", shareFile);
                    }
                    tencent.shareToQQ(this, params, uiListener);
                } else {
                    // 分享到空间
                    if (!TextUtils.isEmpty(logoUrl)) {
                        // 图文分享
                        params.putInt("shareType", 1);
                        params.putInt("req_type", 1);
                        params.putString("title", title);
                        params.putString("targetUrl", webUrl);
                        ArrayList<String> imageUrls = new ArrayList<>();
                        imageUrls.add(logoUrl);
                        params.putStringArrayList("imageUrl", imageUrls);
                        tencent.shareToQzone(this, params, uiListener);
                    } else {
                        // 分享本地图片（发表说说）
                        params.putInt("shareType", 1);
                        params.putInt("req_type", 3);
                        ArrayList<String> imageUrls = new ArrayList<>();
                        imageUrls.add(shareFile);
                        params.putStringArrayList("imageUrl", imageUrls);
                        tencent.publishToQzone(this, params, uiListener);
                    }
                }
                break;
            }
            case 2:
            case 3: {
                // 微信分享
                // 分享结果回调
                receiver = new MyBroadcastReceiver();
                IntentFilter filter = new IntentFilter();
                filter.addAction(WXEntryActivity.shareResultAction);
                // On API 26 and above the receiver is registered as not exported, so broadcasts
                // from other apps do not reach it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    getApplicationContext().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    getApplicationContext().registerReceiver(receiver, filter);
                }
                // shareType 2 sends to a WeChat chat and 3 sends to Moments.
                int scene = shareType == 2 ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
                IWXAPI api = WXAPIFactory.createWXAPI(this, WXPayEntryActivity.getAppId(), false);
                // 创建微信文本/图文分享
                SendMessageToWX.Req req = new SendMessageToWX.Req();
                // The current time in milliseconds serves as the transaction id that identifies
                // this request.
                req.transaction = String.valueOf(System.currentTimeMillis());
                req.scene = scene;
                // Moments branch: with no file, a text message is sent whose text falls back to
                // the title when the text is empty; with a file, a web page link with thumbnail is
                // sent when a URL exists, otherwise the image itself.
                if (scene != SendMessageToWX.Req.WXSceneSession) {
                    if (TextUtils.isEmpty(shareFile)) {
                        WXTextObject textObj = new WXTextObject();
                        textObj.text = TextUtils.isEmpty(text) ? title : text; // 文本内容
                        WXMediaMessage msg = new WXMediaMessage();
                        msg.mediaObject = textObj;
                        msg.description = msg.description = TextUtils.isEmpty(text) ? title : text;
                        msg.mediaTagName = "我是mediaTagName啊";
                        req.message = msg;
                    } else {
                        if (!TextUtils.isEmpty(webUrl)) {
                            //图文消息
                            Logger.logError("scanner", "imagePath:" + shareFile + ",isMoment:true,title:" + title + ",text:" + text);
                            WXWebpageObject webpage = new WXWebpageObject();
                            webpage.webpageUrl = webUrl;
                            final int THUMB_SIZE = 150;   //压缩缩略图
                            WXMediaMessage msg = new WXMediaMessage(webpage);
                            msg.title = title;
                            msg.description = text;
                            // The thumbnail is decoded to fit 150x150 and converted to PNG bytes
                            // for thumbData.
                            Bitmap thumb=ImageUtils.decodeBitmapWithRatio(shareFile,THUMB_SIZE,THUMB_SIZE,0);
                            msg.thumbData = ImageUtils.bitmapToPngBytes(thumb);
                            req.message = msg;
                        } else {
                            //图片消息
                            WXImageObject imageObj = new WXImageObject();
                            imageObj.imagePath = shareFile;
                            WXMediaMessage msg = new WXMediaMessage();
                            msg.mediaObject = imageObj;
                            Bitmap thumb = ImageUtils.decodeBitmapWithRatio(shareFile, 150, 150, 0);
                            msg.thumbData = ImageUtils.bitmapToPngBytes(thumb);
                            req.message = msg;
                        }
                    }
                } else {
                    // Chat branch mirrors the Moments one, except that the text message uses the
                    // text as given, with no fallback to the title.
                    if (TextUtils.isEmpty(shareFile)) {
                        WXTextObject textObj = new WXTextObject();
                        textObj.text = text; // 文本内容
                        WXMediaMessage msg = new WXMediaMessage();
                        msg.mediaObject = textObj;
                        msg.description = msg.description = text;
                        msg.mediaTagName = "我是mediaTagName啊";
                        req.message = msg;
                    } else {
                        if (!TextUtils.isEmpty(webUrl)) {
                            //图文消息
                            WXWebpageObject webpage = new WXWebpageObject();
                            webpage.webpageUrl = webUrl;
                            final int THUMB_SIZE = 150;   //压缩缩略图
                            WXMediaMessage msg = new WXMediaMessage(webpage);
                            // An empty or null text becomes an empty description, so the link
                            // message never carries a null description.
                            if (!TextUtils.isEmpty(text)) {
                                msg.description = text;
                                msg.title = title;
                            } else {
                                msg.description = "";
                                msg.title = title;
                            }
                            Bitmap thumb=ImageUtils.decodeBitmapWithRatio(shareFile,THUMB_SIZE,THUMB_SIZE,0);
                            msg.thumbData = ImageUtils.bitmapToPngBytes(thumb);
                            req.message = msg;
                        } else {
                            //图片消息
                            WXImageObject imageObj = new WXImageObject();
                            imageObj.imagePath = shareFile;
                            WXMediaMessage msg = new WXMediaMessage();
                            msg.mediaObject = imageObj;
                            Bitmap thumb = ImageUtils.decodeBitmapWithRatio(shareFile, 150, 150, 0);
                            msg.thumbData = ImageUtils.bitmapToPngBytes(thumb);
                            req.message = msg;
                        }
                    }
                }
                // The share result does not come back from this call; it arrives later as the
                // broadcast handled by MyBroadcastReceiver.
                api.sendReq(req);
                break;
            }
            default: {
                break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        /***
         * QQ分享回调（空间分享与聊天分享的请求码）
         */
        if (requestCode == 10104 || requestCode == 10103) {
            if (uiListener != null) {
                Tencent.onActivityResultData(requestCode, resultCode, data, uiListener);
                return;
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (receiver != null) {
            // Clearing the field after unregistering keeps a later check from unregistering the
            // same receiver twice.
            getApplicationContext().unregisterReceiver(receiver);
            receiver = null;
        }
    }

    /***
     * 微信分享结果广播接收器
     */
    public class MyBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            String action = intent.getAction();
            if (action == null) {
                return;
            }
            // The activity finishes on this broadcast whether or not a callback has been set.
            if (action.equals(WXEntryActivity.shareResultAction)) {
                if (callback != null) {
                    // 失败原因
                    String reason = intent.getStringExtra("reason");
                    if (TextUtils.isEmpty(reason)) {
                        callback.onShareSuccess();
                    } else {
                        callback.onShareFailure(reason);
                    }
                }
                // 主动调用finish()
                finish();
            }
        }
    }
}
