/*
 * Talks to the app server, the OSS bucket and the Baidu recognition and translation endpoints, and
 * writes what comes back into the local file database through FileDao and into AppPrefs. Most
 * operations first call loadAccount, which reads the .ACC cache and refreshes it on a background
 * thread; the AI operations read server parameters through loadSysParams, which does the same with
 * .SYS. Requests go through postJson, postJsonWithTimeout, sendRequest or httpGet. Replies are
 * checked with checkResponse or with the service's own error fields, and the operations that
 * declare ScanException keep the first failure text through every rewrap. Uploads need
 * refreshUploadToken to store credentials in AppPrefs before uploadFile reads them.
 */
package com.obvetro.util;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider;
import com.alibaba.sdk.android.oss.model.DeleteObjectRequest;
import com.alibaba.sdk.android.oss.model.DeleteObjectResult;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.obvetro.widget.ShareDialog2;
import com.obvetro.widget.ShareDialog2.ReduceOption;
import com.lz.qscanner.R;
import com.lz.qscanner.database.FileDao;
import com.lz.qscanner.model.CardItem.CardType;
import com.lz.qscanner.model.Counters;
import com.lz.qscanner.model.ReceiptItem.ReceiptType;
import com.lz.qscanner.model.ScanProcess;
import com.lz.qscanner.model.UserInfo;
import com.lz.qscanner.ui.MyApplication;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client for the app server, OSS storage and the Baidu recognition and translation services. The
 * HTTP helpers return error JSON instead of throwing, and the public operations turn failures into
 * ScanException. Several calls block the calling thread (1 s for account and parameter
 * loading, 10 s per download, 120 s per upload), so they belong off the main thread.
 */
public final class ScannerApiClient {
    /**
     * Lazily created shared instance. The class keeps no other fields, so every instance behaves
     * the same, and getInstance is only the usual way to reach the instance methods from static or
     * nested code.
     */
    private static ScannerApiClient instance;

    /**
     * Creates the instance on the first call and hands back that same object on every later call.
     */
    public static ScannerApiClient getInstance() {
        if (instance == null)
            instance = new ScannerApiClient();
        return instance;
    }

    /**
     * Returns the server parameter map, preferring the .SYS cache file. Once KEY_BOL_SYS_LOADED is
     * set and the cache parses, the cache is returned with no request. Otherwise a background
     * thread fetches the list while the caller waits at most 1 s. On success the fresh values are
     * returned. On failure or timeout the cache is returned if it parsed, and null otherwise.
     * Errors are reported by appending to lList, and any entry already in lList on entry also
     * counts as a failure, so callers must pass an empty list.
     */
    public final HashMap<String, String> loadSysParams(List<String> lList, boolean localOnly) {
        boolean isLoaded = AppPrefs.getInstance().getBoolean("KEY_BOL_SYS_LOADED");
        final CountDownLatch latch;
        // sysParams holds the cache contents. It is the map returned by the cache-only paths and
        // by the fallback after a failed refresh.
        final HashMap<String, String> sysParams = new HashMap<String, String>();

        // hasCache becomes true only when the whole cache array parsed. A parse error part way
        // leaves the entries read so far in sysParams but keeps hasCache false, so a failed fetch
        // then returns null rather than that partial map.
        boolean hasCache = false;
        String result = FileUtil.readTextFile(".SYS");
        if (!TextUtils.isEmpty(result)) {
            try {
                JSONArray jsonArray = new JSONArray(result);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject obj = jsonArray.optJSONObject(i);
                    sysParams.put(obj.optString("paramName"), StringUtils.getJsonString(obj, "paramValue"));
                }
                // Both conditions are needed for the early return. A set flag with an unreadable
                // cache still leads to a fetch, and a readable cache without the flag is
                // refreshed.
                if (isLoaded)
                    return sysParams;
                hasCache = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // localOnly never starts a request. It returns whatever the cache gave, which is an empty
        // map when the file is missing or unreadable, or a partial map if parsing stopped part
        // way.
        if (localOnly)
            return sysParams;

        latch = new CountDownLatch(1);
        // freshParams is filled only by the background thread and read here after the wait. It is
        // returned only when that thread finished without error inside the second.
        final HashMap<String, String> freshParams = new HashMap<String, String>();
        if (!isLoaded || !hasCache) {
            // The thread outlives a timed-out wait. A reply that arrives later still writes .SYS
            // and sets KEY_BOL_SYS_LOADED, so the next call returns that cache without a request.
            new Thread() {
                @Override
                public void run() {
                    try {
                        String tempUrl = "https://app-server.example/api/sys-params/clients";
                        String result = httpGet(tempUrl, "utf-8");
                        // A reply that is not a JSON array, including the error object httpGet
                        // returns on a failure, makes this constructor throw, so the run goes
                        // straight to the catch without touching the flag or the file.
                        JSONArray jsonArray = new JSONArray(result);

                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject obj = jsonArray.optJSONObject(i);
                            String paramName = obj.optString("paramName");
                            String paramValue = obj.optString("paramValue");
                            freshParams.put(paramName, paramValue);
                        }
                        // The flag and the cache file are written only after the whole reply
                        // parsed, so a malformed reply leaves the previous cache in place for the
                        // next call.
                        AppPrefs.getInstance().putBoolean("KEY_BOL_SYS_LOADED", true);
                        FileUtil.writeTextFile(result, ".SYS");
                    } catch (Exception e) {
                        e.printStackTrace();
                        // When httpGet returned its error object, the entry added here describes
                        // the array parse failure rather than the server's reason text.
                        lList.add(getErrorMessage(e, ""));
                    }
                    // countDown runs after both success and failure, so the caller waits the full
                    // second only when the request itself is slow.
                    latch.countDown();
                }
            }.start();
        }

        // count starts at 1 so that an interrupted wait is treated the same as a timeout.
        long count = 1;
        try {
            // 最多等1秒
            latch.await(1000, TimeUnit.MILLISECONDS);
            count = latch.getCount();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Example: a fetch that takes 3 s leaves the count at 1, so "time out" is added. With a
        // readable cache that cache is returned. On a first launch without one the result is null.
        if (count > 0) {
            lList.add("time out");
        }

        if (lList.size() > 0) {
            if (hasCache) {
                // Watermark paths are recorded from whichever map is returned, so cached values
                // still drive them after a failed refresh.
                saveWaterMarks(sysParams);
                return sysParams;
            }
            return null;
        }

        // Reached only when no error was added, which means the thread completed and freshParams
        // is fully filled.
        saveWaterMarks(freshParams);
        return freshParams;
    }

    /**
     * Records cache-file paths for the watermark images described by the WATER_MARK_URL parameter:
     * one path for its code and one for each text language. Each path comes from HashUtil.hash of
     * the value, so a changed value gives a new path. When that happens, the file at the old
     * stored path is deleted and the new path is saved. Nothing is downloaded here. A missing or
     * malformed parameter throws into the catch and leaves the stored paths as they were.
     */
    private static void saveWaterMarks(HashMap<String, String> sysParams) {
        try {
            String imageJson = sysParams.get("WATER_MARK_URL");
            JSONObject jsonObject = new JSONObject(imageJson);
            String code = jsonObject.optString("code");
            String logoPath = FileUtil.resolveCacheFile("pic", HashUtil.hash(code), "", false).getAbsolutePath();
            if (!logoPath.equals(AppPrefs.getInstance().getString("KEY_STR_WATER_CODE"))) {
                File file = new File(AppPrefs.getInstance().getString("KEY_STR_WATER_CODE"));
                file.delete();
                AppPrefs.getInstance().putString("KEY_STR_WATER_CODE", logoPath);
            }

            // The text block is optional. Without it only the code-based path is updated. With it,
            // a change in one language replaces just that language's path and file.
            JSONObject textJson = jsonObject.optJSONObject("text");
            if (textJson != null) {
                String zh = textJson.optString("zh_CN");
                String tw = textJson.optString("zh_Hant");
                String en = textJson.optString("en");

                logoPath = FileUtil.resolveCacheFile("pic", HashUtil.hash(zh), "", false).getAbsolutePath();
                if (!logoPath.equals(AppPrefs.getInstance().getString("KEY_STR_WATER_ZH"))) {
                    File file = new File(AppPrefs.getInstance().getString("KEY_STR_WATER_ZH"));
                    file.delete();
                    AppPrefs.getInstance().putString("KEY_STR_WATER_ZH", logoPath);
                }

                logoPath = FileUtil.resolveCacheFile("pic", HashUtil.hash(tw), "", false).getAbsolutePath();
                if (!logoPath.equals(AppPrefs.getInstance().getString("KEY_STR_WATER_TW"))) {
                    File file = new File(AppPrefs.getInstance().getString("KEY_STR_WATER_TW"));
                    file.delete();
                    AppPrefs.getInstance().putString("KEY_STR_WATER_TW", logoPath);
                }

                logoPath = FileUtil.resolveCacheFile("pic", HashUtil.hash(en), "", false).getAbsolutePath();
                if (!logoPath.equals(AppPrefs.getInstance().getString("KEY_STR_WATER_EN"))) {
                    File file = new File(AppPrefs.getInstance().getString("KEY_STR_WATER_EN"));
                    file.delete();
                    AppPrefs.getInstance().putString("KEY_STR_WATER_EN", logoPath);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logErrorWithThrowable(Logger.scannerTag, "解析错误", e);
        }
    }

    /**
     * Fetches the sale packages and packs each into a Counters object by reusing its fields: total
     * holds id, count holds payAmount and offset holds monthDuration. Example: an item with id 3,
     * payAmount 30 and monthDuration 12 gives total 3, count 30, offset 12. A missing or negative
     * field in any item fails the whole call with "data error". An empty list fails with "no
     * sellpackage", so a successful return always holds at least one item.
     */
    public final List<Counters> listSellPackages() throws ScanException {
        List<Counters> counters = new ArrayList<Counters>();

        try {
            String tempUrl = "https://app-server.example/api/sell-packages/list/And";
            // The list endpoint is called without any account check, so it works before login.
            String result = httpGet(tempUrl, "utf-8");
            JSONObject json = checkResponse(result);
            // A reply without an obj array throws at the loop, and the failure is reported as a
            // ScanException.
            JSONArray jsonArray = json.optJSONArray("obj");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject obj = jsonArray.optJSONObject(i);
                Counters c = new Counters();

                // The item is turned back into text and parsed again into a separate JSONObject.
                // The values read from it are the same as those in obj.
                String tt = obj.toString();
                JSONObject jsObj = new JSONObject(tt);
                c.total = jsObj.optLong("id", -1);
                c.count = jsObj.optInt("payAmount", -1);
                c.offset = jsObj.optInt("monthDuration", -1);

                if (c.total < 0 || c.count < 0 || c.offset < 0) {
                    throw new ScanException("data error");
                }
                counters.add(c);
            }
            if (counters.size() <= 0) {
                throw new ScanException("no sellpackage");
            }
        } catch (Exception e) {
            e.printStackTrace();
            // ScanExceptions raised above keep their own message. Anything else, such as a
            // JSONException or a null pointer from a reply of the wrong shape, is rewrapped with
            // the text getErrorMessage builds. The other operations below end the same way.
            if (e instanceof ScanException) {
                throw (ScanException) e;
            }
            throw new ScanException(getErrorMessage(e, null));
        }

        return counters;
    }

    /**
     * Asks the server for recoverable files of the current user, sending query as the name and -1
     * as the parent. Each entry becomes an unsaved ScanProcess marked as pushed. Nothing is
     * written to the database here. Returns null rather than an empty list when the reply has no
     * entries.
     */
    public final List<ScanProcess> searchRecoverFiles(String query) throws ScanException {
        try {
            ArrayList<String> list = new ArrayList<>();
            UserInfo acc = getInstance().loadAccount(list, false);
            // loadAccount returns null only after adding to the list, so once the list is empty
            // acc is non-null. The first message, for example "time out", becomes the exception
            // text.
            if (list.size() > 0) {
                throw new ScanException(list.get(0));
            }

            JSONObject jsonObject = new JSONObject();
            JSONObject jsonObject2 = new JSONObject();
            // Integer.valueOf needs userId to be numeric. Any other value throws
            // NumberFormatException, which is reported as a ScanException.
            jsonObject2.put("id", Integer.valueOf(acc.userId));
            jsonObject.put("user", jsonObject2);
            jsonObject.put("name", query);
            jsonObject.put("parentId", -1);
            String tempUrl = "https://app-server.example/api/file-stores/queryRecoverFile";
            String result = postJson(tempUrl, jsonObject.toString(), null, "utf-8");
            Logger.logError(Logger.syncTag, result);
            JSONObject json = checkResponse(result);
            JSONArray arr = json.optJSONArray("obj");
            if (arr == null || arr.length() <= 0)
                return null;

            // Built only after the reply passed checkResponse and held at least one entry.
            List<ScanProcess> recoverFiles = new ArrayList<>();
            String dateFormat = "yyyy-MM-dd'T'HH:mm:ss";
            SimpleDateFormat format = DateUtil.createChinaFormat(dateFormat);
            // The DAO is opened once for all parent lookups and closed in the finally below, so an
            // exception while mapping still closes it.
            FileDao fileDao = new FileDao(MyApplication.getInstance());
            fileDao.open();

            try {
            for (int i = 0; i < arr.length(); i++) {
                JSONObject obj = arr.optJSONObject(i);

                ScanProcess process = new ScanProcess();
                process.serverId = obj.optLong("id");
                process.name = obj.optString("name", "");
                process.setOcrAndLanguage(obj.optString("ocrContent"), "");

                int serverParentId = obj.optInt("parentId");
                if (serverParentId == 0) {
                    process.parentId = "0";
                } else {
                    // Server parent 0 maps to the local root "0". For any other parent, the local
                    // row id of the active file with that server id is used. If there is no such
                    // file, parentId keeps the value a new ScanProcess starts with.
                    ScanProcess parent = fileDao.getActiveFileByServerId(serverParentId);
                    if (parent != null) {
                        process.parentId = String.valueOf(parent.processId);
                    }
                }

                boolean isDirectory = obj.optBoolean("directory");

                process.directory = (isDirectory ? 1 : 0);

                // A missing or malformed time is logged and skipped, leaving that field at its
                // default, so one bad entry does not fail the whole list.
                try {
                    String tm = obj.optString("updateTime");
                    process.serverLastUpdateTime = format.parse(tm).getTime();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    String tm = obj.optString("createTime");
                    process.createTime = format.parse(tm).getTime();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Every entry already exists on the server, so each one is marked pushed.
                process.pushed = 1;

                // Folders carry no file URL. Only files get fileUrl from the reply.
                if (!isDirectory) {
                    process.fileUrl = obj.optString("fileUrl");
                }

                recoverFiles.add(process);
            }

            } finally {
                fileDao.close();
            }
            return recoverFiles;
        } catch (Exception e) {
            e.printStackTrace();
            if (e instanceof ScanException) {
                throw (ScanException) e;
            }
            throw new ScanException(getErrorMessage(e, null));
        }
    }

    /**
     * Asks the server to restore the given files by server id and mirrors the restored entries
     * into the local database. Each restored file is downloaded into .origin before its row is
     * updated or inserted. Each folder gets a row unless an active one already has its server id.
     * Returns the list built from the reply, or null when the reply is an empty array. Only
     * serverId is read from the input list.
     */
    public final List<ScanProcess> recoverFiles(List<ScanProcess> scanProcesses) throws ScanException {
        try {
            ArrayList<String> list = new ArrayList<>();
            // The account is loaded only as a precondition. The request itself identifies files by
            // server id alone.
            getInstance().loadAccount(list, false);
            if (list.size() > 0) {
                throw new ScanException(list.get(0));
            }

            String idStr = "";
            // Joins the server ids with commas: ids 5 and 9 give "5,9", which becomes the last
            // path segment. An empty input list leaves that segment empty.
            for (int i = 0; i < scanProcesses.size(); i++) {
                ScanProcess process = scanProcesses.get(i);
                long serverId = process.serverId;
                idStr = idStr + (i == 0 ? "" : ",") + serverId;
            }

            String tempUrl = String.format("https://app-server.example/api/file-stores/recoverFileAdr/%s", idStr,
                    "utf-8");
            // PUT with no body. The reply is expected to be a bare JSON array, so the error object
            // that sendRequest returns on a network failure makes the JSONArray constructor below
            // throw, and the call is reported as a ScanException.
            String result = sendRequest(tempUrl, null, "utf-8", "PUT");
            Logger.logError(Logger.syncTag, tempUrl + "," + result);

            JSONArray jsonArray = new JSONArray(result);
            if (jsonArray.length() > 0) {
                List<ScanProcess> list2 = new ArrayList<>();
                FileDao fileDao = new FileDao(MyApplication.getInstance());
                fileDao.open();
                try {
                // The DAO stays open for the whole loop, including the downloads, and the finally
                // closes it even when an entry fails.
                for (int j = 0; j < jsonArray.length(); j++) {
                    JSONObject obj = jsonArray.optJSONObject(j);
                    ScanProcess process = new ScanProcess();

                    long serverId = obj.optLong("id");
                    process.serverId = serverId;
                    process.name = obj.optString("name", "");
                    process.setOcrAndLanguage(obj.optString("ocrContent"), "");

                    int serverParentId = obj.optInt("parentId");
                    if (serverParentId == 0) {
                        process.parentId = "0";
                    } else {
                        ScanProcess scanProcess = fileDao.getActiveFileByServerId(serverParentId);
                        if (scanProcess != null) {
                            process.parentId = String.valueOf(scanProcess.processId);
                        }
                    }

                    boolean isDirectory = obj.optBoolean("directory");
                    process.directory = (isDirectory ? 1 : 0);

                    String tm = obj.optString("updateTime");
                    // A formatter is created per entry. Parse failures below are logged and leave
                    // that time at its default.
                    SimpleDateFormat format2 = DateUtil.createChinaFormat("yyyy-MM-dd'T'HH:mm:ss");
                    try {
                        process.serverLastUpdateTime = format2.parse(tm).getTime();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    tm = obj.optString("createTime");
                    try {
                        process.createTime = format2.parse(tm).getTime();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (!isDirectory) {
                        String fileUrl = obj.optString("fileUrl");
                        process.fileUrl = fileUrl;
                        // The download target is named after the current time in milliseconds
                        // inside the .origin folder.
                        final File outFile = new File(FileUtil.getExternalFilesSubDir(".origin"), System.currentTimeMillis() + ".jpg");
                        // The callback counts down on both success and failure, so the wait ends
                        // early either way. After 10 s the code moves on regardless of the
                        // download's state.
                        final CountDownLatch latch = new CountDownLatch(1);
                        ImageDownloader.getInstance().downloadFile(outFile.getAbsolutePath(), fileUrl, new ImageDownloader.DownloadCallback() {
                            @Override
                            public void onProgress(long current, long max) {
                            }

                            @Override
                            public void onSuccess(String path) {
                                latch.countDown();
                            }

                            @Override
                            public void onFailure(String info) {
                                latch.countDown();
                            }
                        });
                        try {
                            // 最多等待10秒
                            latch.await(10, TimeUnit.SECONDS);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        // originPath is set whether the download succeeded, failed or timed out,
                        // so it names the target file, not a confirmed download.
                        process.originPath = outFile.getAbsolutePath();
                        // An existing row with this server id is updated in place: deleted is
                        // reset to 0, handleOver is set to 1, and the row keeps its own
                        // originPath. The downloaded path goes only into process, and
                        // process.processId keeps its initial value.
                        ScanProcess scanProcess2 = fileDao.getFileByServerId(serverId);
                        if (scanProcess2 != null) {
                            ContentValues contentValues = new ContentValues();
                            contentValues.put("pushed", 1);
                            contentValues.put("deleted", 0);
                            contentValues.put("handleOver", 1);
                            contentValues.put("serverLastUpdateTime", process.serverLastUpdateTime);

                            fileDao.updateById(contentValues, scanProcess2.processId);
                        } else {
                            // A new row stores every field of the restored file, with displayOrder
                            // taken from createTime and both pushed and handleOver set to 1.
                            ContentValues contentValues = new ContentValues();
                            contentValues.put("originPath", process.originPath);
                            contentValues.put("createTime", process.createTime);
                            contentValues.put("displayOrder", process.createTime);
                            contentValues.put("name", process.name);
                            contentValues.put("parent_id", process.parentId);
                            contentValues.put("directory", process.directory);
                            contentValues.put("serverId", process.serverId);
                            contentValues.put("pushed", 1);
                            contentValues.put("file_url", process.fileUrl);
                            contentValues.put("serverLastUpdateTime", process.serverLastUpdateTime);
                            contentValues.put("handleOver", 1);

                            // insertValues returns the new row id, which is narrowed to int for
                            // processId.
                            int id = (int) fileDao.insertValues(contentValues);
                            process.processId = id;
                        }
                    } else {
                        // Folders are not downloaded. If getActiveFileByServerId finds a row, it
                        // is reused, so a second restore of the same folder does not insert
                        // another row.
                        ScanProcess scanProcess2 = fileDao.getActiveFileByServerId(serverId);
                        if (scanProcess2 == null) {
                            ContentValues contentValues = new ContentValues();
                            contentValues.put("createTime", process.createTime);
                            contentValues.put("displayOrder", process.createTime);
                            contentValues.put("name", process.name);
                            contentValues.put("parent_id", process.parentId);
                            contentValues.put("directory", process.directory);
                            contentValues.put("serverId", process.serverId);
                            contentValues.put("pushed", 1);
                            contentValues.put("serverLastUpdateTime", process.serverLastUpdateTime);
                            contentValues.put("handleOver", 1);

                            process.processId = (int) fileDao.insertValues(contentValues);
                        } else {
                            process.processId = scanProcess2.processId;
                        }
                    }

                    // pushed is set on the returned object as well as in the rows, so callers see
                    // the synced state without reloading.
                    process.pushed = 1;
                    list2.add(process);
                }

                } finally {
                    fileDao.close();
                }
                return list2;
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (e instanceof ScanException) {
                throw (ScanException) e;
            }
            throw new ScanException(getErrorMessage(e, null));
        }
        // Reached only when the reply is an empty array. Every failure path throws instead.
        return null;
    }

    /**
     * Makes sure AppPrefs holds upload credentials that stay valid for at least another minute,
     * and fetches new ones only when needed. A missing or unparsable expiration also forces a
     * fetch. This must run before uploadFile or the OSS delete in deleteCloudFile, because both
     * read the stored values.
     */
    private void refreshUploadToken() throws ScanException {
        try {
            boolean isValid = false;
            String expirationStr = AppPrefs.getInstance().getString("KEY_STR_EXPIRATION");
            if (!TextUtils.isEmpty(expirationStr)) {
                SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                try {
                    f.setTimeZone(TimeZone.getTimeZone("GMT"));
                    // The expiration is parsed as UTC. A malformed value throws ParseException,
                    // which is ignored, so isValid stays false and the credentials are fetched
                    // again.
                    Date expirationDate = f.parse(expirationStr);
                    Date curDate = new Date();
                    // Applies a one-minute margin. Example: with expiration 10:00:00Z the stored
                    // set is reused until 09:59:00 UTC and refetched from then on.
                    isValid = curDate.getTime() < expirationDate.getTime() - 60 * 1000;
                    Logger.logError(Logger.syncTag, "curDate:" + curDate.getTime()
                                    + ",expirationDate:" + expirationDate.getTime()
                                    + ",valid:" + isValid);
                } catch (ParseException e) {

                }
            }

            if (!isValid) {
                String userInfoTempUrl = "https://app-server.example/api/sys-params/cloudUploadToken";
                String result = httpGet(userInfoTempUrl, "utf-8");
                JSONObject json = new JSONObject(result);
                // This reply is not run through checkResponse. Only resultCode "-1" counts as
                // failure, which also catches the error object httpGet returns, together with its
                // reason.
                if ("-1".equals(json.optString("resultCode"))) {
                    throw new ScanException(json.optString("reason"));
                }
                String accessKeyId = json.optString("accessKeyId");
                String accessKeySecret = json.optString("accessKeySecret");
                String securityToken = json.optString("securityToken");
                String expiration = json.optString("expiration");
                // The four values are stored together, so uploadFile and deleteCloudFile always
                // build credentials from one set.
                AppPrefs.getInstance().putString("KEY_STR_ACCESS_KEY_ID", accessKeyId);
                AppPrefs.getInstance().putString("KEY_STR_ACCESS_KEY_SECRET", accessKeySecret);
                AppPrefs.getInstance().putString("KEY_STR_SECURITY_TOKEN", securityToken);
                AppPrefs.getInstance().putString("KEY_STR_EXPIRATION", expiration);
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (e instanceof ScanException) {
                throw (ScanException) e;
            }
            throw new ScanException(getErrorMessage(e, null));
        }
    }

    /**
     * Uploads file to the OSS bucket under a fresh random key and blocks up to 120 s for the
     * asynchronous put to finish. Credentials come from AppPrefs, so refreshUploadToken must have
     * run first. Returns a new ScanProcess that carries only the public URL and the size reported
     * by the progress callback. Any outcome other than the success callback, including a timeout,
     * throws "上传失败".
     */
    private ScanProcess uploadFile(File file) throws ScanException {
        final CountDownLatch latch = new CountDownLatch(1);
        final HashMap<String, Object> params = new HashMap<>();
        String accessKeyId1 = AppPrefs.getInstance().getString("KEY_STR_ACCESS_KEY_ID");
        String accessKeySecret1 = AppPrefs.getInstance().getString("KEY_STR_ACCESS_KEY_SECRET");
        String securityToken1 = AppPrefs.getInstance().getString("KEY_STR_SECURITY_TOKEN");
        // A random UUID keeps keys unique, so repeated uploads of one page never overwrite each
        // other. The same key is reused for the returned URL.
        final String objectKey = "scanner/PICSTORE/" + UUID.randomUUID().toString() + ".jpg";
        PutObjectRequest put = new PutObjectRequest("YOUR_OSS_BUCKET", objectKey,
                file.getAbsolutePath());
        put.setProgressCallback(new OSSProgressCallback<PutObjectRequest>() {
            @Override
            public void onProgress(PutObjectRequest request, long currentSize, long totalSize) {
                // Each progress event overwrites fileSize with the total byte count, so whichever
                // event came last supplies the size returned.
                params.put("fileSize", totalSize);
            }
        });
        OSSStsTokenCredentialProvider credentialProvider = new OSSStsTokenCredentialProvider(accessKeyId1,
                accessKeySecret1, securityToken1);
        // A new OSSClient is built for every upload from the credentials read just above, so fresh
        // credentials take effect without any shared client state.
        OSSClient oss = new OSSClient(MyApplication.getInstance(), "oss-cn-qingdao.aliyuncs.com", credentialProvider, null);
        oss.asyncPutObject(put, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
            @Override
            public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                Logger.logError(Logger.syncTag, "UploadSuccess");
                Logger.logError(Logger.syncTag, result.getETag());
                Logger.logError(Logger.syncTag, result.getRequestId());
                // params serves as the result holder because the anonymous callbacks cannot assign
                // to local variables. The presence of the "succeed" key is the only success signal
                // the caller checks.
                params.put("succeed", true);
                latch.countDown();
            }

            @Override
            public void onFailure(PutObjectRequest request, ClientException clientException,
                                  ServiceException serviceException) {
                // 请求异常
                if (clientException != null) {
                    // 本地异常如网络异常等
                    clientException.printStackTrace();
                    Logger.logErrorWithThrowable(Logger.syncTag, "clientExcepion", clientException);
                }
                if (serviceException != null) {
                    // 服务异常
                    Logger.logErrorWithThrowable(Logger.syncTag, "serviceException", serviceException);
                }
                // The failure path only logs, including the stored expiration, and releases the
                // latch. The absent "succeed" key is what makes the caller throw.
                String expiration = AppPrefs.getInstance().getString("KEY_STR_EXPIRATION");
                Logger.logErrorWithThrowable(Logger.syncTag, expiration, null);
                latch.countDown();
            }
        });

        try {
            // 最多等待120秒
            latch.await(120, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // A timeout and an explicit failure look the same here, since both leave "succeed" absent.
        if (!params.containsKey("succeed")) {
            throw new ScanException("上传失败");
        }

        ScanProcess process1 = new ScanProcess();
        // The URL is the CDN prefix plus the object key. deleteCloudFile strips the same prefix to
        // recover the key, so the two must stay in step.
        process1.fileUrl = "http://cdn.app-server.example/" + objectKey;
        process1.fileSize = (Long) params.get("fileSize");
        return process1;
    }

    /**
     * Creates the server record for a local file or folder that has none yet, uploading the page
     * image first when it is a file. The whole body holds the StringUtils.CREATE_ACTION lock, and
     * the new serverId is written to the row before the lock is released. Because of that, two
     * syncs of one row cannot both see serverId -1 and both create a record.
     */
    public final void syncFile(ScanProcess process) throws ScanException {
        synchronized (StringUtils.CREATE_ACTION) {
            try {
                FileDao fileDao = new FileDao(MyApplication.getInstance());
                fileDao.open();
                // The stored row, not the caller's copy, decides whether a server record exists. A
                // row deleted in the meantime stops the sync with "文件已被删除".
                ScanProcess p = fileDao.getFileById(process.processId);
                fileDao.close();
                if (p == null) {
                    throw new ScanException("文件已被删除");
                }

                if (p.serverId == -1) {
                    ArrayList<String> list = new ArrayList<>();
                    UserInfo acc = getInstance().loadAccount(list, false);
                    if (list.size() > 0) {
                        throw new ScanException(list.get(0));
                    }
                    long serverParentId = 0;
                    String parentId = process.parentId;
                    // Root items use server parent 0. Otherwise the local parent's serverId is
                    // sent as it is. A parent that has not been synced still has -1, so parents
                    // have to be synced first. A missing parent row throws and is reported as a
                    // ScanException.
                    if (!parentId.equals("0")) {
                        FileDao fileDao2 = new FileDao(MyApplication.getInstance());
                        fileDao2.open();
                        ScanProcess parent = fileDao2.getFileById(Integer.valueOf(parentId));
                        fileDao2.close();
                        serverParentId = parent.serverId;
                    }
                    // Folders skip the export and the upload; only the server record is created
                    // for them.
                    if (process.directory == 0) {
                        ScanImageUtil scanImageUtil = new ScanImageUtil();
                        String path;
                        // exportPage runs before the path is read. With the original option
                        // handlePath is uploaded, otherwise dataPath.
                        ReduceOption reduceOption = ShareDialog2.getUploadReduce();
                        scanImageUtil.exportPage(process, reduceOption, false,
                                null);
                        if (reduceOption == ShareDialog2.originOption) {
                            path = process.handlePath;
                        } else {
                            path = process.dataPath;
                        }
                        Logger.logError(Logger.syncTag, path);
                        // An empty path stops the sync before any token or upload request is made.
                        if (TextUtils.isEmpty(path)) {
                            throw new ScanException("文件不存在");
                        }

                        try {
                            refreshUploadToken();
                        } catch (ScanException e) {
                            // Both steps rewrap the failure with a prefix naming the stage. For
                            // example, an upload timeout reads "上传失败：上传失败".
                            throw new ScanException("获取token失败：" + e.getMessage());
                        }

                        try {
                            ScanProcess process1 = uploadFile(new File(path));
                            process.fileUrl = process1.fileUrl;
                            process.fileSize = process1.fileSize;
                        } catch (ScanException e) {
                            throw new ScanException("上传失败：" + e.getMessage());
                        }
                    }

                    // For a folder, fileUrl and fileSize are whatever process already holds.
                    // JSONObject.put with a null value leaves that key out of the request.
                    JSONObject jsonObject = new JSONObject();
                    JSONObject jsonObject2 = new JSONObject();
                    jsonObject2.put("id", acc.userId);
                    jsonObject.put("user", jsonObject2);
                    jsonObject.put("parentId", serverParentId);
                    jsonObject.put("name", process.name);
                    jsonObject.put("directory", process.directory);
                    jsonObject.put("fileUrl", process.fileUrl);
                    jsonObject.put("fileSize", process.fileSize);
                    String tempUrl = "https://app-server.example/api/file-stores";
                    String postData = jsonObject.toString();
                    // The reply is parsed directly rather than through checkResponse. The only
                    // acceptance test is the presence of a numeric id.
                    String result = postJson(tempUrl, postData, null, "utf-8");
                    JSONObject json = new JSONObject(result);
                    // If the reply has no id, nothing is written and the failure is reported.
                    long serverId = json.optLong("id", -1);
                    if (serverId == -1) {
                        throw new ScanException(json.optString("reason", "no id"));
                    }

                    FileDao fileDao2 = new FileDao(MyApplication.getInstance());
                    fileDao2.open();
                    // serverId is set on process as well as in the row, so callers see the new id
                    // without reloading.
                    process.serverId = serverId;
                    int processId = process.processId;
                    String fileUrl = process.fileUrl;
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("serverId", serverId);
                    contentValues.put("pushed", 1);
                    contentValues.put("file_url", fileUrl);
                    // The raw update writes serverId, pushed and file_url to the row with the
                    // local id, and leaves every other column unchanged.
                    fileDao2.database.update("file", contentValues, "id=?",
                            new String[]{String.valueOf(processId)});
                    fileDao2.close();

                    Logger.logError(Logger.uploadTag, "result:" + result + ",scanProcess:"
                            + process.toString());
                } else {
                    // Already synced: the stored server values are copied into the caller's object
                    // and no request is made.
                    process.fileUrl = p.fileUrl;
                    process.fileSize = p.fileSize;
                    process.serverId = p.serverId;
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (e instanceof ScanException) {
                    throw (ScanException) e;
                }
                // Unlike the other operations, this one keeps the original exception as the cause
                // of the ScanException.
                throw new ScanException(getErrorMessage(e, null), e);
            }
        }
    }

    /**
     * Recognizes a card image with the Baidu endpoint for cardType, turns the fields into text
     * lines and stores them in process.note through saveCardContent. Five document types share one
     * path that prints every returned field as name:words, while bank cards get labelled lines.
     * Any other card type sends no recognition request, so an empty string is stored and returned.
     * Replies are checked first for the resultCode "-1" error shape, then for Baidu's error_msg.
     */
    public final String recognizeCard(CardType cardType, String fileName, ScanProcess process)
            throws ScanException {
        try {
            // The image at fileName goes through decodeBitmapFit and native_Compress, with
            // fileName as the target, before it is reloaded, so the request is built from the file
            // as it stands after that step.
            Bitmap bmp = ImageUtils.decodeBitmapFit(fileName, 4096, 3686400);
            JpegUtil.native_Compress(bmp, 100, fileName);

            Bitmap bitmap = ImageUtils.loadBitmapOriented(fileName);
            String imageData = ImageUtils.bitmapToBase64(bitmap);
            // Card and receipt recognition ask for token type "6"; general and handwriting text
            // ask for "0".
            String baiduToken = getBaiduToken("6");
            String tempUrl = "";

            String result = "";
            // All five types below read words_result as an object keyed by field name, so they
            // share one parsing block and differ only in URL.
            if (cardType.name().equals(CardType.BusinessLicense.name())
                    || cardType.name().equals(CardType.Passport.name())
                    || cardType.name().equals(CardType.VehicleLicense.name())
                    || cardType.name().equals(CardType.DriverLicense.name())
                    || cardType.name().equals(CardType.IDCard.name())) {
                if (cardType.name().equals(CardType.BusinessLicense.name())) {
                    tempUrl = "https://aip.baidubce.com/rest/2.0/ocr/v1/business_license";
                } else if (cardType.name().equals(CardType.Passport.name())) {
                    tempUrl = "https://aip.baidubce.com/rest/2.0/ocr/v1/passport";
                } else if (cardType.name().equals(CardType.VehicleLicense.name())) {
                    tempUrl = "https://aip.baidubce.com/rest/2.0/ocr/v1/vehicle_license";
                } else if (cardType.name().equals(CardType.DriverLicense.name())) {
                    tempUrl = "https://aip.baidubce.com/rest/2.0/ocr/v1/driving_license";
                } else if (cardType.name().equals(CardType.IDCard.name())) {
                    tempUrl = "https://aip.baidubce.com/rest/2.0/ocr/v1/idcard";
                }
                tempUrl = tempUrl + "?access_token=" + baiduToken;

                String postData = "image=" + URLEncoder.encode(imageData, "utf-8");
                // Only the front side of an ID card is requested.
                if (cardType.name().equals(CardType.IDCard.name())) {
                    postData += "&id_card_side=front";
                }
                // The form Content-Type passed here is applied after postJsonWithTimeout's JSON
                // default, so it replaces that default for this request.
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                result = postJson(tempUrl, postData, headers, "utf-8");
                Logger.logError(Logger.syncTag, cardType + "," + result + ","
                        + headers + "," + bitmap.getWidth() + ","
                        + bitmap.getHeight() + ","
                        + ((float) bitmap.getByteCount() / 1000f / 1000f) + "," + fileName + "," +
                        ((float) new File(fileName).length() / 100f / 100f));
                JSONObject json = new JSONObject(result);
                // resultCode "-1" is the shape buildErrorJson produces, so a network failure
                // surfaces with its reason, as in "-1,<reason>".
                if (json.has("resultCode")) {
                    String resultCode = json.optString("resultCode");
                    if (!TextUtils.isEmpty(resultCode) && resultCode.equals("-1")) {
                        String reason = json.optString("reason");
                        throw new ScanException(resultCode + "," + reason);
                    }
                }

                if (json.has("error_msg")) {
                    int errorCode = json.optInt("error_code", -1);
                    // Error code 282103 is shown as a fixed message. Every other error shows
                    // Baidu's own error_msg, and an error_msg key with empty text falls through to
                    // normal parsing.
                    if (errorCode == 282103) {
                        throw new ScanException("识别失败~");
                    }

                    String errorMsg = json.optString("error_msg");
                    if (!TextUtils.isEmpty(errorMsg)) {
                        throw new ScanException(errorMsg);
                    }
                }

                JSONObject wordsResult = json.optJSONObject("words_result");
                // A reply without words_result makes this throw, and the failure is reported as a
                // ScanException.
                Iterator<String> iterator = wordsResult.keys();
                // result is reused as the output. Each field becomes name:words on its own line,
                // in the order keys() yields them. For example, fields a and b with words 1 and 2
                // give "a:1\nb:2".
                result = "";
                while (iterator.hasNext()) {
                    String name = iterator.next();
                    JSONObject obj = wordsResult.optJSONObject(name);
                    String words = obj.optString("words");
                    result += (TextUtils.isEmpty(result) ? "" : "\n") + name + ":" + words;
                }
            } else if (cardType.name().equals(CardType.BankCard.name())) {
                tempUrl = "https://aip.baidubce.com/rest/2.0/ocr/v1/bankcard";
                tempUrl = tempUrl + "?access_token=" + baiduToken;

                String postData = "image=" + URLEncoder.encode(imageData, "utf-8");
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                result = postJson(tempUrl, postData, headers, "utf-8");
                Logger.logError(Logger.syncTag, fileName + "," + cardType + "," + result);
                JSONObject json = new JSONObject(result);
                if (json.has("resultCode")) {
                    String resultCode = json.optString("resultCode");
                    if (!TextUtils.isEmpty(resultCode) && resultCode.equals("-1")) {
                        String reason = json.optString("reason");
                        throw new ScanException(resultCode + "," + reason);
                    }
                }

                if (json.has("error_msg")) {
                    int errorCode = json.optInt("error_code", -1);
                    if (errorCode == 282103) {
                        throw new ScanException("识别失败~");
                    }

                    String errorMsg = json.optString("error_msg");
                    if (!TextUtils.isEmpty(errorMsg)) {
                        throw new ScanException(errorMsg);
                    }
                }

                result = "";
                // A reply without a result object throws here and is reported as a ScanException.
                JSONObject obj = json.optJSONObject("result");
                String bank_name = obj.optString("bank_name");
                result += (TextUtils.isEmpty(result) ? "" : "\n") + "银行名：" + bank_name;
                String bank_card_number = obj.optString("bank_card_number");
                result += (TextUtils.isEmpty(result) ? "" : "\n") + "银行卡卡号：" + bank_card_number;
                String card_valid_date = obj.optString("valid_date");
                result += (TextUtils.isEmpty(result) ? "" : "\n") + "有效期：" + card_valid_date;
                String bank_card_type = obj.optString("bank_card_type");
                // bank_card_type values "1" to "4" map to the four card-kind labels; for example
                // "2" gives 贷记卡. Any other value, including a missing one, gives 不能识别.
                String bankCardType = bank_card_type.equals("1") ? "借记卡" : bank_card_type.equals("2")
                        ? "贷记卡" : bank_card_type.equals("3") ? "准贷记卡" : bank_card_type.equals("4")
                        ? "预付费卡" : "不能识别";
                result += (TextUtils.isEmpty(result) ? "" : "\n") + "银行卡类型：" + bankCardType;
            }

            // The card text goes into process.note, the field saveCardContent writes.
            process.note = result;
            FileDao fileDao = new FileDao(MyApplication.getInstance());
            fileDao.open();
            fileDao.saveCardContent(process);
            fileDao.close();
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logErrorWithThrowable(Logger.scannerTag, "", e);
            if (e instanceof ScanException) {
                throw (ScanException) e;
            }
            throw new ScanException(getErrorMessage(e, null));
        }
    }

    /**
     * Recognizes a receipt image with the Baidu endpoint for receiptType and stores the text in
     * process.previewPath through saveReceiptContent. Every type shares the request and the error
     * checks; only the URL differs. words_result may come back as an array of lines or as an
     * object of named fields, and both shapes are flattened into newline-separated text.
     */
    public final String recognizeReceipt(ReceiptType receiptType, String fileName, ScanProcess process)
            throws ScanException {
        try {
            Bitmap bmp = ImageUtils.decodeBitmapFit(fileName, 4096, 3686400);
            JpegUtil.native_Compress(bmp, 100, fileName);

            Bitmap bitmap = ImageUtils.loadBitmapOriented(fileName);
            String imageData = ImageUtils.bitmapToBase64(bitmap);
            String baiduToken = getBaiduToken("6");
            String tempUrl = "";
            String result = null;

            // The header map and the encoded image are built once and shared by whichever branch
            // matches.
            HashMap<String, String> headers = new HashMap<>();
            String postData = "image=" + URLEncoder.encode(imageData, "utf-8");
            headers.put("Content-Type", "application/x-www-form-urlencoded");
            if (receiptType.name().equals(ReceiptType.TrainTicket.name())) {
                tempUrl = "https://aip.baidubce.com/rest/2.0/ocr/v1/train_ticket";
                tempUrl = tempUrl + "?access_token=" + baiduToken;

                result = postJson(tempUrl, postData, headers, "utf-8");
                Logger.logError(Logger.syncTag, receiptType + "," + result + ","
                        + headers);
            } else if (receiptType.name().equals(ReceiptType.QuotaInvoice.name())) {
                tempUrl = "https://aip.baidubce.com/rest/2.0/ocr/v1/quota_invoice";
                tempUrl = tempUrl + "?access_token=" + baiduToken;

                result = postJson(tempUrl, postData, headers, "utf-8");
                Logger.logError(Logger.syncTag, fileName + "," + receiptType + "," + result);
            } else if (receiptType.name().equals(ReceiptType.Invoice.name())) {
                tempUrl = "https://aip.baidubce.com/rest/2.0/ocr/v1/invoice";
                tempUrl = tempUrl + "?access_token=" + baiduToken;

                result = postJson(tempUrl, postData, headers, "utf-8");
                Logger.logError(Logger.syncTag, fileName + "," + receiptType + "," + result);
            } else if (receiptType.name().equals(ReceiptType.VatInvoice.name())) {
                tempUrl = "https://aip.baidubce.com/rest/2.0/ocr/v1/vat_invoice";
                tempUrl = tempUrl + "?access_token=" + baiduToken;

                result = postJson(tempUrl, postData, headers, "utf-8");
                Logger.logError(Logger.syncTag, fileName + "," + receiptType + "," + result);
            } else if (receiptType.name().equals(ReceiptType.TaxiReceipt.name())) {
                tempUrl = "https://aip.baidubce.com/rest/2.0/ocr/v1/taxi_receipt";
                tempUrl = tempUrl + "?access_token=" + baiduToken;

                result = postJson(tempUrl, postData, headers, "utf-8");
                Logger.logError(Logger.syncTag, fileName + "," + receiptType + "," + result);
            } else if (receiptType.name().equals(ReceiptType.Receipt.name())) {
                tempUrl = "https://aip.baidubce.com/rest/2.0/ocr/v1/receipt";
                tempUrl = tempUrl + "?access_token=" + baiduToken;

                result = postJson(tempUrl, postData, headers, "utf-8");
                Logger.logError(Logger.syncTag, fileName + "," + receiptType + "," + result);
            }
            // An unknown receiptType sends nothing and leaves result null, which ends here as "no
            // result".
            if (TextUtils.isEmpty(result)) {
                throw new ScanException("no result");
            }
            JSONObject json = new JSONObject(result);
            if (json.has("resultCode")) {
                String resultCode = json.optString("resultCode");
                if (!TextUtils.isEmpty(resultCode) && resultCode.equals("-1")) {
                    String reason = json.optString("reason");
                    throw new ScanException(resultCode + "," + reason);
                }
            }

            // Same error rule as for cards: 282103 gives the fixed message, and any other
            // non-empty error_msg is thrown as it is.
            if (json.has("error_msg")) {
                int errorCode = json.optInt("error_code", -1);
                if (errorCode == 282103) {
                    throw new ScanException("识别失败~");
                }

                String errorMsg = json.optString("error_msg");
                if (!TextUtils.isEmpty(errorMsg)) {
                    throw new ScanException(errorMsg);
                }
            }

            // result is reset so it can collect the display text.
            result = "";
            Object wordsResult = json.opt("words_result");
            // Array form: non-empty words are joined with newlines, so lines "a", "" and "b" give
            // "a\nb".
            if (wordsResult instanceof JSONArray) {
                JSONArray array = (JSONArray) wordsResult;
                for (int j = 0; j < array.length(); j++) {
                    JSONObject obj = array.optJSONObject(j);
                    String words = "";
                    if (obj != null) {
                        words = obj.optString("words");
                    }
                    if (!TextUtils.isEmpty(words)) {
                        result += (TextUtils.isEmpty(result) ? "" : "\n") + words;
                    }
                }

            } else if (wordsResult instanceof JSONObject) {
                JSONObject obj = (JSONObject) wordsResult;
                // Object form: each key gets a display label from the chain below, and a key not
                // listed keeps its raw name as the label.
                Iterator<String> iterator = obj.keys();
                if (iterator != null) {
                    while (iterator.hasNext()) {
                        String name = iterator.next();
                        String nameValue = name;
                        // The chain is tested from the top and stops at the first match, so a key
                        // listed more than once, such as InvoiceType or CommodityName, always gets
                        // the label of its first branch. To change such a label, edit that first
                        // branch.
                        if (name.equals("InvoiceType")) {
                            nameValue = "发票种类";
                        } else if (name.equals("InvoiceType")) {
                            nameValue = "发票种类";
                        } else if (name.equals("InvoiceTypeOrg")) {
                            nameValue = "发票名称";
                        } else if (name.equals("InvoiceCode")) {
                            nameValue = "发票代码";
                        } else if (name.equals("InvoiceNum")) {
                            nameValue = "发票号码";
                        } else if (name.equals("MachineNum")) {
                            nameValue = "机打号码";
                        } else if (name.equals("CheckCode")) {
                            nameValue = "校验码";
                        } else if (name.equals("InvoiceDate")) {
                            nameValue = "开票日期";
                        } else if (name.equals("PurchaserName")) {
                            nameValue = "购方名称";
                        } else if (name.equals("PurchaserRegisterNum")) {
                            nameValue = "购方纳税人识别号";
                        } else if (name.equals("PurchaserAddress")) {
                            nameValue = "购方地址及电话";
                        } else if (name.equals("PurchaserBank")) {
                            nameValue = "购方开户行及账号";
                        } else if (name.equals("Password")) {
                            nameValue = "密码区";
                        } else if (name.equals("Province")) {
                            nameValue = "省";
                        } else if (name.equals("City")) {
                            nameValue = "市";
                        } else if (name.equals("SheetNum")) {
                            nameValue = "联次";
                        } else if (name.equals("Agent")) {
                            nameValue = "是否代开";
                        } else if (name.equals("CommodityName")) {
                            nameValue = "货物名称";
                        } else if (name.equals("CommodityType")) {
                            nameValue = "规格型号";
                        } else if (name.equals("CommodityUnit")) {
                            nameValue = "单位";
                        } else if (name.equals("CommodityNum")) {
                            nameValue = "数量";
                        } else if (name.equals("CommodityPrice")) {
                            nameValue = "单价";
                        } else if (name.equals("CommodityAmount")) {
                            nameValue = "金额";
                        } else if (name.equals("CommodityTaxRate")) {
                            nameValue = "税率";
                        } else if (name.equals("CommodityTax")) {
                            nameValue = "税额";
                        } else if (name.equals("SellerName")) {
                            nameValue = "销售方名称";
                        } else if (name.equals("SellerRegisterNum")) {
                            nameValue = "销售方纳税人识别号";
                        } else if (name.equals("SellerAddress")) {
                            nameValue = "销售方地址及电话";
                        } else if (name.equals("SellerBank")) {
                            nameValue = "销售方开户行及账号";
                        } else if (name.equals("TotalAmount")) {
                            nameValue = "合计金额";
                        } else if (name.equals("TotalTax")) {
                            nameValue = "合计税额";
                        } else if (name.equals("AmountInWords")) {
                            // Some labels depend on receiptType. AmountInWords, AmountInFiguers
                            // and MachineCode are relabelled only for Invoice and VatInvoice, and
                            // Time only for TaxiReceipt and Invoice. Every other type keeps the
                            // raw key.
                            if (receiptType.name().equals(ReceiptType.Invoice.name())) {
                                nameValue = "合计金额大写";
                            } else if (receiptType.name().equals(ReceiptType.VatInvoice.name())) {
                                nameValue = "价税合计(大写)";
                            }
                        } else if (name.equals("AmountInFiguers")) {
                            if (receiptType.name().equals(ReceiptType.Invoice.name())) {
                                nameValue = "合计金额小写";
                            } else if (receiptType.name().equals(ReceiptType.VatInvoice.name())) {
                                nameValue = "价税合计(小写)";
                            }
                        } else if (name.equals("Payee")) {
                            nameValue = "收款人";
                        } else if (name.equals("Checker")) {
                            nameValue = "复核";
                        } else if (name.equals("NoteDrawer")) {
                            nameValue = "开票人";
                        } else if (name.equals("Remarks")) {
                            nameValue = "备注";
                        } else if (name.equals("invoice_code")) {
                            nameValue = "发票代码";
                        } else if (name.equals("invoice_number")) {
                            nameValue = "发票号码";
                        } else if (name.equals("invoice_rate")) {
                            nameValue = "金额";
                        } else if (name.equals("location")) {
                            nameValue = "发票所在地";
                        } else if (name.equals("invoice_rate_lowercase")) {
                            nameValue = "发票金额小写";
                        } else if (name.equals("province")) {
                            nameValue = "省";
                        } else if (name.equals("city")) {
                            nameValue = "市";
                        } else if (name.equals("InvoiceType")) {
                            nameValue = "发票类型";
                        } else if (name.equals("InvoiceCode")) {
                            nameValue = "发票代码";
                        } else if (name.equals("InvoiceNum")) {
                            nameValue = "发票号码";
                        } else if (name.equals("InvoiceDate")) {
                            nameValue = "开票日期";
                        } else if (name.equals("CommodityName")) {
                            nameValue = "商品名称";
                        } else if (name.equals("CommodityUnit")) {
                            nameValue = "商品单位";
                        } else if (name.equals("CommodityPrice")) {
                            nameValue = "商品单价";
                        } else if (name.equals("CommodityNum")) {
                            nameValue = "商品数量";
                        } else if (name.equals("CommodityAmount")) {
                            nameValue = "商品金额";
                        } else if (name.equals("MachineCode")) {
                            if (receiptType.name().equals(ReceiptType.Invoice.name())) {
                                nameValue = "机打代码";
                            } else if (receiptType.name().equals(ReceiptType.VatInvoice.name())) {
                                nameValue = "机器编号";
                            }
                        } else if (name.equals("CheckCode")) {
                            nameValue = "校验码";
                        } else if (name.equals("SellerName")) {
                            nameValue = "销售方名称";
                        } else if (name.equals("SellerRegisterNum")) {
                            nameValue = "销售方纳税人识别号";
                        } else if (name.equals("PurchaserName")) {
                            nameValue = "购买方名称";
                        } else if (name.equals("PurchaserRegisterNum")) {
                            nameValue = "购买方纳税人识别号";
                        } else if (name.equals("TotalTax")) {
                            nameValue = "合计税额";
                        } else if (name.equals("Province")) {
                            nameValue = "省";
                        } else if (name.equals("City")) {
                            nameValue = "市";
                        } else if (name.equals("Time")) {
                            if (receiptType.name().equals(ReceiptType.TaxiReceipt.name())) {
                                nameValue = "上下车时间";
                            } else if (receiptType.name().equals(ReceiptType.Invoice.name())) {
                                nameValue = "时间";
                            }
                        } else if (name.equals("SheetNum")) {
                            nameValue = "联次";
                        } else if (name.equals("ticket_num")) {
                            nameValue = "车票号";
                        } else if (name.equals("starting_station")) {
                            nameValue = "始发站";
                        } else if (name.equals("train_num")) {
                            nameValue = "车次号";
                        } else if (name.equals("destination_station")) {
                            nameValue = "到达站";
                        } else if (name.equals("date")) {
                            nameValue = "出发日期";
                        } else if (name.equals("ticket_rates")) {
                            nameValue = "车票金额";
                        } else if (name.equals("seat_category")) {
                            nameValue = "席别";
                        } else if (name.equals("name")) {
                            nameValue = "乘客姓名";
                        } else if (name.equals("id_num")) {
                            nameValue = "身份证号";
                        } else if (name.equals("serial_number")) {
                            nameValue = "序列号";
                        } else if (name.equals("sales_station")) {
                            nameValue = "售站";
                        } else if (name.equals("time")) {
                            nameValue = "时间";
                        } else if (name.equals("seat_num")) {
                            nameValue = "座位号";
                        } else if (name.equals("InvoiceCode")) {
                            nameValue = "发票代号";
                        } else if (name.equals("InvoiceNum")) {
                            nameValue = "发票号码";
                        } else if (name.equals("TaxiNum")) {
                            nameValue = "车牌号";
                        } else if (name.equals("Date")) {
                            nameValue = "日期";
                        } else if (name.equals("Fare")) {
                            nameValue = "总金额";
                        } else if (name.equals("FuelOilSurcharge")) {
                            nameValue = "燃油附加费";
                        } else if (name.equals("CallServiceSurcharge")) {
                            nameValue = "叫车服务费";
                        } else if (name.equals("Province")) {
                            nameValue = "省";
                        } else if (name.equals("City")) {
                            nameValue = "市";
                        } else if (name.equals("PricePerkm")) {
                            nameValue = "单价";
                        } else if (name.equals("Distance")) {
                            nameValue = "里程";
                        } else if (name.equals("IndustrSort")) {
                            nameValue = "类别";
                        } else if (name.equals("InvoiceNumConfirm")) {
                            nameValue = "发票号码的辅助校验码";
                        } else if (name.equals("CommodityEndDate")) {
                            nameValue = "通行日期止";
                        } else if (name.equals("CommodityVehicleType")) {
                            nameValue = "类型";
                        } else if (name.equals("CommodityStartDate")) {
                            nameValue = "通行日期起";
                        } else if (name.equals("OnlinePay")) {
                            nameValue = "电子支付标识";
                        } else if (name.equals("CommodityPlateNum")) {
                            nameValue = "车牌号";
                        } else if (name.equals("InvoiceCodeConfirm")) {
                            nameValue = "发票代码的辅助校验码";
                        }
                        // A value may be a plain string, or an array whose first object holds the
                        // text under "word". Any other value type, or empty text, leaves the field
                        // out. Example: CommodityName [{"word":"A4"}] gives 货物名称：A4.
                        Object valueObj = obj.opt(name);
                        String value = "";
                        if (valueObj != null) {
                            if (valueObj instanceof String) {
                                value = (String) valueObj;
                            } else if (valueObj instanceof JSONArray) {
                                JSONArray arr = (JSONArray) valueObj;
                                JSONObject obj2 = arr.optJSONObject(0);
                                if (obj2 != null) {
                                    value = obj2.optString("word");
                                }
                            }
                        }

                        // Fields with no text are skipped, so the output never holds a bare label.
                        if (!TextUtils.isEmpty(value)) {
                            result += (TextUtils.isEmpty(result) ? "" : "\n") + nameValue + "："
                                    + value;
                        }
                    }
                }
            }

            // The receipt text goes into process.previewPath, the field saveReceiptContent writes.
            process.previewPath = result;
            FileDao fileDao = new FileDao(MyApplication.getInstance());
            fileDao.open();
            fileDao.saveReceiptContent(process);
            fileDao.close();

            return result;
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logErrorWithThrowable(Logger.scannerTag, "", e);
            if (e instanceof ScanException) {
                throw (ScanException) e;
            }
            throw new ScanException(getErrorMessage(e, null));
        }
    }

    /**
     * Runs general text recognition on fileName in the given language, rebuilds the text paragraph
     * by paragraph, saves it with saveOcrContent and counts the use. "CHN" is sent as "CHN_ENG",
     * and that converted value is also what gets stored as the language. Baidu errors are thrown,
     * with code 282000 turned into the app's language-selection hint and any other as "code:msg".
     */
    public final String recognizeGeneral(ScanProcess process, String fileName, String language)
            throws ScanException {
        try {
            if (language.equals("CHN")) {
                language = "CHN_ENG";
            }
            // An account has to load before anything is sent. Its first error message becomes the
            // ScanException text.
            ArrayList<String> list = new ArrayList<>();
            getInstance().loadAccount(list, false);
            if (list.size() > 0) {
                throw new ScanException(list.get(0));
            }

            Bitmap bmp = ImageUtils.decodeBitmapFit(fileName, 4096, 3686400);
            JpegUtil.native_Compress(bmp, 100, fileName);

            Bitmap bitmap = ImageUtils.loadBitmapOriented(fileName);
            String imageData = ImageUtils.bitmapToBase64(bitmap);
            String baiduToken = getBaiduToken("0");
            String tempUrl = "https://aip.baidubce.com/rest/2.0/ocr/v1/general_basic";
            tempUrl = tempUrl + "?access_token=" + baiduToken;

            String postData = "image=" + URLEncoder.encode(imageData, "utf-8")
                    + "&language_type=" + language
                    + "&paragraph=true";
            HashMap<String, String> headers = new HashMap<>();
            headers.put("Content-Type", "application/x-www-form-urlencoded");
            String result = postJson(tempUrl, postData, headers, "utf-8");
            Logger.logError(Logger.syncTag, imageData);
            Logger.logError(Logger.syncTag, result + "," + language);

            String ocrResult = "";
            // An empty reply skips parsing, so an empty text is saved and counted.
            if (!TextUtils.isEmpty(result)) {
                JSONObject json = new JSONObject(result);
                String code = json.optString("error_code");
                String msg = json.optString("error_msg");
                // Success means both error fields are empty.
                if (TextUtils.isEmpty(code) && TextUtils.isEmpty(msg)) {
                    JSONArray wordsArray = json.optJSONArray("words_result");
                    JSONArray pararrayArray = json.optJSONArray("paragraphs_result");
                    // words_result entries are stored by their position so that paragraphs can
                    // refer to them by index.
                    HashMap<Integer, String> wordsMap = new HashMap<>();
                    if (wordsArray != null && wordsArray.length() > 0) {
                        for (int i = 0; i < wordsArray.length(); i++) {
                            JSONObject obj = wordsArray.optJSONObject(i);
                            if (obj != null) {
                                String words = obj.optString("words");
                                wordsMap.put(i, words);
                            }
                        }
                    }

                    // Each paragraph joins its words with no separator and ends with a newline.
                    // Example: words Hello, world and Bye with paragraphs [0,1] and [2] give
                    // "Helloworld\nBye\n". Without paragraphs_result the text stays empty even if
                    // words came back.
                    if (pararrayArray != null && pararrayArray.length() > 0) {
                        for (int i = 0; i < pararrayArray.length(); i++) {
                            JSONObject obj = pararrayArray.optJSONObject(i);
                            if (obj != null) {
                                JSONArray wordIndexs = obj.optJSONArray("words_result_idx");
                                if (wordIndexs != null) {
                                    for (int j = 0; j < wordIndexs.length(); j++) {
                                        int index = wordIndexs.optInt(j);
                                        String words = wordsMap.get(index);
                                        if (!TextUtils.isEmpty(words)) {
                                            ocrResult += words;
                                        }
                                    }
                                    ocrResult += "\n";
                                }
                            }
                        }
                    }
                } else {
                    if (code.equals("282000")) {
                        throw new ScanException(MyApplication.getInstance().getString(R.string.if_select_right_language));
                    } else {
                        throw new ScanException(code + ":" + msg);
                    }
                }
            }

            process.setOcrAndLanguage(ocrResult, language);
            FileDao fileDao = new FileDao(MyApplication.getInstance());
            fileDao.open();
            fileDao.saveOcrContent(process);
            fileDao.close();

            // Usage accounting: while KEY_INT_SHARE_COUNT_FOR_OCR is ahead of
            // KEY_INT_OCR_COUNT_FROM_SHARE, the use is charged to the share allowance; otherwise
            // it goes to KEY_INT_OCR_COUNT. Example: share 2 and from-share 1 raise from-share to
            // 2, and the next call, finding 2 and 2, raises the OCR count.
            int shareCount = AppPrefs.getInstance().getInt("KEY_INT_SHARE_COUNT_FOR_OCR");
            int countFromShare = AppPrefs.getInstance().getInt("KEY_INT_OCR_COUNT_FROM_SHARE");
            if (shareCount > countFromShare) {
                countFromShare = countFromShare + 1;
                AppPrefs.getInstance().putInt("KEY_INT_OCR_COUNT_FROM_SHARE", countFromShare);
            } else {
                int count = AppPrefs.getInstance().getInt("KEY_INT_OCR_COUNT");
                count = count + 1;
                AppPrefs.getInstance().putInt("KEY_INT_OCR_COUNT", count);
            }
            return ocrResult;
        } catch (Exception e) {
            e.printStackTrace();
            if (e instanceof ScanException) {
                throw (ScanException) e;
            }
            throw new ScanException(getErrorMessage(e, null));
        }
    }

    /**
     * Runs handwriting recognition on fileName and stores the lines with saveOcrContent under
     * language "CHN_ENG", counting the use as recognizeGeneral does. There is no paragraph
     * grouping here and no special case for any error code: every error is thrown as "code:msg".
     */
    public final String recognizeHandwriting(ScanProcess process, String fileName)
            throws ScanException {
        try {
            ArrayList<String> list = new ArrayList<>();
            getInstance().loadAccount(list, false);
            if (list.size() > 0) {
                throw new ScanException(list.get(0));
            }

            Bitmap bmp = ImageUtils.decodeBitmapFit(fileName, 4096, 3686400);
            JpegUtil.native_Compress(bmp, 100, fileName);

            Bitmap bitmap = ImageUtils.loadBitmapOriented(fileName);
            String imageData = ImageUtils.bitmapToBase64(bitmap);
            String baiduToken = getBaiduToken("0");
            String tempUrl = "https://aip.baidubce.com/rest/2.0/ocr/v1/handwriting";
            tempUrl = tempUrl + "?access_token=" + baiduToken;

            String postData = "image=" + URLEncoder.encode(imageData, "utf-8");
            HashMap<String, String> headers = new HashMap<>();
            headers.put("Content-Type", "application/x-www-form-urlencoded");
            String result = postJson(tempUrl, postData, headers, "utf-8");
            Logger.logError(Logger.syncTag, imageData);
            Logger.logError(Logger.syncTag, result);

            String ocrResult = "";
            if (!TextUtils.isEmpty(result)) {
                JSONObject json = new JSONObject(result);
                String code = json.optString("error_code");
                String msg = json.optString("error_msg");
                if (TextUtils.isEmpty(code) && TextUtils.isEmpty(msg)) {
                    JSONArray wordsArray = json.optJSONArray("words_result");

                    // Each non-null item adds a newline, even when its words are empty, so "a", ""
                    // and "b" give "a\n\nb\n".
                    if (wordsArray != null && wordsArray.length() > 0) {
                        for (int i = 0; i < wordsArray.length(); i++) {
                            JSONObject obj = wordsArray.optJSONObject(i);
                            if (obj != null) {
                                String words = obj.optString("words");
                                if (!TextUtils.isEmpty(words)) {
                                    ocrResult += words;
                                }
                                ocrResult += "\n";
                            }
                        }
                    }
                } else {
                    throw new ScanException(code + ":" + msg);
                }
            }

            // The language is fixed because this endpoint takes none.
            process.setOcrAndLanguage(ocrResult, "CHN_ENG");
            FileDao fileDao = new FileDao(MyApplication.getInstance());
            fileDao.open();
            fileDao.saveOcrContent(process);
            fileDao.close();

            int shareCount = AppPrefs.getInstance().getInt("KEY_INT_SHARE_COUNT_FOR_OCR");
            int countFromShare = AppPrefs.getInstance().getInt("KEY_INT_OCR_COUNT_FROM_SHARE");
            if (shareCount > countFromShare) {
                countFromShare = countFromShare + 1;
                AppPrefs.getInstance().putInt("KEY_INT_OCR_COUNT_FROM_SHARE", countFromShare);
            } else {
                int count = AppPrefs.getInstance().getInt("KEY_INT_OCR_COUNT");
                count = count + 1;
                AppPrefs.getInstance().putInt("KEY_INT_OCR_COUNT", count);
            }
            return ocrResult;
        } catch (Exception e) {
            e.printStackTrace();
            if (e instanceof ScanException) {
                throw (ScanException) e;
            }
            throw new ScanException(getErrorMessage(e, null));
        }
    }

    /**
     * Exports the page again, uploads the new image and puts its URL and size on process, then
     * removes the object behind process.lastFileUrl from the bucket. The delete waits at most 2 s
     * and its failure is only logged, so the method returns normally once the upload succeeded.
     * Neither the server record nor the local row is updated here; process carries the new URL
     * back to the caller.
     */
    public final void deleteCloudFile(ScanProcess process) throws ScanException {
        try {
            ArrayList<String> list = new ArrayList<>();
            getInstance().loadAccount(list, false);
            if (list.size() > 0) {
                throw new ScanException(list.get(0));
            }

            String path;
            ScanImageUtil scanImageUtil = new ScanImageUtil();
            // The same export and path choice as in syncFile, so the uploaded file matches what a
            // first sync would send.
            ReduceOption reduceOption = ShareDialog2.getUploadReduce();
            scanImageUtil.exportPage(process, reduceOption, false,
                    null);
            if (reduceOption == ShareDialog2.originOption) {
                path = process.handlePath;
            } else {
                path = process.dataPath;
            }

            try {
                refreshUploadToken();
            } catch (ScanException e) {
                throw new ScanException("获取token失败：" + e.getMessage());
            }

            try {
                ScanProcess process1 = uploadFile(new File(path));
                process.fileUrl = process1.fileUrl;
                process.fileSize = process1.fileSize;
            } catch (ScanException e) {
                throw new ScanException("上传失败：" + e.getMessage());
            }

            // Without a previous URL only the upload takes place.
            String url = process.lastFileUrl;
            if (!TextUtils.isEmpty(url)) {
                final CountDownLatch latch = new CountDownLatch(1);
                // The object key is the URL minus the CDN prefix that uploadFile adds, so that
                // prefix plus scanner/PICSTORE/x.jpg gives the key scanner/PICSTORE/x.jpg. A URL
                // with any other prefix is used unchanged as the key.
                final String objectKey = url.replace("http://cdn.app-server.example/", "");

                String accessKeyId = AppPrefs.getInstance().getString("KEY_STR_ACCESS_KEY_ID");
                String accessKeySecret = AppPrefs.getInstance().getString("KEY_STR_ACCESS_KEY_SECRET");
                String securityToken = AppPrefs.getInstance().getString("KEY_STR_SECURITY_TOKEN");
                // Reuses the credentials that refreshUploadToken stored just before the upload.
                OSSStsTokenCredentialProvider credentialProvider = new OSSStsTokenCredentialProvider(accessKeyId, accessKeySecret, securityToken);
                DeleteObjectRequest delete = new DeleteObjectRequest("YOUR_OSS_BUCKET", objectKey);
                OSSClient oss = new OSSClient(MyApplication.getInstance(), "oss-cn-qingdao.aliyuncs.com", credentialProvider, null);
                oss.asyncDeleteObject(delete, new OSSCompletedCallback<DeleteObjectRequest, DeleteObjectResult>() {
                    @Override
                    public void onSuccess(DeleteObjectRequest request, DeleteObjectResult result) {
                        Logger.logError(Logger.syncTag, "DeleteSuccess");
                        latch.countDown();
                    }

                    @Override
                    public void onFailure(DeleteObjectRequest request, ClientException clientException,
                                          ServiceException serviceException) {
                        // 请求异常
                        if (clientException != null) {
                            // 本地异常如网络异常等
                            clientException.printStackTrace();
                            Logger.logErrorWithThrowable(Logger.syncTag, "clientExcepion", clientException);
                        }
                        if (serviceException != null) {
                            // 服务异常
                            Logger.logErrorWithThrowable(Logger.syncTag, "serviceException", serviceException);
                        }
                        latch.countDown();
                    }
                });

                // Both callbacks count down, so the wait ends as soon as the delete answers. After
                // 2 s the method returns whether or not the delete finished.
                try {
                    // 最多等待两秒
                    latch.await(2, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (e instanceof ScanException) {
                throw (ScanException) e;
            }
            throw new ScanException(getErrorMessage(e, null));
        }
    }

    /**
     * Fetches an access token of the given type for the current user from the app server.
     */
    public final String getBaiduToken(String tokenType) throws ScanException {
        try {
            ArrayList<String> list = new ArrayList<>();
            UserInfo acc = getInstance().loadAccount(list, false);
            if (list.size() > 0) {
                throw new ScanException(list.get(0));
            }

            // Both path segments are inserted as they are; the user id comes from the account
            // loaded above.
            String tempUrl = String.format("https://app-server.example/api/file-stores/getBaiduToken/%s/%s",
                    acc.userId + "", tokenType);
            String result = httpGet(tempUrl, "utf-8");

            JSONObject json = checkResponse(result);
            // The token is the reply's obj field as text. A successful reply without obj gives an
            // empty string, which then goes into the recognition URL unchanged.
            String obj = json.optString("obj");
            return obj;
        } catch (Exception e) {
            e.printStackTrace();
            if (e instanceof ScanException) {
                throw (ScanException) e;
            }
            throw new ScanException(getErrorMessage(e, null));
        }
    }

    /**
     * Returns the size of the user's stored files from the server.
     */
    public final long getStorageSize() throws ScanException {
        try {
            ArrayList<String> list = new ArrayList<>();
            UserInfo acc = getInstance().loadAccount(list, false);
            if (list.size() > 0) {
                throw new ScanException(list.get(0));
            }

            String tempUrl = String.format("https://app-server.example/api/file-stores/queryFileStorageSize/%s",
                    acc.userId + "");
            String result = httpGet(tempUrl, "utf-8");
            Logger.logError(Logger.syncTag, "url:" + tempUrl + ", result:" + result);

            JSONObject json = checkResponse(result);
            // optLong gives -1 when obj is missing or not numeric, so -1 is returned rather than
            // thrown.
            long storageSize = json.optLong("obj", -1);
            return storageSize;
        } catch (Exception e) {
            e.printStackTrace();
            if (e instanceof ScanException) {
                throw (ScanException) e;
            }
            throw new ScanException(getErrorMessage(e, null));
        }
    }

    /**
     * Translates text through the Baidu translation endpoint in chunks from
     * StringUtils.splitByByteLimit, one GET per chunk, and stores the joined result in
     * process.uuid through saveTranslateContent. One salt is generated per call and shared by all
     * chunks. Any chunk with an error_code or error_msg aborts the call with "code:msg", and
     * nothing is saved.
     */
    public final String translateText(ScanProcess process, String text, String src, String dest)
            throws ScanException {
        try {
            OCVUtil d = new OCVUtil();
            String appId = d.blur1();
            String sign = d.blur2();
            String salt = UUID.randomUUID().toString();

            List<String> splitStrings = StringUtils.splitByByteLimit(text);
            String finalResult = "";
            String tempUrl = "https://fanyi-api.baidu.com/api/trans/vip/translate";
            for (int i = 0; i < splitStrings.size(); i++) {
                String splitItem = splitStrings.get(i);
                // Only the chunk is URL-encoded. src, dest, appId and salt are appended as they
                // are, and sign is HashUtil.hash over appId, the chunk, the salt and the sign
                // value in that order.
                String requestUrl = tempUrl + "?q=" + URLEncoder.encode(splitItem, "utf-8")
                        + "&from=" + src
                        + "&to=" + dest
                        + "&appid=" + appId
                        + "&salt=" + salt
                        + "&sign=" + HashUtil.hash(appId + splitItem + salt + sign);

                String result = httpGet(requestUrl, "utf-8");
                Logger.logError(Logger.syncTag, "result:" + result);

                // The reply is parsed directly. Success means both error fields are empty.
                JSONObject json = new JSONObject(result);
                String errorCode = json.optString("error_code");
                String errorMsg = json.optString("error_msg");

                if (TextUtils.isEmpty(errorCode) && TextUtils.isEmpty(errorMsg)) {
                    JSONArray jsonArr = json.optJSONArray("trans_result");
                    if (jsonArr != null) {
                        // Within a chunk the dst lines are joined with newlines, while chunks are
                        // appended with no separator. For example, chunk results "a1\na2" and "b1"
                        // give "a1\na2b1".
                        String itemResult = "";
                        for (int j = 0; j < jsonArr.length(); j++) {
                            JSONObject obj = jsonArr.optJSONObject(j);
                            if (obj != null) {
                                String dst = obj.optString("dst");
                                if (!TextUtils.isEmpty(dst)) {
                                    itemResult += (TextUtils.isEmpty(itemResult) ? "" : "\n") + dst;
                                }
                            }
                        }

                        finalResult += itemResult;
                    }
                } else {
                    throw new ScanException(errorCode + ":" + errorMsg);
                }
            }

            // The translation is saved only after every chunk succeeded, so a failure part way
            // leaves the stored translation unchanged.
            FileDao dao = new FileDao(MyApplication.getInstance());
            dao.open();
            process.uuid = finalResult;
            dao.saveTranslateContent(process);
            dao.close();

            return finalResult;
        } catch (Exception e) {
            e.printStackTrace();
            if (e instanceof ScanException) {
                throw (ScanException) e;
            }
            throw new ScanException(getErrorMessage(e, null));
        }
    }

    /**
     * Sends an image to the restore service named by the AI_RESTORE_URL server parameter and
     * returns the decoded result bitmap. fix, scratch and color go out as withRestore, withScratch
     * and withColor, with withScale 0 and scaleFactor 2. The call waits up to 120 s and counts the
     * use against the restore counters the same way the OCR methods do.
     */
    public final Bitmap restoreImage(String fileName, int fix, int scratch, int color)
            throws ScanException {
        try {
            ArrayList<String> list = new ArrayList<>();
            // sysParams is null when loading fails with no cache. The get below then throws, and
            // the failure becomes a ScanException.
            HashMap<String, String> sysParams = loadSysParams(list, false);
            // A missing AI_RESTORE_URL gives null, so endsWith below throws and the call is
            // reported as a ScanException.
            String aiRestoreUrl = sysParams.get("AI_RESTORE_URL");
            String tempUrl = aiRestoreUrl;
            // One trailing slash is removed, so a URL ending in /restore/ becomes /restore; a
            // second slash would remain.
            if (tempUrl.endsWith("/")) {
                tempUrl = tempUrl.substring(0, tempUrl.length() - 1);
            }

            HashMap<String, String> headers = new HashMap<>();
            headers.put("Content-Type", "application/x-www-form-urlencoded");
            // The image is read with loadBitmapOriented and sent as Base64 in the data field, with
            // no resize step before it.
            Bitmap bitmap = ImageUtils.loadBitmapOriented(fileName);
            String bitmapStr = ImageUtils.bitmapToBase64(bitmap);

            // The token is 32 characters of the Base64 image, starting 133 characters before its
            // end. For a 1000-character string that is characters 867 to 898. A string shorter
            // than 133 characters makes substring throw, and that ends up as a ScanException.
            int offset = 133;
            String token = bitmapStr.substring(bitmapStr.length() - offset,
                    bitmapStr.length() - offset + 32).replace("+", "").replace("/", "")
                    .replace("=", "");

            JSONObject param = new JSONObject();
            param.put("withRestore", fix);
            param.put("withScratch", scratch);
            param.put("withColor", color);
            param.put("withScale", 0);
            param.put("scaleFactor", 2);
            param.put("token", token);
            param.put("data", bitmapStr);
            String result = postJsonWithTimeout(tempUrl, param.toString(), headers, "utf-8",
                    120 * 1000);
            // data and token are blanked after the request, so the log line carries only the
            // option flags and not the image.
            param.put("data", "");
            param.put("token", "");
            Logger.logError(Logger.syncTag, fileName + ","
                    + bitmap.getWidth() + "," + bitmap.getHeight() + ",param:"
                    + param.toString());
            Logger.logError(Logger.syncTag, result);
            JSONObject json = new JSONObject(result);
            String resultCode = json.optString("resultCode");
            // The resultCode "-1" error shape is checked before the service's own error_code.
            if (resultCode.equals("-1")) {
                String reason = json.optString("reason");
                throw new ScanException(reason);
            }

            // A missing error_code reads as 0, so only a non-zero code counts as failure, reported
            // with the service's msg field.
            int errorCode = json.optInt("error_code");
            if (errorCode != 0) {
                String error_msg = json.optString("msg");
                throw new ScanException(errorCode + ", " + error_msg);
            }

            String restoredPhoto = json.optString("img");
            if (TextUtils.isEmpty(restoredPhoto)) {
                throw new ScanException("no image");
            }
            // A reply that does not decode to a bitmap with a positive width fails as "generate
            // error".
            Bitmap result2 = ImageUtils.base64ToBitmap(restoredPhoto);
            if (result2 == null || result2.getWidth() <= 0) {
                throw new ScanException("generate error");
            }
            Logger.logError(Logger.syncTag, result2.getWidth() + "," + result2.getHeight());

            // Charges the use to KEY_INT_RESTORE_COUNT_FROM_SHARE while
            // KEY_INT_SHARE_COUNT_FOR_RESTORE is ahead of it, otherwise to
            // KEY_INT_OLD_RESTORE_COUNT.
            int shareCount = AppPrefs.getInstance().getInt("KEY_INT_SHARE_COUNT_FOR_RESTORE");
            int countFromShare = AppPrefs.getInstance().getInt("KEY_INT_RESTORE_COUNT_FROM_SHARE");
            if (shareCount > countFromShare) {
                countFromShare = countFromShare + 1;
                AppPrefs.getInstance().putInt("KEY_INT_RESTORE_COUNT_FROM_SHARE", countFromShare);
            } else {
                int count = AppPrefs.getInstance().getInt("KEY_INT_OLD_RESTORE_COUNT");
                count = count + 1;
                AppPrefs.getInstance().putInt("KEY_INT_OLD_RESTORE_COUNT", count);
            }
            return result2;
        } catch (Exception e) {
            e.printStackTrace();
            if (e instanceof ScanException) {
                throw (ScanException) e;
            }
            throw new ScanException(getErrorMessage(e, null));
        }
    }

    /**
     * Sends an image to the AI_MOTION_URL service with the requested video type and writes the
     * Base64 video from the reply to a new .mp4 file in the gif folder, returning its path. The
     * request, the 120 s wait and the error checks follow restoreImage. No usage counter is
     * touched here.
     */
    public final String generateMotionVideo(String fileName, int type) throws ScanException {
        try {
            ArrayList<String> list = new ArrayList<>();
            HashMap<String, String> sysParams = loadSysParams(list, false);
            String motionUrl = sysParams.get("AI_MOTION_URL");
            String tempUrl = motionUrl;
            if (tempUrl.endsWith("/")) {
                tempUrl = tempUrl.substring(0, tempUrl.length() - 1);
            }

            HashMap<String, String> headers = new HashMap<>();
            headers.put("Content-Type", "application/x-www-form-urlencoded");
            Bitmap bitmap = ImageUtils.loadBitmapOriented(fileName);
            String bitmapStr = ImageUtils.bitmapToBase64(bitmap);

            // The same 32-character slice as in restoreImage, but +, / and = are kept in the
            // token.
            int offset = 133;
            String token = bitmapStr.substring(bitmapStr.length() - offset,
                    bitmapStr.length() - offset + 32);
            JSONObject param = new JSONObject();
            param.put("video", type);
            param.put("token", token);
            param.put("data", bitmapStr);
            String result = postJsonWithTimeout(tempUrl, param.toString(), headers, "utf-8",
                    120 * 1000);
            param.put("data", "");
            param.put("token", "");
            Logger.logError(Logger.syncTag, fileName + "," + bitmap.getWidth() + ","
                    + bitmap.getHeight() + "url:" + tempUrl + ",param:" + param.toString());
            Logger.logError(Logger.syncTag, result);
            JSONObject json = new JSONObject(result);
            String resultCode = json.optString("resultCode");
            if (resultCode.equals("-1")) {
                String reason = json.optString("reason");
                throw new ScanException(reason);
            }

            int errorCode = json.optInt("error_code");
            if (errorCode != 0) {
                String error_msg = json.optString("msg");
                throw new ScanException(errorCode + "," + error_msg);
            }

            String video = json.optString("video");
            if (TextUtils.isEmpty(video)) {
                throw new ScanException("no video");
            }

            // The file is named after the current time in milliseconds.
            File file = new File(FileUtil.getExternalFilesSubDir("gif"),
                    System.currentTimeMillis() + ".mp4");
            try {
                // NO_WRAP matches a Base64 string without line breaks.
                byte[] videoByte = Base64.decode(video, Base64.NO_WRAP);
                FileOutputStream outputStream = new FileOutputStream(file);
                try {
                    outputStream.write(videoByte, 0, videoByte.length);
                    outputStream.flush();
                } finally {
                    outputStream.close();
                }
            } catch (Exception e) {
                Logger.logErrorWithThrowable(Logger.scannerTag, "base64转换为视频异常", e);
            }

            // A decode or write failure is only logged. This length check then fails the call with
            // "generate error", because a file that was never created has length 0.
            if (file.length() <= 0)
                throw new ScanException("generate error");
            return file.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
            if (e instanceof ScanException) {
                throw (ScanException) e;
            }
            throw new ScanException(getErrorMessage(e, null));
        }
    }

    /**
     * Sends a new file URL and size for the server record serverId with a PUT, checks the reply,
     * and passes its obj text, the local id and the URL to FileDao.updateServerInfo. Returns the
     * raw reply text.
     */
    private String updateFileUrl(int id, long serverId, String fileUrl, long fileSize) throws ScanException {
        try {
            ArrayList<String> list = new ArrayList<>();
            getInstance().loadAccount(list, false);
            if (list.size() > 0) {
                throw new ScanException(list.get(0));
            }

            JSONObject paramJson = new JSONObject();
            paramJson.put("id", serverId);
            paramJson.put("fileUrl", fileUrl);
            paramJson.put("fileSize", fileSize);

            String tempUrl = "https://app-server.example/api/file-stores/updateFileUrl";

            String postData = paramJson.toString();
            String result = sendRequest(tempUrl, postData, "utf-8", "PUT");
            // checkResponse throws on a failed reply before anything local changes. The reply is
            // then parsed again below to read obj.
            checkResponse(result);

            Logger.logError(Logger.syncTag, "result:" + result);

            JSONObject json = new JSONObject(result);
            // A reply without obj passes an empty string to updateServerInfo.
            String obj = json.optString("obj", "");
            FileDao fileDao = new FileDao(MyApplication.getInstance());
            fileDao.open();
            fileDao.updateServerInfo(obj, id, fileUrl);
            fileDao.close();

            return result;
        } catch (Exception e) {
            e.printStackTrace();
            if (e instanceof ScanException) {
                throw (ScanException) e;
            }
            throw new ScanException(getErrorMessage(e, null));
        }
    }

    /**
     * Pushes local changes for the file with local id id and server id serverId. A new URL goes
     * through updateFileUrl first, then name and parent changes go out through a PUT to
     * file-stores, after which the row gets the server's updateTime and pushed 1. Empty arguments
     * mean "no change", and when neither a name nor a usable parent remains, nothing more is sent.
     */
    public final void updateFileInfo(int id, long serverId, String parentId, String name, String fileUrl, long fileSize)
            throws ScanException {
        try {
            if (!TextUtils.isEmpty(fileUrl)) {
                updateFileUrl(id, serverId, fileUrl, fileSize);
                // Clearing fileUrl keeps the URL out of the second PUT and out of the file_url
                // column update below; it travels only through updateFileUrl.
                fileUrl = "";
            }

            JSONObject paramJson = new JSONObject();
            paramJson.put("id", serverId);
            if (!TextUtils.isEmpty(fileUrl)) {
                paramJson.put("fileUrl", fileUrl);
                paramJson.put("fileSize", fileSize);
            }
            if (!TextUtils.isEmpty(name)) {
                paramJson.put("name", name);
            }

            // parentId is a local row id. It is sent as the parent's server id only when that row
            // exists and has been synced, so moving into a folder that has no server id yet sends
            // no parent change.
            if (!TextUtils.isEmpty(parentId)) {
                FileDao fileDao = new FileDao(MyApplication.getInstance());
                fileDao.open();
                ScanProcess parent = fileDao.getFileById(Integer.valueOf(parentId));
                fileDao.close();

                if (parent != null && parent.serverId != -1) {
                    paramJson.put("parentId", parent.serverId);
                }
            }

            // A URL-only change ends after updateFileUrl, leaving serverLastUpdateTime untouched.
            if (paramJson.has("name") || paramJson.has("parentId")) {
                String tempUrl = "https://app-server.example/api/file-stores";
                String postData = paramJson.toString();
                String result = sendRequest(tempUrl, postData, "utf-8", "PUT");
                Logger.logError(Logger.syncTag, "param:" + paramJson.toString() + ",result:" + result);

                JSONObject json = new JSONObject(result);
                // If the reply lacks updateTime, the parse below throws. The call is then reported
                // as failed even though the PUT was already sent, and the row is not touched.
                String tm = json.optString("updateTime", "");

                FileDao fileDao = new FileDao(MyApplication.getInstance());
                fileDao.open();
                ContentValues contentValues = new ContentValues();
                SimpleDateFormat format2 = DateUtil.createChinaFormat("yyyy-MM-dd'T'HH:mm:ss");
                Date parse = format2.parse(tm);
                long serverLastUpdateTime = parse.getTime();
                contentValues.put("serverLastUpdateTime", serverLastUpdateTime);
                contentValues.put("pushed", 1);
                if (!TextUtils.isEmpty(fileUrl)) {
                    contentValues.put("file_url", fileUrl);
                }
                fileDao.updateById(contentValues, id);
                fileDao.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (e instanceof ScanException) {
                throw (ScanException) e;
            }
            throw new ScanException(getErrorMessage(e, null));
        }
    }

    /**
     * Lists the server children of a local folder, or of the root when parentId is "0", as unsaved
     * ScanProcess objects. The local folder's serverId selects the server folder, entries marked
     * deleted are skipped, and each returned item takes the caller's parentId. A malformed time
     * fails the whole call here, unlike in the recover methods.
     */
    public final List<ScanProcess> listFiles(String parentId) throws ScanException {
        try {
            ArrayList<String> list = new ArrayList<>();
            UserInfo acc = getInstance().loadAccount(list, false);
            if (list.size() > 0) {
                throw new ScanException(list.get(0));
            }

            long serverParentId = 0;
            if (!parentId.equals("0")) {
                FileDao fileDao = new FileDao(MyApplication.getInstance());
                fileDao.open();
                ScanProcess parent = fileDao.getFileById(Integer.valueOf(parentId));
                fileDao.close();
                // A missing parent row throws here. A parent that has not been synced sends its
                // serverId of -1.
                serverParentId = parent.serverId;
            }

            String tempUrl = String.format("https://app-server.example/api/file-stores/fileList/%s/%s",
                    acc.userId + "", String.valueOf(serverParentId));
            String result = httpGet(tempUrl, "utf-8");
            Logger.logError(Logger.syncTag, tempUrl + ", result:" + result);

            List<ScanProcess> cloudFiles = new ArrayList<>();
            // The reply must be a bare array. The error object from httpGet fails this parse and
            // is reported as a ScanException.
            JSONArray jsonArray = new JSONArray(result);
            String dateFormat = "yyyy-MM-dd'T'HH:mm:ss";
            SimpleDateFormat format2 = DateUtil.createChinaFormat(dateFormat);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject obj = jsonArray.optJSONObject(i);
                // Deleted entries are filtered here, so callers only see live items.
                boolean deleted = obj.optBoolean("deleted");
                if (deleted)
                    continue;

                ScanProcess process = new ScanProcess();
                process.serverId = obj.optLong("id");
                process.name = obj.optString("name", "");
                process.setOcrAndLanguage(obj.optString("ocrContent"), "");

                process.parentId = parentId;

                boolean isDirectory = obj.optBoolean("directory");
                process.directory = (isDirectory ? 1 : 0);
                if (isDirectory) {
                    // Folders record their child count in pageNumber.
                    process.pageNumber = obj.optInt("subCount");
                }

                // An empty time is skipped, while a non-empty one that does not parse throws.
                String tm = obj.optString("updateTime");
                if (!TextUtils.isEmpty(tm)) {
                    process.serverLastUpdateTime = format2.parse(tm).getTime();
                }
                tm = obj.optString("createTime");
                if (!TextUtils.isEmpty(tm)) {
                    process.createTime = format2.parse(tm).getTime();
                }

                if (!isDirectory) {
                    String fileUrl = obj.optString("fileUrl");
                    process.fileUrl = fileUrl;
                }

                cloudFiles.add(process);
            }
            return cloudFiles;
        } catch (Exception e) {
            e.printStackTrace();
            if (e instanceof ScanException) {
                throw (ScanException) e;
            }
            throw new ScanException(getErrorMessage(e, null));
        }
    }

    /**
     * Creates an order and returns the reply field named after channel. userId must parse as a
     * long; otherwise the NumberFormatException is reported as a ScanException.
     */
    public final String payOrder(String channel, long sellPackageId, String userId,
                                 String channelFrom) throws ScanException {
        JSONObject paramJson = new JSONObject();
        try {
            paramJson.put("userId", Long.parseLong(userId));
            paramJson.put("sellPackageId", sellPackageId);
            paramJson.put("channel", channel);
            // orderFrom is sent only when channelFrom is non-empty.
            if (!TextUtils.isEmpty(channelFrom)) {
                paramJson.put("orderFrom", channelFrom);
            }

            String tempUrl = "https://app-server.example/api/orders/pay";
            String postData = paramJson.toString();
            String result = postJson(tempUrl, postData, null, "utf-8");

            JSONObject json = checkResponse(result);
            // Example: channel "abc" returns the text at key "abc" of the reply, or an empty
            // string when that key is absent.
            result = json.optString(channel);
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            if (e instanceof ScanException) {
                throw (ScanException) e;
            }
            throw new ScanException(getErrorMessage(e, null));
        }
    }

    /**
     * Logs in with an SMS code and a phone number, together with the device id, the package name
     * and the current account id, and returns the reply's obj as JSON text.
     */
    public final String loginBySms(String code, String phoneNumber) throws ScanException {
        JSONObject paramJson = new JSONObject();
        try {
            paramJson.put("code", code);
            paramJson.put("phoneNumber", phoneNumber);
            paramJson.put("registerUuid", DeviceUtils.getDeviceId());
            paramJson.put("packageId", MyApplication.getInstance().getPackageName());

            // The list given to loadAccount is discarded, so only a null account fails here. After
            // a timeout the cached account is still used when there is one.
            UserInfo acc = getInstance().loadAccount(new ArrayList<String>(), false);
            if (acc == null) {
                throw new ScanException("load account fail");
            }
            paramJson.put("id", acc.userId);

            String tempUrl = "https://app-server.example/api/users/loginBySMS";
            String postData = paramJson.toString();
            String result = postJson(tempUrl, postData, null, "utf-8");
            Logger.logError(Logger.syncTag, result);

            JSONObject json = checkResponse(result);
            // A reply that passes checkResponse but lacks an obj object fails with "no obj".
            JSONObject obj = json.optJSONObject("obj");
            if (obj == null) {
                throw new ScanException("no obj");
            }
            return obj.toString();
        } catch (Exception e) {
            e.printStackTrace();
            if (e instanceof ScanException) {
                throw (ScanException) e;
            }
            throw new ScanException(getErrorMessage(e, null));
        }
    }

    /**
     * Returns the current user, preferring the .ACC cache file. With KEY_BOL_ACC_LOADED set and a
     * readable cache, the cached UserInfo is returned at once. Otherwise a background thread logs
     * in or registers while the caller waits at most 1 s. On success the fresh account is
     * returned; on failure or timeout the cache if it parsed, else null. Failures are appended to
     * lList, and any entry already there also counts as failure, so callers pass an empty list and
     * test its size.
     */
    public final UserInfo loadAccount(List<String> lList, boolean localOnly) {
        boolean isLoaded = AppPrefs.getInstance().getBoolean("KEY_BOL_ACC_LOADED");
        final CountDownLatch latch;
        UserInfo preMem = null;
        final UserInfo fresh;
        boolean hasCache = false;

        // preMem is created before parsing, so it is non-null whenever the file has text, even if
        // parsing it threw.
        String result = FileUtil.readTextFile(".ACC");
        if (!TextUtils.isEmpty(result)) {
            try {
                preMem = new UserInfo(!localOnly);
                preMem.parseLoginResponse(result);
                if (isLoaded) {
                    return preMem;
                }
                hasCache = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // localOnly returns preMem without a request: null when the file is empty, otherwise the
        // UserInfo built from it, parsed or not.
        if (localOnly) {
            return preMem;
        }

        // fresh is created on the calling thread and filled by the login thread. It is returned
        // only when the list is still empty after the wait.
        fresh = new UserInfo(true);
        latch = new CountDownLatch(1);
        if (!isLoaded || !hasCache) {
            new Thread() {
                @Override
                public void run() {
                    String result = "";

                    try {
                        // The stored user id decides the endpoint. Without one the device is
                        // registered through createAndUpd; with one, loginUser is called with that
                        // id.
                        final String ud = AppPrefs.getInstance().getString("KEY_STR_USERID");
                        JSONObject paramJson = new JSONObject();
                        paramJson.put("packageId", MyApplication.getInstance().getPackageName());
                        paramJson.put("clientVersion", fresh.version);
                        if (fresh.countryCode != -1) {
                            paramJson.put("countryCode", fresh.countryCode);
                        }

                        paramJson.put("deviceModel", fresh.model);
                        paramJson.put("deviceToken", fresh.locale);
                        paramJson.put("language", fresh.uuid);
                        paramJson.put("lastDeviceId", fresh.deviceId);
                        paramJson.put("loginChannel", fresh.osType);
                        paramJson.put("loginSubChannel", fresh.channel);
                        paramJson.put("osVersion", fresh.osVersion);
                        paramJson.put("regChannel", fresh.platform);
                        paramJson.put("regSubChannel", fresh.regSubChannel);
                        paramJson.put("registerUuid", fresh.registerUuid);

                        String tempUrl;
                        if (TextUtils.isEmpty(ud)) {
                            tempUrl = "https://app-server.example/api/users/createAndUpd";
                            String postData = paramJson.toString();
                            result = postJson(tempUrl, postData, null, "utf-8");
                        } else {
                            paramJson.put("id", ud);
                            tempUrl = "https://app-server.example/api/users/loginUser";
                            String postData = paramJson.toString();
                            result = postJson(tempUrl, postData, null, "utf-8");
                        }

                        // If parseLoginResponse throws, the outer catch adds its message to lList
                        // and nothing below is saved.
                        fresh.parseLoginResponse(result);
                        // The id, the cache file and the loaded flag are all saved before
                        // countDown, so a caller released by the latch also finds them stored.
                        AppPrefs.getInstance().putString("KEY_STR_USERID", fresh.userId);

                        FileUtil.writeTextFile(result, ".ACC");
                        AppPrefs.getInstance().putBoolean("KEY_BOL_ACC_LOADED", true);
                        latch.countDown();

                        // The default-tab step runs after countDown, so it never delays the
                        // caller, and its errors are swallowed here without reaching lList.
                        try {
                            // 判断是否设置了默认入口功能
                            if (AppPrefs.getInstance().getInt("KEY_INT_TAB_INDEX") == -1) {
                                // Runs only while no tab has been chosen yet (KEY_INT_TAB_INDEX is
                                // -1) and the registration sub-channel is known.
                                String subChannel = fresh.regSubChannel;
                                if (!TextUtils.isEmpty(subChannel)) {
                                    List<String> test = new ArrayList<>();
                                    // This nested loadSysParams runs after latch.countDown(), so
                                    // its own wait of up to 1 s does not hold up the caller.
                                    HashMap<String, String> sysParams = loadSysParams(test, false);
                                    // The nested load returns null when it fails with no cache,
                                    // and the tab then stays unset.
                                    if (sysParams != null) {
                                        String value = sysParams.get("ENTER_DEFAULT_FEATURE");
                                        if (!TextUtils.isEmpty(value)) {
                                            JSONObject valueJson = new JSONObject(value);
                                            Iterator<String> it = valueJson.keys();
                                            boolean bl = false;
                                            // ENTER_DEFAULT_FEATURE maps feature keys to lists of
                                            // codes. The first code contained in subChannel under
                                            // a known key sets the tab and ends both loops.
                                            // Example: {"ocr":["ab"]} with subChannel "xaby" sets
                                            // tab 3. Keys outside the list below keep the search
                                            // going.
                                            while (it.hasNext() && !bl) {
                                                String key = it.next();
                                                JSONArray feature = valueJson.optJSONArray(key);
                                                if (feature != null) {
                                                    for (int j = 0; j < feature.length(); j++) {
                                                        String featureCode = feature.optString(j);
                                                        if (!TextUtils.isEmpty(featureCode) && subChannel.contains(featureCode)) {
                                                            int featureIndex = -1;
                                                            if (key.equals("restore")) {
                                                                featureIndex = 4;
                                                            } else if (key.equals("ocr")) {
                                                                featureIndex = 3;
                                                            } else if (key.equals("idPhoto")) {
                                                                featureIndex = 0;
                                                            } else if (key.equals("single")) {
                                                                featureIndex = 1;
                                                            } else if (key.equals("batch")) {
                                                                featureIndex = 2;
                                                            } else if (key.equals("table")) {
                                                                featureIndex = 5;
                                                            } else if (key.equals("card")) {
                                                                featureIndex = 6;
                                                            } else if (key.equals("receipt")) {
                                                                featureIndex = 7;
                                                            } else if (key.equals("image")) {
                                                                featureIndex = 8;
                                                            } else if (key.equals("motion")) {
                                                                featureIndex = 9;
                                                            }

                                                            if (featureIndex != -1) {
                                                                AppPrefs.getInstance().putInt("KEY_INT_TAB_INDEX", featureIndex);
                                                                bl = true;
                                                                break;
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        String message = getErrorMessage(e, "");
                        lList.add(message);
                    }
                    // On the success path this second countDown has no effect; after an exception
                    // that came before the first one, it releases the caller.
                    latch.countDown();
                }
            }.start();
        }

        // The same wait rule as loadSysParams: an interrupted or expired wait adds "time out".
        long count = 1;
        try {
            // 最多等1秒
            latch.await(1000, TimeUnit.MILLISECONDS);
            count = latch.getCount();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (count > 0) {
            lList.add("time out");
        }

        if (lList.size() > 0) {
            // On failure the cached account is preferred, even though it is the one that was about
            // to be refreshed.
            if (hasCache) {
                return preMem;
            }
            return null;
        }

        // Reached only when the login thread finished in time without error.
        return fresh;
    }

    /**
     * Accepts a reply only when code is "0", falling back to resultCode when code is empty, and
     * returns the parsed object. Otherwise it throws with the first non-empty of reason, msg or
     * "code:<value>"; for example code 7 with no text gives "code:7". Empty input and parse errors
     * are thrown as ScanException too.
     */
    public static JSONObject checkResponse(String result) throws ScanException {
        try {
            if (TextUtils.isEmpty(result))
                throw new ScanException("empty result");
            JSONObject json = new JSONObject(result);
            // code is read first and resultCode only when code is empty, so a reply with
            // resultCode "0" and no code passes.
            String code = StringUtils.getJsonString(json, "code");
            if (TextUtils.isEmpty(code)) {
                code = StringUtils.getJsonString(json, "resultCode");
            }
            if (!code.equals("0")) {
                String reason = StringUtils.getJsonString(json, "reason");
                if (TextUtils.isEmpty(reason)) {
                    reason = StringUtils.getJsonString(json, "msg");
                }
                if (TextUtils.isEmpty(reason)) {
                    reason = "code:" + code;
                }
                if (TextUtils.isEmpty(reason))
                    reason = result;
                throw new ScanException(reason);
            }
            return json;
        } catch (Exception e) {
            e.printStackTrace();
            // A ScanException thrown above passes through getErrorMessage unchanged, so its
            // message survives the rewrap.
            throw new ScanException(getErrorMessage(e, null));
        }
    }

    // 0: no network, 1: 2G, 2: wifi/ethernet, 3: 3G or newer, 5: other
    public static int getNetworkType() {
        ConnectivityManager cm = (ConnectivityManager) MyApplication.getInstance().getSystemService(
                Context.CONNECTIVITY_SERVICE);
        // No active network, or one that is not connected, gives 0.
        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni != null) {
            int type = ni.getType();
            if (ni.isConnected()) {
                if (type == ConnectivityManager.TYPE_WIFI
                        || type == ConnectivityManager.TYPE_ETHERNET) {
                    return 2;
                } else if (type == ConnectivityManager.TYPE_MOBILE) {
                    int subtype = ni.getSubtype();
                    // Mobile subtype 3 or higher gives 3, and 0 to 2 give 1; for example subtype
                    // 13 gives 3. Any other connected case, including a negative mobile subtype,
                    // gives 5.
                    if (subtype >= 3) {
                        return 3;
                    } else if (subtype == 2 || subtype == 1 || subtype == 0) {
                        return 1;
                    }
                } else if (type <= 5 && type >= 3) {
                    // 其它网络
                    ni.getSubtype();
                }
                return 5;
            }
        }
        return 0;
    }

    /**
     * Posts with the default 30 s timeout.
     */
    public final String postJson(String URL, String json, HashMap<String, String> headers,
                                 String encoding) {
        return postJsonWithTimeout(URL, json, headers, encoding, 30 * 1000);
    }

    /**
     * Sends json with POST and returns the reply text. No network, a status other than 200 or 201,
     * or any exception gives the buildErrorJson object instead. Unlike sendRequest and httpGet,
     * this method does no host lookup first. timeout is in milliseconds and applies to connecting
     * and to reading separately.
     */
    public final String postJsonWithTimeout(String URL, String json, HashMap<String, String> headers,
                                            String encoding, int timeout) {
        // System properties are process-wide, so these settings outlive this call.
        System.setProperty("http.keepAlive", "false");
        System.setProperty("sun.net.http.allowRestrictedHeaders", "true");

        String result = "";
        // With no network the method returns before opening a connection, using the app's
        // no-network string as the reason.
        int netType = getNetworkType();
        if (netType == 0) {
            return buildErrorJson(null, MyApplication.getInstance().getString(R.string.connect_no_net));
        }

        HttpURLConnection urlConnection;
        try {
            URL url = new URL(URL);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(timeout);
            urlConnection.setReadTimeout(timeout);
            urlConnection.setRequestProperty("accept", "*/*");
            urlConnection.setRequestProperty("connection", "Keep-Alive");
            urlConnection.setRequestProperty("user-agent",
                    "Mozilla/4.0 (compatible; MSIE 6.0;Windows NT 5.1; SV1)");
            urlConnection.setRequestProperty("Content-Type", "application/json");
            // Content-Length is computed with getBytes() in the platform default charset, the same
            // one PrintWriter uses for the body. encoding only sets the Charset header and decodes
            // the reply.
            urlConnection.setRequestProperty("Content-Length", TextUtils.isEmpty(json) ? "0"
                    : String.valueOf(json.getBytes().length));
            urlConnection.setRequestProperty("Charset", encoding);
            if (Build.VERSION.SDK_INT > 13 && Build.VERSION.SDK_INT <= 20) {
                urlConnection.setRequestProperty("Connection", "close");
            }
            // Caller headers are applied last, so a key already set above, such as Content-Type,
            // is replaced.
            if (headers != null) {
                for (Map.Entry<String, String> entry : headers.entrySet()) {
                    urlConnection.setRequestProperty(entry.getKey(), entry.getValue());
                }
            }
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            urlConnection.setRequestMethod("POST");

            OutputStream os = urlConnection.getOutputStream();
            PrintWriter writer = new PrintWriter(os);
            if (!TextUtils.isEmpty(json)) {
                writer.print(json);
            }
            writer.flush();
            writer.close();
            os.close();
            // Only 200 and 201 are read as success; any other status becomes an error object with
            // the code in its reason.
            int responseCode = urlConnection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK
                    || responseCode == HttpURLConnection.HTTP_CREATED) {
                InputStream is = urlConnection.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(is, encoding));
                StringBuffer buffer = new StringBuffer("");
                String temp = "";
                try {
                    while ((temp = reader.readLine()) != null) {
                        // Blank lines are dropped and the rest joined with no separator, so a
                        // pretty-printed JSON reply comes back on one line, and line breaks inside
                        // a text reply are lost.
                        if (temp.trim().length() > 0) {
                            buffer.append(temp);
                        }
                    }
                } finally {
                    reader.close();
                }
                result = buffer.toString();
                if (TextUtils.isEmpty(result)) {
                }
            } else {
                // Example: a 500 reply gives resultCode "-1" with reason "responseCode:500".
                result = buildErrorJson(null, "responseCode:" + responseCode);
            }
        } catch (Exception e) {
            // Any exception, including a timeout, becomes the error object, so this method never
            // throws.
            result = buildErrorJson(e, "");
        }

        return result;
    }

    /**
     * Sends json with the given method, such as PUT, under a 30 s timeout. json may be null, in
     * which case an empty body with Content-Length 0 is sent. There is no header parameter, so the
     * body always goes as application/json.
     */
    public final String sendRequest(String URL, String json, String encoding, String method) {
        System.setProperty("http.keepAlive", "false");
        System.setProperty("sun.net.http.allowRestrictedHeaders", "true");

        String result = "";
        int timeout = 30 * 1000;
        String host = StringUtils.extractHost(URL);
        int netType = getNetworkType();

        // Before connecting, a non-empty host that matches the hostname pattern must resolve
        // within isHostReachable's 1 s. Otherwise the unknown-host error object is returned.
        if (netType == 0) {
            return buildErrorJson(null, MyApplication.getInstance().getString(R.string.connect_no_net));
        } else if (!TextUtils.isEmpty(host)
                && StringUtils.matchesRegex("([a-zA-Z0-9]([a-zA-Z0-9\\-]{0,61}[a-zA-Z0-9])?\\.)+[a-zA-Z0-9]{1,6}", host)
                && netType != 0) {
            boolean hostReachable = isHostReachable(host);
            if (!hostReachable) {
                // getErrorMessage maps the UnknownHostException to the app's unknown-host string.
                return buildErrorJson(new UnknownHostException(), "");
            }
        }

        HttpURLConnection urlConnection;
        try {
            URL url = new URL(URL);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(timeout);
            urlConnection.setReadTimeout(timeout);
            urlConnection.setRequestProperty("accept", "*/*");
            urlConnection.setRequestProperty("connection", "Keep-Alive");
            urlConnection.setRequestProperty("user-agent",
                    "Mozilla/4.0 (compatible; MSIE 6.0;Windows NT 5.1; SV1)");
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setRequestProperty("Content-Length", TextUtils.isEmpty(json) ? "0"
                    : String.valueOf(json.getBytes().length));
            urlConnection.setRequestProperty("Charset", encoding);
            if (Build.VERSION.SDK_INT > 13 && Build.VERSION.SDK_INT <= 20) {
                urlConnection.setRequestProperty("Connection", "close");
            }

            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            urlConnection.setRequestMethod(method);

            OutputStream os = urlConnection.getOutputStream();
            PrintWriter writer = new PrintWriter(os);
            if (!TextUtils.isEmpty(json)) {
                writer.print(json);
            }
            writer.flush();
            writer.close();
            os.close();
            int responseCode = urlConnection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK
                    || responseCode == HttpURLConnection.HTTP_CREATED) {
                InputStream is = urlConnection.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(is, encoding));
                StringBuffer buffer = new StringBuffer("");
                String temp = "";
                try {
                    while ((temp = reader.readLine()) != null) {
                        if (temp.trim().length() > 0) {
                            buffer.append(temp);
                        }
                    }
                } finally {
                    reader.close();
                }
                result = buffer.toString();
                if (TextUtils.isEmpty(result)) {
                }
            } else {
                result = buildErrorJson(null, "responseCode:" + responseCode);
            }
        } catch (Exception e) {
            result = buildErrorJson(e, "");
        }

        return result;
    }

    /**
     * GETs URL after the same host check as sendRequest. Only status 200 is read; 201 is not
     * accepted here. Lines are concatenated with no separator, and failures come back as the
     * buildErrorJson object.
     */
    public final String httpGet(String URL, String encoding) {
        String host = StringUtils.extractHost(URL);
        int netType = getNetworkType();
        String result = "";

        if (netType == 0) {
            return buildErrorJson(null, MyApplication.getInstance().getString(R.string.connect_no_net));
        } else if (!TextUtils.isEmpty(host)
                && StringUtils.matchesRegex("([a-zA-Z0-9]([a-zA-Z0-9\\-]{0,61}[a-zA-Z0-9])?\\.)+[a-zA-Z0-9]{1,6}", host)
                && netType != 0) {
            boolean hostReachable = isHostReachable(host);
            if (!hostReachable) {
                return buildErrorJson(new UnknownHostException(), "");
            }
        }

        HttpURLConnection urlConnection;
        BufferedReader reader = null;
        try {
            URL url = new URL(URL);
            urlConnection = (HttpURLConnection) url.openConnection();
            // 20 s for connecting and 20 s for each read, shorter than the 30 s the other helpers
            // use.
            urlConnection.setConnectTimeout(20000);
            urlConnection.setReadTimeout(20000);
            urlConnection.setRequestProperty("accept", "*/*");
            urlConnection.setRequestProperty("connection", "Keep-Alive");
            urlConnection.setRequestProperty("user-agent",
                    "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1;SV1)");
            urlConnection.setRequestProperty("Charset", encoding);
            int responseCode = urlConnection.getResponseCode();

            if (responseCode != HttpURLConnection.HTTP_OK) {
                result = buildErrorJson(null, "responseCode:" + responseCode);
            } else {
                InputStream is = urlConnection.getInputStream();
                reader = new BufferedReader(new InputStreamReader(is, encoding));
                String temp = "";
                // Unlike the POST helpers, lines holding only whitespace are kept.
                while ((temp = reader.readLine()) != null) {
                    result += temp;
                }
            }
        } catch (Exception e) {
            result = buildErrorJson(e, "");
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * Resolves host on a separate thread and waits at most 1 s. A lookup that is still running or
     * that failed counts as unreachable.
     */
    private boolean isHostReachable(String host) {
        try {
            HostLookupTask lookupTask = new HostLookupTask(host);
            Thread thread = new Thread(lookupTask);
            thread.start();
            // The lookup thread is not stopped after the wait. A slow lookup finishes in the
            // background, and its result is never read.
            thread.join(1000);
            return lookupTask.getAddress() != null;
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Holds the outcome of one DNS lookup. address stays null when the name does not resolve.
     */
    final class HostLookupTask implements Runnable {
        private InetAddress address;
        private String host;

        public HostLookupTask(String host) {
            this.host = host;
        }

        @Override
        public void run() {
            try {
                // UnknownHostException is swallowed, so an unknown name simply leaves address
                // null.
                this.address = InetAddress.getByName(host);
            } catch (UnknownHostException e) {
            }
        }

        public synchronized InetAddress getAddress() {
            return this.address;
        }
    }

    /**
     * Encodes a local failure in the same shape the server uses for errors: resultCode "-1" plus
     * reason. The HTTP helpers return this instead of throwing. That is why callers test
     * resultCode "-1" before service-specific fields, and why checkResponse turns it into a
     * ScanException. If building the JSON fails, an empty string is returned.
     */
    private static String buildErrorJson(Exception e, String defaultError) {
        // Example: buildErrorJson(null, "responseCode:404") gives
        // {"reason":"responseCode:404","resultCode":"-1"}.
        String reason = getErrorMessage(e, defaultError);
        String result = "";
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("reason", reason);
            jsonObject.put("resultCode", "-1");
            result = jsonObject.toString();
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        return result;
    }

    /**
     * Turns an exception into display text. Timeouts and unknown hosts map to string resources.
     * Other exceptions become ClassName(text) after StringUtils.stripUrls; for example an
     * IOException with message x gives "IOException((Caller.method:12): x)" when the stack is deep
     * enough. Without an exception the default comes back, with null mapped to "".
     */
    public static String getErrorMessage(Exception e, String defaultError) {
        String reason = defaultError;
        if (e != null) {
            // ScanException messages pass through unchanged. That keeps the original text as
            // a failure is rethrown through several catch blocks.
            if (e instanceof ScanException) {
                String msg = e.getMessage();
                reason = msg;
            } else if (e instanceof SocketTimeoutException) {
                // Both network cases ignore the exception message and use the localized string.
                reason = MyApplication.getInstance().getString(R.string.if_connect_time_out);
            } else if (e instanceof UnknownHostException) {
                reason = MyApplication.getInstance().getString(R.string.if_unknown_host);
            } else {
                String msg = e.getMessage();
                // The location comes from the current thread's stack at index 4, a frame above
                // this method, not from the exception's own trace. With a shallower stack only the
                // message is used.
                StackTraceElement elements[] = Thread.currentThread().getStackTrace();
                if (elements.length >= 5) {
                    msg = "(" + elements[4].getClassName()
                            .substring(elements[4].getClassName().lastIndexOf(".") + 1) + "." + elements[4].getMethodName() + ":"
                            + elements[4].getLineNumber() + "): " + e.getMessage();
                }
                // A null message becomes empty, so a NullPointerException without text on a
                // shallow stack gives "NullPointerException()".
                msg = TextUtils.isEmpty(msg) ? "" : msg;
                msg = StringUtils.stripUrls(msg);
                reason = e.getClass().getSimpleName() + "(" + msg + ")";
                if (TextUtils.isEmpty(reason)) {
                    reason = "网络异常";
                }
            }
        } else {
            // getErrorMessage(null, null) gives "" rather than null.
            if (TextUtils.isEmpty(defaultError)) {
                reason = "";
            }
        }
        return reason;
    }

    /**
     * Numbers the paid features. Each constant carries its id in featureId, from 1 to 22, with
     * OTHER at 99.
     */
    public enum PaidFeature {
        /**
         * 欢迎提示
         */
        WELCOME_PROMPT(1),
        /**
         * 自助充值
         */
        SELF_RECHARGE(2),
        /**
         * 去除水印
         */
        REMOVE_WATERMARK(3),
        /**
         * 图文识别
         */
        OCR(4),
        SIGNATURE(5),
        PUZZLE(6),
        SUPER_QUALITY(7),
        AUTO_RENEW(8),
        SHARE_PDF(9),
        EXCEED_STORAGE(10),
        RECOVER_FILE(11),
        IDPHOTO(12),
        SINGLESHOT(13),
        TABLE(14),
        OLD_PHOTO(15),
        ME(16),
        IMAGERECOGNITION(17),
        CARDRECOGNITION(18),
        BILLRECOGNITION(19),
        PHOTO_MOTION(20),
        PHOTO_REMOVE_WATERMARK(21),
        SAVE_PHOTO(22),
        OTHER(99);

        private Integer featureId;

        /**
         * The id is fixed per constant and does not depend on declaration order, so constants can
         * be reordered without changing their ids.
         */
        PaidFeature(Integer featureId) {
            this.featureId = featureId;
        }
    }
}
