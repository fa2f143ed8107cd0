/*
 * Starts the app with AppHost.start() and checks where the launcher leads for different stored
 * preferences: privacy consent, the phone-state notice and its two-day gap, a PIN lock, the
 * open-folder-first option, welcome pages and membership. Before each test the AppPrefs singleton
 * is cleared by reflection, and firstRunDone writes the keys that skip consent and welcome. The
 * preferences set before start() decide which dialogs appear, so the btn_ok and btn_cancel taps
 * that follow must match that order.
 */
package com.lz.qscanner.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Environment;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lz.qscanner.database.FileDao;
import com.lz.qscanner.host.AppHost;
import com.obvetro.util.AppPrefs;
import com.obvetro.util.FileUtil;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/** App start: on a first run the launcher asks for privacy consent before anything else. */
@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    /**
     * Milliseconds in one day, used to put the last phone-state prompt one or three days back.
     */
    private static final long DAY = 24L * 3600 * 1000;

    /** Each test is a fresh install: the prefs singleton of an earlier test's application is dropped. */
    @Before
    public void freshInstall() throws Exception {
        freshPrefs();
    }

    static void freshPrefs() throws Exception {
        // If the private static field instance is renamed, getDeclaredField throws
        // NoSuchFieldException and every test fails in @Before.
        java.lang.reflect.Field instance = AppPrefs.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void agreeingStoresTheConsentAndGoesOnToTheWelcomePages() throws Exception {
        AppHost host = AppHost.start();
        // A first run opens on the consent text, which must mention the Privacy Policy.
        assertTrue(((TextView) host.find("tv_message")).getText().toString().contains("Privacy Policy"));

        host.step("tap btn_ok");      // agree
        host.step("tap btn_ok");      // the phone-state notice, then the system prompt
        host.waitFor(3000);

        // Agreeing stores KEY_BOL_SHOW_PRIVACY as true and leads to WelcomeQscanActivity.
        assertTrue(AppPrefs.getInstance().getBoolean("KEY_BOL_SHOW_PRIVACY"));
        assertEquals(WelcomeQscanActivity.class, host.top().getClass());
    }

    @Test
    public void notNowEndsTheApp() throws Exception {
        AppHost host = AppHost.start();

        host.step("tap btn_cancel");

        // Declining closes the launcher with nothing left on top, and the consent key stays false.
        assertNull(host.top());
        assertTrue(!AppPrefs.getInstance().getBoolean("KEY_BOL_SHOW_PRIVACY"));
    }

    @Test
    public void theConsentsTwoLinksOpenTheUserAgreementAndThePrivacyPolicy() throws Exception {
        AppHost host = AppHost.start();
        TextView message = (TextView) host.find("tv_message");
        // The consent text is a Spanned with exactly two ClickableSpans; calling onClick on each
        // runs what a tap on that link would.
        ClickableSpan[] links = ((Spanned) message.getText()).getSpans(0, message.length(), ClickableSpan.class);
        assertEquals(2, links.length);

        // Each link opens AgreementActivity on its own page, which loadedUrl reads from the
        // WebView; ll_back returns to the consent.
        links[0].onClick(message);
        host.settle();
        assertEquals("http://pages.example/scanner_kuaipai/scanner_EULA.html", loadedUrl(host));
        host.step("tap ll_back");
        links[1].onClick(message);
        host.settle();
        assertEquals("http://pages.example/scanner_kuaipai/scanner_privacy.html", loadedUrl(host));
        host.step("tap ll_back");

        assertEquals(LauncherActivity.class, host.top().getClass()); // the consent is still to be given
        assertTrue(host.find("btn_ok").isShown());
    }

    @Test
    public void oneOffSetupFillsTheCountryTableLoadsTheAccountSyncsDeletionsClearsTempFilesThenOpensTheCamera() throws Exception {
        // Storage is marked mounted so the external .zip folder below can be created and written.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // An old .zip placed before start must be gone once set-up has run.
        File oldZip = new File(FileUtil.getExternalFilesSubDir(".zip"), "old.zip");
        assertTrue(oldZip.createNewFile());
        FileDao before = new FileDao(MyApplication.getInstance());
        before.open();
        android.content.ContentValues deleted = new android.content.ContentValues();
        deleted.put("name", "thrown away");
        deleted.put("deleted", 1);                 // deleted on this phone, never uploaded
        before.database.insert("file", null, deleted);
        before.close();
        // firstRunDone skips consent and welcome, so the start runs set-up and goes to the camera.
        firstRunDone();

        AppHost host = AppHost.start();
        host.waitFor(1000);
        host.step("tap btn_ok");      // the phone-state notice: never asked yet
        host.waitFor(3000);

        assertEquals(CameraActivity.class, host.top().getClass());
        assertFalse(oldZip.exists());
        // Set-up leaves a non-empty user id, the country-table flag, and a China row with area
        // code 86 and timezone Asia/Shanghai.
        assertFalse(AppPrefs.getInstance().getString("KEY_STR_USERID").isEmpty());
        assertTrue(AppPrefs.getInstance().getBoolean("KEY_BOL_INIT_COUNTRYCODE"));
        FileDao dao = new FileDao(MyApplication.getInstance());
        dao.open();
        try (Cursor c = dao.database.rawQuery("SELECT areacode, timezone FROM countrycode WHERE country = ?", new String[]{"China"})) {
            assertTrue(c.moveToFirst());
            assertEquals("86", c.getString(0));
            assertEquals("Asia/Shanghai", c.getString(1));
        }
        try (Cursor c = dao.database.rawQuery("SELECT id FROM file WHERE name = ?", new String[]{"thrown away"})) {
            assertEquals(0, c.getCount());         // HandleService type 4 removed it
        }
        dao.close();
    }

    @Test
    public void aSetPinLocksTheStartAndThePhoneStateIsNotAskedAgainWithinTwoDays() throws Exception {
        firstRunDone();
        // One day back is within the two-day gap, so no notice appears and the stored time must
        // stay exactly as written.
        long asked = System.currentTimeMillis() - DAY;
        AppPrefs.getInstance().putLong("KEY_LON_DATE_READ_PHONE_STATE", asked);
        // A stored PIN sends the start to PSWActivity before the camera.
        AppPrefs.getInstance().putString("KEY_STR_PWD_LOCK", "1234");

        AppHost host = AppHost.start();
        host.waitFor(3000);
        assertEquals(PSWActivity.class, host.top().getClass());
        assertEquals(asked, AppPrefs.getInstance().getLong("KEY_LON_DATE_READ_PHONE_STATE"));

        host.step("type etPWD 1111"); // wrong: cleared, the lock stays
        assertEquals(PSWActivity.class, host.top().getClass());
        assertEquals("", ((TextView) host.find("etPWD")).getText().toString());

        host.step("type etPWD 1234");
        // Typing the right PIN is enough to reach the camera; no confirm tap follows.
        assertEquals(CameraActivity.class, host.top().getClass());
    }

    @Test
    public void openFolderFirstStartsInTheFolderAndThePhoneStateIsAskedAgainAfterTwoDays() throws Exception {
        firstRunDone();
        // Three days back is past the gap, so the notice returns; even declined, the stored time
        // is reset to about now.
        AppPrefs.getInstance().putLong("KEY_LON_DATE_READ_PHONE_STATE", System.currentTimeMillis() - 3 * DAY);
        // With KEY_BOL_OPEN_FOLD_FIRST set the start lands in FolderActivity rather than the
        // camera.
        AppPrefs.getInstance().putBoolean("KEY_BOL_OPEN_FOLD_FIRST", true);

        AppHost host = AppHost.start();
        host.waitFor(1000);
        host.step("tap btn_cancel");  // the phone-state notice again, declined: the start goes on
        host.waitFor(3000);

        assertEquals(FolderActivity.class, host.top().getClass());
        assertTrue(System.currentTimeMillis() - AppPrefs.getInstance().getLong("KEY_LON_DATE_READ_PHONE_STATE") < DAY);
    }

    @Test
    public void theLastWelcomePageSendsANonMemberToMembershipWherePayEndsUnpaidAndBackGoesToTheCamera() throws Exception {
        AppHost host = AppHost.start();
        // Without firstRunDone, consent and then the phone-state notice must both be accepted
        // before the welcome pages.
        host.step("tap btn_ok");
        host.step("tap btn_ok");
        host.waitFor(3000);
        // Five taps move from page 1 to page 6, whose title is checked; the next tap leaves the
        // pages.
        for (int page = 1; page < 6; page++) {
            host.step("tap tv_begin");
            host.waitFor(300);
        }
        assertEquals("Keep it organised", ((TextView) host.find("tv_firstTitle")).getText().toString());

        host.step("tap tv_begin");
        host.waitFor(2000);
        assertTrue(AppPrefs.getInstance().getBoolean("KEY_BOL_WELCOME_ENTERED"));
        // A non-member leaving the pages lands on MemberActivity tagged WELCOME_PROMPT, whose list
        // holds three items.
        assertEquals(MemberActivity.class, host.top().getClass());
        assertEquals("WELCOME_PROMPT", host.top().getIntent().getStringExtra("EXTRA_STRING_ORDER_FROM"));
        assertEquals(3, ((RecyclerView) host.find("rcv")).getAdapter().getItemCount());

        host.step("item rcv 1");
        // Paying for item 1 ends unpaid with a "did not go through" dialog; closing it and
        // pressing back lands on the camera.
        host.step("tap tv_pay");
        host.waitFor(2000);
        assertTrue(((TextView) host.find("tv_message")).getText().toString().contains("did not go through"));
        host.step("tap btn_ok");

        host.step("back");
        host.waitFor(1000);
        assertEquals(CameraActivity.class, host.top().getClass());
    }

    @Test
    public void theMainPackagesSevenWelcomePagesLetAMemberStraightOnToTheCamera() throws Exception {
        firstRunDone();
        // The phone-state time set to now keeps the notice from interrupting the start.
        AppPrefs.getInstance().putLong("KEY_LON_DATE_READ_PHONE_STATE", System.currentTimeMillis());
        AppHost host = AppHost.start();
        host.waitFor(3000);
        // test-only: the loaded account (its cache) gets an expiry date far ahead
        org.json.JSONObject account = new org.json.JSONObject(FileUtil.readTextFile(".ACC"));
        // A far-off vipExpireDate in the cached account, with KEY_BOL_ACC_LOADED true, makes this
        // user a member for WelcomeActivity.
        account.put("vipExpireDate", "2099-12-31");
        FileUtil.writeTextFile(account.toString(), ".ACC");
        AppPrefs.getInstance().putBoolean("KEY_BOL_ACC_LOADED", true);
        // WelcomeActivity is started by hand from the current top activity, and settle lets it lay
        // out before its pages are counted.
        host.top().startActivity(new android.content.Intent(host.top(), WelcomeActivity.class));
        host.settle();
        assertEquals(7, ((RecyclerView) host.find("pageRecyclerViewH")).getAdapter().getItemCount());
        // Six taps reach page 7, and the seventh tap leads a member straight to the camera instead
        // of membership.
        for (int page = 1; page < 7; page++) {
            host.step("tap btn_begin");
            host.waitFor(300);
        }
        host.step("tap btn_begin");
        host.waitFor(1000);
        assertEquals(CameraActivity.class, host.top().getClass());
    }

    /** The prefs a finished first run leaves: consent given, welcome pages seen. */
    private static void firstRunDone() {
        AppPrefs.getInstance().putBoolean("KEY_BOL_SHOW_PRIVACY", true);
        AppPrefs.getInstance().putBoolean("KEY_BOL_WELCOME_ENTERED", true);
        AppPrefs.getInstance().putString("KEY_STR_WELCOME_ENTERED_VERSION", "1.0");
    }

    /**
     * Fails unless AgreementActivity is on top, then returns the URL its wv_help WebView last
     * loaded, as recorded by Robolectric's shadow.
     */
    private static String loadedUrl(AppHost host) {
        assertEquals(AgreementActivity.class, host.top().getClass());
        return shadowOf((WebView) host.find("wv_help")).getLastLoadedUrl();
    }
}
