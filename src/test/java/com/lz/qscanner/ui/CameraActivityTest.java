/*
 * Drives the camera screens through an AppHost whose camera and gallery are fed pictures drawn in
 * this class. The tests check screens, preferences, the unhandled workspace rows in the database
 * and the files written. Each test starts from the preferences freshPrefs leaves, draws a page
 * with page and reaches a ready camera through toCamera, which walks the start-up dialogs, welcome
 * pages and membership offer. Helpers poll conditions with deadlines instead of fixed waits, back
 * out of screens that may first close a dialog, read workspace rows through FileDao and read toast
 * text breadth-first. Several tests share the camera's photos strip, whose size marks when shots
 * and imports finish.
 */
package com.lz.qscanner.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.lz.qscanner.R;
import com.lz.qscanner.database.FileDao;
import com.lz.qscanner.host.AppHost;
import com.lz.qscanner.model.ScanProcess;
import com.obvetro.util.AppPrefs;
import com.obvetro.util.FileUtil;
import com.obvetro.widget.IVCrop;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * The camera jobs from the app's start: single scan through the edge, filter and result screens, batch scan and album
 * import into the thumbnail strip, the camera controls and the "more" menu. The camera sees pictures made here: a
 * light page with dark text lines on a dark table, turned a little, as a phone's back sensor sees it.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {

    /**
     * Before each test, resets preferences so the first-use screens, the free-save quota and the
     * camera choices start the same way.
     */
    @Before
    public void freshInstall() throws Exception {
        LauncherActivityTest.freshPrefs();
    }

    /** A page photo as the back sensor delivers it (landscape; the app turns it upright by 90°). */
    private static File page(String name, double angle, String title) throws Exception {
        // Draws the upright scene, 960 by 1280: it fills the dark table, then moves the origin to
        // the centre and turns it by angle degrees, so the page is drawn rotated about the
        // picture's centre.
        int w = 960, h = 1280;
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(new Color(60, 50, 45));
        g.fillRect(0, 0, w, h);
        g.translate(w / 2.0, h / 2.0);
        g.rotate(Math.toRadians(angle));
        // The 595 by 841 page is centred on the origin, so table stays visible on every side: at
        // 10 degrees its half-extents are about 297.5·cos10+420.5·sin10 ≈ 366 across and
        // 297.5·sin10+420.5·cos10 ≈ 466 down, inside 480 and 640.
        int pw = 595, ph = 841;
        g.setColor(new Color(240, 238, 230));
        g.fillRect(-pw / 2, -ph / 2, pw, ph);
        g.setColor(new Color(20, 20, 20));
        g.setFont(new Font("SansSerif", Font.BOLD, 48));
        g.drawString(title, -pw / 2 + 60, -ph / 2 + 100);
        g.setColor(new Color(200, 30, 30));                        // a red mark, to see colours kept
        g.fillRect(pw / 2 - 150, -ph / 2 + 50, 100, 60);
        g.setFont(new Font("SansSerif", Font.PLAIN, 26));
        for (int i = 0; i < 14; i++) g.drawString("Line " + (i + 1) + " of the page text", -pw / 2 + 60, -ph / 2 + 170 + i * 42);
        g.dispose();
        // The sensor image swaps width and height; translating by w and then turning by −90° maps
        // upright (x, y) to (y, w−x), so the scene lies a quarter-turn counter-clockwise and a 90°
        // clockwise turn makes it upright again.
        BufferedImage sensor = new BufferedImage(h, w, BufferedImage.TYPE_INT_RGB);
        Graphics2D s = sensor.createGraphics();
        s.translate(0, w);
        s.rotate(-Math.PI / 2);
        s.drawImage(img, 0, 0, null);
        s.dispose();
        // Written as a temporary JPEG that is deleted when the JVM exits.
        File f = File.createTempFile(name, ".jpg");
        f.deleteOnExit();
        ImageIO.write(sensor, "jpg", f);
        return f;
    }

    /** From the icon tap to the camera: consent, phone-state notice, the welcome pages and the membership offer. */
    private static AppHost toCamera(File image) throws Exception {
        AppHost host = AppHost.start();
        // Hands the drawn picture to the host as what the camera sees; later shots keep it until
        // another camera step replaces it.
        host.step("camera " + image);
        // Two OK taps answer the two start-up dialogs before the welcome screen can appear.
        host.step("tap btn_ok");
        host.step("tap btn_ok");
        waitUntil(host, 10000, () -> host.top() instanceof WelcomeQscanActivity);
        // Six taps on tv_begin get through the welcome pages.
        for (int i = 0; i < 6; i++) host.step("tap tv_begin");
        waitUntil(host, 5000, () -> host.top() instanceof MemberActivity);
        leave(host, MemberActivity.class);
        // The camera counts as ready only when it is on top and its private isAutoCropping field,
        // read by reflection, is true, so the tests start with auto-crop running.
        waitUntil(host, 5000, () -> host.top() instanceof CameraActivity && ReflectionHelpers.<Boolean>getField(host.top(), "isAutoCropping"));
        return host;
    }

    /** Backs out of a screen; a first back may only close a dialog it shows. */
    private static void leave(AppHost host, Class<?> screen) throws Exception {
        // Presses back at most five times, 300 ms apart, stopping once another screen is on top;
        // the assertion message names the current screen if it never leaves.
        for (int i = 0; i < 5 && screen.isInstance(host.top()); i++) {
            host.step("back");
            host.waitFor(300);
        }
        assertFalse(host.screen(), screen.isInstance(host.top()));
    }

    private static void waitUntil(AppHost host, long ms, BooleanSupplier done) throws Exception {
        // Polls every 100 ms until done holds or the wall-clock deadline passes; the last assert
        // checks done again, so a condition met on the final poll still passes.
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) host.waitFor(100);
        assertTrue("timed out on " + host.screen(), done.getAsBoolean());
    }

    private static List<ScanProcess> workspace(AppHost host) {
        // Opens a FileDao, lists the unhandled rows and closes it; a null list becomes an empty
        // one so callers can always take a size.
        FileDao dao = new FileDao(host.app);
        dao.open();
        List<ScanProcess> list = dao.listUnhandledFiles();
        dao.close();
        return list == null ? new ArrayList<>() : list;
    }

    /** The text of the last toast (the app's toasts are a custom view around one text). */
    private static String toast() {
        android.widget.Toast t = org.robolectric.shadows.ShadowToast.getLatestToast();
        // Returns null if no toast was shown; otherwise it searches the view tree breadth-first by
        // appending children to the list it walks, and returns the first TextView's text even if
        // it is empty.
        if (t == null) return null;
        List<View> views = new ArrayList<>(List.of(t.getView()));
        for (int i = 0; i < views.size(); i++) {
            View v = views.get(i);
            if (v instanceof TextView) return ((TextView) v).getText().toString();
            if (v instanceof android.view.ViewGroup) {
                for (int c = 0; c < ((android.view.ViewGroup) v).getChildCount(); c++) views.add(((android.view.ViewGroup) v).getChildAt(c));
            }
        }
        return null;
    }

    private static boolean shown(AppHost host, String text) {
        // findText throws IllegalStateException when no view shows the text, so the catch turns it
        // into false for use as a waitUntil condition.
        try {
            host.findText(text);
            return true;
        } catch (IllegalStateException e) {
            return false;
        }
    }

    private static String text(AppHost host, String id) {
        return ((TextView) host.find(id)).getText().toString();
    }

    @Test
    public void singleScanCropsFiltersAndStoresANewFileRow() throws Exception {
        AppHost host = toCamera(page("single", 10, "Invoice A"));
        CameraActivity camera = (CameraActivity) host.top();

        host.step("tap rl_record");
        // Waits for the edge screen and also for the crop view's corners field, because the
        // corners arrive after the screen opens.
        waitUntil(host, 8000, () -> host.top() instanceof ScrapEdgeActivity && ReflectionHelpers.getField(host.find("cropIV"), "corners") != null);
        IVCrop crop = (IVCrop) host.find("cropIV");
        double[][] found = crop.getCornerPoints();
        // The original photo's size is read with inJustDecodeBounds, which reads only the size and
        // no pixels, for comparison with the corners in image pixels.
        File origin = new File(((ScanProcess) host.top().getIntent().getSerializableExtra("EXTRA_SCANPROCESS")).originPath);
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(origin.getPath(), size);
        // Corner 0's x above 0 and corner 2's x below the width show that the detector found the
        // page inside the frame.
        assertTrue("the page's corners, not the frame's", found[0][0] > 0 && found[2][0] < size.outWidth);
        // drag the top-left corner 12 px right and down
        double scale = (double) ReflectionHelpers.getField(crop, "viewScale") * (float) ReflectionHelpers.getField(crop, "decodeScale");
        float x = (float) (crop.getPaddingLeft() + found[0][0] * scale), y = (float) (crop.getPaddingTop() + found[0][1] * scale);
        long t = SystemClock.uptimeMillis();
        // Down, move and up are sent straight to the view, 50 ms apart; the 12 px move on screen
        // moves the corner by 12 divided by the scale in image pixels, so its x must grow.
        crop.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        crop.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x + 12, y + 12, 0));
        crop.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x + 12, y + 12, 0));
        assertTrue(crop.getCornerPoints()[0][0] > found[0][0]);

        host.step("tap iv_ok");
        waitUntil(host, 8000, () -> host.top() instanceof FilterActivity);
        host.step("item rcv 3");                                   // grayscale
        host.waitFor(1000);
        host.step("tap iv_rotate");
        host.waitFor(1500);
        host.step("tap iv_ok");
        waitUntil(host, 8000, () -> host.top() instanceof SnapShotResultActivity);

        host.step("tap iv_save");                                  // a non-member's first save: the membership offer
        waitUntil(host, 5000, () -> host.top() instanceof MemberActivity);
        assertEquals("SINGLESHOT", host.top().getIntent().getStringExtra("EXTRA_STRING_ORDER_FROM"));
        leave(host, MemberActivity.class);
        waitUntil(host, 3000, () -> host.top() instanceof SnapShotResultActivity);
        host.step("tap iv_save");                                  // now within the free quota
        // Saving goes back to the camera; the wait ends when the strip holds the one new photo.
        waitUntil(host, 8000, () -> host.top() instanceof CameraActivity && camera.photos.size() == 1);

        List<ScanProcess> rows = workspace(host);
        assertEquals(1, rows.size());
        ScanProcess row = rows.get(0);
        // The single workspace row is the strip's photo, matched by processId, and filter type 3
        // is the grayscale picked at FilterActivity position 3.
        assertEquals(camera.photos.get(0).processId, row.processId);
        assertEquals(3, row.filter.type);
        BitmapFactory.Options stored = new BitmapFactory.Options();
        stored.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(row.cropPath, stored);
        // The page was drawn portrait and the one rotate tap turns it, so the stored crop must be
        // wider than tall.
        assertTrue("the upright page turned once: " + stored.outWidth + "x" + stored.outHeight, stored.outWidth > stored.outHeight);
        // The successful save counts one snapshot and leaves exactly one JPEG in the pictures
        // folder.
        assertEquals(1, AppPrefs.getInstance().getInt("KEY_INT_SNAPSHOT_COUNT"));
        File[] saved = FileUtil.getPicturesDir().listFiles((d, n) -> n.endsWith(".jpg"));
        assertEquals(1, saved.length);
    }

    /** Edges confirmed before they have loaded: the page has no crop and no filter yet, and the filter screen still opens and returns. */
    @Test
    public void filterScreenOpenedBeforeTheCropReturns() throws Exception {
        // A ScanProcess with only originPath set, so it has no crop and no filter, is started
        // straight in FilterActivity without the AppHost; tapping return must finish the screen
        // without an exception.
        ScanProcess early = new ScanProcess(0);
        early.originPath = page("early", 10, "Invoice B").getPath();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FilterActivity.class).putExtra("EXTRA_SCANPROCESS", early);
        FilterActivity filter = Robolectric.buildActivity(FilterActivity.class, intent).setup().get();
        filter.findViewById(R.id.iv_return).performClick();
        assertTrue(filter.isFinishing());
    }

    @Test
    public void batchShotsAndAlbumPicturesFillTheStripWhichOpensDeletesAndClears() throws Exception {
        AppHost host = toCamera(page("batch1", -8, "Letter B"));
        CameraActivity camera = (CameraActivity) host.top();
        // The 3:4 ratio is stored before Batch is chosen, so every batch crop must be cut to
        // width/height 0.75.
        AppPrefs.getInstance().putFloat("KEY_FLOAT_RATIO_W", 3f);   // the w:h ratio chosen in its dialog
        AppPrefs.getInstance().putFloat("KEY_FLOAT_RATIO_H", 4f);
        host.step("taptext Batch");
        host.step("tap rl_record");
        waitUntil(host, 8000, () -> camera.photos.size() == 1);
        // Replaces the camera picture before the second shot so the two stored pages differ.
        host.step("camera " + page("batch2", 5, "Memo C"));
        host.step("tap rl_record");
        waitUntil(host, 8000, () -> camera.photos.size() == 2);

        // Puts two drawn pictures in the gallery for the album screen to list.
        host.step("gallery " + page("album1", 4, "Album one") + " " + page("album2", -3, "Album two"));
        host.step("tap ll_gallery");
        waitUntil(host, 5000, () -> host.top() instanceof AlbumActivity);
        assertEquals(0, host.top().getIntent().getIntExtra("selectCount", -1));   // the batch page takes several
        // Both pictures must be listed before list items 0 and 1 can be selected.
        waitUntil(host, 5000, () -> ((androidx.recyclerview.widget.RecyclerView) host.find("rcv")).getAdapter().getItemCount() == 2);
        host.step("item rcv 0");
        host.step("item rcv 1");
        host.step("tap tv_confirm");
        // Imports may take up to 15 seconds and join the same strip: 2 shots plus 2 pictures make
        // 4.
        waitUntil(host, 15000, () -> camera.photos.size() == 4);

        List<ScanProcess> rows = workspace(host);
        assertEquals(4, rows.size());
        for (ScanProcess p : rows) {
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(p.cropPath, o);
            // Allows 0.01 either side; for example 720x960 gives exactly 0.75.
            assertEquals("cropped to 3:4: " + o.outWidth + "x" + o.outHeight, 0.75, o.outWidth / (double) o.outHeight, 0.01);
            assertNotNull(p.filter);
            android.graphics.Bitmap stored = BitmapFactory.decodeFile(p.cropPath);
            // Every second pixel in both directions is sampled; a strong red with little blue
            // counts as red and the reverse counts as blue, so if red and blue were swapped the
            // mark would show up as blue.
            int red = 0, blue = 0;
            for (int y = 0; y < stored.getHeight(); y += 2) {
                for (int x = 0; x < stored.getWidth(); x += 2) {
                    int c = stored.getPixel(x, y);
                    if (android.graphics.Color.red(c) > 140 && android.graphics.Color.blue(c) < 90) red++;
                    if (android.graphics.Color.blue(c) > 140 && android.graphics.Color.red(c) < 90) blue++;
                }
            }
            assertTrue("the red mark stays red: red " + red + ", blue " + blue, red > 100 && blue == 0);
        }

        host.step("item rcv 0");                                   // a thumbnail opens the page editor
        waitUntil(host, 5000, () -> host.top() instanceof HandleActivity);
        Intent open = host.top().getIntent();
        // The editor's intent carries the camera's class name as origin and the tapped photo's
        // processId as id.
        assertEquals(CameraActivity.class.getName(), open.getStringExtra("origin"));
        assertEquals(camera.photos.get(0).processId, open.getIntExtra("id", -1));
        leave(host, HandleActivity.class);
        waitUntil(host, 5000, () -> host.top() == camera);

        // Keeps the second photo's id before its delete icon is clicked, so the test can later
        // check that no workspace row still has it.
        int removed = camera.photos.get(1).processId;
        camera.recyclerView.findViewHolderForAdapterPosition(1).itemView.findViewById(com.lz.qscanner.R.id.iv_delete).performClick();
        host.settle();
        host.step("tap btn_ok");                                   // confirm removing this picture
        assertEquals(3, camera.photos.size());
        assertFalse(workspace(host).stream().anyMatch(p -> p.processId == removed));

        host.step("tap iv_delete");                                // clear the strip, after its confirm
        host.step("tap btn_ok");
        // Clearing after the confirm empties both the strip and the database rows and shows the
        // empty hint.
        assertEquals(0, camera.photos.size());
        assertEquals(0, workspace(host).size());
        assertEquals(View.VISIBLE, host.find("tv_emptyHint").getVisibility());
    }

    @Test
    public void cameraControlsKeepTheirChoices() throws Exception {
        AppHost host = toCamera(page("controls", 7, "Controls"));
        CameraActivity camera = (CameraActivity) host.top();
        AppPrefs prefs = AppPrefs.getInstance();

        host.step("tap iv_filter");                                // the filter strip: gray, for the shots to come
        host.step("item rcv_filter 4");
        host.step("tap iv_moreSet");                               // the more panel closes the filter strip
        host.waitFor(300);
        // Opening the more panel hides the filter strip and shows the panel.
        assertEquals(View.GONE, camera.filterList.getVisibility());
        assertEquals(View.VISIBLE, camera.filterPanel.getVisibility());

        // Reads the stored flash mode after each of three taps; the modes cycle AUTO, ON, OFF.
        List<String> flash = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            host.step("tap tv_flash");
            flash.add(prefs.getString("KEY_STR_FLASH"));
        }
        assertEquals(List.of("AUTO", "ON", "OFF"), flash);
        // Each camera tap switches the stored direction, Front then Back again.
        host.step("tap tv_camera");
        assertEquals("Front", prefs.getString("KEY_STR_CAMERA_DIRECTION"));
        host.step("tap tv_camera");
        assertEquals("Back", prefs.getString("KEY_STR_CAMERA_DIRECTION"));

        host.step("tap tv_whRatio");
        host.step("item rcv 2");
        host.step("tap tv_ok");
        // Only checks that both parts of the ratio picked at position 2 are stored as positive
        // numbers.
        assertTrue(prefs.getFloat("KEY_FLOAT_RATIO_W") > 0 && prefs.getFloat("KEY_FLOAT_RATIO_H") > 0);

        host.step("tap tv_crop");                                  // the auto-crop mask off, then on
        // Turning auto-crop off hides the cutMask overlay.
        assertFalse(prefs.getBoolean("KEY_BOL_CROP_AUTO"));
        assertEquals(View.GONE, host.top().findViewById(com.lz.qscanner.R.id.cutMask).getVisibility());
        host.step("tap tv_crop");
        assertTrue(prefs.getBoolean("KEY_BOL_CROP_AUTO"));

        host.step("tap tv_autoSnapShot");                          // auto-shot: a steady page is taken by itself
        assertTrue(prefs.getBoolean("KEY_BOL_SNAPSHOT_AUTO"));
        // With auto-shot on, the hint shows the searching text until a steady page is taken
        // without a tap.
        assertEquals(camera.getString(com.lz.qscanner.R.string.camera_searching_doc), text(host, "tv_hint"));
        waitUntil(host, 15000, () -> host.top() instanceof ScrapEdgeActivity);
        // The gray picked at rcv_filter position 4 reaches the shot's ScanProcess as filter type
        // 3, the same type the single-scan test stored.
        assertEquals(3, ((ScanProcess) host.top().getIntent().getSerializableExtra("EXTRA_SCANPROCESS")).filter.type);
    }

    @Test
    public void pagesShowTheirGuideAndCheckWhatTheShutterNeeds() throws Exception {
        AppHost host = toCamera(page("pages", 3, "Pages"));
        CameraActivity camera = (CameraActivity) host.top();

        ((View) host.findText("Table").getParent()).performClick();   // pages 1 to 6: the first-use guide, counting down
        assertEquals(View.VISIBLE, camera.guideView.getVisibility());   // (its animation runs the clock on while settling)
        // After 4.5 seconds the guide has counted down to "0s" and hidden itself.
        host.waitFor(4500);
        assertEquals(View.GONE, camera.guideView.getVisibility());
        assertTrue(((TextView) camera.guideView.findViewById(com.lz.qscanner.R.id.tv_next)).getText().toString().endsWith("0s"));
        ((View) host.findText("Text").getParent()).performClick();    // "Don't show again": that guide stays away
        // "Don't show again" hides the Text guide; after that, choosing Table and then Text leaves
        // the guide hidden.
        host.step("tap tv_remindLater");
        assertEquals(View.GONE, camera.guideView.getVisibility());
        ((View) host.findText("Table").getParent()).performClick();
        ((View) host.findText("Text").getParent()).performClick();
        assertEquals(View.GONE, camera.guideView.getVisibility());

        host.step("taptext Card");                                 // a card page needs a card type first
        assertEquals(View.GONE, camera.guideView.getVisibility());
        assertEquals(View.VISIBLE, camera.cardLayout.getVisibility());
        // A shutter tap with no card type chosen shows a dialog with the choose-type warning.
        host.step("tap rl_record");
        assertEquals(host.app.getString(com.lz.qscanner.R.string.warning_hint_choose_card_type), text(host, "tv_message"));
        host.step("tap btn_ok");
        // Picking card 0 hides the card list and shows that category's title in tv_selectType.
        host.step("item rcv_card 0");
        assertEquals(View.GONE, camera.cardLayout.getVisibility());
        assertEquals(camera.getString(camera.currentCategory.getTitleRes()), text(host, "tv_selectType"));
        host.step("tap ll_gallery");                               // a card is read from one picture
        waitUntil(host, 5000, () -> host.top() instanceof AlbumActivity);
        // A card page opens the album with selectCount 1, while the batch page asks for 0.
        assertEquals(1, host.top().getIntent().getIntExtra("selectCount", -1));
        leave(host, AlbumActivity.class);

        host.step("taptext ID photo");                             // the ID-photo page takes no photo: its sizes instead
        assertEquals(View.VISIBLE, host.find("ll_parentIdPhoto").getVisibility());
        // The shutter on the ID-photo page only warns; choosing size 1 opens IDPhotoActivity with
        // type 1.
        host.step("tap rl_record");
        assertEquals(host.app.getString(com.lz.qscanner.R.string.warning_hint_click_idphoto), text(host, "tv_message"));
        host.step("tap btn_ok");
        host.step("item rcv_idPhoto 1");
        waitUntil(host, 3000, () -> host.top() instanceof IDPhotoActivity);
        assertEquals(1, host.top().getIntent().getIntExtra("EXTRA_INT_TYPE", -1));
    }

    @Test
    public void moreMenuSharesSavesMakesAJigsawAndClears() throws Exception {
        AppHost host = toCamera(page("more1", 6, "First"));
        CameraActivity camera = (CameraActivity) host.top();
        host.step("tap ll_more");                                  // nothing in the strip yet: saving says so
        host.step("taptext Save to album");
        // Saving with an empty strip shows the no-picture toast.
        assertEquals(host.app.getString(com.lz.qscanner.R.string.customtoast_no_pic), toast());

        host.step("taptext Batch");
        host.step("tap rl_record");
        waitUntil(host, 8000, () -> camera.photos.size() == 1);
        host.step("camera " + page("more2", -4, "Second"));
        host.step("tap rl_record");
        waitUntil(host, 8000, () -> camera.photos.size() == 2);
        // Keeps both photos' ids in strip order, the list the jigsaw screen must receive.
        ArrayList<Integer> ids = new ArrayList<>(List.of(camera.photos.get(0).processId, camera.photos.get(1).processId));

        host.step("tap ll_more");
        host.step("taptext Jigsaw");
        waitUntil(host, 5000, () -> host.top() instanceof PuzzleActivity);
        assertEquals(ids, host.top().getIntent().getIntegerArrayListExtra("EXTRA_INT_LIST_SELECTIDS"));
        leave(host, PuzzleActivity.class);
        waitUntil(host, 5000, () -> host.top() == camera);

        host.step("tap ll_more");
        host.step("taptext Share");
        // The archive's path is built from the name shown in tv_name, in the .zip folder under
        // external files, and the name is read before Share as ZIP is tapped.
        File zip = new File(FileUtil.getExternalFilesSubDir(".zip"), text(host, "tv_name") + ".zip");
        host.step("taptext Share as ZIP");
        String saveToDevice = host.app.getString(com.lz.qscanner.R.string.sharesys_download);
        waitUntil(host, 20000, () -> shown(host, saveToDevice));     // the share sheet comes once the archive is written
        try (java.util.zip.ZipFile z = new java.util.zip.ZipFile(zip)) {
            // The archive holds one entry per strip photo, 2 here.
            assertEquals(2, z.size());
        }
        host.step("taptext " + saveToDevice);                      // save it to the device
        // Saving to the device writes a file with the same name and length into the downloads
        // folder.
        assertEquals(zip.length(), new File(FileUtil.getDownloadsDir(), zip.getName()).length());
        host.step("tap btn_ok");

        host.step("tap ll_more");
        host.step("taptext Save to album");
        // Saving to the album is done when the newest toast reads the save-success text, within 20
        // seconds.
        waitUntil(host, 20000, () -> host.app.getString(com.lz.qscanner.R.string.customtoast_save_suc).equals(toast()));

        host.step("tap ll_more");
        host.step("taptext Clear all pictures");
        host.step("tap btn_ok");
        // Clearing all pictures after the confirm empties the strip and the workspace rows.
        assertEquals(0, camera.photos.size());
        assertEquals(0, workspace(host).size());
    }
}
