package com.lz.qscanner.host;

import android.os.Environment;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Device stand-in (not part of the app): every Robolectric test starts the app as a phone starts a new process. The
 * phone's external storage is mounted (Robolectric's default is "removed"), and the app's singletons and the
 * FileProvider's cache of folder roots, which would otherwise outlive a test in Robolectric's shared class loader
 * (each test has its own folders), start empty.
 */
public class PhoneStart implements TestEnvironmentLifecyclePlugin {

    private static final String[] SINGLETONS = {"com.obvetro.util.AppPrefs", "com.obvetro.util.ScannerApiClient",
            "com.obvetro.util.Logger", "com.obvetro.util.CrashHandler", "com.obvetro.util.PinyinSearch",
            "com.obvetro.util.BitmapCache", "com.obvetro.util.FileDownloader", "com.obvetro.util.ImageDownloader"};

    @Override
    public void onSetupApplicationState() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        for (String name : SINGLETONS) {
            try {
                Field f = Class.forName(name).getDeclaredField("instance");
                if (Modifier.isFinal(f.getModifiers())) continue;
                f.setAccessible(true);
                f.set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        try {
            Field cache = Class.forName("androidx.core.content.FileProvider").getDeclaredField("sCache");
            cache.setAccessible(true);
            ((java.util.Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
