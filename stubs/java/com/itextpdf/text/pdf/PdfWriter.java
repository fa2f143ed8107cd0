/*
 * Stand-in for iText 5's com.itextpdf.text.pdf.PdfWriter (iText 5 is AGPL, so it is not used here): ties a
 * Document to the stream it is written to, handing on to OpenPDF's com.lowagie.text.pdf.PdfWriter.
 */
package com.itextpdf.text.pdf;

import com.itextpdf.text.Document;
import com.lowagie.text.DocumentException;

import java.io.OutputStream;

public class PdfWriter {

    private final com.lowagie.text.pdf.PdfWriter writer;

    private PdfWriter(com.lowagie.text.pdf.PdfWriter writer) {
        this.writer = writer;
    }

    public static PdfWriter getInstance(Document document, OutputStream os) throws DocumentException {
        return new PdfWriter(com.lowagie.text.pdf.PdfWriter.getInstance(document, os));
    }
}
