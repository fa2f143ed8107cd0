/*
 * A table split into header, body and footer lists of TableCell. fromJson builds each list by
 * passing every JSON object element to TableCell.fromJson. toJson reverses this by collecting each
 * cell's TableCell.toJson output under the same "header", "body" and "footer" keys.
 */
package com.lz.qscanner.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TableData {
    public List<TableCell> header;
    public List<TableCell> body;
    public List<TableCell> footer;

    /**
     * Sections are read in the order footer, header, body. A missing or empty section leaves its
     * list untouched, possibly null. Cells are appended to any existing list, so a second call
     * duplicates them.
     */
    public final void fromJson(JSONObject json) {
        JSONArray footerArray = json.optJSONArray("footer");
        if (footerArray != null && footerArray.length() > 0) {
            if (footer == null) {
                footer = new ArrayList<>();
            }
            for (int i = 0; i < footerArray.length(); i++) {
                JSONObject item = footerArray.optJSONObject(i);
                // Elements that are not JSON objects are skipped, so a list can be shorter than
                // its array; for example, [{...}, 5, {...}] gives two cells.
                if (item != null) {
                    TableCell cell = new TableCell();
                    cell.fromJson(item);
                    footer.add(cell);
                }
            }
        }

        JSONArray headerArray = json.optJSONArray("header");
        if (headerArray != null && headerArray.length() > 0) {
            if (header == null) {
                header = new ArrayList<>();
            }
            for (int i = 0; i < headerArray.length(); i++) {
                JSONObject item = headerArray.optJSONObject(i);
                if (item != null) {
                    TableCell cell = new TableCell();
                    cell.fromJson(item);
                    header.add(cell);
                }
            }
        }

        JSONArray list = json.optJSONArray("body");
        if (list != null && list.length() > 0) {
            if (body == null) {
                body = new ArrayList<>();
            }
            for (int i = 0; i < list.length(); i++) {
                JSONObject item = list.optJSONObject(i);
                if (item != null) {
                    TableCell cell = new TableCell();
                    cell.fromJson(item);
                    body.add(cell);
                }
            }
        }
    }

    public final JSONObject toJson() {
        JSONObject json;
        try {
            json = new JSONObject();
            // Only non-empty sections are written, so an empty list comes back as null after a
            // round trip.
            if (footer != null && footer.size() > 0) {
                JSONArray arr = new JSONArray();
                for (int i = 0; i < footer.size(); i++) {
                    TableCell cell = footer.get(i);
                    JSONObject obj = cell.toJson();
                    // A cell whose toJson returned null is left out rather than stopping the whole
                    // table.
                    if (obj != null) {
                        arr.put(obj);
                    }
                }
                json.put("footer", arr);
            }

            if (header != null && header.size() > 0) {
                JSONArray arr = new JSONArray();
                for (int i = 0; i < header.size(); i++) {
                    TableCell cell = header.get(i);
                    JSONObject obj = cell.toJson();
                    if (obj != null) {
                        arr.put(obj);
                    }
                }
                json.put("header", arr);
            }

            if (body != null && body.size() > 0) {
                JSONArray arr = new JSONArray();
                for (int i = 0; i < body.size(); i++) {
                    TableCell cell = body.get(i);
                    JSONObject obj = cell.toJson();
                    if (obj != null) {
                        arr.put(obj);
                    }
                }
                json.put("body", arr);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception while building returns null, never a partly filled object.
            return null;
        }

        return json;
    }
}
