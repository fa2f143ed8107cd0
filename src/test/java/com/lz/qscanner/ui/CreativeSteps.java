package com.lz.qscanner.ui;

import android.media.MediaMetadataRetriever;
import android.view.ViewGroup;

import com.lz.qscanner.host.AppHost;
import com.obvetro.util.AppPrefs;
import com.obvetro.util.FileUtil;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

/** Steps the creative jobs' tests share: from the app's start to a page of the camera. */
final class CreativeSteps {

    private CreativeSteps() {
    }

    /** Starts the app, agrees to the consent, goes through the welcome pages, leaves the membership offer and lands on the camera. */
    static AppHost toCamera() throws Exception {
        AppHost host = AppHost.start();
        host.step("tap btn_ok");
        host.step("tap btn_ok");
        host.waitFor(3000);
        for (int i = 0; i < 6 && !(host.top() instanceof CameraActivity); i++) {
            host.step("tap tv_begin");
            host.waitFor(300);
        }
        host.waitFor(1000);
        if (host.top() instanceof MemberActivity) {
            host.step("back");      // the membership offer after the welcome pages
            host.waitFor(1000);
        }
        return host;
    }

    /** Taps the camera's page title at that position (0 ID photo, 1 motion, 2 restore, 3 single ...). */
    static void cameraPage(AppHost host, int position) throws Exception {
        ViewGroup slider = (ViewGroup) host.find("pagerSlider");
        ((ViewGroup) slider.getChildAt(0)).getChildAt(position).performClick();
        host.waitFor(500);
    }

    /** The text of the last toast shown (CustomToast puts it in its own view). */
    static String lastToast() {
        return textIn(org.robolectric.shadows.ShadowToast.getLatestToast().getView());
    }

    private static String textIn(android.view.View v) {
        if (v instanceof android.widget.TextView) return ((android.widget.TextView) v).getText().toString();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                String s = textIn(((ViewGroup) v).getChildAt(i));
                if (!s.isEmpty()) return s;
            }
        }
        return "";
    }

    /** Makes the loaded account a member (test-only: its cached account gets an expiry date far ahead). */
    static void makeMember() throws Exception {
        JSONObject account = new JSONObject(FileUtil.readTextFile(".ACC"));
        account.put("vipExpireDate", "2099-12-31");
        FileUtil.writeTextFile(account.toString(), ".ACC");
        AppPrefs.getInstance().putBoolean("KEY_BOL_ACC_LOADED", true);
    }

    /**
     * Waits (without running the app's main looper, so its result screen is not opened yet) until a video
     * appears in the app's gif folder, and gives Robolectric's media retriever and player that video's metadata, which it
     * cannot read from the file itself.
     */
    static String awaitVideo(long timeoutMs) throws Exception {
        File dir = FileUtil.getExternalFilesSubDir("gif");
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            File[] videos = dir.listFiles((d, name) -> name.endsWith(".mp4"));
            if (videos != null && videos.length > 0) {
                String path = videos[0].getPath();
                ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
                ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "480");
                ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "640");
                ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "0");
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(2000, 0));
                return path;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no video made in " + timeoutMs + " ms");
    }

    /** A drawn portrait (hair, face with brows, eyes, nose and mouth, shoulders) on a plain gradient the Haar cascade finds a face in. */
    static String portrait(String name, int w, int h, int from, int to) throws Exception {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setPaint(new GradientPaint(0, 0, new Color(from), w, h, new Color(to)));
        g.fillRect(0, 0, w, h);
        int cx = w / 2, cy = h * 2 / 5, fw = w * 2 / 5, fh = fw * 13 / 10;
        Color skin = new Color(225, 180, 150);
        g.setColor(new Color(40, 30, 25));
        g.fill(new Ellipse2D.Double(cx - fw * 0.58, cy - fh * 0.62, fw * 1.16, fh * 0.9));
        g.setColor(skin.darker());
        g.fillRect(cx - fw / 5, cy + fh / 3, fw * 2 / 5, fh / 2);
        g.setColor(new Color(30, 60, 120));
        g.fill(new Ellipse2D.Double(cx - fw * 1.3, cy + fh * 0.62, fw * 2.6, fh * 1.2));
        g.setColor(skin);
        g.fill(new Ellipse2D.Double(cx - fw / 2.0, cy - fh / 2.0 + fh * 0.05, fw, fh * 0.95));
        g.setColor(new Color(50, 35, 30));
        g.setStroke(new BasicStroke(fw / 22f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g.draw(new Line2D.Double(cx - fw * 0.33, cy - fh * 0.15, cx - fw * 0.1, cy - fh * 0.17));
        g.draw(new Line2D.Double(cx + fw * 0.1, cy - fh * 0.17, cx + fw * 0.33, cy - fh * 0.15));
        for (double side : new double[]{-0.36, 0.10}) {
            g.setColor(skin.darker());
            g.fill(new Ellipse2D.Double(cx + fw * side, cy - fh * 0.13, fw * 0.26, fh * 0.1));
            g.setColor(Color.WHITE);
            g.fill(new Ellipse2D.Double(cx + fw * (side + 0.04), cy - fh * 0.11, fw * 0.18, fh * 0.06));
            g.setColor(new Color(30, 20, 15));
            g.fill(new Ellipse2D.Double(cx + fw * (side + 0.09), cy - fh * 0.11, fw * 0.08, fh * 0.06));
        }
        g.setColor(skin.darker());
        g.fill(new Ellipse2D.Double(cx - fw * 0.08, cy + fh * 0.06, fw * 0.16, fh * 0.06));
        g.setColor(new Color(150, 60, 60));
        g.fill(new Ellipse2D.Double(cx - fw * 0.17, cy + fh * 0.2, fw * 0.34, fh * 0.06));
        g.dispose();
        return write(img, name);
    }

    /** A light page with a title and text lines, turned a little, on a dark desk. */
    static String page(String name, String title, double angle) throws Exception {
        int w = 900, h = 1200;
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(new Color(70, 60, 50));
        g.fillRect(0, 0, w, h);
        g.rotate(Math.toRadians(angle), w / 2.0, h / 2.0);
        g.setColor(new Color(245, 245, 238));
        g.fillRect(120, 130, 660, 940);
        g.setColor(new Color(30, 30, 30));
        g.setFont(new Font("SansSerif", Font.BOLD, 40));
        g.drawString(title, 170, 220);
        g.setFont(new Font("SansSerif", Font.PLAIN, 26));
        for (int i = 0; i < 20; i++) g.drawString("Line " + (i + 1) + " of " + title, 170, 290 + i * 38);
        g.dispose();
        return write(img, name);
    }

    private static String write(BufferedImage img, String name) throws Exception {
        File dir = Files.createTempDirectory("creative").toFile();
        File file = new File(dir, name);
        ImageIO.write(img, "jpg", file);
        return file.getPath();
    }
}
