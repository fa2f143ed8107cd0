/*
 * One table cell: lists of row and column indexes, its text, and an optional parent cell. fromJson
 * fills it from the "row", "column" and "word" keys, and toJson writes the same keys back. After a
 * round trip an empty list comes back as null, and a null text comes back as an empty string.
 */
package com.lz.qscanner.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TableCell {
    public List<Integer> rows;
    public List<Integer> columns;
    public String text;
    public TableCell parent;

    /**
     * Takes columns before rows, the reverse of the field order; the lists are stored as given.
     */
    public final void init(List<Integer> cols, List<Integer> rows, String text) {
        this.columns = cols;
        this.rows = rows;
        this.text = text;
    }

    public final void fromJson(JSONObject json) {
        JSONArray rowsArray = json.optJSONArray("row");
        // Values are appended to any existing list, so a second call duplicates them. A missing or
        // empty array leaves the field unchanged, possibly null. A non-numeric entry reads as 0,
        // so [1,"a"] gives rows [1, 0].
        if (rowsArray != null && rowsArray.length() > 0) {
            if (rows == null) {
                rows = new ArrayList<>();
            }
            for (int i = 0; i < rowsArray.length(); i++) {
                int row = rowsArray.optInt(i);
                rows.add(row);
            }
        }

        JSONArray columnsArray = json.optJSONArray("column");
        if (columnsArray != null && columnsArray.length() > 0) {
            if (columns == null) {
                columns = new ArrayList<>();
            }
            for (int i = 0; i < columnsArray.length(); i++) {
                int col = columnsArray.optInt(i);
                columns.add(col);
            }
        }

        // A missing "word" key reads as an empty string, not null.
        text = json.optString("word");
    }

    public final JSONObject toJson() {
        JSONObject json;
        try {
            json = new JSONObject();
            JSONArray row = new JSONArray();
            if (rows != null && rows.size() > 0) {
                for (int i = 0; i < rows.size(); i++) {
                    row.put(rows.get(i).intValue());
                }
                json.put("row", row);
            }

            JSONArray col = new JSONArray();
            if (columns != null && columns.size() > 0) {
                for (int i = 0; i < columns.size(); i++) {
                    col.put(columns.get(i).intValue());
                }
                json.put("column", col);
            }

            // With a null text, org.json drops the key rather than storing null.
            json.put("word", text);
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception gives null instead of a partial object, and TableData skips such
            // cells.
            return null;
        }
        return json;
    }

    @Override
    public final String toString() {
        return "Cell{" + "rows=" + rows + ", cols=" + columns + ", text='" + text + '\'' + '}';
    }
}
