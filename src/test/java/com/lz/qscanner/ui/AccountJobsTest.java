/*
 * Drives the account screens from the camera's Me screen through an AppHost, which starts the app
 * and performs taps, typing, back presses and waits. Each test then checks the screen on top,
 * stored preferences, toasts, web view URLs or the clipboard. Each test starts with toMe, which
 * marks consent and the welcome pages as done, opens the camera and taps its Me button. Shared
 * helpers do the repeated steps: login fills the phone and code fields, toggle clicks a settings
 * row's switch and offline removes the network and the cached sys-params. The toast helper returns
 * the text in the newest toast.
 */
package com.lz.qscanner.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.lz.qscanner.R;
import com.lz.qscanner.host.AppHost;
import com.obvetro.util.AppPrefs;
import com.obvetro.util.FileUtil;
import com.obvetro.util.ThemeColors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** The account jobs from the camera's "Me" button: Me page, login, settings, PIN lock, about and update, legal pages. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    /**
     * Before each test, resets preferences with LauncherActivityTest.freshPrefs; later checks that
     * expect false or empty values, such as the empty PIN before one is set, rely on this.
     */
    @Before
    public void freshInstall() throws Exception {
        LauncherActivityTest.freshPrefs();
    }

    @Test
    public void meShowsANonMemberWhoLogsInByPhoneThenLogsOutInSettings() throws Exception {
        AppHost host = toMe();
        assertEquals("Not a member", text(host, "tv_vipIndicater"));
        assertTrue(host.findText("0MB / 500MB").isShown());

        // The membership card opens the paywall with "ME" as the origin extra; backing out must
        // leave the indicator at "Not a member", so nothing was granted.
        host.step("taptext Become a member");        // the membership card: the paywall, and back with nothing granted
        host.waitFor(1000);
        assertEquals("ME", host.top().getIntent().getStringExtra("EXTRA_STRING_ORDER_FROM"));
        host.step("back");
        assertEquals("Not a member", text(host, "tv_vipIndicater"));

        ((RecyclerView) host.find("rcv")).scrollToPosition(4);
        host.settle();
        host.step("taptext Help");              // this package's help is the help web page
        // The WebView shadow reports the last URL loaded, which pins which help page this package
        // opens.
        assertEquals("http://pages.example/scanner_kuaipai/help/en/index.html", shadowOf((WebView) host.find("wv_help")).getLastLoadedUrl());
        host.step("tap ll_back");

        ((RecyclerView) host.find("rcv")).scrollToPosition(0);
        host.settle();
        host.step("taptext Bind a phone number");
        // With the number field still empty, the login tap must leave LoginActivity on top and
        // toast the validation message.
        host.step("tap tv_login");            // no number: refused
        assertEquals(LoginActivity.class, host.top().getClass());
        assertEquals("Enter a valid 11-digit phone number", toast());
        login(host, "13000000000");

        assertEquals(WoActivity.class, host.top().getClass());
        assertTrue(AppPrefs.getInstance().getBoolean("KEY_BOL_LOGINED"));
        assertTrue(host.findText("Phone number").isShown());
        // The stored number is shown masked: the first three and last four digits stay, so
        // 13000000000 reads 130****0000.
        assertTrue(host.findText("130****0000").isShown());

        host.step("taptext Settings");         // the account the code names also gets the send-logs row
        // With this number logged in the list has 6 rows, while the test below, with no login,
        // sees 5.
        assertEquals(6, ((RecyclerView) host.find("rcv")).getAdapter().getItemCount());
        // Exiting asks first; after OK the app is back at the camera, the login flag is false and
        // the user id is empty.
        host.step("tap tv_exit");
        host.step("tap btn_ok");
        host.waitFor(1000);
        assertEquals(CameraActivity.class, host.top().getClass());
        assertFalse(AppPrefs.getInstance().getBoolean("KEY_BOL_LOGINED"));
        assertEquals("", AppPrefs.getInstance().getString("KEY_STR_USERID"));
    }

    @Test
    public void settingsSwitchSyncAndFolderFirstSetAndRemoveAPinAndRecolourTheOpenScreens() throws Exception {
        AppHost host = toMe();
        WoActivity me = (WoActivity) host.top();
        host.step("taptext Settings");
        RecyclerView rows = (RecyclerView) host.find("rcv");
        assertEquals(5, rows.getAdapter().getItemCount());   // no send-logs row for this account

        // The switch alone does not turn auto-sync on: the flag stays false until OK in the
        // confirmation dialog.
        toggle(host, rows, 0);                                 // auto-sync asks first
        assertFalse(AppPrefs.getInstance().getBoolean("KEY_BOL_AUTO_SYN"));
        host.step("tap btn_ok");
        assertTrue(AppPrefs.getInstance().getBoolean("KEY_BOL_AUTO_SYN"));
        toggle(host, rows, 1);
        assertTrue(AppPrefs.getInstance().getBoolean("KEY_BOL_OPEN_FOLD_FIRST"));

        toggle(host, rows, 2);                                 // set a PIN: type it, then confirm it
        host.step("type etPWD 1234");
        host.step("type etPWD 4321");                          // a different PIN is refused
        assertEquals("The PINs do not match", toast());
        assertEquals("", AppPrefs.getInstance().getString("KEY_STR_PWD_LOCK"));
        host.step("type etPWD 1234");
        assertEquals(SetActivity.class, host.top().getClass());
        assertEquals("1234", AppPrefs.getInstance().getString("KEY_STR_PWD_LOCK"));

        toggle(host, rows, 2);                                 // remove it: the PIN is asked for
        host.step("type etPWD 9999");
        assertEquals("Wrong PIN", toast());
        host.step("type etPWD 1234");
        assertEquals(SetActivity.class, host.top().getClass());
        assertEquals("", AppPrefs.getInstance().getString("KEY_STR_PWD_LOCK"));

        // The Me screen stays open under Settings, so its background colour is read before and
        // after to show that a theme change repaints screens already open.
        int before = ((ColorDrawable) me.findViewById(R.id.ll_parent).getBackground()).getColor();
        host.step("taptext Theme colour");
        host.step("item rcv 2");
        host.step("tap tv_ok");
        // The colour picked at list position 2 must differ from the old background and match the
        // repainted one.
        int chosen = ThemeColors.getThemeColor();
        assertNotEquals(before, chosen);
        assertEquals(chosen, ((ColorDrawable) me.findViewById(R.id.ll_parent).getBackground()).getColor());
    }

    @Test
    public void aboutShowsTheVersionChecksForUpdatesOpensTheLegalPagesAndTheContact() throws Exception {
        AppHost host = toMe();
        host.step("taptext Bind a phone number");
        // Logs in first so the deletion at the end has a login to clear.
        login(host, "13812345678");
        host.step("taptext Settings");
        host.step("taptext About");
        host.waitFor(1000);
        // The name line ends with the running version, 1.0, which the update check below compares
        // with the server's offer.
        assertTrue(text(host, "tv_appName").endsWith(": 1.0"));

        host.step("taptext Check for updates");   // the server offers 1.0, this is 1.0
        // The update check answers later, so the test waits 2 seconds before reading the toast.
        host.waitFor(2000);
        assertEquals("You already have the latest version", toast());

        host.step("taptext User Agreement");
        assertEquals("http://pages.example/scanner_kuaipai/scanner_EULA.html", shadowOf((WebView) host.find("wv_help")).getLastLoadedUrl());
        host.step("back");
        host.step("taptext Privacy Policy");
        assertEquals("http://pages.example/scanner_kuaipai/scanner_privacy.html", shadowOf((WebView) host.find("wv_help")).getLastLoadedUrl());
        host.step("back");

        host.step("taptext Contact us");          // sys-params name only an e-mail address
        // Contact us puts the address on the clipboard; the test reads the first item of the
        // primary clip.
        assertEquals("help@app-server.example", ((ClipboardManager) host.app.getSystemService(Context.CLIPBOARD_SERVICE))
                .getPrimaryClip().getItemAt(0).getText().toString());

        // With no network and no cached sys-params, the check shows a dialog that gives the
        // missing connection as the reason, and About stays on top.
        offline(host);                             // the server cannot be reached: the check fails and says why
        host.step("taptext Check for updates");
        host.waitFor(2000);
        assertEquals(AboutActivity.class, host.top().getClass());
        assertTrue(text(host, "tv_message").contains("No network connection"));
        host.step("tap btn_ok");

        host.step("taptext Delete account");      // offline: refused with the reason
        host.step("tap btn_ok");
        host.waitFor(1000);
        assertTrue(text(host, "tv_message").contains("No network connection"));
        host.step("tap btn_ok");
        // The refused deletion must leave the login flag set.
        assertTrue(AppPrefs.getInstance().getBoolean("KEY_BOL_LOGINED"));
        ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Gives the ConnectivityManager shadow a connected Wi-Fi network again so the next
        // deletion can reach the server.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        host.step("taptext Delete account");      // online: the server forgets this device's login
        host.step("tap btn_ok");
        host.waitFor(1000);
        assertEquals(CameraActivity.class, host.top().getClass());
        assertFalse(AppPrefs.getInstance().getBoolean("KEY_BOL_LOGINED"));
        assertEquals("", AppPrefs.getInstance().getString("KEY_STR_USERID"));
    }

    /** From the app's start (consent and welcome pages already done) to the camera, then its "Me" button. */
    static AppHost toMe() throws Exception {
        // These four preferences mark consent, the welcome pages for version 1.0 and the
        // phone-state notice as handled, so the start goes straight to the camera.
        AppPrefs.getInstance().putBoolean("KEY_BOL_SHOW_PRIVACY", true);
        AppPrefs.getInstance().putBoolean("KEY_BOL_WELCOME_ENTERED", true);
        AppPrefs.getInstance().putString("KEY_STR_WELCOME_ENTERED_VERSION", "1.0");
        AppPrefs.getInstance().putLong("KEY_LON_DATE_READ_PHONE_STATE", System.currentTimeMillis());
        AppHost host = AppHost.start();
        // Waits 3 seconds for the camera, taps rl_wo, then waits 2 more seconds and requires
        // WoActivity on top.
        host.waitFor(3000);
        host.step("tap rl_wo");
        host.waitFor(2000);
        assertEquals(WoActivity.class, host.top().getClass());
        return host;
    }

    /** On the login screen: a phone number and any SMS code (the stand-in server sends none). */
    private static void login(AppHost host, String phone) throws Exception {
        host.step("type et_phone " + phone);
        // The phone field formats as it is typed, splitting after the third and seventh digits:
        // 13812345678 shows as 138-1234-5678.
        assertEquals(phone.substring(0, 3) + "-" + phone.substring(3, 7) + "-" + phone.substring(7), text(host, "et_phone"));
        host.step("type et_code 1234");
        host.step("tap tv_login");
        // Waits 2 seconds for the login request; the callers check which screen follows.
        host.waitFor(2000);
    }

    /**
     * Clicks the switch inside the row at position and settles so any dialog or screen it opens
     * appears; findViewHolderForAdapterPosition gives null for a row that is not laid out, so that
     * row must be on screen.
     */
    private static void toggle(AppHost host, RecyclerView rows, int position) throws Exception {
        rows.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.customToggleButton).performClick();
        host.settle();
    }

    /** No network, and no sys-params loaded before. */
    private static void offline(AppHost host) {
        ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app see no connection.
        shadowOf(cm).setActiveNetworkInfo(null);
        FileUtil.writeTextFile("", ".SYS");
        AppPrefs.getInstance().putBoolean("KEY_BOL_SYS_LOADED", false);
    }

    /**
     * Reads the text of the view with that id, which must be a TextView.
     */
    private static String text(AppHost host, String id) {
        return ((TextView) host.find(id)).getText().toString();
    }

    private static String toast() {
        Toast t = ShadowToast.getLatestToast();
        return textIn(t.getView());
    }

    /**
     * Depth-first search: a TextView returns its own text, even if empty; a ViewGroup returns the
     * first non-empty text among its children; any other view gives null.
     */
    private static String textIn(View v) {
        if (v instanceof TextView) return ((TextView) v).getText().toString();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                String s = textIn(((ViewGroup) v).getChildAt(i));
                if (s != null && !s.isEmpty()) return s;
            }
        }
        return null;
    }
}
