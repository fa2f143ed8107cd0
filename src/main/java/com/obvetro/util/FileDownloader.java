/*
 * Downloads files over HTTP GET on a shared pool of three threads, reporting through a
 * DownloadListener whose methods run on that pool thread. Each body is streamed into a temporary
 * file next to the target, named savePath plus a dot and a random UUID, and renamed to savePath
 * only when the byte count equals the Content-Length; otherwise the temp file is deleted. A caller
 * can cancel by adding the URL to cancelledUrls, which the loop checks after every chunk.
 * downloadIfMissing does the same but first reports success without any network call when the
 * target already looks present.
 */
package com.obvetro.util;

import android.text.TextUtils;

import com.lz.qscanner.R;
import com.lz.qscanner.ui.MyApplication;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final public class FileDownloader {

    /**
     * Callbacks come from the executor thread; onStart follows connect but precedes the status
     * check, so it is also sent for error responses.
     */
    public interface DownloadListener {
        public void onStart();

        public void onProgress(long current, long total);

        public void onError(String content);

        public void onSuccess(String downloadPath, final String url);
    }

    /**
     * The instance and its three-thread pool are made on the first call; at most three downloads
     * run at once and later ones wait in the pool's queue.
     */
    public static FileDownloader getInstance() {
        if (instance == null) {
            instance = new FileDownloader();
            instance.executor = Executors.newFixedThreadPool(3);
        }
        return instance;
    }

    private static FileDownloader instance;

    /**
     * Set by the caller; while null, cancellation is off. Adding a URL cancels its running
     * download, which removes the entry.
     */
    public List<String> cancelledUrls;

    private ExecutorService executor;

    /**
     * Removal is done under the list's own lock and consumes the entry, so one added URL stops one
     * download.
     */
    private boolean removeCancelled(String url) {
        List<String> list = cancelledUrls;
        if (list == null) {
            return false;
        }
        synchronized (list) {
            return list.remove(url);
        }
    }

    /**
     * Close errors are ignored because this runs only while another exception is already on its
     * way to being rethrown.
     */
    private static void closeQuietly(Closeable c) {
        try {
            c.close();
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns at once; all work and every listener call happen later on a pool thread, so listener
     * code that touches views runs off the main thread.
     */
    public void download(final String fileUrl, final String savePath,
                         final DownloadListener listener) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Exception exception = null;
                // Kept outside the try so the error log can show the length even when the failure
                // comes later.
                int fileLength = 0;
                try {
                    URL url = new URL(fileUrl);

                    HttpURLConnection con = (HttpURLConnection) url.openConnection();
                    con.setRequestMethod("GET");

                    con.setRequestProperty("Charset", "UTF-8");
                    con.connect();
                    // getContentLength gives -1 when the server sends no length, and the size
                    // check below then fails, ending in onError after the full transfer.
                    fileLength = con.getContentLength();
                    //下载前的回调
                    if (listener != null) {
                        listener.onStart();
                    }
                    int responseCode = con.getResponseCode();
                    if (responseCode == HttpURLConnection.HTTP_OK) { // 200
                        BufferedInputStream in = new BufferedInputStream(
                                con.getInputStream());

                        // A unique temporary name keeps concurrent downloads to the same savePath
                        // from writing into one file, and keeps a partial file from sitting at
                        // savePath.
                        String suffix = "." + UUID.randomUUID();
                        File tempFile = new File(savePath + suffix);
                        if (!tempFile.getParentFile().exists()) {
                            tempFile.getParentFile().mkdirs();
                        }
                        OutputStream out = new FileOutputStream(tempFile);

                        byte buff[] = new byte[1024];
                        int len = 0;
                        int hasSize = 0;
                        try {
                            // hasSize counts bytes written so far and is passed with fileLength to
                            // onProgress after every chunk.
                            while ((len = in.read(buff)) != -1) {
                                hasSize += len;
                                out.write(buff, 0, len);
                                if (listener != null) {
                                    listener.onProgress(hasSize, fileLength);
                                }

                                // Checked after every read of up to 1024 bytes: the URL entry is
                                // consumed and a ScanException with the user_canceled text ends
                                // the transfer.
                                if (cancelledUrls != null
                                        && removeCancelled(fileUrl)) {
                                    throw new ScanException(MyApplication
                                            .getInstance().getString(
                                                            R.string.user_canceled));
                                }
                            }
                        } catch (Exception e) {
                            // On any error or cancel both streams are closed and the temporary
                            // file deleted before rethrowing to the outer handler, which reports
                            // onError.
                            closeQuietly(in);
                            closeQuietly(out);
                            FileUtil.deleteRecursive(tempFile, true);
                            throw e;
                        }
                        in.close();
                        out.close();

                        // Example: a 2048-byte body with Content-Length 2048 is renamed and
                        // reported; if only 2000 bytes arrived, the temp file is deleted and
                        // onError gets a fixed message.
                        if (hasSize == fileLength) {
                            // The rename is done while holding StringUtils.DOWNLOAD_ACTION, which
                            // serialises it with other holders of that lock.
                            synchronized (StringUtils.DOWNLOAD_ACTION) {
                                File outFile = new File(savePath);
                                tempFile.renameTo(outFile);
                            }

                            // Success is reported with the final path and the original URL after
                            // the rename.
                            if (listener != null) {
                                listener.onSuccess(savePath, fileUrl);

                            }
                            return;
                        }
                        // Size mismatch path: no exception is thrown, so onError receives this
                        // fixed message instead of one from getErrorMessage.
                        FileUtil.deleteRecursive(tempFile, true);
                        if (listener != null) {
                            listener.onError("文件下载失败");
                        }
                    } else {
                        InputStream err = con.getErrorStream();
                        // A non-200 reply becomes a ScanException whose message is the status
                        // code, a colon and the error body's non-blank lines joined without
                        // separators, for example "404:Not Found".
                        if (err == null) {
                            throw new ScanException(responseCode + ":");
                        }
                        BufferedReader in = new BufferedReader(
                                new InputStreamReader(err,
                                        "utf-8"));
                        String line;
                        StringBuffer msg = new StringBuffer("");
                        while ((line = in.readLine()) != null) {
                            if (line.trim().length() > 0) {
                                msg.append(line);
                            }
                        }
                        String Errormsg = msg.toString();
                        in.close();
                        throw new ScanException(responseCode + ":" + Errormsg);
                    }
                } catch (Exception e) {
                    exception = e;
                }


                // Every exception path, cancel included, ends here: the message comes from
                // ScannerApiClient.getErrorMessage, replaced by localised texts for an unknown
                // host or a timeout, then logged and sent to onError.
                if (exception != null) {
                    exception.printStackTrace();
                    String message = ScannerApiClient.getInstance()
                            .getErrorMessage(exception, "");
                    if (exception instanceof UnknownHostException) {
                        message = MyApplication.getInstance().getString(R.string.if_unknown_host);
                    }
                    if (exception instanceof SocketTimeoutException) {
                        message = MyApplication.getInstance().getString(R.string.if_connect_time_out);
                    }
                    Logger.logErrorWithThrowable(Logger.scannerTag, "fileLength:" + fileLength + ",fileUrl:" + fileUrl + ",savePath:" + savePath + "," + message, exception);
                    if (listener != null) {
                        listener.onError(message);
                    }

                }
            }
        });
    }


    /**
     * Same flow as download, preceded by a presence check on savePath.
     */
    public void downloadIfMissing(final String fileUrl, final String savePath,
                         final DownloadListener listener) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // A non-empty result from ImageUtils.getImageSizeString is taken to mean the file
                // is already there: onStart and onSuccess are sent at once with no request, and
                // nothing happens at all if there is no listener.
                if (!TextUtils.isEmpty(ImageUtils.getImageSizeString(savePath))) {
                    if (listener != null) {
                        File file = new File(savePath);
                        long length = file.length();
                        //下载前的回调
                        listener.onStart();

                        listener.onSuccess(savePath, fileUrl);
                    }
                    return;
                }

                // From here on the code matches download, including the temp-file rename and
                // cancel checks.
                Exception exception = null;
                int fileLength = 0;
                try {
                    URL url = new URL(fileUrl);

                    HttpURLConnection con = (HttpURLConnection) url.openConnection();
                    con.setRequestMethod("GET");

                    con.setRequestProperty("Charset", "UTF-8");
                    con.connect();
                    fileLength = con.getContentLength();
                    //下载前的回调
                    if (listener != null) {
                        listener.onStart();
                    }
                    int responseCode = con.getResponseCode();
                    if (responseCode == HttpURLConnection.HTTP_OK) { // 200
                        BufferedInputStream in = new BufferedInputStream(
                                con.getInputStream());

                        String suffix = "." + UUID.randomUUID();
                        File tempFile = new File(savePath + suffix);
                        if (!tempFile.getParentFile().exists()) {
                            tempFile.getParentFile().mkdirs();
                        }
                        OutputStream out = new FileOutputStream(tempFile);

                        byte buff[] = new byte[1024];
                        int len = 0;
                        int hasSize = 0;
                        try {
                            while ((len = in.read(buff)) != -1) {
                                hasSize += len;
                                out.write(buff, 0, len);
                                if (listener != null) {
                                    listener.onProgress(hasSize, fileLength);
                                }

                                if (cancelledUrls != null
                                        && removeCancelled(fileUrl)) {
                                    throw new ScanException(MyApplication
                                            .getInstance().getString(
                                                    R.string.user_canceled));
                                }
                            }
                        } catch (Exception e) {
                            closeQuietly(in);
                            closeQuietly(out);
                            FileUtil.deleteRecursive(tempFile, true);
                            throw e;
                        }
                        in.close();
                        out.close();

                        if (hasSize == fileLength) {
                            // Same locked rename as in download.
                            synchronized (StringUtils.DOWNLOAD_ACTION) {
                                File outFile = new File(savePath);
                                tempFile.renameTo(outFile);
                            }

                            if (listener != null) {
                                listener.onSuccess(savePath, fileUrl);

                            }
                            return;
                        }
                        FileUtil.deleteRecursive(tempFile, true);
                        if (listener != null) {
                            listener.onError("文件下载失败");
                        }
                    } else {
                        InputStream err = con.getErrorStream();
                        if (err == null) {
                            throw new ScanException(responseCode + ":");
                        }
                        BufferedReader in = new BufferedReader(
                                new InputStreamReader(err,
                                        "utf-8"));
                        String line;
                        StringBuffer msg = new StringBuffer("");
                        while ((line = in.readLine()) != null) {
                            if (line.trim().length() > 0) {
                                msg.append(line);
                            }
                        }
                        String Errormsg = msg.toString();
                        in.close();
                        throw new ScanException(responseCode + ":" + Errormsg);
                    }
                } catch (Exception e) {
                    exception = e;
                }


                if (exception != null) {
                    exception.printStackTrace();
                    String message = ScannerApiClient.getInstance()
                            .getErrorMessage(exception, "");
                    if (exception instanceof UnknownHostException) {
                        message = MyApplication.getInstance().getString(R.string.if_unknown_host);
                    }
                    if (exception instanceof SocketTimeoutException) {
                        message = MyApplication.getInstance().getString(R.string.if_connect_time_out);
                    }
                    Logger.logErrorWithThrowable(Logger.scannerTag, "fileLength:" + fileLength + ",fileUrl:" + fileUrl + ",savePath:" + savePath + "," + message, exception);
                    if (listener != null) {
                        listener.onError(message);
                    }

                }
            }
        });
    }


}
