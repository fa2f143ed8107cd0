/*
 * Reads a string field from a JSONObject under a shared lock, giving an empty string when absent
 * or JSON null.
 */
package com.obvetro.util;

import org.json.JSONObject;

public final class JsonHelper {
    public static final String getJsonString(JSONObject jsonObject, String name) {
        synchronized (StringUtils.JSON_ACTION) {
            String s = "";
            if (!jsonObject.isNull(name)) {
                s = jsonObject.optString(name);
            }
            return s;
        }
    }
}
