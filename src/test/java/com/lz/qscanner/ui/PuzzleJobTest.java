/*
 * Drives the app through a scripted host under Robolectric. Three gallery pictures are imported
 * into the camera's strip, one per round. The jigsaw screen is then opened, and the test checks
 * the page count each layout gives and that a moved and turned photo is written to the file table.
 * It also checks that sharing is gated by membership and that a member's PDF and album exports
 * have the expected pages. A second test starts the puzzle screen directly with an empty id list.
 * The file counts asserted at the end assume the app's PDF and pictures folders hold nothing else
 * from this run.
 */
package com.lz.qscanner.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.lowagie.text.pdf.PdfReader;
import com.lz.qscanner.database.FileDao;
import com.lz.qscanner.host.AppHost;
import com.obvetro.util.FileUtil;
import com.obvetro.widget.sticker.StickerItem;
import com.obvetro.widget.sticker.StickerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** Puzzle: pages imported into the camera's strip are laid out on paper by the camera's jigsaw, then exported. */
@RunWith(RobolectricTestRunner.class)
public class PuzzleJobTest {

    @Test
    public void importedPagesAreLaidOutMovedAndExported() throws Exception {
        AppHost host = CreativeSteps.toCamera();
        // The camera page is chosen before the gallery is stocked, so the imports below go into
        // its strip.
        CreativeSteps.cameraPage(host, 4);                     // batch
        // Stocks the picker with three pictures, which the loop below takes by list index 0, 1 and
        // 2.
        host.step("gallery " + CreativeSteps.page("p1.jpg", "Page One", 3) + " " + CreativeSteps.page("p2.jpg", "Page Two", -4)
                + " " + CreativeSteps.page("p3.jpg", "Page Three", 1));
        // Each round opens the gallery, picks the i-th picture and confirms. The 3000 ms wait lets
        // that import finish before the next round, so the strip ends with three pages in gallery
        // order.
        for (int i = 0; i < 3; i++) {
            host.step("tap ll_gallery");
            host.waitFor(500);
            host.step("item rcv " + i);
            host.step("tap tv_confirm");
            host.waitFor(3000);
        }
        host.step("tap ll_more");
        host.step("taptext Jigsaw");
        host.waitFor(3000);
        // Kept for its context, which opens the database further down.
        PuzzleActivity puzzle = (PuzzleActivity) host.top();
        RecyclerView pages = (RecyclerView) host.find("rcv");
        assertEquals(3, pages.getAdapter().getItemCount());    // 1×1: a page each

        host.step("item rcv_menu 4");                          // 2×2: all on one page
        host.waitFor(2000);
        // Three photos in a 2×2 grid fit one page.
        assertEquals(1, pages.getAdapter().getItemCount());
        host.step("item rcv_menu 0");                          // ID card: two a page
        host.waitFor(2000);
        // Two a page for three photos gives ceil(3/2) = 2 pages.
        assertEquals(2, pages.getAdapter().getItemCount());
        // This paper choice is what the PDF page width checks later.
        host.step("tap tv_b4");
        host.waitFor(2000);

        // lift the first photo, turn it and drop it back by touching the sticker area
        ViewGroup firstPage = (ViewGroup) pages.findViewHolderForAdapterPosition(0).itemView.findViewById(
                host.app.getResources().getIdentifier("fl", "id", host.app.getPackageName()));
        // The frame's child at index 1 is clicked to open the sticker editor on that page.
        firstPage.getChildAt(1).performClick();
        host.waitFor(500);
        StickerView sticker = (StickerView) host.find("sticker");
        // The bank's first item is changed directly, in place of drag and rotate gestures.
        StickerItem item = sticker.getBank().values().iterator().next();
        item.rotation = 30f;
        item.rect.offset(10, 20);
        long now = SystemClock.uptimeMillis();
        // A single down event, with meta state 0, is dispatched. The 1000 ms wait lets the edit
        // reach the database before the query.
        host.find("fl_sticker").dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        host.waitFor(1000);
        FileDao dao = new FileDao(puzzle);
        dao.open();
        // Only rows with a non-zero rotation are selected, so a count of 1 means just the edited
        // photo was stored turned. Its position is four comma-separated values.
        Cursor c = dao.database.rawQuery("select rotate, position from file where rotate <> 0", null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals(30f, c.getFloat(0), 0.01f);
        assertEquals(4, c.getString(1).split(",").length);
        c.close();
        dao.close();

        host.step("tap ll_menu");                              // a non-member: the membership screen
        host.step("taptext Share");
        host.waitFor(1000);
        assertTrue(host.top() instanceof MemberActivity);
        // The membership screen is told the order came from the puzzle.
        assertEquals("PUZZLE", host.top().getIntent().getStringExtra("EXTRA_STRING_ORDER_FROM"));
        host.step("back");
        host.waitFor(500);

        CreativeSteps.makeMember();
        host.step("tap ll_menu");
        host.step("taptext Share");
        host.step("taptext Share as PDF");
        host.waitFor(8000);
        // Exactly one file is expected in the app's .pdf folder.
        File[] pdfs = FileUtil.getExternalFilesSubDir(".pdf").listFiles();
        assertEquals(1, pdfs.length);
        PdfReader reader = new PdfReader(pdfs[0].getPath());
        // Two pages, matching the two-a-page layout of three photos.
        assertEquals(2, reader.getNumberOfPages());
        // Width allows a 1-point tolerance.
        assertEquals(709f, reader.getPageSize(1).getWidth(), 1f);     // B4
        reader.close();
        host.step("tap tv_cancel");

        host.step("tap ll_menu");
        host.step("taptext Save to album");
        host.waitFor(8000);
        // One JPEG per laid-out page.
        assertEquals(2, FileUtil.getPicturesDir().list((d, n) -> n.endsWith(".jpg")).length);
    }

    /** The camera's jigsaw sends its strip as it is: an empty strip closes the puzzle at once with a hint. */
    @Test
    public void anEmptyStripClosesThePuzzle() throws Exception {
        // The intent is built by hand, so the host and camera are bypassed.
        android.content.Intent intent = new android.content.Intent(org.robolectric.RuntimeEnvironment.getApplication(), PuzzleActivity.class);
        intent.putExtra("EXTRA_INT_DIR_ID", 0);
        intent.putIntegerArrayListExtra("EXTRA_INT_LIST_SELECTIDS", new java.util.ArrayList<>());
        // Only create() runs; finishing is checked straight after it.
        PuzzleActivity puzzle = org.robolectric.Robolectric.buildActivity(PuzzleActivity.class, intent).create().get();
        assertTrue(puzzle.isFinishing());
        // The toast must carry the missing-picture string resource.
        assertEquals(puzzle.getString(com.lz.qscanner.R.string.customtoast_pic_not_exist), CreativeSteps.lastToast());
    }
}
