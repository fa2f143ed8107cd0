/*
 * Stand-in for the Aliyun OSS Android SDK's com.alibaba.sdk.android.oss.OSSClient (the real SDK only talks to
 * Aliyun's servers): asyncPutObject and asyncDeleteObject send a real HTTP PUT (the file's bytes) or DELETE of
 * the object to <scheme>://<bucket, lower case>.<endpoint>/<key> (http when the endpoint names no scheme, as the app's
 * endpoint does), signed with the STS key in OSS's header form, on a worker thread. Upload progress goes to the
 * request's progress callback; the end goes to the completed callback: onSuccess on a 2xx answer, else onFailure
 * with a ServiceException (error status) or a ClientException (the request could not be made). Only the members
 * the app calls.
 */
package com.alibaba.sdk.android.oss;

import android.content.Context;

import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider;
import com.alibaba.sdk.android.oss.model.DeleteObjectRequest;
import com.alibaba.sdk.android.oss.model.DeleteObjectResult;
import com.alibaba.sdk.android.oss.model.OSSRequest;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class OSSClient {

    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3, r -> {
        Thread t = new Thread(r, "oss-request");
        t.setDaemon(true);
        return t;
    });

    private final String scheme;
    private final String endpoint;
    private final OSSStsTokenCredentialProvider credentialProvider;

    /** conf: the app passes null, the default configuration. */
    public OSSClient(Context context, String endpoint, OSSStsTokenCredentialProvider credentialProvider, Object conf) {
        this.scheme = endpoint.startsWith("https://") ? "https://" : "http://";
        this.endpoint = endpoint.replaceFirst("^https?://", "");
        this.credentialProvider = credentialProvider;
    }

    /**
     * Returns nothing, where the SDK's asyncPutObject returns an OSSAsyncTask that can cancel or
     * wait for the upload, so here a started upload cannot be cancelled.
     */
    public void asyncPutObject(final PutObjectRequest request,
                               final OSSCompletedCallback<PutObjectRequest, PutObjectResult> completedCallback) {
        EXECUTOR.execute(() -> {
            HttpURLConnection conn = null;
            try {
                File file = new File(request.getUploadFilePath());
                long total = file.length();
                String type = URLConnection.guessContentTypeFromName(request.getObjectKey());
                conn = open("PUT", request, type != null ? type : "application/octet-stream");
                conn.setDoOutput(true);
                conn.setFixedLengthStreamingMode(total);
                OSSProgressCallback<PutObjectRequest> progress = request.getProgressCallback();
                try (InputStream in = new FileInputStream(file); OutputStream out = conn.getOutputStream()) {
                    byte[] buf = new byte[8192];
                    long sent = 0;
                    int n;
                    while ((n = in.read(buf)) != -1) {
                        out.write(buf, 0, n);
                        sent += n;
                        if (progress != null) {
                            progress.onProgress(request, sent, total);
                        }
                    }
                }
                int code = conn.getResponseCode();
                String requestId = conn.getHeaderField("x-oss-request-id");
                if (code / 100 != 2) {
                    completedCallback.onFailure(request, null, new ServiceException(code, requestId, readError(conn)));
                    return;
                }
                completedCallback.onSuccess(request, new PutObjectResult(requestId, conn.getHeaderField("ETag")));
            } catch (IOException | RuntimeException e) {
                completedCallback.onFailure(request, new ClientException(e.toString(), e), null);
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        });
    }

    /**
     * Like the put, returns no OSSAsyncTask to cancel or wait on, unlike the SDK.
     */
    public void asyncDeleteObject(final DeleteObjectRequest request,
                                  final OSSCompletedCallback<DeleteObjectRequest, DeleteObjectResult> completedCallback) {
        EXECUTOR.execute(() -> {
            HttpURLConnection conn = null;
            try {
                conn = open("DELETE", request, "");
                int code = conn.getResponseCode();
                String requestId = conn.getHeaderField("x-oss-request-id");
                if (code / 100 != 2) {
                    completedCallback.onFailure(request, null, new ServiceException(code, requestId, readError(conn)));
                    return;
                }
                completedCallback.onSuccess(request, new DeleteObjectResult(requestId));
            } catch (IOException | RuntimeException e) {
                completedCallback.onFailure(request, new ClientException(e.toString(), e), null);
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        });
    }

    /**
     * A connection to the object's URL carrying OSS's header signature: HMAC-SHA1 with the secret over
     * verb, Content-MD5 (empty), Content-Type, Date, the security-token header and /bucket/key.
     */
    private HttpURLConnection open(String method, OSSRequest request, String contentType) throws IOException {
        String bucket = request.getBucketName();
        String key = request.getObjectKey();
        // host names are case-insensitive; the bucket goes in lower case, as OSS names buckets
        URL url = new URL(scheme + (bucket + "." + endpoint).toLowerCase(Locale.ROOT) + "/" + key);
        SimpleDateFormat fmt = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        fmt.setTimeZone(TimeZone.getTimeZone("GMT"));
        String date = fmt.format(new Date());
        String token = credentialProvider.securityToken;
        String canonicalHeaders = token == null || token.isEmpty() ? "" : "x-oss-security-token:" + token + "\n";
        String toSign = method + "\n\n" + contentType + "\n" + date + "\n" + canonicalHeaders + "/" + bucket + "/" + key;
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod(method);
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(15000);
        conn.setRequestProperty("Date", date);
        if (!contentType.isEmpty()) {
            conn.setRequestProperty("Content-Type", contentType);
        }
        if (!canonicalHeaders.isEmpty()) {
            conn.setRequestProperty("x-oss-security-token", token);
        }
        conn.setRequestProperty("Authorization", "OSS " + credentialProvider.accessKeyId + ":" + sign(toSign));
        return conn;
    }

    private String sign(String toSign) {
        String secret = credentialProvider.secretKeyId == null ? "" : credentialProvider.secretKeyId;
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return Base64.getEncoder().encodeToString(mac.doFinal(toSign.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String readError(HttpURLConnection conn) {
        try (InputStream in = conn.getErrorStream()) {
            if (in == null) {
                return "";
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            return out.toString("UTF-8");
        } catch (IOException e) {
            return "";
        }
    }
}
