/*
 * Static string helpers for an Android app: JSON lookups, regex-based host and URL handling,
 * system locale tags, splitting long text into chunks by byte size, and alphabetical index letters
 * that use pinyin for Chinese characters. A group of phone-number helpers works as a pipeline for
 * a phone input field. normalizePhone and extractDigits reduce raw input to digits,
 * formatPhoneWithSeparators inserts dashes, and computeCursorPosition moves the cursor so it sits
 * after the same digit once the dashed text replaces the field's content. The class holds no
 * mutable state, and each method depends only on its arguments, the system locale, or DeviceUtils
 * for locale checks.
 */
package com.obvetro.util;

import android.content.res.Resources;
import android.os.Build;
import android.text.TextUtils;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

import org.json.JSONObject;

public class StringUtils {
    /**
     * Each value is this class's full name plus a suffix, e.g.
     * "com.obvetro.util.StringUtils.SYN_PERMIT", so renaming or moving the class changes every
     * action string.
     */
    public static final String PERMIT_ACTION = StringUtils.class.getName() + ".SYN_PERMIT";
    public static final String PKG_MANAGER_ACTION = StringUtils.class.getName() + ".SYN_PKGMNG";
    public static final String IS_OVER_ACTION = StringUtils.class.getName() + ".SYN_ISOVER";
    public static final String UPDATE_ACTION = StringUtils.class.getName() + ".SYN_UPDATE";
    public static final String JSON_ACTION = StringUtils.class.getName() + ".SYN_JSON";
    public static final String CREATE_ACTION = StringUtils.class.getName() + ".SYN_CREATE";
    public static final String INIT_FOLD_ACTION = StringUtils.class.getName() + ".SYN_INIT_FOLD";
    public static final String FORBID_RE_CREATE_ACTION = StringUtils.class.getName() + ".SYN_FORBID_RE_CREATE";
    public static final String SAFE_TAKE_ACTION = StringUtils.class.getName() + ".SYN_SAFE_TAKE";
    public static final String WRITE_INTO_HANDLEPATH_ACTION = StringUtils.class.getName() + ".SYN_WRITE_INTO_HANDLEPATH";
    public static final String DOWNLOAD_ACTION = StringUtils.class.getName() + ".SYN_DOWNLOAD";
    public static final String INTO_CAMERA_ACTION = StringUtils.class.getName() + ".SYN_INTO_CAMERA";
    public static final String PLAY_ACTION = StringUtils.class.getName() + ".SYN_PLAY";
    public static final String MEMBER_ACTION = StringUtils.class.getName() + ".SYN_MEMBER";
    /**
     * Platform keys used as plain identifiers; nothing in this class reads them.
     */
    public static final String[] AD_PLATFORMS = new String[]{"gdt", "toutiao"};

    public static String getJsonString(JSONObject jsonObject, String key) {
        // isNull is true both for an absent key and for an explicit JSON null, so either case
        // gives an empty string instead of whatever optString would produce.
        if (jsonObject.isNull(key)) {
            return "";
        } else {
            return jsonObject.optString(key);
        }
    }

    /**
     * The pattern is compiled on every call and must match the whole source, not just a part of
     * it, so ("[0-9]+", "12a") gives false.
     */
    public static boolean matchesRegex(String regex, String source) {
        if (source == null) {
            return false;
        } else {
            Pattern pat = Pattern.compile(regex);
            Matcher mat = pat.matcher(source);
            return mat.matches();
        }
    }

    public static String extractHost(String source) {
        if (source == null) {
            return "";
        } else {
            try {
                Pattern pat = Pattern.compile("^((http://)|(https://))?([a-zA-Z0-9]([a-zA-Z0-9\\-]{0,61}[a-zA-Z0-9])?\\.)+[a-zA-Z0-9]{1,6}(:\\d+)?(/)");
                Matcher mat = pat.matcher(source);
                // When find fails, group() throws IllegalStateException, which the catch absorbs,
                // so the input is returned unchanged.
                mat.find();
                source = mat.group();
                source = source.replaceAll("((http://)|(https://))?", "");
                source = source.replaceAll(":\\d+", "");
                source = source.replaceAll("/", "");
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            return source;
        }
    }

    public static String stripUrls(String source) {
        // Each match is lazy leading text followed by one URL-like token, so a single match can
        // include words that come before the URL.
        Pattern pat = Pattern.compile(".*?(((http://)|(https://))?([a-zA-Z0-9]([a-zA-Z0-9\\-]{0,61}[a-zA-Z0-9])?\\.)+[a-zA-Z0-9]{1,6}(:\\d+)?(/)?[^ ]*)");
        Matcher mat = pat.matcher(source);
        while (mat.find()) {
            String tmp = mat.group();
            // A URL is removed only when a space comes before it inside the match, so a URL at the
            // very start of the string, with no space before it, stays in place.
            int i = tmp.lastIndexOf(" ");
            if (i >= 0) {
                // Scans forward from the character after the last space and stops at the first
                // position where a URL-like token begins; replace then removes every occurrence of
                // that token from the source.
                for (int j = i + 1; j < tmp.length(); j++) {
                    String a = tmp.substring(j);
                    Pattern pt = Pattern.compile("^((http://)|(https://))?([a-zA-Z0-9]([a-zA-Z0-9\\-]{0,61}[a-zA-Z0-9])?\\.)+[a-zA-Z0-9]{1,6}(:\\d+)?(/)?[^ ]*");
                    Matcher mt = pt.matcher(a);
                    if (mt.find()) {
                        String str = mt.group();
                        source = source.replace(str, "");
                        break;
                    }
                }
            }
        }
        return source;
    }

    public static String getLocaleTag() {
        Locale locale;
        // Android 7.0 (API 24) and later report a list of locales, and the first entry is the
        // primary one; older releases expose a single locale field.
        if (Build.VERSION.SDK_INT >= 24) {
            locale = Resources.getSystem().getConfiguration().getLocales().get(0);
        } else {
            locale = Resources.getSystem().getConfiguration().locale;
        }
        String lang = locale.getLanguage();
        if (TextUtils.isEmpty(lang)) {
            lang = "";
        }
        String contry = locale.getCountry();
        if (TextUtils.isEmpty(contry)) {
            contry = "";
        }
        // An underscore is added only when both parts are present, so "zh"+"CN" gives "zh_CN",
        // while a language with no country gives just "en".
        String extra = (TextUtils.isEmpty(lang) || TextUtils.isEmpty(contry)) ? "" : "_";
        return lang + extra + contry;
    }

    public static List<String> splitByByteLimit(String content) {
        // Each chunk stays under 6000 bytes in the default charset, not 6000 characters. For
        // example, with 3-byte characters a chunk holds 1999 of them (5997 bytes), and the 2000th
        // would reach 6000, so it starts the next chunk.
        int MAXSTRLEN = 6000;
        List<String> msgList = new ArrayList<>();
        String msg = "";
        int length = 0;
        // An empty string gives an empty list, because the loop body never runs.
        for (int j = 0; j < content.length(); ) {
            int k = j + 1;
            String str = content.substring(j, k);
            length += str.getBytes().length;
            if (length >= MAXSTRLEN) {
                msgList.add(msg);
                msg = str;
                length = str.getBytes().length;
            } else {
                msg += str;
            }
            // On the last character, the pending chunk is added; a chunk flushed at the limit
            // has already been added.
            if (j == content.length() - 1 && length < MAXSTRLEN) {
                msgList.add(msg);
            }
            j = k;
        }
        return msgList;
    }

    public static String firstLetterIndex(String input) {
        String index;
        if (TextUtils.isEmpty(input))
            return "";
        String word = input.substring(0, 1);
        // A Latin first letter is simply uppercased, so "apple" gives "A".
        if (StringUtils.matchesRegex("^[a-zA-Z]*", word)) {
            index = word.toUpperCase(Locale.ENGLISH);
        } else {
            char chared = input.charAt(0);
            // Other first characters go through pinyin, and the first letter of the reading is
            // used, so "张三" gives "zhang" and then "Z". When the library gives no reading, as with
            // digits or symbols, the result is "#".
            String str = StringUtils.toPinyin(chared);
            if (TextUtils.isEmpty(str))
                index = "#";
            else
                index = str.substring(0, 1).toUpperCase(Locale.ENGLISH);
        }
        return index;
    }

    /**
     * Formats the reading without tone marks and keeps only the first reading of a character that
     * has several. It returns null when the library returns null or the output format is rejected.
     */
    private static String toPinyin(char chinese) {
        String[] py;
        String dst;
        HanyuPinyinOutputFormat defaultFormat = new HanyuPinyinOutputFormat();
        defaultFormat.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        try {
            py = PinyinHelper.toHanyuPinyinStringArray(chinese, defaultFormat);
        } catch (BadHanyuPinyinOutputFormatCombination e) {
            e.printStackTrace();
            py = null;
        }
        if (py == null)
            dst = null;
        else
            dst = py[0];
        return dst;
    }

    public static String getLocalizedString(JSONObject array, String sourceKey, String sourceStr) {
        String dst = "";
        if (array != null) {
            JSONObject dict = array.optJSONObject(sourceKey);
            if (dict != null) {
                // The Taiwan check runs before the general Chinese check, so a Taiwan locale gets
                // "zh_Hant" even if it would also count as Chinese.
                if (DeviceUtils.isTaiwanLocale()) {
                    dst = dict.optString("zh_Hant");
                } else if (DeviceUtils.isChineseLocale()) {
                    dst = dict.optString("zh_CN");
                } else {
                    dst = dict.optString("en");
                }
            }
        }
        // An absent table, an absent key or an empty translation all fall back to sourceStr.
        if (TextUtils.isEmpty(dst)) {
            dst = sourceStr;
        }
        return dst;
    }

    public static boolean containsPathSegment(String segment, String path) {
        String attachSeg = path;
        // A trailing slash is added so the regex, which needs at least one non-empty piece
        // followed by "/", accepts "a/b". An empty path becomes "/", fails the regex and gives
        // false.
        if (!attachSeg.endsWith("/")) {
            attachSeg += "/";
        }
        if (!TextUtils.isEmpty(attachSeg) && StringUtils.matchesRegex("([\\s\\S]+/)+", attachSeg)) {
            boolean hasMatch = false;
            // Each segment must equal the target exactly, so "b" is found in "a/b/c" but not in
            // "a/bc".
            String[] segParts = attachSeg.split("/");
            for (int i = 0; i < segParts.length; i++) {
                String obj = segParts[i];
                if (obj != null && segParts[i].equals(segment)) {
                    hasMatch = true;
                    break;
                }
            }
            return hasMatch;
        } else {
            return false;
        }
    }

    public static String getPathParamValue(String key, String path) {
        // The path must contain a colon with text on both sides, for example "user/id:42".
        if (!TextUtils.isEmpty(path) && StringUtils.matchesRegex("([\\s\\S]+:[\\s\\S]+/)+", path + "/")) {
            String[] segParts = path.split("/");
            for (int i = 0; i < segParts.length; i++) {
                String obj = segParts[i];
                // The first segment that starts with the key decides the result. For key "id",
                // "id:42" gives "42", but "idx:7" also starts with "id", and because its colon is
                // not at index 2 the method returns "" without looking further.
                if (obj != null && segParts[i].startsWith(key)) {
                    String value = "";
                    int positionOfVal = segParts[i].indexOf(":");
                    if (positionOfVal + 1 < segParts[i].length() && key.length() == positionOfVal) {
                        value = segParts[i].substring(positionOfVal + 1);
                    }
                    return value;
                }
            }
            return "";
        } else {
            return "";
        }
    }

    public static String removeSpacesAndDashes(String str) {
        if (TextUtils.isEmpty(str))
            return "";
        return str.replace(" ", "").replace("-", "");
    }

    public static String normalizePhone(String phone) {
        if (TextUtils.isEmpty(phone))
            return "";
        String dst = phone;
        // Both prefixes are checked in order, so "+860086" followed by digits loses both.
        if (phone.startsWith("+86"))
            dst = phone.substring(3, phone.length());
        if (dst.startsWith("0086"))
            dst = dst.substring(4, dst.length());
        // Each non-digit character, together with all its repeats, is turned into a space so the
        // string keeps its length while the loop walks it; the spaces are then removed. For
        // example, "+86 138-0013-8000" gives "13800138000".
        for (int k = 0; k < dst.length(); ) {
            int m = k + 1;
            String s = dst.substring(k, m);
            if (!s.matches("^[0-9]*")) {
                dst = dst.replace(s, " ");
            }
            k = m;
        }
        dst = dst.replace(" ", "");
        return dst;

    }

    public static String maskPhone(String phone) {
        if (TextUtils.isEmpty(phone))
            return "";
        String middle = "****";
        // Keeps the first three and last four characters, so "13800138000" gives "138****8000".
        // Strings shorter than 7 come back unchanged.
        if (phone.length() >= 7) {
            middle = "****";
            phone = phone.substring(0, 3) + middle + phone.substring(phone.length() - 4, phone.length());
        }
        return phone;
    }

    public static String formatPhoneWithSeparators(String novalidated, String countryCodeTmp) {
        int groupCount;
        String itemContent = novalidated;
        boolean cn = countryCodeTmp.equals("86");
        // For country code "86", digits are grouped 3-4-rest, and a trailing dash is added once a
        // group fills: "138" gives "138-", "1380013" gives "138-0013-", and "13800138000" gives
        // "138-0013-8000".
        if (cn) {
            if (itemContent.length() >= 8)
                itemContent = itemContent.substring(0, 3) + "-" + itemContent.substring(3, 7) + "-" + itemContent.substring(7);
            else if (itemContent.length() >= 7)
                itemContent = itemContent.substring(0, 3) + "-" + itemContent.substring(3, 7) + "-";
            else if (itemContent.length() >= 4)
                itemContent = itemContent.substring(0, 3) + "-" + itemContent.substring(3);
            else if (itemContent.length() >= 3)
                itemContent = itemContent.substring(0, 3) + "-";
        } else {
            String phone = "";
            // Other codes use groups of three with a dash after each full group: "123456" gives
            // "123-456-", and "1234567" gives "123-456-7".
            groupCount = itemContent.length() / 3;
            for (int i = 0; i < groupCount; i++) {
                phone += itemContent.substring(i * 3, i * 3 + 3) + "-";
            }
            if (itemContent.length() % 3 != 0) {
                itemContent = phone + itemContent.substring(groupCount * 3);
            } else {
                itemContent = phone;
            }
        }
        return itemContent;
    }


    public static String extractDigits(String input) {
        if (TextUtils.isEmpty(input))
            return "";
        String output = "";
        for (int i = 0; i < input.length(); i++) {
            // Only ASCII digits are kept; other digit characters are dropped.
            if (input.charAt(i) >= '0' && input.charAt(i) <= '9') {
                output += input.charAt(i);
            }
        }
        return output;
    }

    // Maps the cursor of the edit text onto the formatted string, skipping '-' and ' ' separators
    public static int computeCursorPosition(String itemContent, EditText etSecond) {
        int selectPosition = etSecond.getSelectionStart();
        // getSelectionStart gives -1 when the field has no cursor, so the position is clamped to
        // 0.
        if (selectPosition < 0)
            selectPosition = 0;
        int itemContentPositionTmp = itemContent.length();
        String oldEditTextContent = etSecond.getText().toString();
        // When the digits differ, the edit added or removed digits, and the cursor goes to the end
        // of the new text.
        if (!StringUtils.extractDigits(oldEditTextContent).equals(StringUtils.extractDigits(itemContent))) {
            return itemContentPositionTmp;
        } else {
            int unformatPositionTmp = selectPosition;
            // Counts the separators before the cursor in the old text to get the cursor's index
            // among the digits alone.
            for (int m = 0; m < selectPosition; m++) {
                if (oldEditTextContent.charAt(m) == '-' || oldEditTextContent.charAt(m) == ' ')
                    unformatPositionTmp--;
            }
            List<Integer> positionList = new ArrayList<>();
            int k = unformatPositionTmp;
            for (int m = 0; m < itemContent.length(); m++) {
                if (itemContent.charAt(m) == '-' || itemContent.charAt(m) == ' ') {
                    // tmp is the number of digits before this separator. Each separator placed at
                    // or before the cursor's digit index pushes the cursor right by one. For
                    // example, old text "1380" with the cursor at 4, formatted as "138-0", has a
                    // separator at 3 with tmp 3 ≤ 4, so the result is 5.
                    int tmp = m - positionList.size();
                    if (tmp > unformatPositionTmp)
                        break;
                    k++;
                    positionList.add(tmp);
                }
            }
            if (k < 0)
                k = 0;
            if (k > itemContentPositionTmp)
                k = itemContentPositionTmp;
            return k;
        }
    }

}
