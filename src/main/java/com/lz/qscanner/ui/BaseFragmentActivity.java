package com.lz.qscanner.ui;

import androidx.fragment.app.FragmentActivity;

/**
 * Base of the screens that show support fragments (dialog fragments).
 */
public class BaseFragmentActivity extends FragmentActivity {

    /** Set just before the screen hands off to a picker or a share target: the stop that follows is expected. */
    public boolean ignoreNextStop;

    @Override
    protected void onStop() {
        super.onStop();
        ignoreNextStop = false;
    }
}
