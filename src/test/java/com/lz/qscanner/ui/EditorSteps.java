package com.lz.qscanner.ui;

import android.app.Activity;

import com.lz.qscanner.host.AppHost;

import java.io.File;

/** Steps the page editor's tests share: from the app's start, two pages scanned in batch, the editor opened on one. */
final class EditorSteps {

    private EditorSteps() {
    }

    /** Waits (at most ms) until the top screen is of that class. */
    static boolean waitFor(AppHost host, Class<? extends Activity> cls, long ms) throws Exception {
        for (long t = 0; t < ms && !cls.isInstance(host.top()); t += 250) {
            host.waitFor(250);
        }
        if (!cls.isInstance(host.top())) System.out.println("NOT " + cls.getSimpleName() + ": " + host.screen());
        return cls.isInstance(host.top());
    }

    /** From the start to the camera: consent, phone-state notice, welcome pages, membership offer left. */
    static AppHost toCamera() throws Exception {
        AppHost host = AppHost.start();
        // a first run shows the consent and the phone-state notice; a later test in the same JVM may find them answered
        for (int i = 0; i < 200 && !(host.top() instanceof CameraActivity); i++) {
            if (host.windows().size() > 1 && tapIfShown(host, "btn_ok")) continue;
            if (host.top() instanceof WelcomeQscanActivity && tapIfShown(host, "tv_begin")) continue;
            if (host.top() instanceof MemberActivity) host.step("back");
            host.waitFor(100);
        }
        host.waitFor(1000);
        return host;
    }

    private static boolean tapIfShown(AppHost host, String id) throws Exception {
        try {
            host.find(id);
        } catch (IllegalStateException e) {
            return false;
        }
        host.step("tap " + id);
        return true;
    }

    /** Writes a test page: a light sheet with dark text lines on a darker desk, turned a little. */
    static File page(String name, String text, float angle) throws Exception {
        File f = new File(System.getProperty("java.io.tmpdir"), name);
        android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(1200, 1600, android.graphics.Bitmap.Config.ARGB_8888);
        android.graphics.Canvas c = new android.graphics.Canvas(b);
        c.drawColor(0xFF3C322D);
        c.rotate(angle, 600, 800);
        android.graphics.Paint p = new android.graphics.Paint();
        p.setColor(0xFFEBEBE1);
        c.drawRect(200, 250, 1000, 1350, p);
        p.setColor(0xFF141414);
        p.setTextSize(36);
        for (int i = 0; i < 16; i++) c.drawText(text + " " + i, 250, 320 + i * 60, p);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(f)) {
            b.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        }
        return f;
    }

    /** A photo of a signature on paper: a dark wavy stroke on a light sheet. */
    static File signaturePhoto() throws Exception {
        File f = new File(System.getProperty("java.io.tmpdir"), "j15_sign.jpg");
        android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(800, 600, android.graphics.Bitmap.Config.ARGB_8888);
        android.graphics.Canvas c = new android.graphics.Canvas(b);
        c.drawColor(0xFFE6E6E1);
        android.graphics.Paint p = new android.graphics.Paint();
        p.setColor(0xFF0A0A3C);
        p.setStrokeWidth(8);
        for (int i = 0; i < 99; i++) {
            c.drawLine(100 + i * 6, 300 + (float) (80 * Math.sin(i / 8.0)), 106 + i * 6, 300 + (float) (80 * Math.sin((i + 1) / 8.0)), p);
        }
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(f)) {
            b.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        }
        return f;
    }

    /** Batch page of the camera: shoots each picture in turn into the thumbnail strip. */
    static void batchScan(AppHost host, File... pictures) throws Exception {
        host.step("taptext Batch");
        host.waitFor(500);
        for (File f : pictures) {
            host.step("camera " + f.getAbsolutePath());
            host.step("tap rl_record");
            host.waitFor(3000);
        }
    }

    /** From the start: two pages scanned, the first thumbnail opens the editor. */
    static AppHost toEditor() throws Exception {
        AppHost host = toCamera();
        batchScan(host, page("j15_page0.jpg", "Page one line", 6), page("j15_page1.jpg", "Second page", 10));
        host.step("item rcv 0");
        waitFor(host, HandleActivity.class, 10000);
        host.waitFor(1500);
        return host;
    }
}
