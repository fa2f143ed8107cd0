/*
 * Plays a video URL passed in the launching intent in a looping player and shows a cover image
 * over it. onCreate reads three intent extras and closes at once when the video URL is empty.
 * Otherwise it starts playback while a single background thread decodes the cover, first from the
 * local path and, failing that, from a cached download it waits on for up to ten seconds. The
 * decoded cover goes back to the UI thread, which installs it as the player's thumbnail and
 * resizes the player to fit the screen. Lifecycle callbacks forward pause and resume to the
 * player, and onDestroy shuts down the thread and releases all players.
 */
package com.lz.qscanner.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.obvetro.util.DeviceUtils;
import com.obvetro.util.FileDownloader;
import com.obvetro.util.FileUtil;
import com.obvetro.util.HashUtil;
import com.obvetro.util.ImageUtils;
import com.lz.qscanner.R;
import com.shuyu.gsyvideoplayer.GSYVideoManager;
import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * 播放视频
 */

public class PlayVidActivity extends BaseActivity implements View.OnClickListener {

    StandardGSYVideoPlayer videoPlayer; // 视频播放器控件
    private String videoUrl; // 视频url
    String thumbPath; // 封面照片路径
    String thumbUrl; // 封面照片下载地址
    /**
     * Single-thread pool created in onCreate and shut down in onDestroy; the only job it runs here
     * is the cover decoding below.
     */
    private ExecutorService executor; // 解码线程池

    @Override
    protected void onCreate(Bundle instance) {
        super.onCreate(instance);
        setContentView(R.layout.activity_playvid);
        executor = Executors.newSingleThreadExecutor();
        RelativeLayout mContainer = findViewById(R.id.rl_parent);
        mContainer.setOnClickListener(this);
        Intent intent = getIntent();
        videoUrl = intent.getStringExtra("vid_url");
        thumbPath = intent.getStringExtra("vid_thumb");
        thumbUrl = intent.getStringExtra("vid_thumb_url");
        // Without a URL nothing else is set up, so videoPlayer stays null, which is why onDestroy
        // checks it before releasing players.
        if (TextUtils.isEmpty(videoUrl)) {
            finish();
            return;
        }
        videoPlayer = findViewById(R.id.standardGSYVideoPlayer);
        videoPlayer.setVisibility(View.VISIBLE);
        videoPlayer.getBackButton().setVisibility(View.VISIBLE);
        videoPlayer.getBackButton().setOnClickListener(v -> onBackPressed());
        videoPlayer.getFullscreenButton().setVisibility(View.GONE);
        // 显示视频封面图
        final ImageView view = new ImageView(this);
        executor.execute(() -> {
            // 先尝试使用本地的源图
            Bitmap bitmap = ImageUtils.decodeBitmapFill(this.thumbPath, DeviceUtils.getScreenWidth(), DeviceUtils.getScreenHeight());
            // 同步检查源图方向
            final int rotation = ImageUtils.getExifRotation(this.thumbPath);
            // 源图不存在时下载封面图到缓存后再解码
            if (bitmap == null && !TextUtils.isEmpty(this.thumbUrl)) {
                final List<Bitmap> list = new ArrayList<>();
                final CountDownLatch latch = new CountDownLatch(1);
                // The cache file name is the hash of the cover URL, so a later visit with the same
                // URL finds the file that downloadIfMissing already wrote.
                final String cacheFilePath = new File(
                        FileUtil.getAppCacheDir(".bitmap"),
                        HashUtil.hash(this.thumbUrl)).getAbsolutePath();
                FileDownloader.getInstance().downloadIfMissing(this.thumbUrl, cacheFilePath, new FileDownloader.DownloadListener() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onProgress(long progress, long max) {

                    }

                    @Override
                    public void onSuccess(String url, String target) {
                        // Decodes on whatever thread the downloader calls back on and hands the
                        // result to the waiting worker through the shared list and the latch.
                        Bitmap bitmap = ImageUtils.decodeBitmapFill(cacheFilePath, DeviceUtils.getScreenWidth(), DeviceUtils.getScreenHeight());
                        list.add(bitmap);
                        latch.countDown();
                    }

                    @Override
                    public void onError(String e) {
                        // Counting down on failure releases the waiting worker at once instead of
                        // making it sit out the full timeout.
                        latch.countDown();
                    }
                });
                // 同步等待最多10秒钟
                long count = 1L;
                try {
                    latch.await(10 * 1000, TimeUnit.MILLISECONDS);
                    // After a timeout the count is still 1, so a bitmap that arrives later is
                    // ignored and the player keeps no cover.
                    count = latch.getCount();
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
                if (count <= 0 && list.size() > 0) {
                    bitmap = list.get(0);
                }
            }
            if (bitmap != null && rotation != 0) {
                bitmap = ImageUtils.rotateBitmap(bitmap, rotation);
            }
            if (bitmap != null) {
                final Bitmap thumb = bitmap;
                runOnUiThread(() -> {
                    view.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    view.setImageBitmap(thumb);
                    int tw = thumb.getWidth(), th = thumb.getHeight();
                    if (rotation == 90 || rotation == 270) {
                        int temp = tw;
                        tw = th;
                        th = temp;
                    }
                    int sw = DeviceUtils.getScreenWidth(), sh = DeviceUtils.getScreenHeight();
                    int w, h;
                    // Chooses the smaller of the two screen-to-image scale factors so the whole
                    // image fits on screen. With a 1080x1920 screen and a 500x2000 image, 2.16 >
                    // 0.96, so height rules: h = 1920 and w = 1920 / 2000 * 500 = 480. With a
                    // 1000x1000 image, 1.08 < 1.92, so width rules: w = 1080 and h = 1080.
                    if ((sw * 1.0f / thumb.getWidth()) > (sh * 1.0f / thumb.getHeight())) { //以高为基准
                        w = (int) (sh * 1.0f / thumb.getHeight() * thumb.getWidth());
                        h = sh;
                    } else { //以宽为基准
                        w = sw;
                        h = (int) (sw * 1.0f / thumb.getWidth() * thumb.getHeight());
                    }
                    // A view can have only one parent, so it is detached before the player adopts
                    // it as its thumbnail.
                    if (view.getParent() != null) {
                        ViewGroup pView = (ViewGroup) view.getParent();
                        pView.removeView(view);
                    }
                    videoPlayer.setThumbImageView(view);
                    ViewGroup.LayoutParams vlp = videoPlayer.getLayoutParams();
                    vlp.width = w;
                    vlp.height = h;
                });
            }
        });
        // Playback starts right away and does not wait for the cover job, which may finish after
        // the video is already playing.
        videoPlayer.setUp(videoUrl, true, null, "");
        videoPlayer.setPlayPosition(0);
        // 设置循环播放
        videoPlayer.setLooping(true);
        // 开始播放
        videoPlayer.startPlayLogic();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // shutdown does not interrupt a job that is already running, so a cover decode in progress
        // still completes.
        executor.shutdown();
        if (videoPlayer != null) {
            GSYVideoManager.releaseAllVideos();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        videoPlayer.onVideoResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        videoPlayer.onVideoPause();
    }

    @Override
    public void onBackPressed() {
        // Player callbacks are cleared before finishing, and the exit runs with no enter animation
        // and the bot_out exit animation.
        videoPlayer.setVideoAllCallBack(null);
        finish();
        overridePendingTransition(0, R.anim.bot_out);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            // A tap on the background layout closes the screen the same way the back button does.
            case R.id.rl_parent:
            case R.id.standardGSYVideoPlayer:
                onBackPressed();
                break;
            default:
                break;
        }
    }
}
