package com.obvetro.util;

import org.apache.poi.hwpf.HWPFDocument;
import org.apache.poi.hwpf.usermodel.Range;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

/**
 * Fills a Word 97 (.doc) template: every key of the map found in the document text (e.g. "$text$")
 * is replaced by its value, and the result is written to savePath. Line breaks in a value become
 * Word line breaks, so the text stays in the template's paragraph and style.
 */
public final class WordTemplate {

    public static void write(InputStream template, String savePath, Map<String, String> values) throws IOException {
        HWPFDocument document = new HWPFDocument(template);
        template.close();
        Range range = document.getRange();
        for (Map.Entry<String, String> entry : values.entrySet()) {
            String value = entry.getValue() == null ? "" : entry.getValue();
            range.replaceText(entry.getKey(), value.replace("\r\n", "\n").replace('\n', '\u000B'));
        }
        OutputStream out = new FileOutputStream(savePath);
        try {
            document.write(out);
        } finally {
            out.close();
        }
    }
}
