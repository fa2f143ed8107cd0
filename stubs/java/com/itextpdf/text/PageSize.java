/*
 * Stand-in for iText 5's com.itextpdf.text.PageSize (iText 5 is AGPL, so it is not used here): the page sizes
 * the app picks, taken from OpenPDF's com.lowagie.text.PageSize (same points: A4 is 595 x 842).
 */
package com.itextpdf.text;

public final class PageSize {

    public static final Rectangle A3 = new Rectangle(com.lowagie.text.PageSize.A3);
    public static final Rectangle A4 = new Rectangle(com.lowagie.text.PageSize.A4);
    public static final Rectangle A5 = new Rectangle(com.lowagie.text.PageSize.A5);
    public static final Rectangle B4 = new Rectangle(com.lowagie.text.PageSize.B4);
    public static final Rectangle B5 = new Rectangle(com.lowagie.text.PageSize.B5);

    private PageSize() {
    }
}
