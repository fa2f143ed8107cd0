/*
 * Stand-in for iText 5's com.itextpdf.text.Document (iText 5 is AGPL, so it is not used here): OpenPDF's
 * com.lowagie.text.Document under the iText name (setPageSize, open, newPage, setMargins and close come from
 * it); add takes the iText-named Image and hands on the OpenPDF image it wraps.
 */
package com.itextpdf.text;

import com.lowagie.text.DocumentException;

public class Document extends com.lowagie.text.Document {

    public boolean add(Image image) throws DocumentException {
        return add(image.image);
    }
}
