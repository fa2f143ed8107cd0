/*
 * Turns recognition JSON into WineInfo entries. fromJson fills one local entry's keyword, score
 * and encyclopedia fields from a single result object. parseWineInfos turns each key/value pair of
 * a remote object into its own labelled entry.
 */
package com.lz.qscanner.model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * <p>
 * The Class WineInfo defines basic infos of a wine.
 * </p>
 * 
 */
public final class WineInfo {

	/**
	 * The sources of a wine info.
	 */
	public static final class WineInfoSource {
		
		/** The local. */
		public static final int local = 1;
		
		/** The remote. */
		public static final int remote = local << 1;
		
		/** The values. */
		private static final int[] values = { local, remote };
	} 
	
	/** The label. */
	public String label;
	
	/** The value. */
	public String value;
	
	/** The description. */
	public String description;
	
	/** The baike url. */
	public String baikeUrl;
	
	/** The keyword. */
	public String keyword;
	
	/** The score. */
	public double score;
	
	/** The source. */
	public int source;
	
	/**
	 * Parse from json.
	 *
	 * @param json the json
	 */
	public void fromJson(final JSONObject json) {
		// Marks the entry as local; parseWineInfos sets remote instead, so source tells which
		// parser built an entry.
		this.source = WineInfoSource.local;
		this.keyword = json.optString("keyword");
		// An absent or empty keyword falls back to the name field.
		if (TextUtils.isEmpty(keyword)) {
			this.keyword = json.optString("name");
		} 
		
		// The -1 default flags a missing score; any negative score, given or defaulted, switches
		// to the probability field, which also defaults to -1.
		this.score = json.optDouble("score", -1);
		if (this.score < 0) {
			this.score = json.optDouble("probability", -1);
		} 
		
		// Without baike_info, baikeUrl and description stay null.
		final JSONObject baikeInfo = json.optJSONObject("baike_info");
		if (baikeInfo != null) {
			this.baikeUrl = baikeInfo.optString("baike_url");
			this.description = baikeInfo.optString("description");
		} 
	}
	
	/**
	 * Parses the wine infos.
	 *
	 * @param json the json
	 * @return the array list
	 */
	public static ArrayList<WineInfo> parseWineInfos(final JSONObject json) {
		final ArrayList<WineInfo> wineInfos = new ArrayList<WineInfo>();
		
		// Entries come out in the order json.keys() yields them, one for each key that passes the
		// check below.
		Iterator<String> iter = json.keys();
		while (iter.hasNext()) {
			WineInfo info = new WineInfo();
			info.source = WineInfoSource.remote;
			final String key = iter.next();
			info.value = json.optString(key);
			
			// Keys with an empty value, an empty name or the name hasdetail give no entry; a
			// nested object or array still counts, since optString returns its JSON text.
			if (TextUtils.isEmpty(info.value) || TextUtils.isEmpty(key) || key.equals("hasdetail")) {
				continue;
			}
			
			// The entry is added before its label is set, but it is the same object, so it still
			// gets the label; keys that match no branch stay in the list with a null label.
			wineInfos.add(info);
			if (key.equals("wineNameCn")) {
				info.label = "红酒";
			} else if (key.equals("wineNameEn")) {
				info.label = "红酒(英文名)";
			} else if (key.equals("countryCn")) {
				info.label = "国家";
			} else if (key.equals("countryEn")) {
				info.label = "国家(英文名)";
			} else if (key.equals("regionCn")) {
				info.label = "产区";
			} else if (key.equals("regionEn")) {
				info.label = "产区(英文名)";
			} else if (key.equals("subRegionCn")) {
				info.label = "子产区";
			} else if (key.equals("subRegionEn")) {
				info.label = "子产区(英文名)";
			} else if (key.equals("wineryCn")) {
				info.label = "酒庄";
			} else if (key.equals("wineryEn")) {
				info.label = "酒庄(英文名)";
			} else if (key.equals("classifyByColor")) {
				info.label = "酒类型";
			} else if (key.equals("classifyBySugar")) {
				info.label = "糖分类型";
			} else if (key.equals("color")) {
				info.label = "色泽";
			} else if (key.equals("grapeCn")) {
				info.label = "葡萄品种";
			} else if (key.equals("grapeEn")) {
				info.label = "葡萄品种(英文名)";
			} else if (key.equals("tasteTemperature")) {
				info.label = "品尝温度";
			} else if (key.equals("description")) {
				info.label = "酒品描述";
			} else if (key.equals("currencyName")) {
				info.label = "货币名称";
			} else if (key.equals("currencyCode")) {
				info.label = "货币代码";
			} else if (key.equals("currencyDenomination")) {
				info.label = "货币面值";
			} else if (key.equals("year")) {
				info.label = "货币年份";
			} else if (key.equals("landmark")) {
				info.label = "地标名称";
			
			}
		}
		return wineInfos;
	}
	
}
