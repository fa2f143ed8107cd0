/*
 * Checks ZipArchiver.zipFiles with a plain file, a folder holding one file and an empty folder,
 * then reads the archive back in order, recording each entry as name=content so one assertion
 * covers names, contents and order.
 */
package com.obvetro.util;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Share as ZIP: the pages and folders chosen become entries of one archive. */
@RunWith(RobolectricTestRunner.class)
public class ZipArchiverTest {
    @Test
    public void zipsFilesAndWalksFoldersLeavingEmptyOnesOut() throws Exception {
        File dir = Files.createTempDirectory("zip").toFile();
        File page = write(new File(dir, "page1.jpg"), "one");
        File folder = new File(dir, "docs");
        write(new File(folder, "page2.jpg"), "two");
        new File(dir, "empty").mkdirs();
        File zip = new File(dir, "out.zip");

        // The expected list has the top-level file under its own name, the folder's file prefixed
        // with the folder name and '/', and no entry for the empty folder.
        ZipArchiver.zipFiles(Arrays.asList(page, folder, new File(dir, "empty")), zip);

        List<String> names = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                // readAllBytes stops at the end of the current entry, since ZipInputStream reports
                // end of stream there.
                names.add(e.getName() + "=" + new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        assertEquals(Arrays.asList("page1.jpg=one", "docs/page2.jpg=two"), names);
    }

    private static File write(File f, String text) throws Exception {
        // Creates the parent folder first, which is how the docs folder comes to exist.
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return f;
    }
}
