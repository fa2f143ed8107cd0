package com.lz.qscanner.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.lz.qscanner.host.AppHost;
import com.obvetro.util.AppPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** App start: on a first run the launcher asks for privacy consent before anything else. */
@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    @Test
    public void agreeingStoresTheConsentAndGoesOnToTheWelcomePages() throws Exception {
        AppHost host = AppHost.start();
        assertTrue(((TextView) host.find("tv_message")).getText().toString().contains("Privacy Policy"));

        host.step("tap btn_ok");      // agree
        host.step("tap btn_ok");      // the phone-state notice, then the system prompt
        host.waitFor(3000);

        assertTrue(AppPrefs.getInstance().getBoolean("KEY_BOL_SHOW_PRIVACY"));
        assertEquals(WelcomeQscanActivity.class, host.top().getClass());
    }

    @Test
    public void notNowEndsTheApp() throws Exception {
        AppHost host = AppHost.start();

        host.step("tap btn_cancel");

        assertNull(host.top());
        assertTrue(!AppPrefs.getInstance().getBoolean("KEY_BOL_SHOW_PRIVACY"));
    }
}
