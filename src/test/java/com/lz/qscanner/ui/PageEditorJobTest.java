/*
 * Exercises the page editor opened by EditorSteps.toEditor on two batch-scanned pages, driving it
 * through AppHost steps. Results are checked in the app's SQLite file table, in the picture files
 * and on screen. The helpers read one column of a row by its processId, fake a finger drag with a
 * series of touch events, and compare page images pixel by pixel: darkened marks pixels whose luma
 * fell by 60 or more, and count tallies the marked pixels inside a box. The watermark and
 * signature tests load the page image before editing and compare it with the saved result to find
 * where ink was added.
 */
package com.lz.qscanner.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lz.qscanner.database.FileDao;
import com.lz.qscanner.host.AppHost;
import com.lz.qscanner.model.ScanProcess;
import com.obvetro.util.AppPrefs;
import com.obvetro.util.FileUtil;
import com.obvetro.util.ImageUtils;
import com.obvetro.widget.picedit.PictureEditView;
import com.obvetro.widget.sticker.StickerView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

/** The page editor and its tools (watermark, signature, picture preview), each from the app's start on pages scanned in batch. */
@RunWith(RobolectricTestRunner.class)
public class PageEditorJobTest {

    /** One column of a file row. */
    private static String column(int id, String name) {
        // Opens its own FileDao for each call and closes it in finally, so no connection outlives
        // the lookup. The column name is pasted into the SQL, so it must be a real column of file,
        // while the id goes in as a bound argument. Returns null when no row has that id or when
        // the value is SQL NULL.
        FileDao dao = new FileDao(RuntimeEnvironment.getApplication());
        dao.open();
        try (Cursor c = dao.database.rawQuery("select " + name + " from file where id=?", new String[] {String.valueOf(id)})) {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            dao.close();
        }
    }

    /** A finger stroke across the view, from (x0,y0) to (x1,y1). */
    private static void stroke(View v, float x0, float y0, float x1, float y1) {
        // All events share the down time t and are spaced 10 ms apart, with eight evenly spaced
        // moves. For a drag from (50,100) to (250,200), the fourth move lands at (150,150) and the
        // up comes at (250,200) 100 ms after the down.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= 8; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 8, y0 + (y1 - y0) * i / 8, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    /** The text of the last toast (the app shows its own toast view). */
    private static String toast() {
        // Reads tv_message from the toast's custom view; if no toast has been shown,
        // getLatestToast gives null and this throws.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(com.lz.qscanner.R.id.tv_message)).getText().toString();
    }

    private static String dot(AppHost host) {
        // The page counter, as current/total such as 1/2.
        return ((TextView) host.find("tv_dot")).getText().toString();
    }

    /** The page image of a file row as it is now. */
    private static Bitmap image(String path) {
        // decodeFile gives null for a missing or unreadable file, and the assertion then names the
        // path.
        Bitmap b = BitmapFactory.decodeFile(path);
        assertNotNull(path, b);
        return b;
    }

    /** Per pixel (row by row): at least 60 levels darker in after than in before, two images of one size. */
    private static boolean[] darkened(Bitmap before, Bitmap after) {
        // Both images must be the same size, which is why the watermark test scales the edited
        // page to the original's size first.
        int w = before.getWidth(), h = before.getHeight();
        assertEquals(w, after.getWidth());
        assertEquals(h, after.getHeight());
        int[] a = new int[w * h], b = new int[w * h];
        before.getPixels(a, 0, w, 0, 0, w, h);
        after.getPixels(b, 0, w, 0, 0, w, h);
        boolean[] d = new boolean[w * h];
        // Only darkening counts: a pixel going from luma 240 to 170 (a fall of 70) is marked,
        // while one going lighter gives a negative difference and is not.
        for (int i = 0; i < d.length; i++) d[i] = luma(a[i]) - luma(b[i]) >= 60;
        return d;
    }

    /** How many pixels of the box (clipped to the image, w wide) are marked. */
    private static int count(boolean[] marked, int w, Rect box) {
        int n = 0;
        // The image height is marked.length / w. The box is clipped on all sides, so a box
        // reaching past an edge only counts the part inside the image.
        for (int y = Math.max(0, box.top); y < Math.min(marked.length / w, box.bottom); y++) {
            for (int x = Math.max(0, box.left); x < Math.min(w, box.right); x++) {
                if (marked[y * w + x]) n++;
            }
        }
        return n;
    }

    private static int luma(int argb) {
        // Integer weights summing to 1000 keep the result on the channels' 0 to 255 scale: white
        // gives 255 and pure red (255,0,0) gives 76.
        return (299 * Color.red(argb) + 587 * Color.green(argb) + 114 * Color.blue(argb)) / 1000;
    }

    @Test
    public void editorPagesCropsRatiosFiltersAdjustsDoodlesSavesSharesAndDeletes() throws Exception {
        AppHost host = EditorSteps.toEditor();
        HandleActivity editor = (HandleActivity) host.top();
        assertEquals("1/2", dot(host));
        // The processIds of the two pages are the ids later used to read their rows with column.
        int first = editor.pages.get(0).processId;
        int second = editor.pages.get(1).processId;

        // page through
        ((RecyclerView) host.find("pageRecyclerViewH")).smoothScrollToPosition(1);
        host.waitFor(1500);
        assertEquals("2/2", dot(host));
        ((RecyclerView) host.find("pageRecyclerViewH")).smoothScrollToPosition(0);
        // After scrolling back, the tools below act on the first page, whose processId is first.
        host.waitFor(1500);

        // crop: four corners, full frame, apply
        host.step("tap ll_cut");
        host.waitFor(2000);
        assertTrue(host.find("cropIV").isShown());
        host.step("tap iv_full");
        host.waitFor(2000);
        assertTrue(host.find("iv_full").isSelected());
        host.step("tap iv_ok");
        host.waitFor(3000);
        assertNull(column(first, "points"));        // full frame is stored as "no crop"
        assertTrue(new File(column(first, "previewPath")).length() > 0);

        // rotate: the page turns a quarter to the left through its EXIF orientation
        String origin = editor.pages.get(0).originPath;
        // The rotation is read from the original file's EXIF before and after. A turn left adds
        // 270 degrees modulo 360, so 90 becomes 0 and 0 becomes 270.
        int before = ImageUtils.getExifRotation(origin);
        host.step("tap iv_rotate");
        host.waitFor(3000);
        assertEquals((before + 270) % 360, ImageUtils.getExifRotation(origin));

        // w:h ratio, A4 landscape confirmed
        host.step("tap iv_wh");
        host.waitFor(2000);
        host.step("item rcv 1");
        host.waitFor(1500);
        host.step("tap iv_ok");
        host.waitFor(3000);
        // w and h are read back as text and parsed; they must hold 297 and 210 within 0.01.
        assertEquals(297f, Float.parseFloat(column(first, "w")), 0.01f);
        assertEquals(210f, Float.parseFloat(column(first, "h")), 0.01f);
        // a free ratio typed in, kept under a name, then cancelled: the stored ratio stays
        host.step("tap iv_wh");
        host.waitFor(2000);
        host.step("type et_w 3");
        host.step("type et_h 2");
        host.waitFor(1000);
        host.step("tap iv_save");
        host.step("tap btn_ok");
        host.step("type et_input Card");
        host.step("tap tv_ok");
        host.waitFor(1000);
        // After the named ratio is kept, the ratio list shows six entries.
        assertEquals(6, ((RecyclerView) host.find("rcv")).getAdapter().getItemCount());
        host.step("tap iv_return");
        host.waitFor(2000);
        // iv_return leaves without applying, so the row still holds the 297 width set before.
        assertEquals(297f, Float.parseFloat(column(first, "w")), 0.01f);

        // filter: preview grayscale, confirm
        host.step("tap ll_filter");
        host.waitFor(3000);
        host.step("item rcv 3");
        host.waitFor(2000);
        host.step("tap iv_ok");
        host.waitFor(3000);
        // The filter is stored as the position picked in the filter list, here 3.
        assertEquals("3", column(first, "filter"));

        // adjust: brightness to 70 through the GPUImage preview, then apply
        host.step("tap ll_adjust");
        host.waitFor(3000);
        ((SeekBar) host.find("sb")).setProgress(70);
        // The progress is set directly rather than by a drag, so settle is called before
        // confirming to let work queued by the change finish.
        host.settle();
        host.step("tap iv_ok");
        host.waitFor(3000);
        String adjusts = column(first, "adjusts");
        // adjusts is stored as text; the check only needs the value 70 to appear in it.
        assertTrue(adjusts, adjusts.contains("70"));

        // doodle, undo, doodle again, text; finish
        host.step("tap iv_doodle");
        // EditorSteps.waitFor reports whether the given activity came to the top within the
        // timeout.
        assertTrue(EditorSteps.waitFor(host, PictureEditActivity.class, 5000));
        host.waitFor(1500);
        PictureEditView pe = (PictureEditView) host.find("pictureEditView");
        stroke(pe, 50, 100, 250, 200);
        // Each stroke adds one entry to the undo stack and iv_undo removes it, so the stack goes
        // to 1 and then back to 0 before the second stroke.
        assertEquals(1, pe.editState.undoStack.size());
        host.step("tap iv_undo");
        assertEquals(0, pe.editState.undoStack.size());
        stroke(pe, 50, 300, 250, 300);
        host.step("tap iv_txt");
        host.step("type et_text Checked");
        host.step("tap iv_ok");
        host.step("shot /tmp/j15_doodle.png");
        host.step("tap iv_finish");
        assertTrue(EditorSteps.waitFor(host, HandleActivity.class, 5000));
        host.waitFor(1000);
        // Finishing the drawing sets the row's doodle column to 1 and writes a non-empty final
        // image.
        assertEquals("1", column(first, "doodle"));
        assertTrue(new File(column(first, "finalPath")).length() > 0);

        // save: a fresh install's first save (count -1) shows the membership offer, the next one saves
        AppPrefs.getInstance().putInt("KEY_INT_SNAPSHOT_COUNT", -1);
        host.step("tap iv_save");
        host.waitFor(2000);
        assertTrue(host.top() instanceof MemberActivity);
        host.step("back");
        assertTrue(EditorSteps.waitFor(host, HandleActivity.class, 5000));
        host.step("tap iv_save");                                            // no watermark offer in this package
        host.waitFor(4000);
        assertEquals(1, AppPrefs.getInstance().getInt("KEY_INT_SNAPSHOT_COUNT"));
        assertEquals("Saved", toast());
        // list() gives null when the pictures directory does not exist, so this line also fails if
        // nothing was ever written there.
        assertTrue(FileUtil.getPicturesDir().list().length > 0);     // the page went to the album

        // share as ZIP
        host.step("tap iv_share");
        host.step("taptext Share as ZIP");
        host.waitFor(3000);
        assertTrue(host.findText("Save to device").isShown());
        // Exactly one archive is in the .zip directory after the ZIP share.
        assertEquals(1, FileUtil.getExternalFilesSubDir(".zip").list().length);
        host.step("tap tv_cancel");
        host.step("tap iv_share");
        host.step("taptext Share as pictures");
        host.waitFor(3000);
        assertTrue(host.findText("Save to device").isShown());
        host.step("tap tv_cancel");
        CreativeSteps.makeMember();                                          // test-only: PDF is for members
        host.step("tap iv_share");                                           // the page shown goes to the PDF screen
        host.waitFor(1000);
        host.step("taptext Share as PDF");
        assertTrue(EditorSteps.waitFor(host, PdfActivity.class, 5000));
        // Arrays.asList(first) boxes the id, and list equality compares element by element, so the
        // PDF screen must get exactly the current page's id and nothing more.
        assertEquals(java.util.Arrays.asList(first), host.top().getIntent().getIntegerArrayListExtra("EXTRA_INT_LIST_SELECTIDS"));
        host.step("back");
        assertTrue(EditorSteps.waitFor(host, HandleActivity.class, 5000));

        // recognition menu: text → BDCropActivity with this page
        host.step("tap ll_ocr");
        host.step("taptext Recognise text");
        assertTrue(EditorSteps.waitFor(host, BDCropActivity.class, 5000));
        // The recognition screen gets the whole ScanProcess as a serialized extra, and its
        // processId must be the current page's.
        assertEquals(first, ((ScanProcess) host.top().getIntent().getSerializableExtra("scanProcess")).processId);
        host.step("back");
        assertTrue(EditorSteps.waitFor(host, HandleActivity.class, 5000));

        // delete the page: the other one stays
        host.step("tap iv_delete");
        host.step("tap btn_ok");
        host.waitFor(1000);
        assertFalse("0".equals(column(first, "deleted")));     // marked deleted, then removed by the sync service
        // The second page's row stays undeleted, and the counter drops to one page.
        assertEquals("0", column(second, "deleted"));
        assertEquals("1/1", dot(host));

        // back tells the camera and the folders
        host.step("tap iv_close");
        host.waitFor(1000);
        assertTrue(host.top() instanceof CameraActivity);
        boolean told = false;
        // Robolectric records every broadcast the application sent; |= keeps told true once any of
        // them carries ACTION_HAS_HANDLED.
        for (Intent i : Shadows.shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            told |= "ACTION_HAS_HANDLED".equals(i.getAction());
        }
        assertTrue(told);

        // the folder library opens the editor on its document
        host.step("tap iv_dir");
        assertTrue(EditorSteps.waitFor(host, FolderActivity.class, 5000));
        host.waitFor(1000);
        host.step("item rcv 0");
        assertTrue(EditorSteps.waitFor(host, HandleActivity.class, 5000));
        // The origin extra carries the caller's class name, here FolderActivity.
        assertEquals(FolderActivity.class.getName(), host.top().getIntent().getStringExtra("origin"));
        assertEquals("1/1", dot(host));
    }

    @Test
    public void watermarkRefusesEmptyTextThenTilesTheTextOntoThePage() throws Exception {
        AppHost host = EditorSteps.toEditor();
        int first = ((HandleActivity) host.top()).pages.get(0).processId;
        // The cropped page is loaded before any editing, to serve as the baseline for darkened.
        Bitmap page = image(FolderJobsTest.load("id=" + first).cropPath);
        host.step("tap ll_water");
        assertTrue(EditorSteps.waitFor(host, AddWaterActivity.class, 5000));
        host.waitFor(1000);
        host.step("tap tv_add");
        host.step("tap tv_ok");                     // empty text: nothing to preview
        host.waitFor(500);
        // Confirming empty text leaves iv_water without a drawable.
        assertNull(((android.widget.ImageView) host.find("iv_water")).getDrawable());
        host.step("tap tv_add");
        host.step("type et_input CONFIDENTIAL");
        host.step("tap tv_ok");
        host.waitFor(1500);
        assertNotNull(((android.widget.ImageView) host.find("iv_water")).getDrawable());
        host.step("tap tv_size");
        host.waitFor(500);
        host.step("tap tv_angle");
        host.waitFor(500);
        host.step("shot /tmp/j15_water.png");
        CreativeSteps.makeMember();                 // watermarks are for members on this build's channel
        host.step("tap ll_complete");
        assertTrue(EditorSteps.waitFor(host, HandleActivity.class, 10000));
        // waterMark reads 1 once the watermark is kept.
        assertEquals("1", column(first, "waterMark"));
        // the saved page is the page with the text tiled over it: darker strokes in every quarter
        int w = page.getWidth(), h = page.getHeight();
        // The final image is scaled to the baseline's size so that both line up pixel for pixel.
        boolean[] text = darkened(page, Bitmap.createScaledBitmap(image(column(first, "finalPath")), w, h, true));
        // Each quarter must hold more than 500 darkened pixels. For a 600 by 800 page each quarter
        // is 300 by 400, so the text has to be tiled to reach all four.
        for (Rect quarter : new Rect[] {new Rect(0, 0, w / 2, h / 2), new Rect(w / 2, 0, w, h / 2), new Rect(0, h / 2, w / 2, h), new Rect(w / 2, h / 2, w, h)}) {
            int n = count(text, w, quarter);
            assertTrue("watermark in " + quarter + ": " + n, n > 500);
        }
    }

    @Test
    public void signatureByHandIsPlacedAndRenderedOntoThePage() throws Exception {
        AppHost host = EditorSteps.toEditor();
        int first = ((HandleActivity) host.top()).pages.get(0).processId;
        Bitmap page = image(FolderJobsTest.load("id=" + first).cropPath);
        host.step("tap ll_sign");
        assertTrue(EditorSteps.waitFor(host, AddSignActivity.class, 5000));
        host.waitFor(1000);
        host.step("tap tv_add");
        host.step("taptext Handwritten signature");
        assertTrue(EditorSteps.waitFor(host, SignActivity.class, 5000));
        // One drag on the signature pad draws a signature, and confirming it adds one sticker.
        stroke(host.find("gestureSignatureView"), 40, 60, 260, 120);
        host.step("tap iv_ok");
        assertTrue(EditorSteps.waitFor(host, AddSignActivity.class, 5000));
        host.waitFor(500);
        StickerView stickers = (StickerView) host.find("sticker");
        assertEquals(1, stickers.getBank().size());
        // a photographed signature: camera → crop → stroke extraction
        host.step("camera " + EditorSteps.signaturePhoto().getAbsolutePath());
        host.step("tap tv_add");
        host.step("taptext Photograph a signature");
        assertTrue(EditorSteps.waitFor(host, CropActivity.class, 5000));
        host.waitFor(500);
        host.step("tap btn_ok");
        assertTrue(EditorSteps.waitFor(host, AddSignActivity.class, 5000));
        host.waitFor(500);
        assertEquals(2, stickers.getBank().size());
        // one from the album: pick, crop, extraction
        host.step("gallery " + EditorSteps.signaturePhoto().getAbsolutePath());
        host.step("tap tv_add");
        host.step("taptext Signature from album");
        assertTrue(EditorSteps.waitFor(host, AlbumActivity.class, 5000));
        host.waitFor(1000);
        host.step("item rcv 0");
        host.step("tap tv_confirm");
        assertTrue(EditorSteps.waitFor(host, CropActivity.class, 5000));
        host.waitFor(500);
        host.step("tap btn_ok");
        assertTrue(EditorSteps.waitFor(host, AddSignActivity.class, 5000));
        host.waitFor(500);
        RecyclerView saved = (RecyclerView) host.find("rcv");
        // Three signatures are now listed as saved and also shown as stickers.
        assertEquals(3, saved.getAdapter().getItemCount());
        assertEquals(3, stickers.getBank().size());
        // delete the first saved one: the list and its file go, and its sticker is no longer drawn
        saved.findViewHolderForAdapterPosition(0).itemView.findViewById(com.lz.qscanner.R.id.iv_delete).performClick();
        host.settle();
        assertEquals(2, saved.getAdapter().getItemCount());
        // move the top sticker up and left, then turn it by its corner handle
        com.obvetro.widget.sticker.StickerItem top = new java.util.ArrayList<>(stickers.getBank().values()).get(stickers.getBank().size() - 1);
        float cx = top.rect.centerX(), cy = top.rect.centerY();
        stroke(stickers, cx, cy, cx - 60, cy - 80);
        // Dragging from the centre moves the sticker by the same offset, so its centre x must land
        // 60 px to the left, within 1 px.
        assertEquals(cx - 60, top.rect.centerX(), 1f);
        // A drag starting on the bottom-right corner turns the sticker, leaving a non-zero
        // rotation.
        stroke(stickers, top.rect.right, top.rect.bottom, top.rect.centerX(), top.rect.bottom + 60);
        assertTrue(top.rotation != 0f);
        host.step("shot /tmp/j15_sign.png");
        CreativeSteps.makeMember();                 // signatures are for members on this build's channel
        host.step("tap ll_complete");
        assertTrue(EditorSteps.waitFor(host, HandleActivity.class, 10000));
        // the saved page carries the two signatures still on file, each where its sticker was left (the top one
        // turned), and nothing else is drawn on it
        ScanProcess signed = FolderJobsTest.load("id=" + first);
        // Two signs remain on the row, matching the two saved ones left after the delete.
        assertEquals(2, signed.signs.size());
        int w = page.getWidth();
        // ink marks the pixels darkened between the page before editing and the page saved with
        // signatures. outside starts as a copy and has each signature box cleared from it.
        boolean[] ink = darkened(page, image(signed.cropPath));
        boolean[] outside = ink.clone();
        boolean turned = false;
        for (com.lz.qscanner.model.SignInfo sign : signed.signs) {
            BitmapFactory.Options size = new BitmapFactory.Options();
            size.inJustDecodeBounds = true;
            // inJustDecodeBounds reads only the signature file's width and height, which give its
            // aspect ratio.
            BitmapFactory.decodeFile(sign.path, size);
            // position is scaled by cropRatio into page pixels: [0] and [1] are taken as the
            // centre and [2] as the width.
            double s = signed.cropRatio, x = sign.position[0] * s, y = sign.position[1] * s, sw = sign.position[2] * s;
            double sh = sw * size.outHeight / size.outWidth, a = Math.toRadians(sign.rotate);
            // These are the axis-aligned bounds of the turned rectangle. For sw 200 and sh 100, a
            // 90 degree turn gives bw 100 and bh 200, and at 0 degrees they stay 200 and 100.
            double bw = Math.abs(sw * Math.cos(a)) + Math.abs(sh * Math.sin(a)), bh = Math.abs(sw * Math.sin(a)) + Math.abs(sh * Math.cos(a));
            // Two pixels of margin on each side absorb rounding of the box.
            Rect box = new Rect((int) (x - bw / 2) - 2, (int) (y - bh / 2) - 2, (int) (x + bw / 2) + 2, (int) (y + bh / 2) + 2);
            int n = count(ink, w, box);
            // Each box needs more than 1000 darkened pixels.
            assertTrue("strokes in " + box + ": " + n, n > 1000);
            for (int py = Math.max(0, box.top); py < Math.min(page.getHeight(), box.bottom); py++) {
                for (int px = Math.max(0, box.left); px < Math.min(w, box.right); px++) outside[py * w + px] = false;
            }
            turned |= sign.rotate != 0f;
        }
        // At least one stored signature keeps the rotation from the corner drag.
        assertTrue(turned);
        int stray = count(outside, w, new Rect(0, 0, w, page.getHeight()));
        // Fewer than 100 darkened pixels may lie outside all the boxes.
        assertTrue("drawn outside the signatures: " + stray, stray < 100);
    }

    @Test
    public void nonMembersMeetTheSaveQuotaAndTheChannelGates() throws Exception {
        AppHost host = EditorSteps.toEditor();
        int first = ((HandleActivity) host.top()).pages.get(0).processId;
        // the free snapshots are used up
        AppPrefs.getInstance().putInt("KEY_INT_SNAPSHOT_COUNT", 5);
        host.step("tap iv_save");
        assertTrue(EditorSteps.waitFor(host, MemberActivity.class, 5000));
        assertEquals("SAVE_PHOTO", host.top().getIntent().getStringExtra("EXTRA_STRING_ORDER_FROM"));
        host.waitFor(1000);
        host.step("back");
        assertTrue(EditorSteps.waitFor(host, HandleActivity.class, 5000));

        // the server opens watermark and signature without membership only on other channels
        host.step("tap ll_water");
        assertTrue(EditorSteps.waitFor(host, AddWaterActivity.class, 5000));
        host.waitFor(1000);
        host.step("tap tv_add");
        host.step("type et_input DRAFT");
        host.step("tap tv_ok");
        host.waitFor(1000);
        host.step("tap ll_complete");
        assertTrue(EditorSteps.waitFor(host, MemberActivity.class, 5000));
        // Completing the watermark as a non-member opens the membership screen tagged OTHER, and
        // the row's waterMark stays 0.
        assertEquals("OTHER", host.top().getIntent().getStringExtra("EXTRA_STRING_ORDER_FROM"));
        host.waitFor(1000);
        host.step("back");
        assertTrue(EditorSteps.waitFor(host, AddWaterActivity.class, 5000));
        assertEquals("0", column(first, "waterMark"));
        host.step("back");
        assertTrue(EditorSteps.waitFor(host, HandleActivity.class, 5000));

        host.step("tap ll_sign");
        assertTrue(EditorSteps.waitFor(host, AddSignActivity.class, 5000));
        host.waitFor(1000);
        host.step("tap tv_add");
        host.step("taptext Handwritten signature");
        assertTrue(EditorSteps.waitFor(host, SignActivity.class, 5000));
        stroke(host.find("gestureSignatureView"), 40, 60, 260, 120);
        host.step("tap iv_ok");
        assertTrue(EditorSteps.waitFor(host, AddSignActivity.class, 5000));
        host.waitFor(500);
        host.step("tap ll_complete");
        assertTrue(EditorSteps.waitFor(host, MemberActivity.class, 5000));
        // The signature gate is tagged SIGNATURE, and no signInfoPath is written for the row.
        assertEquals("SIGNATURE", host.top().getIntent().getStringExtra("EXTRA_STRING_ORDER_FROM"));
        assertNull(column(first, "signInfoPath"));
    }

    @Test
    public void picturePreviewShowsAPathAndClosesOnAMissingOne() throws Exception {
        // nothing in the app starts PicPreviewActivity: it is reached by its explicit intent with the path extra
        File page = EditorSteps.page("j15_preview.jpg", "Preview", 0);
        PicPreviewActivity shown = Robolectric.buildActivity(PicPreviewActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PicPreviewActivity.class).putExtra("path", page.getAbsolutePath())).setup().get();
        assertFalse(shown.isFinishing());
        assertNotNull(((android.widget.ImageView) shown.findViewById(com.lz.qscanner.R.id.photoView)).getDrawable());
        shown.findViewById(com.lz.qscanner.R.id.iv_close).performClick();
        assertTrue(shown.isFinishing());

        PicPreviewActivity missing = Robolectric.buildActivity(PicPreviewActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PicPreviewActivity.class).putExtra("path", "/nowhere.jpg")).setup().get();
        // A path with no file behind it makes the screen finish itself.
        assertTrue(missing.isFinishing());
    }
}
