package com.lz.qscanner.server;

import com.sun.net.httpserver.HttpExchange;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in server: the app server's /api tree (the same API at app-server.example, scanner.example, files.example
 * and service.example). Accounts: device accounts (createAndUpd, loginUser), phone login (loginBySMS: no SMS is sent
 * here, so any non-empty code signs in the number given), logout. Configuration: sys-params and sell packages from
 * data.json. Orders: /orders/pay creates an unpaid order and answers WeChat pay parameters; no payment ever
 * completes here, so every account stays a non-member (vip 0, no vipExpireDate). Cloud files: the file store with its
 * recycle bin, upload tokens for the object store and recognition tokens for the AI services. Answers have the
 * shapes ScannerApiClient reads: most in the {code, reason, obj} envelope, the rest as the bare object or list it
 * parses.
 */
final class AppApi {

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String[] ACCOUNT_FIELDS = {"packageId", "clientVersion", "countryCode", "deviceModel",
            "deviceToken", "language", "lastDeviceId", "loginChannel", "loginSubChannel", "osVersion"};
    private static final String[] REGISTER_FIELDS = {"regChannel", "regSubChannel", "registerUuid"};

    private static final Map<Long, JSONObject> users = new HashMap<>();
    private static final Map<Long, JSONObject> files = new HashMap<>();
    private static final Map<String, JSONObject> orders = new HashMap<>();
    /** accessKeyId → {accessKeySecret, securityToken, expiration}. */
    static final Map<String, JSONObject> uploadKeys = new HashMap<>();
    /** recognition access token → user id. */
    static final Map<String, Long> aiTokens = new HashMap<>();
    private static long nextUserId = 10001;
    private static long nextFileId = 1;

    private AppApi() {
    }

    static void handle(HttpExchange ex) throws Exception {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        if (!path.startsWith("/api/")) {
            StubServer.notFound(ex);
            return;
        }
        String[] p = path.substring(5).split("/");
        String route = method + " " + p[0] + (p.length > 1 ? "/" + p[1] : "");
        Object answer;
        synchronized (AppApi.class) {
            switch (route) {
                case "GET sys-params/clients":
                    // a bare list: loadSysParams parses the reply as a JSONArray
                    answer = StubServer.sysParams();
                    break;
                case "GET sys-params/cloudUploadToken":
                    answer = uploadToken();
                    break;
                case "GET sell-packages/list":
                    answer = StubServer.ok(StubServer.data.getJSONArray("sellPackages"));
                    break;
                case "POST orders/pay":
                    answer = pay(StubServer.json(ex));
                    break;
                case "POST users/createAndUpd":
                    answer = createAndUpd(StubServer.json(ex));
                    break;
                case "POST users/loginUser":
                    answer = loginUser(StubServer.json(ex));
                    break;
                case "POST users/loginBySMS":
                    answer = loginBySms(StubServer.json(ex));
                    break;
                case "POST users/logout":
                    answer = logout(arg(p, 2), arg(p, 3));
                    break;
                case "POST file-stores":
                    answer = createFile(StubServer.json(ex));
                    break;
                case "PUT file-stores":
                    answer = updateFile(StubServer.json(ex));
                    break;
                case "PUT file-stores/updateFileUrl":
                    answer = updateFileUrl(StubServer.json(ex));
                    break;
                case "GET file-stores/fileList":
                    answer = fileList(arg(p, 2), arg(p, 3));
                    break;
                case "POST file-stores/queryRecoverFile":
                    answer = queryRecoverFile(StubServer.json(ex));
                    break;
                case "PUT file-stores/recoverFileAdr":
                    answer = recover(arg(p, 2));
                    break;
                case "PUT file-stores/deleteFile":
                    answer = moveToRecycleBin(arg(p, 2));
                    break;
                case "GET file-stores/queryFileStorageSize":
                    answer = storageSize(arg(p, 2));
                    break;
                case "GET file-stores/getBaiduToken":
                    answer = aiToken(arg(p, 2), arg(p, 3));
                    break;
                case "POST third/getExcel":
                    answer = null;
                    break;
                default:
                    if (method.equals("DELETE") && p[0].equals("file-stores") && p.length == 2) {
                        answer = deleteForever(p[1]);
                    } else {
                        StubServer.notFound(ex);
                        return;
                    }
            }
        }
        if (route.equals("POST third/getExcel")) {
            // recognition runs outside the lock: it takes seconds
            answer = AiServices.table(StubServer.json(ex));
        }
        StubServer.sendJson(ex, answer);
    }

    private static String arg(String[] p, int i) {
        return i < p.length ? p[i] : "";
    }

    private static String random(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    private static JSONObject user(String id) {
        try {
            return users.get(Long.parseLong(id.trim()));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The account as UserInfo.parseLoginResponse reads it, at the top level. */
    private static JSONObject account(JSONObject u) throws Exception {
        JSONObject a = new JSONObject(u.toString());
        // no payment completes here, so no account is ever a member
        a.put("vip", 0);
        a.put("vipExpireDate", "");
        return a;
    }

    private static void copy(JSONObject from, JSONObject to, String[] fields) throws Exception {
        for (String f : fields) {
            if (from.has(f)) {
                to.put(f, from.get(f));
            }
        }
    }

    private static JSONObject newUser(JSONObject req) throws Exception {
        JSONObject u = new JSONObject();
        u.put("id", nextUserId++);
        u.put("phoneNumber", "");
        u.put("createTime", StubServer.now());
        copy(req, u, REGISTER_FIELDS);
        users.put(u.getLong("id"), u);
        return u;
    }

    /** Registers this device, or updates the device account it registered before (same registerUuid, no phone). */
    private static JSONObject createAndUpd(JSONObject req) throws Exception {
        String uuid = req.optString("registerUuid");
        JSONObject u = null;
        for (JSONObject x : users.values()) {
            if (!uuid.isEmpty() && uuid.equals(x.optString("registerUuid")) && x.optString("phoneNumber").isEmpty()
                    && req.optString("packageId").equals(x.optString("packageId"))) {
                u = x;
            }
        }
        if (u == null) {
            u = newUser(req);
        }
        copy(req, u, ACCOUNT_FIELDS);
        u.put("loginTime", StubServer.now());
        return account(u);
    }

    private static JSONObject loginUser(JSONObject req) throws Exception {
        JSONObject u = user(req.optString("id"));
        if (u == null) {
            return StubServer.fail("1", "user not found");
        }
        copy(req, u, ACCOUNT_FIELDS);
        u.put("loginTime", StubServer.now());
        return account(u);
    }

    /**
     * Sign-in stand-in: no SMS code is sent here, so any non-empty code is taken. The number's account is used when
     * there is one; otherwise the caller's device account takes the number (or a new account does).
     */
    private static JSONObject loginBySms(JSONObject req) throws Exception {
        String phone = req.optString("phoneNumber").replaceAll("[^0-9+]", "");
        if (phone.isEmpty()) {
            return StubServer.fail("1", "phone number missing");
        }
        if (req.optString("code").trim().isEmpty()) {
            return StubServer.fail("1", "verification code missing");
        }
        JSONObject u = null;
        for (JSONObject x : users.values()) {
            if (phone.equals(x.optString("phoneNumber"))) {
                u = x;
            }
        }
        if (u == null) {
            JSONObject device = user(req.optString("id"));
            u = device != null && device.optString("phoneNumber").isEmpty() ? device : newUser(req);
            u.put("phoneNumber", phone);
        }
        u.put("lastDeviceId", req.optString("registerUuid"));
        u.put("loginTime", StubServer.now());
        return StubServer.ok(account(u));
    }

    private static JSONObject logout(String userId, String registerUuid) throws Exception {
        JSONObject u = user(userId);
        if (u == null) {
            return StubServer.fail("1", "user not found");
        }
        u.remove("loginTime");
        return StubServer.ok(null);
    }

    /** Short-lived keys for the object store (ObjectStore checks them on every PUT and DELETE). */
    private static JSONObject uploadToken() throws Exception {
        JSONObject k = new JSONObject();
        String id = "STS." + random(8);
        Instant expires = Instant.now().plus(StubServer.data.optInt("uploadTokenMinutes", 60), ChronoUnit.MINUTES);
        k.put("accessKeyId", id);
        k.put("accessKeySecret", random(16));
        k.put("securityToken", random(24));
        k.put("expiration", DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZone(ZoneOffset.UTC).format(expires));
        k.put("StatusCode", "200");
        uploadKeys.put(id, k);
        return k;
    }

    /** A token for the recognition services, for this account (type "0" OCR, "1" image, "6" cards and receipts). */
    private static JSONObject aiToken(String userId, String type) throws Exception {
        JSONObject u = user(userId);
        if (u == null) {
            return StubServer.fail("1", "user not found");
        }
        String token = "24." + random(16) + "." + type + "." + u.getLong("id");
        aiTokens.put(token, u.getLong("id"));
        return StubServer.ok(token);
    }

    /** Creates an unpaid order; nothing here ever marks it paid. */
    private static JSONObject pay(JSONObject req) throws Exception {
        JSONObject u = user(req.optString("userId"));
        if (u == null) {
            return StubServer.fail("1", "user not found");
        }
        JSONObject pkg = null;
        JSONArray pkgs = StubServer.data.getJSONArray("sellPackages");
        for (int i = 0; i < pkgs.length(); i++) {
            if (pkgs.getJSONObject(i).getLong("id") == req.optLong("sellPackageId", -1)) {
                pkg = pkgs.getJSONObject(i);
            }
        }
        if (pkg == null) {
            return StubServer.fail("1", "no such sell package");
        }
        String channel = req.optString("channel");
        if (!channel.equals("wechat")) {
            return StubServer.fail("1", "unsupported pay channel: " + channel);
        }
        String orderId = DateTimeFormatter.ofPattern("yyyyMMddHHmmss").withZone(ZoneOffset.ofHours(8)).format(Instant.now())
                + random(4);
        JSONObject order = new JSONObject();
        order.put("orderId", orderId);
        order.put("userId", u.getLong("id"));
        order.put("sellPackageId", pkg.getLong("id"));
        order.put("payAmount", pkg.getInt("payAmount"));
        order.put("orderFrom", req.optString("orderFrom"));
        order.put("status", "UNPAID");
        order.put("createTime", StubServer.now());
        orders.put(orderId, order);

        // WeChat's app-pay parameters, signed as WeChat Pay signs them: MD5 over the sorted pairs and the API key
        JSONObject conf = StubServer.data.getJSONObject("wechatPay");
        TreeMap<String, String> params = new TreeMap<>();
        params.put("appid", conf.getString("appid"));
        params.put("partnerid", conf.getString("partnerid"));
        params.put("prepayid", "wx" + orderId);
        params.put("package", "Sign=WXPay");
        params.put("noncestr", random(16));
        params.put("timestamp", String.valueOf(Instant.now().getEpochSecond()));
        StringBuilder toSign = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            toSign.append(e.getKey()).append('=').append(e.getValue()).append('&');
        }
        toSign.append("key=").append(conf.getString("apiKey"));
        StringBuilder sign = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(toSign.toString().getBytes("UTF-8"))) {
            sign.append(String.format("%02X", b));
        }
        JSONObject wechat = new JSONObject(params);
        wechat.put("sign", sign.toString());
        JSONObject answer = StubServer.ok(order);
        // payOrder reads the field named after the channel
        answer.put("wechat", wechat.toString());
        return answer;
    }

    // ---- cloud file store ----

    private static boolean flag(JSONObject req, String key) {
        Object v = req.opt(key);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        return v != null && (v.toString().equals("1") || v.toString().equalsIgnoreCase("true"));
    }

    private static long userIdOf(JSONObject req) {
        JSONObject user = req.optJSONObject("user");
        return user == null ? -1 : user.optLong("id", -1);
    }

    /** An entry as the app reads it (listFiles, searchRecoverFiles, recoverFiles). */
    private static JSONObject view(JSONObject f) throws Exception {
        JSONObject v = new JSONObject(f.toString());
        if (f.getBoolean("directory")) {
            int sub = 0;
            for (JSONObject x : files.values()) {
                if (x.getLong("parentId") == f.getLong("id") && !x.getBoolean("deleted")) {
                    sub++;
                }
            }
            v.put("subCount", sub);
        }
        return v;
    }

    private static List<JSONObject> byIds(String ids) {
        List<JSONObject> list = new ArrayList<>();
        for (String s : ids.split(",")) {
            try {
                JSONObject f = files.get(Long.parseLong(s.trim()));
                if (f != null) {
                    list.add(f);
                }
            } catch (NumberFormatException ignored) {
                // not an id
            }
        }
        return list;
    }

    /** POST /file-stores: a new file or folder; the bare entry, whose id syncFile stores. */
    private static JSONObject createFile(JSONObject req) throws Exception {
        long userId = userIdOf(req);
        if (!users.containsKey(userId)) {
            return StubServer.fail("1", "user not found");
        }
        JSONObject f = new JSONObject();
        f.put("id", nextFileId++);
        f.put("user", new JSONObject().put("id", userId));
        f.put("parentId", req.optLong("parentId", 0));
        f.put("name", req.optString("name"));
        f.put("directory", flag(req, "directory"));
        f.put("fileUrl", req.optString("fileUrl"));
        f.put("fileSize", req.optLong("fileSize", 0));
        f.put("ocrContent", "");
        f.put("deleted", false);
        f.put("createTime", StubServer.now());
        f.put("updateTime", StubServer.now());
        files.put(f.getLong("id"), f);
        return view(f);
    }

    /** PUT /file-stores: name and parent of an entry; the bare entry with its new updateTime. */
    private static JSONObject updateFile(JSONObject req) throws Exception {
        JSONObject f = files.get(req.optLong("id", -1));
        if (f == null) {
            return StubServer.fail("1", "file not found");
        }
        if (req.has("name")) {
            f.put("name", req.getString("name"));
        }
        if (req.has("parentId")) {
            f.put("parentId", req.getLong("parentId"));
        }
        if (req.has("fileUrl")) {
            f.put("fileUrl", req.getString("fileUrl"));
            f.put("fileSize", req.optLong("fileSize", 0));
        }
        f.put("updateTime", StubServer.now());
        return view(f);
    }

    /** PUT /file-stores/updateFileUrl: obj is the update time as FileDao.updateServerInfo parses it. */
    private static JSONObject updateFileUrl(JSONObject req) throws Exception {
        JSONObject f = files.get(req.optLong("id", -1));
        if (f == null) {
            return StubServer.fail("1", "file not found");
        }
        Instant now = Instant.now();
        f.put("fileUrl", req.optString("fileUrl"));
        f.put("fileSize", req.optLong("fileSize", 0));
        f.put("updateTime", StubServer.TIME.format(now));
        JSONObject answer = StubServer.ok(StubServer.TIME_SPACE.format(now));
        answer.put("fileUrl", f.getString("fileUrl"));
        return answer;
    }

    /** GET /file-stores/fileList/{userId}/{parentId}: the bare list of the folder's entries outside the bin. */
    private static Object fileList(String userId, String parentId) throws Exception {
        JSONObject u = user(userId);
        if (u == null) {
            return StubServer.fail("1", "user not found");
        }
        JSONArray arr = new JSONArray();
        for (JSONObject f : sorted()) {
            if (f.getJSONObject("user").getLong("id") == u.getLong("id") && !f.getBoolean("deleted")
                    && String.valueOf(f.getLong("parentId")).equals(parentId)) {
                arr.put(view(f));
            }
        }
        return arr;
    }

    private static List<JSONObject> sorted() {
        List<JSONObject> list = new ArrayList<>(files.values());
        list.sort((a, b) -> Long.compare(a.optLong("id"), b.optLong("id")));
        return list;
    }

    /** POST /file-stores/queryRecoverFile: the account's entries in the recycle bin whose name holds the query. */
    private static JSONObject queryRecoverFile(JSONObject req) throws Exception {
        long userId = userIdOf(req);
        if (!users.containsKey(userId)) {
            return StubServer.fail("1", "user not found");
        }
        String name = req.optString("name");
        JSONArray arr = new JSONArray();
        for (JSONObject f : sorted()) {
            if (f.getJSONObject("user").getLong("id") == userId && f.getBoolean("deleted")
                    && f.getString("name").contains(name)) {
                arr.put(view(f));
            }
        }
        return StubServer.ok(arr);
    }

    /** PUT /file-stores/deleteFile/{ids}: into the recycle bin. */
    private static JSONObject moveToRecycleBin(String ids) throws Exception {
        for (JSONObject f : byIds(ids)) {
            f.put("deleted", true);
            f.put("updateTime", StubServer.now());
        }
        return StubServer.ok(null);
    }

    /** PUT /file-stores/recoverFileAdr/{ids}: out of the bin (into the root when the folder is gone); the bare list. */
    private static JSONArray recover(String ids) throws Exception {
        JSONArray arr = new JSONArray();
        for (JSONObject f : byIds(ids)) {
            f.put("deleted", false);
            JSONObject parent = files.get(f.getLong("parentId"));
            if (f.getLong("parentId") != 0 && (parent == null || parent.getBoolean("deleted"))) {
                f.put("parentId", 0);
            }
            f.put("updateTime", StubServer.now());
            arr.put(view(f));
        }
        return arr;
    }

    /** DELETE /file-stores/{ids}: gone for good, with its stored image. */
    private static JSONObject deleteForever(String ids) throws Exception {
        for (JSONObject f : byIds(ids)) {
            files.remove(f.getLong("id"));
            ObjectStore.deleteByUrl(f.optString("fileUrl"));
        }
        return StubServer.ok(null);
    }

    /** GET /file-stores/queryFileStorageSize/{userId}: bytes of the account's stored files, the bin included. */
    private static JSONObject storageSize(String userId) throws Exception {
        JSONObject u = user(userId);
        if (u == null) {
            return StubServer.fail("1", "user not found");
        }
        long size = 0;
        for (JSONObject f : files.values()) {
            if (f.getJSONObject("user").getLong("id") == u.getLong("id")) {
                size += f.optLong("fileSize", 0);
            }
        }
        return StubServer.ok(size);
    }
}
