package com.lz.qscanner.ui;

import android.app.Activity;

/**
 * Base of the app's screens.
 */
public class BaseActivity extends Activity {

    /** Set just before the screen hands off to a picker or a share target: the stop that follows is expected. */
    public boolean ignoreNextStop;

    @Override
    protected void onStop() {
        super.onStop();
        ignoreNextStop = false;
    }
}
