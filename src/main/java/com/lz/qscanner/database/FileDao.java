/*
 * Stores and reads scanned documents in the "file" table of the SQLite database "scanner.db", and
 * looks up area codes in a "countrycode" table. Rows form a folder tree through parent_id and
 * directory, and most reads skip rows with deleted=1. Every ScanProcess read from a row is built
 * by fromCursor, which also loads text from side files whose paths sit in columns. Callers must
 * call open() first, because the query and update methods use the database field that open() sets;
 * insertFiles opens and closes on its own. Edit methods reset pushed to 0 and file_url to empty,
 * and updateServerInfo sets them again, which moves rows in and out of listUnsynced.
 */
package com.lz.qscanner.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;
import android.util.SparseArray;

import com.obvetro.util.AppPrefs;
import com.obvetro.util.DateUtil;
import com.obvetro.util.DeviceUtils;
import com.obvetro.util.FileUtil;
import com.obvetro.util.ImageUtils;
import com.obvetro.util.Logger;
import com.lz.qscanner.model.AdjustItem;
import com.lz.qscanner.model.FilterItem;
import com.lz.qscanner.model.ScanProcess;
import com.lz.qscanner.model.SignInfo;
import com.lz.qscanner.service.HandleService;
import com.lz.qscanner.ui.MyApplication;

import java.io.File;
import java.lang.reflect.Array;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance owns one DatabaseHelper, so open and close on the same instance act on the same
 * connection; nothing in the class is synchronized.
 */
public final class FileDao {
    /**
     * Null until the first open(). close() does not reset it, so after close() it still points at
     * the helper's closed database. It is public, so code outside this class can run statements on
     * the same connection.
     */
    public SQLiteDatabase database;
    private final Context context;
    private DatabaseHelper helper;
    /**
     * Guards open() and close() so repeated calls do nothing; a second open() keeps the existing
     * database object.
     */
    private boolean opened = false;

    public FileDao(Context context) {
        this.context = context;
        this.helper = new DatabaseHelper(this.context);
    }

    /**
     * Returns this, which allows chaining such as new FileDao(ctx).open().listFiles(0, true). The
     * first getWritableDatabase call may run DatabaseHelper.onCreate or onUpgrade before
     * returning.
     */
    public final FileDao open() throws SQLException {
        if (!this.opened) {
            this.database = this.helper.getWritableDatabase();
            this.opened = true;
        }
        return this;
    }

    /**
     * Closing the helper closes the database it handed out; call open() again before further
     * queries.
     */
    public final void close() {
        if (this.opened) {
            this.helper.close();
            this.opened = false;
        }
    }

    /**
     * Tries an exact match on country first and falls back to a substring match only when that
     * finds nothing. Returns -1 when both passes find no row or throw.
     */
    public final int getAreaCode(String country) {
        int areaCode = -1;
        try {
            Cursor cursor = this.database.query("countrycode", new String[]{"country", "timezone", "areacode"}, "country=?", new String[]{country}, null, null, null);
            if (cursor != null) {
                // Column index 2 is areacode because of the projection order: country, timezone,
                // areacode.
                areaCode = cursor.moveToFirst() ? cursor.getInt(2) : -1;
                cursor.close();
            }
        } catch (Exception e) {
            Logger.logErrorWithThrowable(Logger.scannerTag, "", e);
        }
        if (areaCode == -1) {
            // Fall back to a fuzzy match in either direction
            try {
                // Matches when the stored country contains the argument, or when the argument
                // contains the stored country. "Korea" finds a stored "South Korea" through the
                // first clause, and "South Korea" finds a stored "Korea" through the second. With
                // no ORDER BY, the first of several matches is whichever row SQLite returns first.
                Cursor fuzzyQuery = this.database.query("countrycode", new String[]{"country", "timezone", "areacode"}, "country like ? OR ? like '%'||country||'%'", new String[]{"%" + country + "%", country}, null, null, null);
                if (fuzzyQuery != null) {
                    if (fuzzyQuery.moveToFirst()) {
                        areaCode = fuzzyQuery.getInt(2);
                    }
                    fuzzyQuery.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Logger.logErrorWithThrowable(Logger.scannerTag, "", e);
            }
        }
        return areaCode;
    }

    /**
     * Lists the live children of one folder. Folders sort first (directory desc puts 1 before 0),
     * then rows not yet pushed (pushed 0 before 1), then the order picked in preferences. With
     * withDirectories false, folders are left out. Returns null if the query throws.
     */
    public final List<ScanProcess> listFiles(int parentId, boolean withDirectories) {
        String orderBy;
        try {
            String prefix = "directory desc,pushed asc,";
            // The stored preference is compared with each SortOrder constant minus one, so it is
            // offset by one from those constants. A value matching none of the three cases falls
            // through to newest createTime first.
            int order = AppPrefs.getInstance().getInt("KEY_INT_ORDER");
            if (order == AppPrefs.SortOrder.SORT_COUNT - 1) {
                orderBy = prefix + "updateTime asc";
            } else if (order == AppPrefs.SortOrder.SORT_SIZE - 1) {
                orderBy = prefix + "updateTime desc";
            } else if (order == AppPrefs.SortOrder.SORT_DATE - 1) {
                orderBy = prefix + "createTime asc";
            } else {
                orderBy = prefix + "createTime desc";
            }
            Cursor cursor = this.database.query("file", null, "parent_id=? and deleted=0" + (withDirectories ? "" : " and directory=0"), new String[]{String.valueOf(parentId)}, null, null, orderBy);
            if (cursor != null) {
                ArrayList arrayList = new ArrayList();
                while (cursor.moveToNext()) {
                    arrayList.add(fromCursor(cursor));
                }
                cursor.close();
                return arrayList;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logErrorWithThrowable(Logger.scannerTag, "", e);
        }
        return null;
    }

    /**
     * Returns live non-folder rows across all folders whose handleOver is still 0, in
     * displayOrder. insertFile leaves handleOver at its default 0 while insertFiles binds 1, so
     * rows from insertFile show up here and rows from insertFiles do not until updateHandleOver
     * changes them.
     */
    public final List<ScanProcess> listUnhandledFiles() {
        try {
            Cursor cursor = this.database.query("file", null, "handleOver=0 and deleted=0 and directory=0", null, null, null, "displayOrder asc");
            if (cursor != null) {
                ArrayList arrayList = new ArrayList();
                while (cursor.moveToNext()) {
                    arrayList.add(fromCursor(cursor));
                }
                cursor.close();
                return arrayList;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logErrorWithThrowable(Logger.scannerTag, "", e);
        }
        return null;
    }

    /**
     * Returns direct children only, folders included, in displayOrder, the column that insertFiles
     * and insertFile set alongside createTime.
     */
    public final List<ScanProcess> listChildren(int parentId) {
        try {
            Cursor cursor = this.database.query("file", null, "parent_id=? and deleted=0", new String[]{String.valueOf(parentId)}, null, null, "displayOrder asc");
            if (cursor != null) {
                ArrayList arrayList = new ArrayList();
                while (cursor.moveToNext()) {
                    arrayList.add(fromCursor(cursor));
                }
                cursor.close();
                return arrayList;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logErrorWithThrowable(Logger.scannerTag, "", e);
        }
        return null;
    }

    /**
     * Flattens a folder depth-first: each subfolder row is replaced by the files beneath it, so
     * the result holds no directory rows. Example: folder 5 holds page p1 and folder 9, and folder
     * 9 holds p2; if folder 9 was created before p1, the result is [p2, p1]. Exceptions are
     * printed but not logged, and yield null.
     */
    public final List<ScanProcess> listFilesRecursive(int parentId) {
        try {
            Cursor cursor = this.database.query("file", null, "parent_id=? and deleted=0", new String[]{String.valueOf(parentId)}, null, null, "createTime asc");
            if (cursor != null) {
                ArrayList arrayList = new ArrayList();
                while (cursor.moveToNext()) {
                    ScanProcess item = fromCursor(cursor);
                    if (item.directory == 1) {
                        arrayList.addAll(listFilesRecursive(item.processId));
                    } else {
                        arrayList.add(item);
                    }
                }
                cursor.close();
                return arrayList;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The query admits every folder regardless of name so the search can recurse into all
     * subfolders; a folder itself is added only when its name contains the keyword. That check
     * uses Java's case-sensitive contains, while SQLite's LIKE ignores ASCII case for file names.
     * So "Scan" matches a file named "scan1" but not a folder named "scan1". A % or _ in the
     * keyword acts as a LIKE wildcard.
     */
    public final List<ScanProcess> searchFiles(int parentId, String keyword) {
        try {
            Cursor cursor = this.database.query("file", null, "parent_id=? and (name like ? or directory=1) and deleted=0", new String[]{String.valueOf(parentId), "%" + keyword + "%"}, null, null, "createTime asc");
            if (cursor != null) {
                ArrayList arrayList = new ArrayList();
                while (cursor.moveToNext()) {
                    ScanProcess item = fromCursor(cursor);
                    if (item.directory == 1) {
                        if (item.name.contains(keyword)) {
                            arrayList.add(item);
                        }
                        arrayList.addAll(searchFiles(item.processId, keyword));
                    } else {
                        arrayList.add(item);
                    }
                }
                cursor.close();
                return arrayList;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Resolves a selection of ids, expanding folders into their files, and returns the results in
     * the order of the ids argument rather than the query order. The selection gets one
     * placeholder per id: ids [7, 3] give "(id=? or id=?) and deleted=0" with args ["7", "3"]. Ids
     * that are missing or deleted are skipped, and an id repeated in the input is repeated in the
     * output. Returns null for null or empty input, or when anything throws.
     */
    public final List<ScanProcess> expandFilesByIds(ArrayList<Integer> ids) {
        if (ids != null && ids.size() > 0) {
            try {
                String[] selectionArgs = new String[ids.size()];
                String selection = "";
                for (int i = 0; i < ids.size(); i++) {
                    int intValue = ids.get(i).intValue();
                    StringBuilder sb = new StringBuilder();
                    sb.append(selection);
                    sb.append(i == 0 ? "" : " or ");
                    sb.append("id=?");
                    selection = sb.toString();
                    selectionArgs[i] = String.valueOf(intValue);
                }
                Cursor cursor = this.database.query("file", null, "(" + selection + ") and deleted=0", selectionArgs, null, null, "createTime asc");
                if (cursor != null) {
                    ArrayList result = new ArrayList();
                    // Maps each found id to either its ScanProcess or, for a folder, the List from
                    // listFilesRecursive; the instanceof checks below tell the two apart.
                    SparseArray sparseArray = new SparseArray();
                    while (cursor.moveToNext()) {
                        ScanProcess item = fromCursor(cursor);
                        if (item.directory == 1) {
                            sparseArray.put(item.processId, listFilesRecursive(item.processId));
                        } else {
                            sparseArray.put(item.processId, item);
                        }
                    }
                    cursor.close();
                    for (int i = 0; i < ids.size(); i++) {
                        Object obj = sparseArray.get(ids.get(i).intValue());
                        if (obj instanceof ScanProcess) {
                            result.add((ScanProcess) obj);
                        } else if (obj instanceof List) {
                            result.addAll((List) obj);
                        }
                    }
                    return result;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Uses the same id selection as expandFilesByIds but returns the matching rows themselves,
     * folders unexpanded, in createTime order rather than argument order.
     */
    public final List<ScanProcess> getFilesByIds(ArrayList<Integer> ids) {
        if (ids != null && ids.size() > 0) {
            try {
                String[] selectionArgs = new String[ids.size()];
                String selection = "";
                for (int i = 0; i < ids.size(); i++) {
                    int intValue = ids.get(i).intValue();
                    StringBuilder sb = new StringBuilder();
                    sb.append(selection);
                    sb.append(i == 0 ? "" : " or ");
                    sb.append("id=?");
                    selection = sb.toString();
                    selectionArgs[i] = String.valueOf(intValue);
                }
                Cursor cursor = this.database.query("file", null, "(" + selection + ") and deleted=0", selectionArgs, null, null, "createTime asc");
                if (cursor != null) {
                    ArrayList result = new ArrayList();
                    while (cursor.moveToNext()) {
                        result.add(fromCursor(cursor));
                    }
                    cursor.close();
                    return result;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Counts direct live children, folders included, by fetching the rows and reading the cursor
     * count. Returns 0 both for an empty folder and when the query throws.
     */
    public final int countChildren(int parentId) {
        try {
            Cursor cursor = this.database.query("file", null, "parent_id=? and deleted=0", new String[]{String.valueOf(parentId)}, null, null, "createTime asc");
            if (cursor != null) {
                int count = cursor.getCount();
                cursor.close();
                return count;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Unlike getActiveFileByServerId, this also finds rows with deleted=1. When several rows share
     * a server id, the one with the earliest createTime is returned.
     */
    public final ScanProcess getFileByServerId(long serverId) {
        try {
            Cursor cursor = this.database.query("file", null, "serverId =?", new String[]{String.valueOf(serverId)}, null, null, "createTime asc");
            if (cursor != null) {
                ScanProcess item = cursor.moveToFirst() ? fromCursor(cursor) : null;
                cursor.close();
                return item;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same lookup restricted to live rows, so a server id whose only row is marked deleted yields
     * null.
     */
    public final ScanProcess getActiveFileByServerId(long serverId) {
        try {
            Cursor cursor = this.database.query("file", null, "serverId =? and deleted=0", new String[]{String.valueOf(serverId)}, null, null, "createTime asc");
            if (cursor != null) {
                ScanProcess item = cursor.moveToFirst() ? fromCursor(cursor) : null;
                cursor.close();
                return item;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * -1 is the serverId column default, so this returns live rows, folders included, that have
     * not been given a server id yet.
     */
    public final List<ScanProcess> listPendingUpload() {
        try {
            Cursor cursor = this.database.query("file", null, "serverId=-1 and deleted=0", null, null, null, "createTime asc");
            if (cursor != null) {
                ArrayList arrayList = new ArrayList();
                while (cursor.moveToNext()) {
                    arrayList.add(fromCursor(cursor));
                }
                cursor.close();
                return arrayList;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Selects rows that have a server id but an empty file_url, which is the state updateHandled,
     * updateEdit, updatePoints and updateSignInfo leave behind. updateServerInfo stores a url and
     * takes the row out of this list. A NULL file_url, as insertFile leaves it, does not equal ''
     * and is not matched.
     */
    public final List<ScanProcess> listUnsynced() {
        try {
            Cursor cursor = this.database.query("file", null, "file_url='' and directory=0 and serverId!=-1 and deleted=0", null, null, null, "createTime asc");
            if (cursor != null) {
                ArrayList arrayList = new ArrayList();
                while (cursor.moveToNext()) {
                    arrayList.add(fromCursor(cursor));
                }
                cursor.close();
                return arrayList;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Builds a ScanProcess from the cursor's current row by column name, so the query must return
     * all columns; the callers pass a null projection. The row stores paths to side files, and
     * each side-file read has its own try, so one missing or unreadable file leaves only its own
     * fields unset. A null path fails there too, because new File(null) throws
     * NullPointerException.
     */
    private static ScanProcess fromCursor(Cursor cursor) {
        String defaultProcess = "";
        int parentId = cursor.getInt(cursor.getColumnIndex("parent_id"));
        ScanProcess scanProcess = new ScanProcess(parentId);
        scanProcess.rotate = cursor.getFloat(cursor.getColumnIndex("rotate"));
        // Expects exactly four comma-separated numbers. They are parsed as float and widened to
        // double; any other count leaves position unset.
        String position = cursor.getString(cursor.getColumnIndex("position"));
        if (!TextUtils.isEmpty(position)) {
            String[] parts = position.split(",");
            if (parts.length == 4) {
                scanProcess.position = new double[]{Float.parseFloat(parts[0]), Float.parseFloat(parts[1]), Float.parseFloat(parts[2]), Float.parseFloat(parts[3])};
            }
        }
        // -1 is the column default, so rows never given a filter keep filter as null.
        int filterType = cursor.getInt(cursor.getColumnIndex("filter"));
        if (filterType != -1) {
            scanProcess.filter = new FilterItem(filterType);
        }
        scanProcess.adjusts = AdjustItem.fromJsonArray(cursor.getString(cursor.getColumnIndex("adjusts")));
        scanProcess.originPath = cursor.getString(cursor.getColumnIndex("originPath"));
        // Expects a JSON array of exactly four objects with x and y; for example,
        // [{"x":10,"y":20},...] sets points[0] to {10, 20}. An entry missing x or y, or with a
        // coordinate of exactly -1, leaves that pair at 0.0. An array length other than four
        // leaves points unset.
        String pointsJson = cursor.getString(cursor.getColumnIndex("points"));
        try {
            if (!TextUtils.isEmpty(pointsJson)) {
                JSONArray pointArray = new JSONArray(pointsJson);
                if (pointArray.length() == 4) {
                    // Same as new double[4][2].
                    scanProcess.points = (double[][]) Array.newInstance(double.class, new int[]{4, 2});
                    for (int i = 0; i < pointArray.length(); i++) {
                        JSONObject point = pointArray.optJSONObject(i);
                        double x = point.optDouble("x", -1.0d);
                        double y = point.optDouble("y", -1.0d);
                        if (!(x == -1.0d || y == -1.0d)) {
                            scanProcess.points[i][0] = x;
                            scanProcess.points[i][1] = y;
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        scanProcess.processId = cursor.getInt(cursor.getColumnIndex("id"));
        // The displayOrder column is read into lastModified, the field that insertFiles writes to
        // displayOrder.
        scanProcess.lastModified = cursor.getLong(cursor.getColumnIndex("displayOrder"));
        scanProcess.createTime = cursor.getLong(cursor.getColumnIndex("createTime"));
        scanProcess.updateTime = cursor.getLong(cursor.getColumnIndex("updateTime"));
        scanProcess.serverId = Long.valueOf(cursor.getLong(cursor.getColumnIndex("serverId")));
        scanProcess.serverLastUpdateTime = cursor.getLong(cursor.getColumnIndex("serverLastUpdateTime"));
        scanProcess.pushed = cursor.getInt(cursor.getColumnIndex("pushed"));
        scanProcess.directory = cursor.getInt(cursor.getColumnIndex("directory"));
        scanProcess.fileUrl = cursor.getString(cursor.getColumnIndex("file_url"));
        scanProcess.fileSize = cursor.getInt(cursor.getColumnIndex("file_size"));
        scanProcess.name = cursor.getString(cursor.getColumnIndex("name"));
        // Six columns follow one pattern: the column holds a file path, the file holds a
        // serialized string, the string goes into one field and the path into a second.
        // ocr_content goes to setOcrJson and fileName, cardPath to note and groupName, excelPath
        // to extension and tag, receiptPath to previewPath and thumbPath, regObjectPath to
        // language and imageType, and translatePath to uuid and token. The path field is set only
        // after the read succeeds, so after a failed read the matching save*Content method sees an
        // empty path and writes a new file.
        String ocrPath = cursor.getString(cursor.getColumnIndex("ocr_content"));
        try {
            scanProcess.setOcrJson((String) FileUtil.readObjectFile(new File(ocrPath)));
            scanProcess.fileName = ocrPath;
        } catch (Exception e) {
            e.printStackTrace();
        }
        String cardPath = cursor.getString(cursor.getColumnIndex("cardPath"));
        try {
            scanProcess.note = (String) FileUtil.readObjectFile(new File(cardPath));
            scanProcess.groupName = cardPath;
        } catch (Exception e) {
            e.printStackTrace();
        }
        String excelPath = cursor.getString(cursor.getColumnIndex("excelPath"));
        try {
            scanProcess.extension = (String) FileUtil.readObjectFile(new File(excelPath));
            scanProcess.tag = excelPath;
        } catch (Exception e) {
            e.printStackTrace();
        }
        String receiptPath = cursor.getString(cursor.getColumnIndex("receiptPath"));
        try {
            scanProcess.previewPath = (String) FileUtil.readObjectFile(new File(receiptPath));
            scanProcess.thumbPath = receiptPath;
        } catch (Exception e) {
            e.printStackTrace();
        }
        String regObjectPath = cursor.getString(cursor.getColumnIndex("regObjectPath"));
        try {
            scanProcess.language = (String) FileUtil.readObjectFile(new File(regObjectPath));
            scanProcess.imageType = regObjectPath;
        } catch (Exception e) {
            e.printStackTrace();
        }
        String translatePath = cursor.getString(cursor.getColumnIndex("translatePath"));
        try {
            scanProcess.uuid = (String) FileUtil.readObjectFile(new File(translatePath));
            scanProcess.token = translatePath;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // parentId is re-read here as a String, overwriting any value the constructor set from the
        // int passed to it.
        scanProcess.parentId = String.valueOf(cursor.getInt(cursor.getColumnIndex("parent_id")));
        scanProcess.lastFileUrl = cursor.getString(cursor.getColumnIndex("lastFileUrl"));
        // The sign file holds a JSON array of objects with pos (four comma-separated numbers),
        // rotate and path. An entry is kept only when ImageUtils.getImageSizeString returns a
        // non-empty string for its path. signs and signFile are set only when at least one entry
        // is kept. A pos part that is not a number throws out of the loop, and the catch then
        // drops all signs for the row.
        try {
            String signInfoPath = cursor.getString(cursor.getColumnIndex("signInfoPath"));
            if (!TextUtils.isEmpty(signInfoPath)) {
                String signJson = (String) FileUtil.readObjectFile(new File(signInfoPath));
                JSONArray signArray = new JSONArray(signJson);
                ArrayList arrayList = new ArrayList();
                for (int i = 0; i < signArray.length(); i++) {
                    JSONObject signObject = signArray.optJSONObject(i);
                    String[] pos = signObject.optString("pos").split(",");
                    if (pos != null && pos.length == 4) {
                        double[] bounds = {Double.valueOf(pos[0]), Double.valueOf(pos[1]), Double.valueOf(pos[2]), Double.valueOf(pos[3])};
                        SignInfo signInfo = new SignInfo();
                        signInfo.position = bounds;
                        signInfo.rotate = (float) signObject.optDouble("rotate", 0.0d);
                        String path = signObject.optString("path");
                        if (!TextUtils.isEmpty(ImageUtils.getImageSizeString(path))) {
                            signInfo.path = path;
                            arrayList.add(signInfo);
                        }
                    }
                }
                if (arrayList.size() > 0) {
                    scanProcess.signs = arrayList;
                    scanProcess.signFile = signInfoPath;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The stored finalPath and handleRatio go through updateHandlePath rather than being
        // assigned to fields directly.
        float handleRatio = cursor.getFloat(cursor.getColumnIndex("handleRatio"));
        String finalPath = cursor.getString(cursor.getColumnIndex("finalPath"));
        boolean pending = true;
        scanProcess.updateHandlePath(finalPath, true, handleRatio);
        // handleProcess may be stored flat or wrapped under the key "1". It is kept only if it
        // carries one of the keys point, filter, adjust or sign, or has wRatio or hRatio at the
        // top level. For example, {"1":{"filter":2}} becomes {"filter":2}, and the
        // {"wRatio":0,"hRatio":0} bound by insertFiles is kept as it is. Anything else, or text
        // that fails to parse, leaves the empty string that was set first.
        String handleProcess = cursor.getString(cursor.getColumnIndex("handleProcess"));
        try {
            scanProcess.handleProcess = "";
            if (!TextUtils.isEmpty(handleProcess)) {
                JSONObject processJson = new JSONObject(handleProcess);
                if (processJson.has("1")) {
                    JSONObject firstStep = processJson.optJSONObject("1");
                    if (firstStep.has("point") || firstStep.has("filter") || firstStep.has("adjust") || firstStep.has("sign") || processJson.has("wRatio") || processJson.has("hRatio")) {
                        scanProcess.handleProcess = firstStep.toString();
                    }
                } else if (processJson.has("point") || processJson.has("filter") || processJson.has("adjust") || processJson.has("sign") || processJson.has("wRatio") || processJson.has("hRatio")) {
                    scanProcess.handleProcess = processJson.toString();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!TextUtils.isEmpty(scanProcess.handleProcess)) {
            defaultProcess = scanProcess.handleProcess;
        }
        scanProcess.handleProcess = defaultProcess;
        // previewPath and previewRatio become the crop through setCrop, matching what
        // updateHandled, updateEdit and updatePoints write to those columns.
        float previewRatio = cursor.getFloat(cursor.getColumnIndex("previewRatio"));
        scanProcess.setCrop(cursor.getString(cursor.getColumnIndex("previewPath")), previewRatio);
        // selected ends up true while handleOver is 0 and false once it is non-zero.
        if (cursor.getInt(cursor.getColumnIndex("handleOver")) != 0) {
            pending = false;
        }
        scanProcess.selected = pending;
        scanProcess.pageNumber = cursor.getInt(cursor.getColumnIndex("subCount"));
        // The columns w and h hold the width and height ratios that insertFile writes from wRatio
        // and hRatio.
        scanProcess.wRatio = cursor.getFloat(cursor.getColumnIndex("w"));
        scanProcess.hRatio = cursor.getFloat(cursor.getColumnIndex("h"));
        // The columns waterMark and doodle carry the uploaded and synced flags; updateHandled,
        // updateEdit and updatePoints write them back with the same 1/0 mapping.
        scanProcess.uploaded = cursor.getInt(cursor.getColumnIndex("waterMark")) == 1;
        scanProcess.synced = cursor.getInt(cursor.getColumnIndex("doodle")) == 1;
        return scanProcess;
    }

    /**
     * Has no try, so a query failure throws to the caller. Returns null when the id is absent or
     * marked deleted.
     */
    public final ScanProcess getFileById(int id) {
        Cursor cursor = this.database.query("file", null, "id=? and deleted=0", new String[]{String.valueOf(id)}, null, null, null);
        if (cursor != null) {
            ScanProcess item = cursor.moveToFirst() ? fromCursor(cursor) : null;
            cursor.close();
            return item;
        }
        return null;
    }

    /**
     * Returns the rows flagged deleted=1, as markDeleted sets them, with their paths loaded;
     * deleteFiles needs those paths to remove their images. Like getFileById, it has no try.
     */
    public final List<ScanProcess> listDeletedFiles() {
        Cursor cursor = this.database.query("file", null, "deleted=1", null, null, null, null);
        if (cursor != null) {
            ArrayList arrayList = new ArrayList();
            while (cursor.moveToNext()) {
                arrayList.add(fromCursor(cursor));
            }
            cursor.close();
            return arrayList;
        }
        return null;
    }

    /**
     * Inserts many rows in one transaction with a reused compiled statement and returns how many
     * inserts succeeded. A failing row is logged and skipped while the rest still commit. The
     * method calls open() itself and close() at the end, so the instance is closed on return even
     * if the caller had opened it before. Rows get pushed=1 and handleOver=1, so they are left out
     * of listUnhandledFiles.
     */
    public final int insertFiles(List<ScanProcess> list) {
        int inserted = 0;
        if (list != null && list.size() > 0) {
            try {
                open();
                SQLiteStatement statement = this.database.compileStatement("insert into file(originPath,handleProcess,createTime,displayOrder,name,parent_id,directory,serverId,pushed,file_url,handleOver,serverLastUpdateTime,subCount) values(?,?,?,?,?,?,?,?,?,?,?,?,?)");
                this.database.beginTransaction();
                for (ScanProcess scanProcess : list) {
                    try {
                        // Optional columns must not keep the previous row's values
                        statement.clearBindings();
                        // Each row gets a fresh originPath under the .origin directory, built from
                        // a UUID with its dashes removed, a dash, the current millis and ".jpg",
                        // as in "<32 hex digits>-<millis>.jpg". Only the path is computed here; no
                        // file is written.
                        long currentTimeMillis = System.currentTimeMillis();
                        scanProcess.originPath = new File(FileUtil.getExternalFilesSubDir(".origin"), UUID.randomUUID().toString().replace("-", "") + "-" + currentTimeMillis + ".jpg").getAbsolutePath();
                        // A createTime of 0 or less means none was given, so the current time is
                        // used. Otherwise the given time is kept and displayOrder follows it, so
                        // these rows sort by the supplied time.
                        if (scanProcess.createTime <= 0) {
                            scanProcess.createTime = currentTimeMillis;
                            scanProcess.lastModified = currentTimeMillis;
                        } else {
                            scanProcess.lastModified = scanProcess.createTime;
                        }
                        scanProcess.pushed = 1;
                        statement.bindString(1, scanProcess.originPath);
                        // Binds a handleProcess placeholder with zero ratios, which fromCursor
                        // keeps because it has wRatio and hRatio keys.
                        statement.bindString(2, "{\"wRatio\":0,\"hRatio\":0}");
                        statement.bindLong(3, scanProcess.createTime);
                        statement.bindLong(4, scanProcess.lastModified);
                        // With the bindings cleared above, an empty name leaves column 5 NULL, and
                        // an empty fileUrl likewise leaves file_url NULL.
                        if (!TextUtils.isEmpty(scanProcess.name)) {
                            statement.bindString(5, scanProcess.name);
                        }
                        // parentId is a String field; binding it as text into an integer column
                        // relies on SQLite's integer affinity to store numeric text as an integer.
                        statement.bindString(6, scanProcess.parentId);
                        statement.bindString(7, String.valueOf(scanProcess.directory));
                        statement.bindLong(8, scanProcess.serverId);
                        statement.bindString(9, String.valueOf(scanProcess.pushed));
                        if (!TextUtils.isEmpty(scanProcess.fileUrl)) {
                            statement.bindString(10, scanProcess.fileUrl);
                        }
                        // handleOver is bound as 1, marking the row as handled at insert time.
                        statement.bindString(11, "1");
                        statement.bindLong(12, scanProcess.serverLastUpdateTime);
                        statement.bindLong(13, scanProcess.pageNumber);
                        // executeInsert returns -1 on failure, which is logged as an error here
                        // rather than thrown.
                        if (statement.executeInsert() < 0) {
                            Logger.logError(Logger.uploadTag, "insert error:" + scanProcess.toString());
                        } else {
                            inserted++;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Logger.logErrorWithThrowable(Logger.uploadTag, "insert error:" + scanProcess.toString(), e);
                    }
                }
                // setTransactionSuccessful comes after the loop, so every row that did insert is
                // committed even if others failed.
                this.database.setTransactionSuccessful();
                statement.close();
                if (this.database != null) {
                    this.database.endTransaction();
                    close();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Logger.logErrorWithThrowable(Logger.uploadTag, "insert error:" + list.toString(), e);
            }
        }
        return inserted;
    }

    /**
     * Inserts one row with createTime and displayOrder set to now, ignoring any createTime already
     * on scanProcess. It writes the new row id, the time and the final name back onto the object.
     * An empty name becomes "新文件 " or "New File " followed by the time formatted as yyyy-MM-dd
     * HH.mm.ss. handleOver is not set, so the row keeps the default 0 and shows up in
     * listUnhandledFiles. Needs open() first.
     */
    public final boolean insertFile(ScanProcess scanProcess) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("originPath", scanProcess.originPath);
        long currentTimeMillis = System.currentTimeMillis();
        contentValues.put("createTime", Long.valueOf(currentTimeMillis));
        contentValues.put("displayOrder", Long.valueOf(currentTimeMillis));
        contentValues.put("points", scanProcess.pointsToJson());
        String name = scanProcess.name;
        SimpleDateFormat format = DateUtil.createChinaFormat("yyyy-MM-dd HH.mm.ss");
        if (TextUtils.isEmpty(name)) {
            name = (DeviceUtils.isChineseLocale() ? "新文件 " : "New File ") + format.format(new Date(currentTimeMillis));
        }
        contentValues.put("name", name);
        contentValues.put("previewPath", scanProcess.cropPath);
        contentValues.put("previewRatio", Float.valueOf(scanProcess.cropRatio));
        contentValues.put("finalPath", scanProcess.handlePath);
        contentValues.put("handleRatio", Float.valueOf(scanProcess.handleScale));
        contentValues.put("h", Float.valueOf(scanProcess.hRatio));
        contentValues.put("w", Float.valueOf(scanProcess.wRatio));
        contentValues.put("handleProcess", scanProcess.getCompressedProcess());
        contentValues.put("parent_id", scanProcess.parentId);
        contentValues.put("directory", Integer.valueOf(scanProcess.directory));
        // Without a filter, the column default -1 applies, which fromCursor reads back as no
        // filter.
        if (scanProcess.filter != null) {
            contentValues.put("filter", Integer.valueOf(scanProcess.filter.type));
        }
        long insert = this.database.insert("file", null, contentValues);
        // insert returns -1 on failure, so processId becomes -1; the save*Content methods treat a
        // negative id as not yet stored.
        scanProcess.processId = (int) insert;
        scanProcess.createTime = currentTimeMillis;
        scanProcess.name = name;
        return insert > 0;
    }

    /**
     * Inserts raw column values; this class fills in nothing, so only the schema defaults apply.
     * Returns the row id or -1.
     */
    public final long insertValues(ContentValues contentValues) {
        return this.database.insert("file", null, contentValues);
    }

    /**
     * Saves a finished processing result: finalPath, flags, process JSON, ratio and an updateTime
     * of now. It clears file_url and sets pushed=0, so the row reappears in listUnsynced if it has
     * a server id. A non-empty fileUrl is kept in lastFileUrl before being cleared. The handled
     * image is copied to cropPath, or to a new file under .handle when cropPath is empty. That
     * copy becomes the preview, with handleScale as its ratio.
     */
    public final boolean updateHandled(ScanProcess scanProcess) {
        int id = scanProcess.processId;
        ContentValues contentValues = new ContentValues();
        contentValues.put("finalPath", scanProcess.handlePath);
        contentValues.put("waterMark", Integer.valueOf(scanProcess.uploaded ? 1 : 0));
        contentValues.put("doodle", Integer.valueOf(scanProcess.synced ? 1 : 0));
        contentValues.put("handleProcess", scanProcess.getCompressedProcess());
        contentValues.put("handleRatio", Float.valueOf(scanProcess.handleScale));
        contentValues.put("updateTime", Long.valueOf(System.currentTimeMillis()));
        contentValues.put("file_url", "");
        contentValues.put("pushed", Integer.valueOf(0));
        String lastUrl = scanProcess.fileUrl;
        if (!TextUtils.isEmpty(lastUrl)) {
            contentValues.put("lastFileUrl", lastUrl);
        }
        String cropPath = scanProcess.cropPath;
        if (TextUtils.isEmpty(cropPath)) {
            cropPath = new File(FileUtil.getExternalFilesSubDir(".handle"), System.currentTimeMillis() + ".jpg").getAbsolutePath();
        }
        // setCrop runs and the file is copied before the row update, so the in-memory crop and the
        // copied file change even when the update fails.
        scanProcess.setCrop(cropPath, scanProcess.handleScale);
        FileUtil.copyFile(scanProcess.handlePath, cropPath);
        contentValues.put("previewPath", cropPath);
        contentValues.put("previewRatio", Float.valueOf(scanProcess.handleScale));
        return this.database.update("file", contentValues, "id=?", new String[]{String.valueOf(id)}) > 0;
    }

    /**
     * Saves a new filter and crop, stamps updateTime, and clears file_url and pushed as
     * updateHandled does. It deletes the file at handlePath but leaves both the handlePath field
     * and the finalPath column pointing at it. A null filter leaves the filter column as it was.
     */
    public final boolean updateEdit(ScanProcess scanProcess) {
        int id = scanProcess.processId;
        FilterItem filterItem = scanProcess.filter;
        ContentValues contentValues = new ContentValues();
        if (filterItem != null) {
            contentValues.put("filter", Integer.valueOf(filterItem.type));
        }
        contentValues.put("previewPath", scanProcess.cropPath);
        contentValues.put("previewRatio", Float.valueOf(scanProcess.cropRatio));
        contentValues.put("updateTime", Long.valueOf(System.currentTimeMillis()));
        contentValues.put("pushed", Integer.valueOf(0));
        contentValues.put("file_url", "");
        String lastUrl = scanProcess.fileUrl;
        if (!TextUtils.isEmpty(lastUrl)) {
            contentValues.put("lastFileUrl", lastUrl);
        }
        String handlePath = scanProcess.handlePath;
        if (!TextUtils.isEmpty(handlePath)) {
            FileUtil.deleteRecursive(new File(handlePath), true);
        }
        contentValues.put("doodle", Integer.valueOf(scanProcess.synced ? 1 : 0));
        contentValues.put("waterMark", Integer.valueOf(scanProcess.uploaded ? 1 : 0));
        return this.database.update("file", contentValues, "id=?", new String[]{String.valueOf(id)}) > 0;
    }

    /**
     * Saves new corner points and crop, and clears signInfoPath to "", so the next fromCursor
     * loads no signs for the row; the sign file itself stays on disk. Like updateEdit, it deletes
     * the handled image file and resets the sync state.
     */
    public final boolean updatePoints(ScanProcess scanProcess) {
        int id = scanProcess.processId;
        String pointsToJson = scanProcess.pointsToJson();
        ContentValues contentValues = new ContentValues();
        contentValues.put("points", pointsToJson);
        contentValues.put("previewPath", scanProcess.cropPath);
        contentValues.put("previewRatio", Float.valueOf(scanProcess.cropRatio));
        contentValues.put("signInfoPath", "");
        contentValues.put("updateTime", Long.valueOf(System.currentTimeMillis()));
        contentValues.put("pushed", Integer.valueOf(0));
        contentValues.put("file_url", "");
        String lastUrl = scanProcess.fileUrl;
        if (!TextUtils.isEmpty(lastUrl)) {
            contentValues.put("lastFileUrl", lastUrl);
        }
        String handlePath = scanProcess.handlePath;
        if (!TextUtils.isEmpty(handlePath)) {
            FileUtil.deleteRecursive(new File(handlePath), true);
        }
        contentValues.put("doodle", Integer.valueOf(scanProcess.synced ? 1 : 0));
        contentValues.put("waterMark", Integer.valueOf(scanProcess.uploaded ? 1 : 0));
        return this.database.update("file", contentValues, "id=?", new String[]{String.valueOf(id)}) > 0;
    }

    /**
     * Writes the signs through saveSignsToFile first, then stores the resulting signFile path.
     * When signFile is still empty, it returns true without touching the row. After the update, it
     * deletes the handled image file and applies the same sync reset as the other edit methods.
     * Any exception, including one from saveSignsToFile, yields false.
     */
    public final boolean updateSignInfo(ScanProcess scanProcess) {
        try {
            int id = scanProcess.processId;
            scanProcess.saveSignsToFile();
            String signFile = scanProcess.signFile;
            if (!TextUtils.isEmpty(signFile)) {
                ContentValues contentValues = new ContentValues();
                contentValues.put("signInfoPath", signFile);
                contentValues.put("updateTime", Long.valueOf(System.currentTimeMillis()));
                contentValues.put("pushed", Integer.valueOf(0));
                contentValues.put("file_url", "");
                String lastUrl = scanProcess.fileUrl;
                if (!TextUtils.isEmpty(lastUrl)) {
                    contentValues.put("lastFileUrl", lastUrl);
                }
                boolean updated = this.database.update("file", contentValues, "id=?", new String[]{String.valueOf(id)}) > 0;
                String handlePath = scanProcess.handlePath;
                if (!TextUtils.isEmpty(handlePath)) {
                    FileUtil.deleteRecursive(new File(handlePath), true);
                }
                return updated;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Inserts the row first when processId is negative, then saves ocrContent to a side file. With
     * no file yet, it creates one under .ocr, records the path in fileName and the ocr_content
     * column, and returns whether the row updated. With an existing file, it overwrites the file
     * and returns false. It also returns false for empty content, in which case nothing is
     * written.
     */
    public final boolean saveOcrContent(ScanProcess scanProcess) {
        int id = scanProcess.processId;
        if (id < 0) {
            insertFile(scanProcess);
            id = scanProcess.processId;
        }
        String content = scanProcess.ocrContent;
        if (!TextUtils.isEmpty(content)) {
            String path = scanProcess.fileName;
            if (TextUtils.isEmpty(path)) {
                File file = new File(FileUtil.getExternalFilesSubDir(".ocr"), System.currentTimeMillis() + ".ocr");
                scanProcess.fileName = file.getAbsolutePath();
                FileUtil.writeObjectFile(content, file);
                ContentValues contentValues = new ContentValues();
                contentValues.put("ocr_content", file.getAbsolutePath());
                return this.database.update("file", contentValues, "id=?", new String[]{String.valueOf(id)}) > 0;
            }
            FileUtil.writeObjectFile(content, new File(path));
        }
        return false;
    }

    /**
     * Same steps as saveOcrContent, for extension and tag, with the file under .excel named "." +
     * millis + ".excel". Unlike saveOcrContent, it returns true after overwriting an existing
     * file.
     */
    public final boolean saveExcelContent(ScanProcess scanProcess) {
        int id = scanProcess.processId;
        if (id < 0) {
            insertFile(scanProcess);
            id = scanProcess.processId;
        }
        String content = scanProcess.extension;
        if (!TextUtils.isEmpty(content)) {
            String path = scanProcess.tag;
            if (TextUtils.isEmpty(path)) {
                File file = new File(FileUtil.getExternalFilesSubDir(".excel"), "." + System.currentTimeMillis() + ".excel");
                scanProcess.tag = file.getAbsolutePath();
                FileUtil.writeObjectFile(content, file);
                ContentValues contentValues = new ContentValues();
                contentValues.put("excelPath", file.getAbsolutePath());
                return this.database.update("file", contentValues, "id=?", new String[]{String.valueOf(id)}) > 0;
            }
            FileUtil.writeObjectFile(content, new File(path));
            return true;
        }
        return false;
    }

    /**
     * Same steps as saveExcelContent, storing previewPath in a file under .receipt whose path goes
     * to thumbPath and the receiptPath column.
     */
    public final boolean saveReceiptContent(ScanProcess scanProcess) {
        int id = scanProcess.processId;
        if (id < 0) {
            insertFile(scanProcess);
            id = scanProcess.processId;
        }
        String content = scanProcess.previewPath;
        if (!TextUtils.isEmpty(content)) {
            String path = scanProcess.thumbPath;
            if (TextUtils.isEmpty(path)) {
                File file = new File(FileUtil.getExternalFilesSubDir(".receipt"), "." + System.currentTimeMillis() + ".receipt");
                scanProcess.thumbPath = file.getAbsolutePath();
                FileUtil.writeObjectFile(content, file);
                ContentValues contentValues = new ContentValues();
                contentValues.put("receiptPath", file.getAbsolutePath());
                return this.database.update("file", contentValues, "id=?", new String[]{String.valueOf(id)}) > 0;
            }
            FileUtil.writeObjectFile(content, new File(path));
            return true;
        }
        return false;
    }

    /**
     * Same steps as saveExcelContent, storing note in a file under .card whose path goes to
     * groupName and the cardPath column.
     */
    public final boolean saveCardContent(ScanProcess scanProcess) {
        int id = scanProcess.processId;
        if (id < 0) {
            insertFile(scanProcess);
            id = scanProcess.processId;
        }
        String content = scanProcess.note;
        if (!TextUtils.isEmpty(content)) {
            String path = scanProcess.groupName;
            if (TextUtils.isEmpty(path)) {
                File file = new File(FileUtil.getExternalFilesSubDir(".card"), "." + System.currentTimeMillis() + ".card");
                scanProcess.groupName = file.getAbsolutePath();
                FileUtil.writeObjectFile(content, file);
                ContentValues contentValues = new ContentValues();
                contentValues.put("cardPath", file.getAbsolutePath());
                return this.database.update("file", contentValues, "id=?", new String[]{String.valueOf(id)}) > 0;
            }
            FileUtil.writeObjectFile(content, new File(path));
            return true;
        }
        return false;
    }

    /**
     * Same as saveExcelContent, using language as content (the object-recognition reply),
     * imageType as path and the regObjectPath column.
     */
    public final boolean saveRegObjectContent(ScanProcess scanProcess) {
        int id = scanProcess.processId;
        if (id < 0) {
            insertFile(scanProcess);
            id = scanProcess.processId;
        }
        String content = scanProcess.language;
        if (!TextUtils.isEmpty(content)) {
            String path = scanProcess.imageType;
            if (TextUtils.isEmpty(path)) {
                File file = new File(FileUtil.getExternalFilesSubDir(".regObject"), "." + System.currentTimeMillis() + ".regObject");
                scanProcess.imageType = file.getAbsolutePath();
                FileUtil.writeObjectFile(content, file);
                ContentValues contentValues = new ContentValues();
                contentValues.put("regObjectPath", file.getAbsolutePath());
                return this.database.update("file", contentValues, "id=?", new String[]{String.valueOf(id)}) > 0;
            }
            FileUtil.writeObjectFile(content, new File(path));
            return true;
        }
        return false;
    }

    /**
     * Same steps as saveOcrContent, for uuid and token under .translate, but without inserting the
     * row first. With a negative processId, the file is still written and token set, but the
     * update matches no row and false is returned.
     */
    public final boolean saveTranslateContent(ScanProcess scanProcess) {
        int id = scanProcess.processId;
        String content = scanProcess.uuid;
        if (!TextUtils.isEmpty(content)) {
            String path = scanProcess.token;
            if (TextUtils.isEmpty(path)) {
                File file = new File(FileUtil.getExternalFilesSubDir(".translate"), System.currentTimeMillis() + ".translate");
                scanProcess.token = file.getAbsolutePath();
                FileUtil.writeObjectFile(content, file);
                ContentValues contentValues = new ContentValues();
                contentValues.put("translatePath", file.getAbsolutePath());
                return this.database.update("file", contentValues, "id=?", new String[]{String.valueOf(id)}) > 0;
            }
            FileUtil.writeObjectFile(content, new File(path));
        }
        return false;
    }

    /**
     * Moves a row to another folder. pushed goes to 0 but file_url is left as it is, so a move
     * alone does not put the row into listUnsynced.
     */
    public final boolean updateParentId(ScanProcess scanProcess) {
        int id = scanProcess.processId;
        ContentValues contentValues = new ContentValues();
        contentValues.put("parent_id", scanProcess.parentId);
        contentValues.put("pushed", Integer.valueOf(0));
        contentValues.put("updateTime", Long.valueOf(System.currentTimeMillis()));
        return this.database.update("file", contentValues, "id=?", new String[]{String.valueOf(id)}) > 0;
    }

    /**
     * Records a server acknowledgement. serverTime must parse with the pattern yyyy-MM-dd HH:mm:ss
     * in the format DateUtil.createChinaFormat returns, and is stored as epoch millis. A parse
     * failure returns false before any update. Storing a non-empty fileUrl takes the row out of
     * listUnsynced.
     */
    public final boolean updateServerInfo(String serverTime, int id, String fileUrl) {
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("serverLastUpdateTime", Long.valueOf(DateUtil.createChinaFormat("yyyy-MM-dd HH:mm:ss").parse(serverTime).getTime()));
            contentValues.put("pushed", Integer.valueOf(1));
            contentValues.put("file_url", fileUrl);
            int update = this.database.update("file", contentValues, "id=?", new String[]{String.valueOf(id)});
            return update > 0;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Soft delete: sets deleted=1 and leaves all files on disk. When a row changed, it starts
     * HandleService with the extra type set to 4. An unknown id changes nothing and starts no
     * service.
     */
    public final boolean markDeleted(int id) {
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("deleted", Integer.valueOf(1));
            int update = this.database.update("file", contentValues, "id=?", new String[]{String.valueOf(id)});
            if (update > 0) {
                Intent intent = new Intent(MyApplication.getInstance(), HandleService.class);
                intent.putExtra("type", 4);
                MyApplication.getInstance().startService(intent);
            }
            if (update > 0) {
                return true;
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Sets handleOver for one row; setting 0 puts a live file row back into listUnhandledFiles.
     */
    public final boolean updateHandleOver(int id, int handleOver) {
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("handleOver", Integer.valueOf(handleOver));
            int update = this.database.update("file", contentValues, "id=?", new String[]{String.valueOf(id)});
            if (update > 0) {
                return true;
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Sets handleOver=1 on every row whose value differs from 1, folders and deleted rows
     * included. Rows with a NULL handleOver are not matched, since NULL != 1 is not true in SQL.
     * Returns false when nothing changed.
     */
    public final boolean markAllHandled() {
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("handleOver", Integer.valueOf(1));
            int update = this.database.update("file", contentValues, "handleOver!=?", new String[]{"1"});
            if (update > 0) {
                return true;
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Applies arbitrary column values to one row. Returns false when the id is absent or the
     * update throws.
     */
    public final boolean updateById(ContentValues contentValues, int id) {
        try {
            int update = this.database.update("file", contentValues, "id=?", new String[]{String.valueOf(id)});
            if (update > 0) {
                return true;
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Hard delete: removes each item's handled, crop and origin images and its sign file, then
     * deletes all rows in one statement built like the id selection in expandFilesByIds. The sign
     * file is removed only when signs is non-empty, which matches fromCursor setting signFile only
     * in that case. Files are deleted before rows, so if the row delete fails the rows remain
     * while their images are gone. An empty list returns false.
     */
    public final boolean deleteFiles(List<ScanProcess> list) {
        for (int i = 0; i < list.size(); i++) {
            ScanProcess scanProcess = list.get(i);
            String handlePath = scanProcess.handlePath;
            String cropPath = scanProcess.cropPath;
            String originPath = scanProcess.originPath;
            List<SignInfo> signs = scanProcess.signs;
            if (!TextUtils.isEmpty(handlePath)) {
                FileUtil.deleteRecursive(new File(handlePath), true);
            }
            if (!TextUtils.isEmpty(cropPath)) {
                FileUtil.deleteRecursive(new File(cropPath), true);
            }
            if (!TextUtils.isEmpty(originPath)) {
                FileUtil.deleteRecursive(new File(originPath), true);
            }
            if (signs != null && signs.size() > 0) {
                String signFile = scanProcess.signFile;
                if (!TextUtils.isEmpty(signFile)) {
                    FileUtil.deleteRecursive(new File(signFile), true);
                }
            }
        }
        if (list.isEmpty()) {
            return false;
        }
        String[] selectionArgs = new String[list.size()];
        String selection = "";
        for (int i = 0; i < list.size(); i++) {
            int id = list.get(i).processId;
            StringBuilder sb = new StringBuilder();
            sb.append(selection);
            sb.append(i == 0 ? "" : " or ");
            sb.append("id=?");
            selection = sb.toString();
            selectionArgs[i] = String.valueOf(id);
        }
        return this.database.delete("file", selection, selectionArgs) > 0;
    }

    /**
     * Creates and migrates the schema. The version passed to super is 11; SQLiteOpenHelper calls
     * onCreate for a new database and onUpgrade when the stored version is lower.
     */
    static final class DatabaseHelper extends SQLiteOpenHelper {
        private Context context;

        DatabaseHelper(Context context) {
            super(context, "scanner.db", null, 11);
            this.context = context;
        }

        @Override // android.database.sqlite.SQLiteOpenHelper
        public final void onCreate(SQLiteDatabase db) {
            // The countrycode table starts empty here; getAreaCode reads its varchar areacode
            // column with getInt.
            db.execSQL("CREATE TABLE IF NOT EXISTS countrycode(id integer primary key autoincrement,country varchar(64),areacode varchar(64),timezone varchar(64));");
            // Several defaults carry meaning elsewhere. serverId -1 marks rows for
            // listPendingUpload and filter -1 means no filter. deleted 0 and handleOver 0 keep new
            // rows visible to the list queries and to listUnhandledFiles.
            db.execSQL("CREATE TABLE IF NOT EXISTS file(id integer primary key autoincrement,createTime long(20),updateTime long(20),serverId long(20) default -1,serverLastUpdateTime long(20),pushed bit(1) default 0,directory bit(1),file_url varchar(1000),file_size long(10),name varchar(1000),filter int(10) default -1,adjusts varchar(1000),points varchar(64),rotate float(8,4) default 0,position varchar(1000),originPath varchar(1000),finalPath varchar(1000),ocr_content varchar(1000),parent_id integer default 0,signInfoPath varchar(1000),lastFileUrl varchar(1000),deleted bit(1) default 0,displayOrder long(20),translatePath varchar(1000),handleOver bit(1) default 0, previewPath varchar(1000),handleProcess varchar(1000), previewRatio float(8,4) default 0, handleRatio float(8,4) default 0,excelPath varchar(1000),cardPath varchar(1000),regObjectPath varchar(1000),receiptPath varchar(1000),subCount int(10) default 0 ,w float(8,4) default 0,h float(8,4) default 0,doodle bit(1) default 0,waterMark bit(1) default 0);");
        }

        @Override // android.database.sqlite.SQLiteOpenHelper
        public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Each block runs for every older version, so the steps are cumulative: upgrading from
            // 8 runs the blocks for 8, 9 and 10, adding subCount, w, h, doodle and waterMark. New
            // steps go at the end, with the next version number.
            if (oldVersion <= 1) {
                db.execSQL("ALTER TABLE file ADD COLUMN displayOrder  long(20)");
                // Existing rows get displayOrder copied from createTime, so queries ordering by
                // displayOrder keep their former order.
                db.execSQL("update file set displayOrder = createTime");
            }
            if (oldVersion <= 2) {
                db.execSQL("ALTER TABLE file ADD COLUMN translatePath  varchar(1000)");
            }
            if (oldVersion <= 3) {
                db.execSQL("ALTER TABLE file ADD COLUMN handleOver  bit(1) default 0");
                db.execSQL("ALTER TABLE file ADD COLUMN previewPath  varchar(1000)");
            }
            if (oldVersion <= 4) {
                db.execSQL("ALTER TABLE file ADD COLUMN previewRatio float(8,4) default 0");
                db.execSQL("ALTER TABLE file ADD COLUMN handleProcess varchar(1000)");
                db.execSQL("ALTER TABLE file ADD COLUMN handleRatio float(8,4) default 0");
            }
            if (oldVersion <= 5) {
                db.execSQL("ALTER TABLE file ADD COLUMN excelPath varchar(1000)");
                db.execSQL("ALTER TABLE file ADD COLUMN cardPath varchar(1000)");
                db.execSQL("ALTER TABLE file ADD COLUMN regObjectPath varchar(1000)");
            }
            if (oldVersion <= 6) {
                db.execSQL("ALTER TABLE file ADD COLUMN fixed bit(1) default 0");
            }
            if (oldVersion <= 7) {
                db.execSQL("ALTER TABLE file ADD COLUMN receiptPath varchar(1000)");
            }
            if (oldVersion <= 8) {
                db.execSQL("ALTER TABLE file ADD COLUMN subCount int(10) default 0");
            }
            if (oldVersion <= 9) {
                db.execSQL("ALTER TABLE file ADD COLUMN w float(8,4) default 0");
                db.execSQL("ALTER TABLE file ADD COLUMN h float(8,4) default 0");
            }
            if (oldVersion <= 10) {
                db.execSQL("ALTER TABLE file ADD COLUMN doodle bit(1) default 0");
                db.execSQL("ALTER TABLE file ADD COLUMN waterMark bit(1) default 0");
            }
        }
    }
}
