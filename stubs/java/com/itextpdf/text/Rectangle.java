/*
 * Stand-in for iText 5's com.itextpdf.text.Rectangle (iText 5 is AGPL, so it is not used here): a page size,
 * which is OpenPDF's com.lowagie.text.Rectangle under the iText name (getWidth/getHeight come from it).
 */
package com.itextpdf.text;

public class Rectangle extends com.lowagie.text.Rectangle {

    Rectangle(com.lowagie.text.Rectangle rect) {
        super(rect);
    }
}
