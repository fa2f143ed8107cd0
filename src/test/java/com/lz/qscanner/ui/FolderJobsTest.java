/*
 * Tests of the folder library screens. folderLibrary drives the whole app through AppHost steps,
 * from the camera to sorting, renaming, sharing, copying and deleting. The other three tests seed
 * rows straight into the FileDao database with insert, then build one activity or the service.
 * Helpers read the file table with raw SQL through rows and load. names, row and click lay each
 * RecyclerView out at a fixed size before asking for its view holders. insert sleeps between rows
 * so their createTime values differ and the list order can be asserted.
 */
package com.lz.qscanner.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lz.qscanner.R;
import com.lz.qscanner.database.FileDao;
import com.lz.qscanner.host.AppHost;
import com.lz.qscanner.model.ScanProcess;
import com.obvetro.util.FileUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Folder library, search, and move or copy: the document library screens on pages scanned or stored first. */
@RunWith(RobolectricTestRunner.class)
public class FolderJobsTest {

    /** From the start: two scanned pages, folders made, sorted, entered, renamed, shared, saved, deleted. */
    @Test
    public void folderLibrary() throws Exception {
        CloudJobsTest.emptyCloud();
        // Auto-sync is off so scanned pages stay local. The order pref is reset so the
        // newest-first order the next assertions rely on holds even if an earlier test changed it.
        com.obvetro.util.AppPrefs.getInstance().putBoolean("KEY_BOL_AUTO_SYN", false);
        com.obvetro.util.AppPrefs.getInstance().putInt("KEY_INT_ORDER", 0);
        AppHost host = EditorSteps.toCamera();
        EditorSteps.batchScan(host, EditorSteps.page("j18_a.jpg", "Invoice alpha", 5), EditorSteps.page("j18_b.jpg", "Letter beta", 8));
        host.step("tap iv_delete");                          // the pages leave the camera's workspace, staying in the library
        host.step("tap btn_ok");
        host.step("tap iv_dir");
        host.waitFor(1500);
        assertTrue(host.top() instanceof FolderActivity);
        // Only the two pages just scanned are in the library at this point.
        assertEquals(2, names(host).size());

        host.step("tap iv_createDir");
        host.step("type et_input Receipts");
        host.step("tap tv_ok");
        host.waitFor(1100);                                  // the two folders get different times
        host.step("tap iv_createDir");
        host.step("tap tv_ok");                              // no name: the code's default name
        List<String> names = names(host);
        // Two folders and two pages. The folders take positions 0 and 1, and the later steps use
        // positions 2 and 3 for the pages.
        assertEquals(4, names.size());
        // The default name is "New File" followed by a date and a dotted time, for example "New
        // File 2024-01-31 09.05.07". The folder made last sorts first.
        assertTrue(names.get(0), names.get(0).matches("New File \\d{4}-\\d\\d-\\d\\d \\d\\d\\.\\d\\d\\.\\d\\d"));
        assertEquals("Receipts", names.get(1));

        host.step("tap iv_order");
        // Oldest first puts Receipts, made first, at the top. Newest first then moves it back to
        // position 1.
        host.step("taptext Oldest first");
        assertEquals("Receipts", names(host).get(0));
        host.step("tap iv_order");
        host.step("taptext Newest first");
        assertEquals("Receipts", names(host).get(1));
        // Each tap toggles between the grid and the linear layout manager.
        host.step("tap iv_layout");
        assertTrue(((RecyclerView) host.find("rcv")).getLayoutManager() instanceof GridLayoutManager);
        host.step("tap iv_layout");
        assertFalse(((RecyclerView) host.find("rcv")).getLayoutManager() instanceof GridLayoutManager);

        host.step("item rcv 1");                             // into Receipts: the breadcrumb, then its rename
        host.waitFor(500);
        assertEquals("All documents > Receipts", text(host, "tv_all_doc"));
        host.step("tap tv_all_doc");
        host.step("type et_input Bills");
        host.step("tap tv_ok");
        assertEquals("All documents > Bills", text(host, "tv_all_doc"));
        host.step("back");
        host.waitFor(500);
        assertEquals("All documents", text(host, "tv_all_doc"));
        assertTrue(names(host).contains("Bills"));

        // Position 2 is the first page after the two folders. Menu item 1 renames it and item 2
        // adds it to the workspace.
        row(host, 2).performLongClick();                     // a page: rename, then into the camera's workspace
        host.settle();
        host.step("item lv_menu 1");
        host.step("type et_input Invoice alpha");
        host.step("tap tv_ok");
        assertEquals("Invoice alpha", names(host).get(2));
        row(host, 2).performLongClick();
        host.settle();
        host.step("item lv_menu 2");
        host.waitFor(1000);
        assertEquals("Added to the workspace", lastToast());
        // The iv_delete step earlier took both pages out of the workspace, so only the page just
        // added counts here.
        assertEquals(1, rows("handleOver=0 and directory=0"));

        host.step("item rcv 2");                             // open the page in the editor
        host.waitFor(1000);
        assertTrue(host.top() instanceof HandleActivity);
        host.step("back");
        host.waitFor(1000);
        assertTrue(host.top() instanceof FolderActivity);

        host.step("tap ll_vip");
        assertTrue(host.top() instanceof MemberActivity);
        host.waitFor(1500);
        host.step("back");
        assertTrue(host.top() instanceof FolderActivity);

        // Positions 2 and 3 are the two pages, below the folders at 0 and 1.
        host.step("tap iv_select");                          // the two pages selected
        host.step("item rcv 2");
        host.step("item rcv 3");
        host.step("tap tv_share");
        host.step("taptext Share as ZIP");
        host.waitFor(4000);
        // ZIP sharing leaves exactly one archive in that folder.
        File[] zips = FileUtil.getExternalFilesSubDir(".zip").listFiles();
        assertEquals(1, zips.length);
        try (java.util.zip.ZipFile zip = new java.util.zip.ZipFile(zips[0])) {
            assertEquals(2, zip.size());                      // an image a page
        }
        host.step("tap tv_cancel");
        host.step("tap tv_share");
        host.step("taptext Share as pictures");
        host.waitFor(4000);
        host.step("taptext Save to device");
        host.waitFor(500);
        String saved = text(host, "tv_message");
        assertTrue(saved, saved.startsWith("Saved to:"));
        // The dialog's message minus its "Saved to:" prefix is the folder the pictures went to.
        assertTrue(new File(saved.substring("Saved to:".length())).list((d, n) -> n.endsWith(".jpg")).length >= 2);
        host.step("tap btn_ok");
        host.step("tap tv_save");                            // no watermark notice in this package
        host.waitFor(4000);
        // Saving writes one picture for each of the two selected pages.
        assertEquals(2, FileUtil.getPicturesDir().list().length);
        // The account becomes a member before the PDF share is tapped.
        CreativeSteps.makeMember();                          // test-only: the account becomes a member
        host.step("tap tv_share");                           // the selected pages go to the PDF screen
        host.step("taptext Share as PDF");
        host.waitFor(500);
        assertTrue(host.screen(), host.top() instanceof PdfActivity);
        ArrayList<Integer> pdfPages = host.top().getIntent().getIntegerArrayListExtra("EXTRA_INT_LIST_SELECTIDS");
        assertEquals(2, pdfPages.size());
        // Every id passed to the PDF screen loads a page row (directory 0), never a folder.
        for (int id : pdfPages) assertEquals(0, load("id=" + id).directory);
        host.step("back");
        host.waitFor(500);
        host.step("tap tv_puzzle");
        host.waitFor(1000);
        assertTrue(host.top() instanceof PuzzleActivity);
        host.step("back");
        host.waitFor(1000);

        host.step("tap tv_copy");                            // the two pages copied into Bills
        host.step("taptext Copy to");
        assertTrue(host.top() instanceof MoveOrCopyActivity);
        // Position 1 of the target list is Bills, the folder both pages are copied into.
        host.step("item rcv 1");
        host.step("tap tv_move");
        host.waitFor(1000);
        assertEquals("All documents > Bills", text(host, "tv_all_doc"));
        // Bills now holds the copies of the two pages.
        assertEquals(2, names(host).size());
        host.step("back");
        host.waitFor(500);

        host.step("tap iv_select");                          // Bills, with its pages, deleted in select mode
        host.step("item rcv 1");
        host.step("tap tv_del");
        host.step("tap btn_ok");
        host.waitFor(1000);
        assertFalse(names(host).contains("Bills"));
        assertEquals(0, rows("name='Bills'"));
        // The copies went with Bills, so only the two original pages remain among the rows not
        // deleted.
        assertEquals(2, rows("directory=0"));
    }

    /** Search from a folder: names matched through subfolders; a result opens its own folder. */
    @Test
    public void searchFindsNamesInSubfolders() throws Exception {
        // External storage is reported as mounted before insert writes page images under the app's
        // external files folders.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The tree is Bills > 2026 > Invoice alpha, plus root pages Invoice beta and Letter. The
        // search must reach two levels down and leave Letter and the folders out.
        int bills = insert(0, "Bills", 1);
        int inner = insert(bills, "2026", 1);
        int deep = insert(inner, "Invoice alpha", 0);
        insert(0, "Invoice beta", 0);
        insert(0, "Letter", 0);

        ActivityController<SearchFileActivity> c = Robolectric.buildActivity(SearchFileActivity.class,
                new Intent().putExtra("EXTRA_INT_DIR_ID", 0)).setup();
        ((EditText) c.get().findViewById(R.id.et_input_number)).setText("invoice");   // any letter case
        RecyclerView rcv = c.get().findViewById(R.id.rcv);
        // The search results arrive after looper work, so the adapter is polled up to 100 times,
        // idling the looper and sleeping 20 ms each time, until it shows two rows.
        for (int i = 0; i < 100 && rcv.getAdapter().getItemCount() < 2; i++) idle(20);
        assertEquals(2, rcv.getAdapter().getItemCount());
        assertEquals(Arrays.asList("Invoice alpha", "Invoice beta"), names(rcv));
        android.text.Spanned shown = (android.text.Spanned) ((TextView) rcv.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.tv_name)).getText();
        Object mark = shown.getSpans(0, shown.length(), android.text.style.ForegroundColorSpan.class)[0];
        // Span 0..7 covers "Invoice", which is 7 characters long. The lower-case query still
        // matched it.
        assertEquals(0, shown.getSpanStart(mark));                 // "Invoice" marked
        assertEquals(7, shown.getSpanEnd(mark));
        click(rcv, 0);
        Intent next = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(FolderActivity.class.getName(), next.getComponent().getClassName());
        // The result opens the folder that holds the page, inner rather than the root, and passes
        // deep as the position to scroll to. The search screen finishes itself.
        assertEquals(inner, next.getIntExtra("EXTRA_INT_PARENTID", -1));
        assertEquals(deep, next.getIntExtra("EXTRA_INT_PARENTID_POS", -1));
        assertTrue(c.get().isFinishing());
    }

    /** Copy: images and rows copied (folder contents too), the selected folder cannot be the target; move: rows re-parented. */
    @Test
    public void moveAndCopy() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        int folder = insert(0, "Bills", 1);
        int inside = insert(folder, "Invoice alpha", 0);
        int page = insert(0, "Letter", 0);
        int target = insert(0, "Archive", 1);

        // A folder and a page are both selected. EXTRA_INT_TYPE 1 is the copy mode, as the "Copy
        // (2)" label shows.
        ArrayList<Integer> selects = new ArrayList<>(Arrays.asList(folder, page));
        ActivityController<MoveOrCopyActivity> c = Robolectric.buildActivity(MoveOrCopyActivity.class, new Intent()
                .putExtra("EXTRA_INT_DIR_ID", 0).putExtra("EXTRA_INT_TYPE", 1).putIntegerArrayListExtra("EXTRA_INT_LIST_SELECTS", selects)).setup();
        RecyclerView rcv = c.get().findViewById(R.id.rcv);
        assertEquals("Copy (2)", ((TextView) c.get().findViewById(R.id.tv_move)).getText().toString());
        // A selected folder is not offered as a target, so clicking it starts no activity.
        click(rcv, names(rcv).indexOf("Bills"));             // the copied folder itself: not opened as the target
        assertNull(shadowOf(c.get()).getNextStartedActivity());
        c.get().findViewById(R.id.tv_move).performClick();
        // Copying the folder duplicates the folder row and its contents, which gives two Bills and
        // two Invoice alpha rows.
        assertEquals(2, rows("name='Bills' and parent_id=0"));
        assertEquals(2, rows("name='Invoice alpha'"));
        ScanProcess copy = load("name='Letter' and id!=" + page);
        assertNotNull(copy);
        assertTrue(new File(copy.originPath).length() > 0);
        // The copy gets its own image files instead of pointing at the original's paths.
        assertFalse(copy.originPath.equals(load("id=" + page).originPath));
        assertTrue(new File(copy.cropPath).length() > 0);
        assertFalse(copy.cropPath.equals(copy.handlePath)); // a later render into the handle copy leaves the crop as it was
        Intent back = shadowOf(c.get()).getNextStartedActivity();
        // After copying, the screen returns to the root folder, id 0.
        assertEquals(0, back.getIntExtra("EXTRA_INT_PARENTID", -1));

        // Type 0 is the move mode, with only the Letter page selected.
        ActivityController<MoveOrCopyActivity> m = Robolectric.buildActivity(MoveOrCopyActivity.class, new Intent()
                .putExtra("EXTRA_INT_DIR_ID", 0).putExtra("EXTRA_INT_TYPE", 0)
                .putIntegerArrayListExtra("EXTRA_INT_LIST_SELECTS", new ArrayList<>(Arrays.asList(page)))).setup();
        rcv = m.get().findViewById(R.id.rcv);
        click(rcv, names(rcv).indexOf("Archive"));           // browse into the target folder
        Intent into = shadowOf(m.get()).getNextStartedActivity();
        assertEquals(target, into.getIntExtra("EXTRA_INT_DIR_ID", -1));
        // The intent recorded for browsing into Archive is used to build that screen by hand,
        // because Robolectric records started activities without launching them.
        MoveOrCopyActivity inTarget = Robolectric.buildActivity(MoveOrCopyActivity.class, into).setup().get();
        assertEquals("Move (1)", ((TextView) inTarget.findViewById(R.id.tv_move)).getText().toString());
        inTarget.findViewById(R.id.tv_move).performClick();
        assertEquals(String.valueOf(target), load("id=" + page).parentId);
        // A move only re-parents the selected rows, so the page inside Bills keeps its parent.
        assertEquals(String.valueOf(folder), load("id=" + inside).parentId);
    }

    /** Deleting: a soft-deleted row that never reached the server is removed here with its images, and no request is sent. */
    @Test
    public void deletedRowsNotOnTheServerAreRemovedLocally() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        int page = insert(0, "Letter", 0);
        int kept = insert(0, "Kept", 0);
        String origin = load("id=" + page).originPath;
        FileDao dao = new FileDao(RuntimeEnvironment.getApplication());
        dao.open();
        // Marking a row deleted only soft-deletes it and starts HandleService with type 4. The
        // service is built and started by hand next, because Robolectric only records started
        // services.
        assertTrue(dao.markDeleted(page));
        dao.close();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(4, started.getIntExtra("type", -1));
        com.lz.qscanner.service.HandleService service = Robolectric.buildService(com.lz.qscanner.service.HandleService.class, started).create().get();
        service.onStartCommand(started, 0, 1);
        // The row is polled with soft-deleted rows included, since the plain count hides them once
        // marked. Polling stops when the service has removed the row.
        for (int i = 0; i < 100 && rows("id=" + page, true) > 0; i++) Thread.sleep(20);
        assertEquals(0, rows("id=" + page, true));
        assertFalse(new File(origin).exists());
        // Only the marked row is removed, and the other page is left in place.
        assertNotNull(load("id=" + kept));
    }

    // ---- helpers ----

    /** A stored row as the camera leaves one: a folder, or a page with its original and cropped images. */
    static int insert(int parent, String name, int directory) throws Exception {
        ScanProcess p = new ScanProcess(parent);
        p.name = name;
        p.directory = directory;
        // An empty JSON object stands for a page with no edits applied.
        p.handleProcess = "{}";
        if (directory == 0) {
            p.originPath = jpeg(".origin", name).getAbsolutePath();
            // The cropped image doubles as the handle image at scale 1.
            p.setCrop(jpeg(".handle", name).getAbsolutePath(), 1f);
        }
        FileDao dao = new FileDao(RuntimeEnvironment.getApplication());
        dao.open();
        dao.insertFile(p);
        dao.close();
        Thread.sleep(5);                                     // createTime orders the rows
        return p.processId;
    }

    private static File jpeg(String dir, String name) throws Exception {
        // Spaces become underscores and System.nanoTime is appended, so rows with the same name
        // still get distinct files.
        File f = new File(FileUtil.getExternalFilesSubDir(dir), name.replace(' ', '_') + System.nanoTime() + ".jpg");
        Bitmap b = Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888);
        b.eraseColor(0xFFEEEEEE);
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return f;
    }

    static int rows(String where) {
        return rows(where, false);
    }

    /** Rows matching where; soft-deleted rows count too when withDeleted. */
    static int rows(String where, boolean withDeleted) {
        FileDao dao = new FileDao(RuntimeEnvironment.getApplication());
        dao.open();
        // Without withDeleted, "deleted=0 and " goes before the caller's clause. The clause is raw
        // SQL that the tests write themselves.
        android.database.Cursor cur = dao.database.rawQuery("select count(*) from file where " + (withDeleted ? "" : "deleted=0 and ") + where, null);
        cur.moveToFirst();
        int n = cur.getInt(0);
        cur.close();
        dao.close();
        return n;
    }

    static ScanProcess load(String where) {
        FileDao dao = new FileDao(RuntimeEnvironment.getApplication());
        dao.open();
        android.database.Cursor cur = dao.database.rawQuery("select id from file where " + where, null);
        // Only the first matching id is loaded. The result is null when no row matches.
        ScanProcess p = cur.moveToFirst() ? dao.getFileById(cur.getInt(0)) : null;
        cur.close();
        dao.close();
        return p;
    }

    /**
     * Idling before and after the sleep runs both the work already queued and the work background
     * threads post to the main looper while it sleeps.
     */
    private static void idle(long ms) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(ms);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(AppHost host, String id) {
        return ((TextView) host.find(id)).getText().toString();
    }

    static List<String> names(AppHost host) {
        return names((RecyclerView) host.find("rcv"));
    }

    /** The names the list shows, in its order. */
    static List<String> names(RecyclerView rcv) {
        // View holders exist only for rows that are laid out, so the list is measured first. Its
        // names can then be read for every adapter position.
        lay(rcv);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < rcv.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder h = rcv.findViewHolderForAdapterPosition(i);
            names.add(((TextView) h.itemView.findViewById(R.id.tv_name)).getText().toString());
        }
        return names;
    }

    static View row(AppHost host, int position) {
        RecyclerView rcv = (RecyclerView) host.find("rcv");
        lay(rcv);
        return rcv.findViewHolderForAdapterPosition(position).itemView;
    }

    private static void click(RecyclerView rcv, int position) {
        lay(rcv);
        rcv.findViewHolderForAdapterPosition(position).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void lay(RecyclerView rcv) {
        // When the view has not been laid out yet, a 320-pixel width is used. The height is at
        // least 2000 pixels, so short test lists fit entirely and every row gets a holder.
        int w = rcv.getWidth() > 0 ? rcv.getWidth() : 320;
        int h = Math.max(rcv.getHeight(), 2000);
        rcv.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        rcv.layout(rcv.getLeft(), rcv.getTop(), rcv.getLeft() + w, rcv.getTop() + h);
    }

    /** The text of the app's last toast (CustomToast shows its text in its own view). */
    static String lastToast() {
        Toast t = ShadowToast.getLatestToast();
        // Returns null when no toast has been shown yet.
        return t == null ? null : firstText(t.getView());
    }

    private static String firstText(View v) {
        // Empty TextViews are skipped, so the first view with visible text wins. The search is
        // depth-first, in child order.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) return ((TextView) v).getText().toString();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                String s = firstText(((ViewGroup) v).getChildAt(i));
                if (s != null) return s;
            }
        }
        return null;
    }
}
