/*
 * Runs recognition flows end to end on the app under Robolectric. Each test starts at the camera
 * through toCamera, which resets the OCR counters. It builds a page picture with paper, shoots it
 * with shoot, and then asserts on the result screen, the file table, the clipboard or exported
 * files. Non-member attempts are expected to open the membership screen with a named order source.
 * makeMember then rewrites the cached account so the same tap goes through. The @After hook clears
 * the account-loaded flag, because prefs survive between tests in this JVM.
 */
package com.lz.qscanner.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lz.qscanner.database.FileDao;
import com.lz.qscanner.host.AppHost;
import com.lz.qscanner.model.ScanProcess;
import com.obvetro.util.AppPrefs;
import com.obvetro.util.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Locale;

import jxl.Workbook;

import org.apache.poi.hwpf.HWPFDocument;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

/** Recognition from the camera's pages: OCR (quota, edit, copy, export, read aloud, translate), table, cards, receipts, objects. */
@RunWith(RobolectricTestRunner.class)
public class RecognitionJobTest {

    /** The next test (of any class in this JVM) finds a non-member again: the account is loaded afresh. */
    @After
    public void forgetTheMembership() {
        AppPrefs.getInstance().putBoolean("KEY_BOL_ACC_LOADED", false);
    }

    /** From the icon tap to the camera: consent, phone-state notice, welcome pages, membership offer left. */
    private static AppHost toCamera() throws Exception {
        // one JVM runs every test: the account is loaded afresh (a non-member) and this month's OCR count starts at 0
        AppPrefs.getInstance().putBoolean("KEY_BOL_ACC_LOADED", false);
        // Three counters are zeroed so tv_ocrCount shows the full non-member trial of 5.
        AppPrefs.getInstance().putInt("KEY_INT_OCR_COUNT", 0);
        AppPrefs.getInstance().putInt("KEY_INT_SHARE_COUNT_FOR_OCR", 0);
        AppPrefs.getInstance().putInt("KEY_INT_OCR_COUNT_FROM_SHARE", 0);
        AppHost host = AppHost.start();
        // Up to 300 rounds of about 100 ms each. Each round clears at most one obstacle: a
        // dialog's OK, the welcome's begin button, or a back press out of the membership offer.
        // The continue statement skips the wait after a tap.
        for (int i = 0; i < 300 && !(host.top() instanceof CameraActivity); i++) {
            // More than one window means a dialog is up over the activity.
            if (host.windows().size() > 1 && tapIfShown(host, "btn_ok")) continue;
            if (host.top() instanceof WelcomeQscanActivity && tapIfShown(host, "tv_begin")) continue;
            if (host.top() instanceof MemberActivity) host.step("back");
            host.waitFor(100);
        }
        host.waitFor(1000);
        return host;
    }

    /**
     * host.find throws IllegalStateException when the id is not on screen. That case becomes
     * false, so the caller can try its next case.
     */
    private static boolean tapIfShown(AppHost host, String id) throws Exception {
        try {
            host.find(id);
        } catch (IllegalStateException e) {
            return false;
        }
        host.step("tap " + id);
        return true;
    }

    /**
     * Polls every 250 ms and returns whether the top activity has the class, so 10000 ms allows at
     * most 40 waits. Returning true at once is possible if that screen is already on top.
     */
    private static boolean waitFor(AppHost host, Class<? extends Activity> cls, long ms) throws Exception {
        for (long t = 0; t < ms && !cls.isInstance(host.top()); t += 250) host.waitFor(250);
        return cls.isInstance(host.top());
    }

    /** Backs out of that screen (its loading dialog first, if it is still up). */
    private static void leave(AppHost host, Class<? extends Activity> cls) throws Exception {
        // At most 10 backs, each after 500 ms. The first press may only dismiss a loading dialog,
        // so it repeats while the screen stays on top.
        for (int i = 0; i < 10 && cls.isInstance(host.top()); i++) {
            host.waitFor(500);
            host.step("back");
        }
        host.waitFor(300);
    }

    private static String lastToast() {
        // Reads the custom toast view's tv_message, so only toasts built with that layout can be
        // read here.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(com.lz.qscanner.R.id.tv_message)).getText().toString();
    }

    private static String text(AppHost host, String id) {
        return ((TextView) host.find(id)).getText().toString();
    }

    /** A sheet of paper with printed lines on a dark desk, as the camera sees it. */
    private static File paper(String name, String... lines) throws Exception {
        // The same name is overwritten on each call.
        File f = new File(System.getProperty("java.io.tmpdir"), name);
        Bitmap b = Bitmap.createBitmap(1080, 1440, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        // The light sheet leaves 110 px of dark desk on the left and right and 140 px at top and
        // bottom of the 1080×1440 frame.
        c.drawColor(0xFF3C322D);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(0xFFF5F3EE);
        c.drawRect(110, 140, 970, 1300, p);
        p.setColor(0xFF141414);
        p.setTextSize(48);
        // Baselines start at 260 and step 100 px, so the third line sits at 460.
        for (int i = 0; i < lines.length; i++) c.drawText(lines[i], 150, 260 + i * 100, p);
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.JPEG, 92, out);
        }
        return f;
    }

    /** On the camera: the page with that tab name (and a type from its grid), a shot of the picture, the crop screen. */
    private static void shoot(AppHost host, String tab, int type, File picture) throws Exception {
        host.step("taptext " + tab);
        host.waitFor(500);
        // A negative type leaves the tab's card grid untouched.
        if (type >= 0) host.step("item rcv_card " + type);
        host.step("camera " + picture.getAbsolutePath());
        host.step("tap rl_record");
        // Up to 10 s for the shot to reach the crop screen.
        assertTrue(waitFor(host, BDCropActivity.class, 10000));
        host.waitFor(500);
        host.step("tap ll_rotate");                     // the page comes sideways off the sensor: turn it upright
        host.waitFor(1000);
    }

    /** Test-only: the cached account becomes a member's. */
    private static void makeMember() throws Exception {
        // Reads the cached account JSON from .ACC and sets a far-off vipExpireDate. It then marks
        // the account as loaded so the app uses the cached copy and does not load it afresh.
        JSONObject account = new JSONObject(FileUtil.readTextFile(".ACC"));
        account.put("vipExpireDate", "2099-12-31");
        FileUtil.writeTextFile(account.toString(), ".ACC");
        AppPrefs.getInstance().putBoolean("KEY_BOL_ACC_LOADED", true);
    }

    private static String readFileColumn(int id, String column) throws Exception {
        FileDao dao = new FileDao(RuntimeEnvironment.getApplication());
        dao.open();
        // The id is bound as a parameter; the column name is spliced in, and callers pass fixed
        // names. Null comes back when no row has that id.
        try (android.database.Cursor c = dao.database.rawQuery("select " + column + " from file where id=?", new String[] {String.valueOf(id)})) {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            // The DAO is closed on every path, including a failed query.
            dao.close();
        }
    }

    private static String waitForText(AppHost host, String id, String part, long ms) throws Exception {
        // Returns the text after the wait whether or not it contains the part, so callers assert
        // on what they get.
        for (long t = 0; t < ms && !text(host, id).contains(part); t += 250) host.waitFor(250);
        return text(host, id);
    }

    @Test
    public void ocrFromTheCameraCountsTheQuotaGatesCopyAndSavesTheEditOnBack() throws Exception {
        AppHost host = toCamera();
        // Type -1 skips the grid pick on the Text tab.
        shoot(host, "Text", -1, paper("j16_ocr.jpg", "Hello World from the scanner", "The quick brown fox jumps"));
        assertEquals("5", text(host, "tv_ocrCount"));        // a non-member's monthly trial
        host.step("tap ll_ocr");
        assertTrue(waitFor(host, OcrResultActivity.class, 10000));
        host.step("item lv_menu 1");                         // English
        host.step("tap tv_ok");
        String result = waitForText(host, "et_content", "quick brown", 20000);
        assertTrue(result, result.contains("Hello World"));
        // One finished recognition moves the monthly count from 0 to 1.
        assertEquals(1, AppPrefs.getInstance().getInt("KEY_INT_OCR_COUNT"));
        OcrResultActivity ocr = (OcrResultActivity) host.top();

        host.step("tap rl_copy");                            // copy is for members: the membership page
        assertTrue(waitFor(host, MemberActivity.class, 3000));
        assertEquals("OCR", host.top().getIntent().getStringExtra("EXTRA_STRING_ORDER_FROM"));
        leave(host, MemberActivity.class);

        // A type step with no text clears the field.
        host.step("type et_content");                        // nothing left to translate or to read
        host.step("tap rl_translate");
        assertEquals("There is no text to translate", lastToast());
        host.step("tap rl_read");
        assertEquals("There is no text to read", lastToast());
        assertTrue(host.top() instanceof OcrResultActivity);

        host.step("type et_content Hello edited text");
        host.step("back");                                   // "save the edit?" OK
        host.step("tap btn_ok");
        assertTrue(waitFor(host, CameraActivity.class, 5000));
        // The page is read from the OCR screen's intent, captured before leaving it.
        ScanProcess page = (ScanProcess) ocr.getIntent().getSerializableExtra("EXTRA_SCANPROCESS");
        FileDao dao = new FileDao(RuntimeEnvironment.getApplication());
        dao.open();
        ScanProcess stored = dao.getFileById(page.processId);
        dao.close();
        assertEquals("Hello edited text", stored.getOcrText());
        // Picking menu item 1 stores the language as "ENG".
        assertEquals("ENG", stored.getLanguage());
    }

    @Test
    public void theEditorsRecognitionMenuCropsWithAdjustedCornersAndRecognises() throws Exception {
        AppHost host = toCamera();
        host.step("taptext Batch");
        host.waitFor(500);
        host.step("camera " + paper("j16_batch.jpg", "Editor page text").getAbsolutePath());
        host.step("tap rl_record");
        host.waitFor(3000);
        // Opens the first captured page, which should lead to the editor.
        host.step("item rcv 0");
        assertTrue(waitFor(host, HandleActivity.class, 10000));
        host.waitFor(1000);
        host.step("tap ll_ocr");                             // the recognition menu
        host.step("taptext Recognise text");
        assertTrue(waitFor(host, BDCropActivity.class, 5000));
        // This screen carries the page under the "scanProcess" extra.
        ScanProcess page = (ScanProcess) host.top().getIntent().getSerializableExtra("scanProcess");

        host.step("tap ll_cut");                             // adjust the corners: the full frame, then OK
        assertTrue(waitFor(host, BDCutActivity.class, 5000));
        host.waitFor(1500);
        host.step("tap iv_full");
        host.waitFor(1500);
        host.step("tap iv_ok");
        assertTrue(waitFor(host, BDCropActivity.class, 5000));
        // The adjusted corners are stored as a JSON array of four points.
        String points = readFileColumn(page.processId, "points");
        assertTrue(points, new org.json.JSONArray(points).length() == 4);
        // The crop also writes a non-empty preview file.
        assertTrue(new File(readFileColumn(page.processId, "previewPath")).length() > 0);

        host.step("tap ll_rotate");
        host.waitFor(1000);
        host.step("tap ll_ocr");
        assertTrue(waitFor(host, OcrResultActivity.class, 10000));
        host.step("item lv_menu 1");
        host.step("tap tv_ok");
        assertTrue(waitForText(host, "et_content", "Editor", 20000).contains("page"));
        host.step("back");                                   // unchanged: straight back to the editor
        assertTrue(waitFor(host, HandleActivity.class, 5000));
    }

    @Test
    public void aUsedUpQuotaLeadsToMembershipAndAMemberCopiesAndExportsWordAndText() throws Exception {
        AppHost host = toCamera();
        // Stamps the OCR month as the current one, in the app's own date format, so the five used
        // below count for this month.
        AppPrefs.getInstance().putString("KEY_STR_OCR_DATE", com.obvetro.util.DateUtil.createChinaFormat("yyyy-MM").format(new java.util.Date()));
        AppPrefs.getInstance().putInt("KEY_INT_OCR_COUNT", 5);      // this month's five are used
        shoot(host, "Text", -1, paper("j16_quota.jpg", "Quota page one"));
        // Five of five used leaves 0.
        assertEquals("0", text(host, "tv_ocrCount"));
        host.step("tap ll_ocr");                             // no share offer under this package (isOtherPackage): membership
        assertTrue(waitFor(host, MemberActivity.class, 5000));
        assertEquals("OCR", host.top().getIntent().getStringExtra("EXTRA_STRING_ORDER_FROM"));
        leave(host, MemberActivity.class);

        makeMember();
        host.step("tap ll_ocr");
        assertTrue(waitFor(host, OcrResultActivity.class, 10000));
        host.step("item lv_menu 1");
        host.step("tap tv_ok");
        String result = waitForText(host, "et_content", "Quota", 20000);
        host.step("tap rl_copy");
        ClipboardManager cm = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        // The clipboard must hold exactly the recognised text.
        assertEquals(result, cm.getPrimaryClip().getItemAt(0).getText().toString());

        host.step("tap rl_export");
        host.step("taptext Export as Word");
        host.step("taptext Save to device");
        host.waitFor(500);
        // The export's name is taken from the app's .doc folder and looked up in Downloads, where
        // "Save to device" puts a file of that name.
        File doc = new File(FileUtil.getDownloadsDir(), firstName(FileUtil.getExternalFilesSubDir(".doc"), ".doc"));
        try (FileInputStream in = new FileInputStream(doc)) {
            // HWPF parses the binary .doc and its text must include the printed line.
            assertTrue(new HWPFDocument(in).getRange().text().contains("Quota page one"));
        }
        host.step("back");
        host.step("tap rl_export");
        host.step("taptext Export as TXT");
        host.step("taptext Save to device");
        host.waitFor(500);
        File txt = new File(FileUtil.getDownloadsDir(), firstName(FileUtil.getExternalFilesSubDir(".txt"), ".txt"));
        // The saved TXT, read as UTF-8, must equal the result byte for byte.
        assertEquals(result, new String(java.nio.file.Files.readAllBytes(txt.toPath()), "utf-8"));
    }

    /**
     * Filters by suffix and skips dot-files, then asserts at least one match. With several
     * matches, the first in File.list order is taken, and that order is not sorted.
     */
    private static String firstName(File dir, String suffix) {
        String[] names = dir.list((d, name) -> name.endsWith(suffix) && !name.startsWith("."));
        assertNotNull(names);
        assertTrue(names.length > 0);
        return names[0];
    }

    @Test
    public void readAloudSpeaksSentenceBySentencePausesAndResumes() throws Exception {
        AppHost host = toCamera();
        AppPrefs.getInstance().putString("KEY_STR_LANGUAGE", "ENG");
        ScanProcess page = new ScanProcess();
        // Three sentences ended by ".", "!" and "?" give the reader three pieces.
        page.setOcrAndLanguage("One. Two! Three?", "ENG");
        // Starts the OCR screen directly with a picture and a page that already has text, so no
        // recognition runs first.
        host.top().startActivity(new Intent(host.top(), OcrResultActivity.class)
                .putExtra("EXTRA_STR_PATH", paper("j16_read.jpg", "One").getAbsolutePath()).putExtra("EXTRA_SCANPROCESS", page));
        host.settle();
        host.step("tap btn_ok");                             // keep the earlier result ("recognise again?" Cancel)
        // the phone's TTS engine comes up and knows English
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // English is registered as available before onInit fires, so the screen's language check
        // finds it.
        ShadowTextToSpeech.addLanguageAvailability(Locale.ENGLISH);
        // Init is fired by hand, because the shadow engine does not call it.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);

        host.find("rl_read").performClick();
        // Runs main-looper tasks one at a time, at most 50, until the button reads Pause.
        for (int i = 0; i < 50 && !text(host, "tv_read").equals("Pause"); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();   // the engine starts the first sentence
        }
        assertEquals("Pause", text(host, "tv_read"));
        host.find("rl_read").performClick();                 // pause
        assertEquals("Read aloud", text(host, "tv_read"));
        host.waitFor(300);
        // Only the first sentence was sent before the pause.
        assertEquals(1, shadowOf(tts).getSpokenTextList().size());
        host.find("rl_read").performClick();                 // resume: the paused sentence again, then the rest
        host.waitFor(300);
        // Resume repeats the paused "One", then the rest. The terminators are dropped and the
        // space after each stays, giving " Two" and " Three".
        assertEquals(java.util.Arrays.asList("One", "One", " Two", " Three"), shadowOf(tts).getSpokenTextList());
        // When every sentence is done, the button returns to its idle label.
        assertEquals("Read aloud", text(host, "tv_read"));
    }

    @Test
    public void translateFindsTheTargetLanguageBySearchAndKeepsTheTranslationWithThePage() throws Exception {
        AppHost host = toCamera();
        shoot(host, "Text", -1, paper("j16_tr.jpg", "Good morning"));
        host.step("tap ll_ocr");
        assertTrue(waitFor(host, OcrResultActivity.class, 10000));
        host.step("item lv_menu 1");
        host.step("tap tv_ok");
        waitForText(host, "et_content", "morning", 20000);
        host.step("tap rl_translate");
        assertTrue(waitFor(host, TranslateActivity.class, 3000));
        host.waitFor(2000);
        // Defaults: the source is detected and the target is English.
        assertEquals("Detect language", text(host, "tv_from"));
        assertEquals("English", text(host, "tv_to"));
        assertTrue(text(host, "et_to").contains("morning"));
        TranslateActivity translate = (TranslateActivity) host.top();

        // Opening and closing the list twice checks it still fills on later opens.
        for (int i = 0; i < 2; i++) {                        // the list fills on every open
            host.step("tap tv_to");
            host.waitFor(2000);
            assertTrue(((ListView) host.find("lv_menu")).getCount() > 10);
            host.step("back");
        }
        host.step("tap tv_to");                              // the language list, then its search
        host.waitFor(2000);
        assertTrue(((ListView) host.find("lv_menu")).getCount() > 10);
        host.step("tap tv_title");
        assertTrue(waitFor(host, SearchActivity.class, 3000));
        ((TextView) host.top().findViewById(com.lz.qscanner.R.id.et_search)).setText("spa");
        host.waitFor(1000);
        ListView results = host.top().findViewById(com.lz.qscanner.R.id.lv_searchResult);
        // Measure and layout are forced so the list creates child views, which getChildAt needs.
        results.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        results.layout(0, 0, 600, 800);
        // Searching "spa" must put Spanish first.
        assertEquals("Spanish", ((TextView) results.getChildAt(0).findViewById(com.lz.qscanner.R.id.tv_name)).getText().toString());
        results.getChildAt(0).performClick();
        assertTrue(waitFor(host, TranslateActivity.class, 3000));
        host.waitFor(2000);
        assertEquals("Spanish", ((TextView) translate.findViewById(com.lz.qscanner.R.id.tv_to)).getText().toString());
        assertTrue(text(host, "et_to"), text(host, "et_to").contains("Buenos días"));

        ((TextView) translate.findViewById(com.lz.qscanner.R.id.et_to)).setText("Buenos días a todos");
        translate.findViewById(com.lz.qscanner.R.id.tv_copy).performClick();
        ClipboardManager cm = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Buenos días a todos", cm.getPrimaryClip().getItemAt(0).getText().toString());
        host.step("back");                                   // "save the edit?" OK
        host.step("tap btn_ok");
        assertTrue(waitFor(host, OcrResultActivity.class, 3000));
        ScanProcess page = (ScanProcess) host.top().getIntent().getSerializableExtra("EXTRA_SCANPROCESS");
        FileDao dao = new FileDao(RuntimeEnvironment.getApplication());
        dao.open();
        // The saved translation is checked in the page's uuid field.
        assertEquals("Buenos días a todos", dao.getFileById(page.processId).uuid);
        dao.close();
    }

    /** Translation sends long text in pieces under the API's 6000 bytes; together they are the whole text. */
    @Test
    public void longTextIsSplitForTranslationWithoutLosingACharacter() {
        // 5999 one-byte characters, then a character of three bytes in UTF-8, then "b", for 6003
        // bytes. The split must fall before the wide character without cutting it.
        String text = "a".repeat(5999) + "\u8bd1b";
        java.util.List<String> pieces = com.obvetro.util.StringUtils.splitByByteLimit(text);
        assertEquals(text, String.join("", pieces));
        // getBytes() encodes with the platform default charset.
        for (String piece : pieces) assertTrue(piece.getBytes().length < 6000);
    }

    @Test
    public void aMemberReadsATableEditsACellSavesAndExportsXls() throws Exception {
        AppHost host = toCamera();
        shoot(host, "Table", -1, paper("j16_table.jpg", "Apple 3 1.20", "Pear 5 0.80"));
        host.step("tap ll_ocr");
        assertTrue(waitFor(host, MemberActivity.class, 10000));   // a non-member: straight to the membership page (DIRECT_ENTER_VIP 1)
        assertEquals("TABLE", host.top().getIntent().getStringExtra("EXTRA_STRING_ORDER_FROM"));
        leave(host, MemberActivity.class);
        // Leaving the membership screen lands back on the crop screen.
        assertTrue(waitFor(host, BDCropActivity.class, 3000));

        makeMember();
        host.step("tap ll_ocr");
        assertTrue(waitFor(host, BDExcelActivity.class, 10000));
        RecyclerView form = (RecyclerView) host.find("rv_form");
        // Waits up to 80 × 250 ms = 20 s for the form's adapter to be set and filled.
        for (int t = 0; t < 80 && (form.getAdapter() == null || form.getAdapter().getItemCount() == 0); t++) host.waitFor(250);
        assertTrue(form.getAdapter().getItemCount() >= 2);
        BDExcelActivity excel = (BDExcelActivity) host.top();
        ScanProcess page = (ScanProcess) excel.getIntent().getSerializableExtra("EXTRA_SCANPROCESS");
        // Recognition stores an excelPath on the page before any export.
        assertTrue(readFileColumn(page.processId, "excelPath") != null);

        // Layout is forced so the first cell exists as a child view.
        form.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
        form.layout(0, 0, 1080, 1200);
        // A long click opens the cell editor.
        form.getChildAt(0).performLongClick();               // edit the first cell
        host.step("type et_input Fruit");
        host.step("tap tv_ok");
        assertEquals("Fruit", ((TextView) form.getChildAt(0).findViewById(com.lz.qscanner.R.id.tv_txt)).getText().toString());
        host.step("tap ll_menu");                            // export: "save the edits?" OK, then the .xls
        host.step("tap btn_ok");
        host.waitFor(2000);
        host.step("taptext Save to device");
        host.waitFor(500);
        // The .xls is found by the name of the file in the app's .excel folder.
        File xls = new File(FileUtil.getDownloadsDir(), firstName(FileUtil.getExternalFilesSubDir(".excel"), ".xls"));
        Workbook book = Workbook.getWorkbook(xls);
        // Cell (0, 0) is column 0, row 0: the cell edited above.
        assertEquals("Fruit", book.getSheet(0).getCell(0, 0).getContents());
        book.close();
    }

    @Test
    public void aPictureWithoutATableShowsTheHint() throws Exception {
        AppHost host = toCamera();
        makeMember();
        // No lines are given, so the sheet is blank.
        shoot(host, "Table", -1, paper("j16_blank.jpg"));
        host.step("tap ll_ocr");
        assertTrue(waitFor(host, BDExcelActivity.class, 10000));
        String screen = "";
        // Polls the whole screen text every 250 ms, for up to 20 s.
        for (int t = 0; t < 80 && !screen.contains("No table was found in this picture."); t++) {
            host.waitFor(250);
            screen = host.screen();
        }
        assertTrue(screen, screen.contains("No table was found in this picture."));
        // Dismissing the hint returns to the crop screen.
        host.step("tap btn_ok");
        assertTrue(waitFor(host, BDCropActivity.class, 3000));
    }

    @Test
    public void cardsAndReceiptsAreGatedThenReadEditedAndSavedForAMember() throws Exception {
        AppHost host = toCamera();
        host.step("taptext Card");
        host.waitFor(500);
        host.step("tap rl_record");                          // no card type picked yet: a notice
        // More than one window means the notice dialog is shown.
        assertTrue(host.screen(), host.windows().size() > 1);
        host.step("tap btn_ok");
        // Type 1 is picked from the Card tab's grid.
        shoot(host, "Card", 1, paper("j16_card.jpg", "6222 0000 1111 2222", "ACME BANK"));
        host.step("tap ll_ocr");
        assertTrue(waitFor(host, MemberActivity.class, 10000));
        assertEquals("CARDRECOGNITION", host.top().getIntent().getStringExtra("EXTRA_STRING_ORDER_FROM"));
        leave(host, MemberActivity.class);
        assertTrue(waitFor(host, BDCropActivity.class, 3000));

        makeMember();
        host.step("tap ll_ocr");
        assertTrue(waitFor(host, BDCardActivity.class, 10000));
        // Waits until the result holds a full-width colon.
        String card = waitForText(host, "et_content", "：", 20000);
        assertTrue(card, card.contains("ACME"));
        ScanProcess page = (ScanProcess) host.top().getIntent().getSerializableExtra("EXTRA_SCANPROCESS");
        host.step("type et_content " + card.replace("ACME", "ACME EDITED").replace("\n", " | "));
        host.step("back");
        host.step("tap btn_ok");
        assertTrue(waitFor(host, CameraActivity.class, 5000));
        FileDao dao = new FileDao(RuntimeEnvironment.getApplication());
        dao.open();
        // The edited card text is stored in the page's note field.
        assertTrue(dao.getFileById(page.processId).note.contains("ACME EDITED"));
        dao.close();

        // Membership is still set, so the receipt (type 3) is not gated.
        shoot(host, "Receipt", 3, paper("j16_ticket.jpg", "G1234 Beijing Shanghai", "2026-12-16 553.00"));
        host.step("tap ll_ocr");
        assertTrue(waitFor(host, BDReceiptActivity.class, 10000));
        String receipt = waitForText(host, "et_content", "：", 20000);
        assertTrue(receipt, receipt.contains("Beijing"));
        host.step("tap ll_menu");                            // share: copy the text
        host.step("taptext Copy");
        ClipboardManager cm = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(receipt, cm.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void objectsAreForMembersOnlyAndTheirResultStaysWithThePage() throws Exception {
        AppHost host = toCamera();
        shoot(host, "Object", 1, paper("j16_object.jpg", "A cat"));
        host.step("tap ll_ocr");
        assertTrue(waitFor(host, MemberActivity.class, 10000));   // straight from the crop screen
        assertEquals("IMAGERECOGNITION", host.top().getIntent().getStringExtra("EXTRA_STRING_ORDER_FROM"));
        leave(host, MemberActivity.class);
        assertTrue(waitFor(host, BDCropActivity.class, 3000));

        makeMember();
        host.step("tap ll_ocr");
        assertTrue(waitFor(host, BDRecognizeActivity.class, 10000));
        RecyclerView list = (RecyclerView) host.find("rcv");
        // Waits up to 20 s for the list to fill.
        for (int t = 0; t < 80 && list.getAdapter().getItemCount() == 0; t++) host.waitFor(250);
        assertTrue(list.getAdapter().getItemCount() > 0);
        ScanProcess page = (ScanProcess) host.top().getIntent().getSerializableExtra("EXTRA_SCANPROCESS");
        host.step("back");
        assertTrue(waitFor(host, CameraActivity.class, 5000));
        FileDao dao = new FileDao(RuntimeEnvironment.getApplication());
        dao.open();
        // The page's language field holds a JSON object with a "result" key.
        assertTrue(new JSONObject(dao.getFileById(page.processId).language).has("result"));
        dao.close();
    }
}
