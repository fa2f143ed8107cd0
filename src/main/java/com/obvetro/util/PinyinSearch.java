/*
 * Turns string resources into entries that can be sorted and searched by toneless Hanyu pinyin,
 * and highlights matches. search looks up each key's text, splits it on "/", cuts each entry's
 * lowercased startTag into segments, and gives each entry a sort key and a label before sorting.
 * matchSegments then runs a backtracking search over one entry's segments, where a character with
 * readings matches any prefix of one of its readings. It reports the matched characters and their
 * positions. highlight and highlightIndices turn a match into colored HTML.
 */
package com.obvetro.util;

import android.content.Context;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;

import com.lz.qscanner.model.StringPair;
import com.lz.qscanner.model.TextLine;
import com.lz.qscanner.model.TextSegment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * 汉语拼音排序、查询类
 */
public final class PinyinSearch {

    private static PinyinSearch instance;

    /**
     * pinyinFormat is set to WITHOUT_TONE only when the first instance is created here; the public
     * constructor does not set it, so search relies on getInstance having run once.
     */
    public static PinyinSearch getInstance() {
        if (instance == null) {
            instance = new PinyinSearch();
            pinyinFormat.setToneType(HanyuPinyinToneType.WITHOUT_TONE);// 设置没有声调
        }

        return instance;
    }

    /**
     * Shared by every instance. Readings come out without tones, so readings that differ only in
     * tone are equal strings and addSegment keeps just one.
     */
    public static HanyuPinyinOutputFormat pinyinFormat = new HanyuPinyinOutputFormat();

    /**
     * A new list is made on each search call and returned as is, so a list from an earlier call is
     * not touched by later ones.
     */
    public List<TextLine> results;

    public PinyinSearch() {
    }

    public final List<TextLine> search(final Context context, final List<String> list, final HashMap<String, Integer> map) {
        results = new ArrayList<>();

        // 遍历所有结果
        for (int i = 0; i < list.size(); i++) {
            String key = list.get(i);
            // Every key in list needs an entry in map, because a missing one makes get return null
            // and intValue() throws. A resource id of 0 gives empty text.
            int rid = map.get(key).intValue();
            String str = (rid != 0) ? context.getString(rid) : "";

            /**
             * 用/隔开的多段文字分别加入结果
             */
            if (str.contains("/")) {
                // Example: "A/B" becomes two TextLines, "A" and "B", both tagged with the same
                // key. split drops trailing empty pieces, so "A/" yields just one.
                String[] strArr = str.split("/");

                for (int z = 0; z < strArr.length; z++) {
                    String value = strArr[z];
                    TextLine tl = new TextLine(value, String.valueOf(key));
                    results.add(tl);
                }
            } else {
                TextLine tl = new TextLine(str, String.valueOf(key));
                results.add(tl);
            }
        }

        // 处理所有结果
        for (int i = 0; i < results.size(); i++) {
            TextLine tl = results.get(i);

            // 1:处理字典
            String value = tl.startTag.toLowerCase(Locale.ENGLISH);// 转小写
            int len = value.length();
            StringBuffer sbRes = new StringBuffer();
            boolean isNotFirstChar = false;
            TextSegment ts = null;
            String[] items = null;
            int startIndex = -1;

            // Each character ends up as a segment of its own. A character with readings is added
            // at once as a vertical segment. A character without readings opens a run that the
            // check at the end of the same iteration closes at once as a one-character horizontal
            // segment. Example: "a中" gives a horizontal segment for "a" at index 0 and a vertical
            // one for "中" at index 1.
            for (int j = 0; j < len; j++) {
                char tc = value.charAt(j);

                try {
                    items = PinyinHelper.toHanyuPinyinStringArray(tc, pinyinFormat);
                } catch (BadHanyuPinyinOutputFormatCombination badHanyuPinyinOutputFormatCombination) {
                    badHanyuPinyinOutputFormatCombination.printStackTrace();
                }

                // pinyin4j returns null for a character with no Hanyu reading, such as a letter,
                // digit or punctuation mark.
                if (items == null) { // 没有拼音的字符均归入词组
                    if (isNotFirstChar == false) { // 认为上一词组已结束,
                        // 开启下一个词组

                        ts = new TextSegment();// 新字典
                        sbRes.delete(0, sbRes.length());
                        startIndex = j;
                        isNotFirstChar = true;
                    }
                    // 任何字符串都可进入词组中存放
                    sbRes.append(tc);
                } else if (items != null) {
                    // 是汉字
                    if (isNotFirstChar == true) { // 已有字符串缓存, 则认为上一词组已结束,
                        // 开始写入字典条目

                        String text = sbRes.toString();
                        String[] allSegment = new String[1];
                        allSegment[0] = sbRes.toString();
                        addSegment(tl.segments, ts, false, text, allSegment, startIndex);
                        sbRes.delete(0, sbRes.length());

                        isNotFirstChar = false;
                    }

                    // 开启下一个字词
                    ts = new TextSegment();

                    // 写入一个字典条目,认为本条为单字汉字
                    String key = String.valueOf(tc);
                    startIndex = j;
                    addSegment(tl.segments, ts, true, key, items, startIndex);
                }

                if (isNotFirstChar == true) { // 已有字符串缓存, 则认为上一词组已结束,
                    // 开始写入字典条目

                    String text = sbRes.toString();
                    String[] allSegment = new String[1];
                    allSegment[0] = sbRes.toString();
                    addSegment(tl.segments, ts, false, text, allSegment, startIndex);
                    sbRes.delete(0, sbRes.length());

                    isNotFirstChar = false;
                }
            }

            // 排序：
            tl.sortKey = buildPinyin(tl.segments);
            tl.label = StringUtils.firstLetterIndex(tl.sortKey);
        }

        Collections.sort(results, TextLine.keyComparator);

        return results;
    }

    // 添加字典
    private static void addSegment(List<TextSegment> segments, TextSegment ts, boolean isCJK, String text, String[] items, int startIndex) {
        if (segments == null) {
            return;
        }

        if (ts == null) {
            return;
        }

        if (text == null) {
            return;
        }

        if (items == null) {
            return;
        }

        // 基本参数设置
        ts.vertical = isCJK; // 纵向拼音信息
        ts.index = startIndex; // 起始点索引号

        // The first reading is always kept, and each later one only if no stored pair already has
        // that value; for example, readings ["zhong", "zhong"] leave one pair. Single-reading
        // characters and horizontal segments take the plain branch, with one pair per item.
        if (isCJK == true && items.length > 1) { // 纵向词组分类，去除重复读音
            StringPair sp = new StringPair();
            sp.setKeyValue(text, items[0]);
            ts.items.add(sp);

            for (int i = 1; i < items.length; i++) {
                int exist = ts.items.size();

                for (int j = 0; j < exist; j++) {
                    if (ts.items.get(j).value.equals(items[i])) {
                        // 已经在分类文件中存在
                        exist = j;

                        break;
                    }
                }

                if (exist == ts.items.size()) {
                    // 分类文件中没有则新增一各分类
                    sp = new StringPair();
                    sp.setKeyValue(text, items[i]);
                    ts.items.add(sp);
                }
            }

        } else {
            // 普通一对一模式
            for (int i = 0; i < items.length; i++) {
                StringPair sp = new StringPair();
                sp.setKeyValue(text, items[i]);
                ts.items.add(sp);
            }
        }

        segments.add(ts);
    }

    // 关键字逻辑匹配测试
    public final boolean matchSegments(List<TextSegment> segments, String original, String key, StringBuffer resultText, List<Integer> resultIndex) {
        if (segments == null) {
            return false;
        }

        if (key == null) {
            return false;
        }

        StringBuffer sbKeyword = new StringBuffer();// 剩余的关键字
        boolean result = false;

        sbKeyword.delete(0, sbKeyword.length());
        resultText.delete(0, resultText.length());
        resultIndex.clear();

        StringBuffer sbKey = new StringBuffer();

        // Each segment is tried in turn as the start, with the key and result buffers reset first.
        // The first start position that matches wins, so a match need not begin at the first
        // character.
        for (int i = 0; i < segments.size(); i++) {// 使用上次的关键字开始测试
            resultText.delete(0, resultText.length());
            resultIndex.clear();
            sbKeyword.delete(0, sbKeyword.length());

            sbKey.delete(0, sbKey.length());
            sbKey.append(key);

            // Matching is case-sensitive against segments built from lowercased text. original
            // must be the text the segments came from, since segment indexes are used to read
            // characters out of it. An empty key matches at once if there is at least one segment,
            // and an empty segment list always fails.
            result = matchFrom(segments, i, 0, original, sbKey, resultText, resultIndex);

            if (true == result) {
                return true;
            }
        }

        return false;
    }

    // 对segment的匹配逻辑,前项必须和后项连贯,否则就重新匹配
    // 测试某以segment为起点进行的匹配成功与否
    private boolean matchFrom(List<TextSegment> segments, int ssi, int ii, String segorg, StringBuffer sbkeyword, StringBuffer resultText, List<Integer> resultIndex) {
        if (segments == null) {
            return false;
        }

        if (segorg == null) {
            return false;
        }

        if (sbkeyword == null) {
            return false;
        }

        if (resultText == null) {
            return false;
        }

        String keyword = sbkeyword.toString();

        // Success is checked before the end-of-segments test, so a match that uses up the keyword
        // exactly at the last segment still succeeds.
        if (keyword.length() <= 0) {
            return true;
        }

        // 测试完所有层次
        if (ssi >= segments.size()) {
            return false;
        }

        TextSegment ts = segments.get(ssi);

        if (ii >= ts.items.size()) {
            return false;
        }

        StringPair sp = ts.items.get(ii);
        String piny = sp.value;

        if (ts.vertical == true) { // 本segment是纵向类型
            // Tries ever longer prefixes of this reading, stopping at the first one the keyword
            // does not start with. Each prefix consumes that many letters, records this one
            // character and recurses into the next segment. Example: for "a中" and key "azh", "a"
            // takes its letter. At "中" with reading "zhong", "z" leaves "h", which fails at the
            // end of the segments and is undone. "zh" then succeeds, giving resultText "a中" and
            // resultIndex [0, 1].
            for (int i = 0; i < piny.length(); i++) {// 自动往前端片段递增测试
                if (false == keyword.startsWith(piny.substring(0, i + 1))) {
                    // 关键字现阶段出现匹配失败的情况
                    break;
                }

                sbkeyword.delete(0, i + 1);
                int index = ts.index;
                resultText.append(segorg.charAt(index));// 写入1个匹配成功的汉字
                resultIndex.add(index);

                boolean result = matchFrom(segments, ssi + 1, 0, segorg, sbkeyword, resultText, resultIndex);

                if (true == result) {
                    return true;
                }

                // Undoing restores the keyword prefix and drops the character and index added for
                // it, leaving the buffers as they were before this attempt.
                sbkeyword.insert(0, piny.substring(0, i + 1));
                resultText.deleteCharAt(resultText.length() - 1);

                // 将index相关的值去掉
                resultIndex.remove(resultIndex.size() - 1);
            }

            boolean result = matchFrom(segments, ssi, ii + 1, segorg, sbkeyword, resultText, resultIndex);

            if (true == result) {
                return true;
            }
        } else { // 本segment是横向类型
            // The rest of the keyword fits inside this segment's value, so that stretch of the
            // original is copied and the whole keyword is consumed.
            if (piny.startsWith(keyword)) { // 前半段匹配成功

                int index = ts.index;
                int i;
                resultText.append(segorg.substring(index, keyword.length() + index));

                for (i = index; i < keyword.length() + index; i++) {
                    resultIndex.add(i);
                }

                sbkeyword.delete(0, sbkeyword.length());
                return true;

            } else if (keyword.startsWith(piny)) {//

                // The keyword starts with the whole value, so that many letters are consumed and
                // matching moves to the next segment, with the same undo on failure.
                int index = ts.index;
                int matchIndex = sp.value.length();

                sbkeyword.delete(0, matchIndex);
                resultText.append(segorg.substring(index, matchIndex + index));

                // 写入多个相关联的
                for (int i = index; i < matchIndex + index; i++) {
                    resultIndex.add(i);
                }

                boolean result = matchFrom(segments, ssi + 1, 0, segorg, sbkeyword, resultText, resultIndex);

                if (true == result) {
                    return true;
                } else {// 失败要回退过来

                    sbkeyword.insert(0, sp.value);
                    resultText.delete(resultText.length() - matchIndex, resultText.length());

                    for (int i = 0; i < matchIndex; i++) {
                        resultIndex.remove(resultIndex.size() - 1);
                    }
                }
            } else if (resultText.length() <= 0) { // 前半段匹配失败
                // 如果前半段已有匹配,则不允许后半段存在模糊匹配
                // 前半段没有匹配,查找后半段可行性比较

                /**
                 * 允许在任意位置匹配关键字
                 */
                if (piny.contains(keyword) == true) {

                    // This is reached only while nothing has been matched, so a match may start
                    // inside the first segment it uses but never later. Here the keyword lies
                    // wholly inside the value, at offset indexOf from the segment start.
                    int index = piny.indexOf(keyword) + ts.index;
                    resultText.append(segorg.substring(index, keyword.length() + index));

                    for (int i = index; i < keyword.length() + index; i++) {
                        resultIndex.add(i);
                    }

                    sbkeyword.delete(0, sbkeyword.length());
                    return true;
                }

                // Otherwise each suffix of the value that the keyword starts with is tried, from
                // offset 0 up, as the start of a match running into the next segments.
                for (int ci = 0; ci < piny.length(); ci++) {
                    String substr = piny.substring(ci);

                    if (keyword.startsWith(substr)) {
                        sbkeyword.delete(0, substr.length());
                        int index = ts.index + ci;
                        resultText.append(segorg.substring(index, substr.length() + index));

                        // 写入多个相关联的
                        for (int i = index; i < substr.length() + index; i++) {
                            resultIndex.add(i);
                        }

                        boolean result = matchFrom(segments, ssi + 1, 0, segorg, sbkeyword, resultText, resultIndex);

                        if (true == result) {
                            return true;
                        } else {// 失败要回退过来
                            sbkeyword.insert(0, piny.substring(ci));

                            // 整体返回
                            resultText.delete(resultText.length() - substr.length(), resultText.length());

                            for (int i = 0; i < substr.length(); i++) {
                                resultIndex.remove(resultIndex.size() - 1);
                            }
                        }
                    }
                }
            }
        }

        return false;
    }

    // 由各词段生成排序用的拼音串
    private static String buildPinyin(List<TextSegment> segments) {
        StringBuffer sb = new StringBuffer();

        // 清理空字串
        sb.delete(0, sb.length());

        if (segments == null || segments.size() <= 0) {
            return "";
        }

        // A horizontal segment adds its first pair's key and a space. A vertical one adds its
        // first pair's value, a space, its key and a space, so only a character's first reading
        // enters the sort key.
        for (TextSegment ts : segments) {
            if (ts.vertical == true) {// 为纵向类型则将分类原语导出
                sb.append(ts.items.get(0).value);
                sb.append(" ");// 每个原语结尾需要添加一个空格字符
                sb.append(ts.items.get(0).key);
                sb.append(" ");
            } else {
                sb.append(ts.items.get(0).key);
                sb.append(" ");// 每个原语结尾需要添加一个空格字符
            }
        }

        return sb.toString();
    }

    /**
     * 特定text字符串内查找关键字keyword，将关键字高亮
     *
     * @param text    母体文字
     * @param keyword 关键字
     * @param color   高亮颜色
     * @return 返回颜色标记过的系列
     */
    public static Spanned highlight(String text, String keyword, int color) {
        if (text == null) {
            return null;
        }

        if (keyword == null) {
            return null;
        }

        // A literal match colors only the first occurrence, HTML-escaping the parts before, inside
        // and after it; an empty keyword matches at 0 and colors nothing.
        int index = text.indexOf(keyword);// 全字匹配
        if (index >= 0) {
            Spanned result = null;

            int wordLength = keyword.length();
            String str1 = text.substring(0, index);
            String str2 = text.substring(index, index + wordLength);
            String str3 = text.substring(index + wordLength, text.length());

            /**
             * 生成前后即中间三部分的叠加字符串
             */
            result = Html.fromHtml(
                    TextUtils.htmlEncode(str1) + "<font color=" + color + " >" + TextUtils.htmlEncode(str2) + "</font>" + TextUtils.htmlEncode(str3));
            return result;
        } else {
            // 单字逐一匹配
            List<Integer> indexSpecial = new ArrayList<>();

            for (int i = 0; i < text.length(); ) {
                int next = i + 1;
                String word = text.substring(i, next);

                if (word.equals("-") || word.equals(" ")) {
                    indexSpecial.add(i);
                }

                i = next;
            }

            // 得到特殊字符
            String cleanedText = StringUtils.removeSpacesAndDashes(text);// 特殊字符全清理
            Map<Integer, Integer> correctIndex = new HashMap<>();
            int increment = 0;// 清理后字符在原文中的位置
            // Example: for "ab-c d" the recorded positions are 2 and 4, and a four-character
            // cleaned text maps 0, 1, 2, 3 to 0, 1, 3, 5. Keyword "bc" at cleaned index 1 then
            // gives original positions 1 and 3, so the dash between them stays uncolored.
            for (int i = 0; i < cleanedText.length(); i++) {
                while (indexSpecial.contains(increment)) {// 跳过特殊字符
                    increment++;
                }

                // 复制原始点进位关系
                correctIndex.put(i, increment);// 后续对原文的探查，将以Map中的数据读取对应的顺序关系
                increment += 1;// 对应原文中的一个字符
            }

            // 特殊字符全清理后的匹配
            int textIndex = cleanedText.indexOf(keyword);
            // A null result means either no match even after cleaning or a null text or keyword.
            if (textIndex < 0) {
                return null;
            }

            // 得到每个字符在原始文字中的递增补偿数值索引
            List<Integer> resultIndex = new ArrayList<>();
            for (int i = textIndex; i < textIndex + keyword.length(); i++) {
                resultIndex.add(correctIndex.get(i));
            }

            return highlightIndices(text, resultIndex, color);
        }
    }

    public static Spanned highlightIndices(String text, List<Integer> indices, int color) {

        new SpannableStringBuilder();

        if (text == null) {
            return null;
        }

        if (indices == null) {
            return null;
        }

        StringBuffer sb = new StringBuffer();

        // Each listed position gets its own font tag, and every character is HTML-escaped. Indices
        // outside the text are ignored, and contains scans the list once per character.
        for (int i = 0; i < text.length(); i++) {
            if (indices.contains(i)) { // 在表中
                sb.append("<font color=" + color + " >" + TextUtils.htmlEncode(text.substring(i, i + 1)) + "</font>");
            } else {
                sb.append(TextUtils.htmlEncode(text.substring(i, i + 1)));
            }
        }

        String html = sb.toString();
        Spanned spans = Html.fromHtml(html);

        return spans;
    }
}
