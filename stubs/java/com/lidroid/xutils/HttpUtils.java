/*
 * Stand-in for xUtils 2's com.lidroid.xutils.HttpUtils (xUtils 2 is not served by the package registry
 * here): download does a real HttpURLConnection GET into the target file on a background thread and
 * reports progress, success and failure through the RequestCallBack on the main thread. Only the members
 * the app calls.
 */
package com.lidroid.xutils;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HttpUtils {

    static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3, r -> {
        Thread t = new Thread(r, "xutils-http");
        t.setDaemon(true);
        return t;
    });

    private static final String DOWNLOADED = "maybe the file has downloaded completely";

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public HttpUtils() {
    }

    /**
     * With autoResume an existing target is continued with a Range request, and a server that has
     * nothing more to send (416) gives the failure "maybe the file has downloaded completely".
     * Without it the target is written from the start. autoRename (taking the name the server
     * gives) is not done: the file is always written to target.
     */
    public void download(final String url, final String target, final boolean autoResume, final boolean autoRename,
                         final RequestCallBack<File> callback) {
        EXECUTOR.execute(() -> {
            File file = new File(target);
            HttpURLConnection conn = null;
            try {
                File dir = file.getParentFile();
                if (dir != null && !dir.exists()) {
                    dir.mkdirs();
                }
                long start = autoResume && file.exists() ? file.length() : 0;
                conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);
                if (start > 0) {
                    conn.setRequestProperty("Range", "bytes=" + start + "-");
                }
                int code = conn.getResponseCode();
                if (code == 416) {
                    post(() -> callback.onFailure(new HttpException(code, DOWNLOADED), DOWNLOADED));
                    return;
                }
                if (code >= 300) {
                    String reason = conn.getResponseMessage() != null ? conn.getResponseMessage() : "HTTP " + code;
                    post(() -> callback.onFailure(new HttpException(code, reason), reason));
                    return;
                }
                boolean append = start > 0 && code == HttpURLConnection.HTTP_PARTIAL;
                long current = append ? start : 0;
                long length = conn.getContentLengthLong();
                final long total = length < 0 ? -1 : length + current;
                long lastReport = 0;
                try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file, append)) {
                    byte[] buf = new byte[8192];
                    int n;
                    while ((n = in.read(buf)) != -1) {
                        out.write(buf, 0, n);
                        current += n;
                        long now = System.currentTimeMillis();
                        if (now - lastReport >= 300) {
                            lastReport = now;
                            final long done = current;
                            post(() -> callback.onLoading(total, done, false));
                        }
                    }
                }
                final long done = current;
                post(() -> {
                    callback.onLoading(total < 0 ? done : total, done, false);
                    callback.onSuccess(new ResponseInfo<>(file));
                });
            } catch (IOException e) {
                String msg = e.getMessage() != null ? e.getMessage() : e.toString();
                post(() -> callback.onFailure(new HttpException(e), msg));
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        });
    }

    private void post(Runnable r) {
        mainHandler.post(r);
    }
}
