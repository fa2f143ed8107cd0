package com.lz.qscanner.server;

import com.sun.net.httpserver.HttpExchange;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * Stand-in server: the cloud object store (Aliyun OSS's bucket host, plain http: PUT and DELETE of an object, signed
 * with an upload key from /api/sys-params/cloudUploadToken in OSS's header form) and the CDN in front of it
 * (http://cdn.app-server.example/&lt;key&gt;, with OSS's ?x-oss-process=image/resize,w_N). Objects are kept in memory.
 */
final class ObjectStore {

    private static final Map<String, byte[]> objects = new HashMap<>();
    private static final Map<String, String> types = new HashMap<>();

    private ObjectStore() {
    }

    static void handleOss(HttpExchange ex, String host) throws Exception {
        JSONObject conf = StubServer.data;
        String bucket = conf.getString("ossBucket");
        if (!host.equals((bucket + "." + conf.getString("ossEndpoint")).toLowerCase(Locale.ROOT))) {
            ossError(ex, 404, "NoSuchBucket", "The specified bucket does not exist.");
            return;
        }
        String key = URLDecoder.decode(ex.getRequestURI().getRawPath().substring(1), StandardCharsets.UTF_8);
        String method = ex.getRequestMethod();
        // A GET on the bucket host is served without a signature and ignores any x-oss-process,
        // unlike OSS, which applies image processing on the bucket host too.
        if (method.equals("GET")) {
            get(ex, key, null);
            return;
        }
        String denied = checkSignature(ex, bucket, key);
        if (denied != null) {
            StubServer.body(ex);
            // Every refused signature answers code SignatureDoesNotMatch with the reason as the
            // message, unlike OSS, which reports the reason's own code, such as
            // InvalidAccessKeyId.
            ossError(ex, 403, "SignatureDoesNotMatch", denied);
            return;
        }
        String requestId = Long.toHexString(System.nanoTime()).toUpperCase(Locale.ROOT);
        ex.getResponseHeaders().set("x-oss-request-id", requestId);
        if (method.equals("PUT")) {
            byte[] bytes = StubServer.body(ex);
            StringBuilder etag = new StringBuilder("\"");
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                etag.append(String.format("%02X", b));
            }
            synchronized (objects) {
                objects.put(key, bytes);
                String type = ex.getRequestHeaders().getFirst("Content-Type");
                types.put(key, type == null ? "application/octet-stream" : type);
            }
            ex.getResponseHeaders().set("ETag", etag.append('"').toString());
            StubServer.send(ex, 200, "application/xml", new byte[0]);
        } else if (method.equals("DELETE")) {
            synchronized (objects) {
                objects.remove(key);
                types.remove(key);
            }
            StubServer.send(ex, 204, "application/xml", new byte[0]);
        } else {
            // HEAD lands here after the signature check and gets 405, whereas OSS answers HEAD on
            // an object with its metadata.
            ossError(ex, 405, "MethodNotAllowed", "The specified method is not allowed against this resource.");
        }
    }

    /**
     * OSS's header signature: "OSS accessKeyId:base64(HMAC-SHA1(secret, VERB\nContent-MD5\nContent-Type\nDate\n
     * x-oss-headers/bucket/key))" with an unexpired key whose security token comes along. Null when it holds.
     */
    private static String checkSignature(HttpExchange ex, String bucket, String key) throws Exception {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("OSS ") || auth.indexOf(':') < 0) {
            return "no OSS authorization";
        }
        String keyId = auth.substring(4, auth.lastIndexOf(':'));
        String signature = auth.substring(auth.lastIndexOf(':') + 1);
        JSONObject k;
        synchronized (AppApi.class) {
            k = AppApi.uploadKeys.get(keyId);
        }
        if (k == null) {
            return "InvalidAccessKeyId";
        }
        Instant expires = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZone(ZoneOffset.UTC)
                .parse(k.getString("expiration"), Instant::from);
        // Only the key's expiry is checked; the signed Date header is never compared with the
        // clock, unlike OSS, which refuses a request time too far from its own
        // (RequestTimeTooSkewed).
        if (Instant.now().isAfter(expires)) {
            return "SecurityTokenExpired";
        }
        if (!k.getString("securityToken").equals(ex.getRequestHeaders().getFirst("x-oss-security-token"))) {
            return "InvalidSecurityToken";
        }
        StringBuilder toSign = new StringBuilder();
        toSign.append(ex.getRequestMethod()).append('\n')
                .append(header(ex, "Content-MD5")).append('\n')
                .append(header(ex, "Content-Type")).append('\n')
                .append(header(ex, "Date")).append('\n');
        List<String> ossHeaders = new ArrayList<>();
        for (Map.Entry<String, List<String>> h : ex.getRequestHeaders().entrySet()) {
            String name = h.getKey().toLowerCase(Locale.ROOT);
            if (name.startsWith("x-oss-")) {
                ossHeaders.add(name + ":" + h.getValue().get(0).trim());
            }
        }
        ossHeaders.sort(null);
        for (String h : ossHeaders) {
            toSign.append(h).append('\n');
        }
        // The query string is never part of the signed resource here, whereas OSS adds
        // sub-resources to the canonical resource.
        toSign.append('/').append(bucket).append('/').append(key);
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(k.getString("accessKeySecret").getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        String expected = Base64.getEncoder().encodeToString(mac.doFinal(toSign.toString().getBytes(StandardCharsets.UTF_8)));
        return expected.equals(signature) ? null : "The request signature we calculated does not match the signature you provided.";
    }

    private static String header(HttpExchange ex, String name) {
        String v = ex.getRequestHeaders().getFirst(name);
        return v == null ? "" : v;
    }

    private static void ossError(HttpExchange ex, int status, String code, String message) throws Exception {
        // The error body carries only Code and Message, without the RequestId and HostId elements
        // OSS adds.
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + code + "</Code><Message>" + message
                + "</Message></Error>";
        StubServer.send(ex, status, "application/xml", xml.getBytes(StandardCharsets.UTF_8));
    }

    /** GET http://cdn.app-server.example/&lt;key&gt;[?x-oss-process=image/resize,w_N]. */
    static void handleCdn(HttpExchange ex) throws Exception {
        String key = URLDecoder.decode(ex.getRequestURI().getRawPath().substring(1), StandardCharsets.UTF_8);
        get(ex, key, StubServer.query(ex).get("x-oss-process"));
    }

    private static void get(HttpExchange ex, String key, String process) throws Exception {
        byte[] bytes;
        String type;
        synchronized (objects) {
            bytes = objects.get(key);
            type = types.get(key);
        }
        if (bytes == null) {
            // A missing key gets an HTML 404 page, not OSS's XML NoSuchKey error.
            StubServer.notFound(ex);
            return;
        }
        if (process != null && process.startsWith("image/resize")) {
            int width = -1;
            for (String part : process.split(",")) {
                if (part.startsWith("w_")) {
                    width = Integer.parseInt(part.substring(2));
                }
            }
            if (width > 0) {
                bytes = Media.resizeToWidth(bytes, width);
            }
        }
        StubServer.send(ex, 200, type, bytes);
    }

    /** Drops the object a CDN URL names (when a file leaves the store for good). */
    static void deleteByUrl(String url) {
        String prefix = StubServer.data.optString("cdnPrefix");
        if (url != null && url.startsWith(prefix)) {
            synchronized (objects) {
                objects.remove(url.substring(prefix.length()));
                types.remove(url.substring(prefix.length()));
            }
        }
    }
}
