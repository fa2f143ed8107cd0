package com.obvetro.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class ZipArchiverAlt {


    public static void zipFiles(Collection<File> files, File dstFile)
            throws IOException {
        ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(
                new FileOutputStream(dstFile), 1024 * 1024));
        try {
            for (File file : files) {
                addToZip(file, out, ""); // "pFile" refers to parent directory
            }
        } finally {
            out.close();
        }
    }

    /**
     * Gives a top-level input just its own name and prefixes children with their parent's entry
     * name plus File.separator, so dir/sub/x.log keeps that path. Only regular files become
     * entries, so empty directories are dropped, and two inputs producing the same name make
     * ZipOutputStream throw ZipException.
     */
    private static void addToZip(File file, ZipOutputStream out, String pFile)
            throws FileNotFoundException, IOException {

        String zipEntryName = pFile
                + (pFile.trim().length() == 0 ? "" : File.separator)
                + file.getName();
        zipEntryName = new String(zipEntryName.getBytes("utf-8"), "utf-8");
        if (file.isDirectory()) {
            File[] listFiles = file.listFiles();
            if (listFiles == null)
                return;
            for (File childFile : listFiles) {
                addToZip(childFile, out, zipEntryName);
            }
        } else {
            // Streams the file through a 1 MiB buffer and closes the input in a finally block
            // before the entry is closed.
            byte[] buffer = new byte[1024 * 1024];
            BufferedInputStream inBuf = new BufferedInputStream(
                    new FileInputStream(file), 1024 * 1024);
            try {
                out.putNextEntry(new ZipEntry(zipEntryName));
                int readCnt = 0;
                while ((readCnt = inBuf.read(buffer)) != -1)
                    out.write(buffer, 0, readCnt);
            } finally {
                inBuf.close();
            }
            out.flush();
            out.closeEntry();
        }
    }
}
