/*
 * Describes one image adjustment as an index, a float value, and the label and icon that init
 * derives from that index. Lists of these items go to and from JSON. toJsonArray writes only index
 * and value, and fromJsonArray reads them back and calls init, so the label and icon are rebuilt
 * from resources. init reads the application instance, so that instance must exist before any item
 * is built.
 */
package com.lz.qscanner.model;

import android.content.Context;
import android.text.TextUtils;

import com.lz.qscanner.R;
import com.lz.qscanner.ui.MyApplication;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AdjustItem implements Serializable {
    private static final long serialVersionUID = 1L;

    public int index;
    public int iconRes;
    public String label;

    public float value;

    /**
     * Indexes 0 to 5 each pick one label and icon. Any other index still stores index and value,
     * but leaves label null and iconRes 0.
     */
    public final void init(int index, float value) {
        Context app = MyApplication.getInstance();
        this.index = index;
        this.value = value;
        if (index == 0) {
            label = app.getString(R.string.popupadjust_light);
            iconRes = R.drawable.adjust_bright;
        } else if (index == 1) {
            label = app.getString(R.string.popupadjust_saturation);
            iconRes = R.drawable.adjust_saturation;
        } else if (index == 2) {
            label = app.getString(R.string.popupadjust_tone);
            iconRes = R.drawable.adjust_tone;
        } else if (index == 3) {
            label = app.getString(R.string.popupadjust_exposure);
            iconRes = R.drawable.adjust_exposure;
        } else if (index == 4) {
            label = app.getString(R.string.popupadjust_sharpen);
            iconRes = R.drawable.adjust_sharpen;
        } else if (index == 5) {
            label = app.getString(R.string.popupadjust_contrast);
            iconRes = R.drawable.adjust_contrast;
        }
    }


    public static List<AdjustItem> fromJsonArray(String json) {
        List<AdjustItem> list = new ArrayList<>();
        try {
            // A null or empty string yields an empty list. A malformed top-level array is caught
            // below and gives the same result.
            if (!TextUtils.isEmpty(json)) {
                JSONArray array = new JSONArray(json);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject obj = array.optJSONObject(i);
                    AdjustItem item = new AdjustItem();
                    String jsonStr = obj.toString();
                    try {
                        JSONObject jsonObj = new JSONObject(jsonStr);
                        // Missing keys fall back to the org.json defaults of index 0 and value
                        // NaN, so an entry without an index becomes the first adjustment.
                        int index = jsonObj.optInt("index");
                        double value = jsonObj.optDouble("value");
                        item.init(index, (float) value);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The item is added even when reading it failed, so the list keeps the same
                    // length as the array.
                    list.add(item);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    public static JSONArray toJsonArray(List<AdjustItem> list) {
        // A null list gives null rather than an empty array. The float value is widened to double
        // when it is stored.
        if (list != null) {
            JSONArray destListJson = new JSONArray();
            for (int i = 0; i < list.size(); i++) {
                AdjustItem item = list.get(i);
                try {
                    JSONObject jsonObj = new JSONObject();
                    jsonObj.put("index", item.index);
                    jsonObj.put("value", item.value);
                    destListJson.put(jsonObj);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return destListJson;
        }
        return null;
    }

}
