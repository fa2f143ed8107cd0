package com.lz.qscanner.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in server: web pages (pages.example: the agreement, privacy, help and membership pages, plain HTML files in
 * stubs/server/pages) and downloads (res.appfiles.example: the images, motion previews and guide videos the
 * sys-params name, made on first request by {@link Media}). Anything else answers 404, as a real server would.
 */
final class StaticFiles {

    private static final Map<String, byte[]> made = new HashMap<>();

    private StaticFiles() {
    }

    static void handle(HttpExchange ex, String host) throws Exception {
        String path = ex.getRequestURI().getPath();
        if (path.contains("..")) {
            StubServer.notFound(ex);
            return;
        }
        if (host.equals("pages.example")) {
            File f = new File(new File(StubServer.dir, "pages"), path.endsWith("/") ? path + "index.html" : path);
            if (!f.isFile()) {
                StubServer.notFound(ex);
                return;
            }
            StubServer.send(ex, 200, f.getName().endsWith(".html") ? "text/html;charset=utf-8" : "application/octet-stream",
                    Files.readAllBytes(f.toPath()));
            return;
        }
        String type = path.endsWith(".png") ? "image/png" : path.endsWith(".gif") ? "image/gif"
                : path.endsWith(".mp4") ? "video/mp4" : "application/octet-stream";
        byte[] bytes;
        synchronized (made) {
            bytes = made.get(path);
            if (bytes == null) {
                bytes = make(path);
                if (bytes != null) {
                    made.put(path, bytes);
                }
            }
        }
        if (bytes == null) {
            StubServer.notFound(ex);
            return;
        }
        StubServer.send(ex, 200, type, bytes);
    }

    /** The downloads data.json names; null for any other path. */
    private static byte[] make(String path) throws Exception {
        switch (path) {
            case "/img/share.png":
                return Media.textImage("Document scanner", 400, 400, false);
            case "/img/watermark_code.png":
                // the QR code printed on exported pages: it leads to the app's page
                return Media.qrCode("http://pages.example/scanner/index.html");
            case "/img/watermark_zh_CN.png":
            case "/img/watermark_zh_Hant.png":
            case "/img/watermark_en.png":
                return Media.textImage("Scanned with Document scanner", 900, 90, true);
            default:
                break;
        }
        if (path.matches("/motion/[0-9]+\\.gif")) {
            int type = Integer.parseInt(path.substring(8, path.length() - 4));
            return Media.motionPreview(type);
        }
        if (path.matches("/video/[A-Za-z]+\\.mp4")) {
            return Media.guideVideo(path.substring(7, path.length() - 4));
        }
        return null;
    }
}
