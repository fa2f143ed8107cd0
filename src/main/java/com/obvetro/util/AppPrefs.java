/*
 * Stores app settings in the default SharedPreferences through typed getters and setters, with one
 * static map of defaults per value type. Each put method writes one key and commits it before
 * returning. Each get method reads storage only when the key is in the matching default map, using
 * that map's value as the fallback. Any other key gets a fixed answer without a read: "" for
 * strings, -1 for int, float and long, false for boolean. So a key must be registered in the right
 * map before its stored value can be read back.
 */
package com.obvetro.util;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.lz.qscanner.ui.MyApplication;

import java.util.HashMap;

public final class AppPrefs {

    /**
     * Sort codes run consecutively from 1, each one more than the last, so SORT_NAME to SORT_COUNT
     * are 1, 2, 3 and 4, and ALL lists them in that order.
     */
    public static final class SortOrder {
        public static final int SORT_NAME = 1;// 名称排序
        public static final int SORT_DATE = SORT_NAME + 1;// 日期排序
        public static final int SORT_SIZE = SORT_DATE + 1;// 大小排序
        public static final int SORT_COUNT = SORT_SIZE + 1;// 子文件数目排序

        private static final int[] ALL = new int[]{SORT_NAME, SORT_DATE, SORT_SIZE, SORT_COUNT};
    }

    /**
     * FlashMode and CameraDirection defaults are saved as their name() strings, so renaming a
     * constant changes the stored default text.
     */
    public enum FlashMode {
        AUTO, ON, OFF
    }

    public enum CameraDirection {
        Front, Back
    }

    private static AppPrefs instance;

    /**
     * Creates the instance on the first call, and prefs is initialised from
     * MyApplication.getInstance() at that moment, so the first call has to come after the
     * application object exists.
     */
    public static AppPrefs getInstance() {
        if (instance == null) {
            instance = new AppPrefs();
        }
        return instance;
    }


    /**
     * The key set of this map is also the list of string keys getString will read; a key missing
     * here always reads as "".
     */
    private static final HashMap<String, String> stringDefaults = new HashMap<String, String>() {
        public static final long serialVersionUID = 1L;

        {
            put("KEY_STR_UUID", "");
            put("KEY_STR_OAID", "");
            put("updateContent", "");
            put("updateUrl", "");
            put("updateVersion", "");
            put("KEY_UPDATE_STR_NOT_HINT", "");

            put("KEY_STR_ACCESS_KEY_ID", "");
            put("KEY_STR_ACCESS_KEY_SECRET", "");
            put("KEY_STR_SECURITY_TOKEN", "");
            put("KEY_STR_EXPIRATION", "");

            put("KEY_STR_LANGUAGE", "CHN_ENG");
            put("KEY_STR_OCR_DATE", "");

            put("KEY_STR_WELCOME_ENTERED_VERSION", "");
            put("KEY_STR_IDP_CUT_PATH", "");
            put("KEY_STR_IDP_SCORE_PATH", "");

            put("KEY_STR_PWD_LOCK", "");
            put("KEY_STR_USERID", "");

            put("KEY_STR_WATER_CODE", "");

            put("KEY_STR_WATER_EN", "");
            put("KEY_STR_WATER_TW", "");
            put("KEY_STR_WATER_ZH", "");

            put("KEY_STR_FLASH", FlashMode.OFF.name());
            put("KEY_STR_CAMERA_DIRECTION", CameraDirection.Back.name());//默认打开后置摄像头

            put("KEY_STR_PUSH_TOKEN","");
        }
    };

    /**
     * Unregistered keys read as -1, which is also the default of KEY_INT_SNAPSHOT_COUNT,
     * KEY_INT_TAB_INDEX and KEY_INT_FILTER_INDEX, so a caller cannot tell an unregistered key from
     * one of those unset keys.
     */
    private static final HashMap<String, Integer> intDefaults = new HashMap<String, Integer>() {
        public static final long serialVersionUID = 1L;

        {
            put("updateForce", 0);
            put("needRemind", 0);

            put("KEY_INT_OCR_COUNT", 0);

            put("KEY_INT_THEME_COLOR_INDEX", 12);

            put("KEY_INT_SNAPSHOT_COUNT", -1);
            put("KEY_INT_TAB_INDEX", -1);

            put("KEY_INT_OLD_RESTORE_COUNT", 0);
            // SORT_NAME - 1 is 0, which lies below the 1 to 4 range of the SortOrder codes.
            put("KEY_INT_ORDER", SortOrder.SORT_NAME - 1);

            put("KEY_INT_SAVE_TO_ALBUM_COUNT", 0);

            put("KEY_INT_SHARE_COUNT_FOR_OCR", 0);
            put("KEY_INT_OCR_COUNT_FROM_SHARE", 0);
            put("KEY_INT_SHARE_COUNT_FOR_RESTORE", 0);
            put("KEY_INT_RESTORE_COUNT_FROM_SHARE", 0);

            put("KEY_INT_FILTER_INDEX", -1);
        }
    };

    private static final HashMap<String, Float> floatDefaults = new HashMap<String, Float>() {
        public static final long serialVersionUID = 1L;

        {
            put("KEY_FLOAT_RATIO_W", 0f);
            put("KEY_FLOAT_RATIO_H", 0f);
        }
    };

    /**
     * Unregistered keys read as false, matching most defaults here but not the true ones such as
     * KEY_BOL_CROP_AUTO.
     */
    private static final HashMap<String, Boolean> booleanDefaults = new HashMap<String, Boolean>() {
        public static final long serialVersionUID = 1L;

        {
            put("KEY_BOL_INIT_COUNTRYCODE", false);
            put("KEY_BOL_SYS_LOADED", false);
            put("KEY_BOL_ACC_LOADED", false);
            put("KEY_BOL_LOGINED", false);

            put("KEY_UPDATE_BOL_HASCHECKED", false);

            put("KEY_BOL_WELCOME_ENTERED", false);
            put("KEY_BOL_AUTO_SYN", false);
            put("KEY_BOL_OPEN_FOLD_FIRST", false);

            put("KEY_BOL_HINT_HANDLE_OVER", true);
            put("KEY_BOL_REMIND_SCRACH", true);
            put("KEY_BOL_CROP_AUTO", true);// 拍照裁剪是否自动
            put("KEY_BOL_SNAPSHOT_AUTO", false);

            put("KEY_BOL_SHOW_PRIVACY", false);

            put("KEY_BOL_SHOW_SINGLE", true);
            put("KEY_BOL_SHOW_SERIAL", true);
            put("KEY_BOL_SHOW_RESTORE", true);
            put("KEY_BOL_SHOW_EXCEL", true);
            put("KEY_BOL_SHOW_OCR", true);
            put("KEY_BOL_SHOW_MOTION", true);
        }
    };

    private static final HashMap<String, Long> longDefaults = new HashMap<String, Long>() {
        public static final long serialVersionUID = 1L;

        {
            put("KEY_LON_SPLASH_LOAD_TIME", 0L);
            put("KEY_LON_DATE_READ_PHONE_STATE", 0L);
        }
    };

    private SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MyApplication.getInstance());

    /**
     * commit() writes on the calling thread and its boolean result is ignored. The key is not
     * checked against stringDefaults, so a value under an unregistered key is stored but getString
     * never returns it.
     */
    public final void putString(String key, String value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * Example: with nothing stored, getString("KEY_STR_FLASH") returns "OFF" from the map. A key
     * absent from the map returns "" even after putString stored a value under it.
     */
    public final String getString(String key) {
        if (stringDefaults.containsKey(key)) {
            return prefs.getString(key, stringDefaults.get(key));
        }

        return "";
    }

    public final void putInt(String key, int value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    public final int getInt(String key) {
        if (intDefaults.containsKey(key)) {
            return prefs.getInt(key, intDefaults.get(key));
        }

        return -1;
    }

    public final void putFloat(String key, float value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putFloat(key, value);
        editor.commit();
    }

    /**
     * Unregistered keys give -1 (as -1.0f), unlike the 0f default of both registered float keys.
     */
    public final float getFloat(String key) {
        if (floatDefaults.containsKey(key)) {
            return prefs.getFloat(key, floatDefaults.get(key));
        }

        return -1;
    }

    public final void putBoolean(String key, boolean value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    public final boolean getBoolean(String key) {
        if (booleanDefaults.containsKey(key)) {
            return prefs.getBoolean(key, booleanDefaults.get(key));
        }

        return false;
    }

    public final void putLong(String key, long value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(key, value);
        editor.commit();
    }

    public final long getLong(String key) {
        if (longDefaults.containsKey(key)) {
            return prefs.getLong(key, longDefaults.get(key));
        }

        return -1;
    }
}
