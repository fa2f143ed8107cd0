package com.lz.qscanner.model;

import java.io.Serializable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * <p>
 * The Class SignInfo defines a sign placed on a scan.
 * </p>
 * 
 */
public final class SignInfo implements Serializable {
	/** The position of sign data. */
	public double[] position;
	/** The sign rotate angle. */
	public float rotate;
	
	public String path;

	/**
	 * Returns null, not an empty array, for a null or empty list, and also when building fails.
	 * Signs whose position is not exactly 4 values are skipped.
	 */
	public static JSONArray toJsonArray(List<SignInfo> signs) {
		try {
			JSONArray jsonArray = new JSONArray();
			if (signs != null && signs.size() > 0) {
				for(int i = 0; i < signs.size(); i++) {
					SignInfo s = signs.get(i);
					double[] p = s.position;
					if (p == null || p.length != 4) {
						continue;
					}
					
					JSONObject obj = new JSONObject();
					obj.put("signPath", s.path);
					obj.put("signRotate", s.rotate);
					
					JSONArray arrayPos = new JSONArray();
					// All 4 position values are written in order as "signPos".
					for (int j = 0; j < p.length; j++) {
						arrayPos.put(p[j]);
					}
					
					obj.put("signPos", arrayPos);
					
					jsonArray.put(obj);
				}
				return jsonArray;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
