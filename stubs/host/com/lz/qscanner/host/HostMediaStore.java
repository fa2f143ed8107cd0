/*
 * Lists images under the public Pictures and DCIM folders, recursively, as MediaStore image rows
 * numbered from 1; unlike the platform's store, query ignores selection, arguments and sort order.
 */
package com.lz.qscanner.host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Device stand-in (not part of the app): the phone's media store, listing the pictures in the phone's picture and
 * camera folders (where the host's "gallery" step puts them) under the standard MediaStore image columns.
 */
public class HostMediaStore extends ContentProvider {

    private static final String[] COLUMNS = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.BUCKET_ID,
            MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DATE_ADDED,
            MediaStore.Images.Media.DATE_MODIFIED, MediaStore.Images.Media.DATE_TAKEN,
            MediaStore.Images.Media.MIME_TYPE, MediaStore.Images.Media.SIZE, MediaStore.Images.Media.WIDTH,
            MediaStore.Images.Media.HEIGHT, MediaStore.Images.Media.ORIENTATION};

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        String[] cols = projection == null ? COLUMNS : projection;
        MatrixCursor c = new MatrixCursor(cols);
        long id = 1;
        for (File f : pictures()) {
            Object[] row = new Object[cols.length];
            for (int i = 0; i < cols.length; i++) row[i] = value(cols[i], f, id);
            c.addRow(row);
            id++;
        }
        return c;
    }

    private static Object value(String col, File f, long id) {
        switch (col) {
            case MediaStore.Images.Media._ID: return id;
            case MediaStore.Images.Media.DATA: return f.getAbsolutePath();
            case MediaStore.Images.Media.DISPLAY_NAME: return f.getName();
            case MediaStore.Images.Media.BUCKET_ID: return f.getParentFile().getAbsolutePath().hashCode();
            case MediaStore.Images.Media.BUCKET_DISPLAY_NAME: return f.getParentFile().getName();
            case MediaStore.Images.Media.DATE_ADDED:
            case MediaStore.Images.Media.DATE_MODIFIED: return f.lastModified() / 1000;
            case MediaStore.Images.Media.DATE_TAKEN: return f.lastModified();
            case MediaStore.Images.Media.MIME_TYPE: return f.getName().toLowerCase().endsWith(".png") ? "image/png" : "image/jpeg";
            case MediaStore.Images.Media.SIZE: return f.length();
            // WIDTH, HEIGHT and ORIENTATION read 0 here, unlike the platform.
            default: return 0;
        }
    }

    private static List<File> pictures() {
        List<File> out = new ArrayList<>();
        for (String type : new String[] {Environment.DIRECTORY_PICTURES, Environment.DIRECTORY_DCIM}) {
            collect(Environment.getExternalStoragePublicDirectory(type), out);
        }
        return out;
    }

    private static void collect(File dir, List<File> out) {
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File f : files) {
            String n = f.getName().toLowerCase();
            if (f.isDirectory()) collect(f, out);
            else if (n.endsWith(".jpg") || n.endsWith(".jpeg") || n.endsWith(".png")) out.add(f);
        }
    }

    @Override
    public String getType(Uri uri) {
        return "image/*";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Stores nothing and returns the given URI, where the platform adds a row and returns the
        // new item's URI.
        return uri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
