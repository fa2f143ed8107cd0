/*
 * Stand-in for iText 5's com.itextpdf.text.Image (iText 5 is AGPL, so it is not used here): a JPEG/PNG image
 * placed on a PDF page, handing on to OpenPDF's com.lowagie.text.Image. Only the members the app calls.
 */
package com.itextpdf.text;

import java.io.IOException;

public class Image {

    final com.lowagie.text.Image image;

    private Image(com.lowagie.text.Image image) {
        this.image = image;
    }

    public static Image getInstance(String filename) throws IOException {
        return new Image(com.lowagie.text.Image.getInstance(filename));
    }

    public void setRotationDegrees(float deg) {
        image.setRotationDegrees(deg);
    }

    public void scaleToFit(float fitWidth, float fitHeight) {
        image.scaleToFit(fitWidth, fitHeight);
    }

    public float getScaledWidth() {
        return image.getScaledWidth();
    }

    public float getScaledHeight() {
        return image.getScaledHeight();
    }

    public void setAbsolutePosition(float absoluteX, float absoluteY) {
        image.setAbsolutePosition(absoluteX, absoluteY);
    }
}
