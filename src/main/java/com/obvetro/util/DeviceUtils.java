/*
 * Static device helpers: soft-keyboard display, density and unit conversion, locale checks, screen
 * and status bar sizes, status bar colouring across API levels, a device identifier and ROM
 * detection. Most methods read resources through MyApplication.getInstance(), so they need the
 * application instance to exist. getDeviceId tries, in order, the IMEI (below Android Q), the
 * Wi-Fi MAC address, an OAID from the MDID SDK and a UUID kept in AppPrefs, returning the first
 * non-empty one. isBrand and isHighDensity cache their first result in static fields for the life
 * of the process.
 */
package com.obvetro.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bun.miitmdid.core.IIdentifierListener;
import com.bun.miitmdid.core.MdidSdkHelper;
import com.bun.miitmdid.supplier.IdSupplier;
import com.lz.qscanner.ui.MyApplication;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public final class DeviceUtils {

    /**
     * Focus is requested at once, but the keyboard is only asked for 100 ms later on the Timer's
     * thread, after which the timer is cancelled so its thread ends.
     */
    public static void showKeyboard(final EditText editText) {
        editText.requestFocus();

        final Timer timer = new Timer();

        timer.schedule(new TimerTask() {
            public void run() {
                InputMethodManager inputManager = (InputMethodManager) editText.getContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);

                inputManager.showSoftInput(editText, 0);
                timer.cancel();
            }
        }, 100);

    }

    /**
     * Cached density; 0 means not yet read, so the first isHighDensity call fills it from the
     * default display.
     */
    static public int densityDpi = 0;
    public static boolean isHighDensity() {
        Context context = MyApplication.getInstance();

        if(densityDpi == 0) {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display d = wm.getDefaultDisplay();
            DisplayMetrics metrics = new DisplayMetrics();
            d.getMetrics(metrics);
            densityDpi = metrics.densityDpi;
        }

        // True for xxhdpi (480 dpi) and above.
        return densityDpi >= DisplayMetrics.DENSITY_XXHIGH;
    }

    public static int dpToPx(float dp) {
        Context context = MyApplication.getInstance();
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the cast rounds to nearest: 10 dp at density 2.75 gives 27.5 + 0.5 =
        // 28.0, so 28 px.
        return  (int) (dp * scale + 0.5f);
    }

    public static int contextDpToPx(Context context,float dp) {
        float scale = context.getResources().getDisplayMetrics().density;
        return  (int) (dp * scale + 0.5f);
    }

    public static int pxToSp(float pxValue) {
        final float fontScale = MyApplication.getInstance().getResources().getDisplayMetrics().scaledDensity;
        // Divides by scaledDensity, so the user's font size setting counts: 42 px at 3.0 gives
        // 14.0 + 0.5, cast to 14.
        return (int) (pxValue / fontScale + 0.5f);
    }

    public static boolean isChineseLocale() {
        Context context = MyApplication.getInstance();

        Locale locale = context.getResources().getConfiguration().locale;

        // Checks only the language code; any country, TW included, counts as Chinese here.
        boolean isChineseLocale = locale.getLanguage().endsWith("zh");

        return isChineseLocale;
    }

    public static boolean isTaiwanLocale() {
        Context context = MyApplication.getInstance();

        Locale locale = context.getResources().getConfiguration().locale;

        // Only the country code is compared, case-sensitively and regardless of the language.
        boolean isChineseLocale = locale.getCountry().equals("TW");

        return isChineseLocale;
    }

    public static int getStatusBarHeight(Activity activity){
        //获取状态栏高度
        Rect frame = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);

        int statusBarHeight = frame.top;

        if(statusBarHeight == 0) {//有些时候frame并不能获取状态栏的高度

            Class<?> c = null;
            Object obj = null;
            Field field = null;

            int x = 0, sbar = 0;

            try {
                // The fallback reads the platform's internal status_bar_height dimen id by
                // reflection and resolves it to pixels; any failure is printed and the result
                // stays 0.
                c = Class.forName("com.android.internal.R$dimen");
                obj = c.newInstance();
                field = c.getField("status_bar_height");
                x = Integer.parseInt(field.get(obj).toString());
                sbar = activity.getResources().getDimensionPixelSize(x);
                statusBarHeight = sbar;
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (NumberFormatException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            }
        }
        return statusBarHeight;

    }

    public static int getScreenWidth () {
        Context context = MyApplication.getInstance();

        int screenWidth = (int) (float) context.getResources().getDisplayMetrics().widthPixels;
        return screenWidth;
    }

    public static int getScreenHeight () {
        Context context = MyApplication.getInstance();

        int screenHeight = (int) (float) context.getResources().getDisplayMetrics().heightPixels;
        return screenHeight;
    }
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public static boolean setStatusBarColor(Activity activity, int statusBarColor) {
        // Returns false below KitKat, where neither approach is used; true otherwise.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return false;
        }

        // On Lollipop and later the content is laid out under the status bar and the window paints
        // the bar itself in the given colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();

            // clear FLAG_TRANSLUCENT_STATUS flag;
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            // finally change the color

            window.setStatusBarColor(statusBarColor);
        } else {

            // On KitKat the bar is made translucent and a view of status-bar height is placed in
            // the decor view as a coloured backdrop.
            Window window = activity.getWindow();
            WindowManager.LayoutParams attributes = window.getAttributes();
            final int FLAG_TRANSLUCENT_STATUS = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
            attributes.flags |=FLAG_TRANSLUCENT_STATUS;
            window.setAttributes(attributes);

            if(statusBarColor != Color.TRANSPARENT) {
                //如果要是透明色就不需要了
                ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
                // The tag lets later calls find and recolour the same view instead of adding
                // another one.
                View statusBarView = decorView.findViewWithTag("statusBarColorView");
                if (statusBarView == null) {
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DeviceUtils.getStatusBarHeight(activity));
                    statusBarView = new TextView(activity);
                    statusBarView.setLayoutParams(layoutParams);
                    statusBarView.setTag("statusBarColorView");
                    decorView.addView(statusBarView);
                }
                statusBarView.setBackgroundColor(statusBarColor);
            }
        }

        return true;
    }


    public static void setLightStatusBar(Activity activity) {
        if (Build.VERSION.SDK_INT >=  23) {
            View decor = activity.getWindow().getDecorView();

            // Only the light-status-bar bit is cleared; the mask keeps every other visibility flag
            // as it was.
            if (decor != null) {
                //清除浅色状态栏标志
                decor.setSystemUiVisibility(decor.getSystemUiVisibility() & (~ View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR));
            }
        }
    }

    /**
     * Returns "" instead of null on any exception, such as a SecurityException, or when the ID is
     * empty.
     */
    private static String getImei() {
        String imei = "";
        try {
            TelephonyManager telephonyManager = (TelephonyManager) MyApplication.getInstance().
                    getSystemService(Activity.TELEPHONY_SERVICE);
            imei = telephonyManager.getDeviceId();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (TextUtils.isEmpty(imei)) {
            imei = "";
        }
        if (!TextUtils.isEmpty(imei) && imei.length() > 6 && imei.substring(0, 6).equals("000000")) { //过滤掉"0000000000"或者"000000000000000"这类
            return "";
        }
        return imei;

    }

    private static String getMacAddress() {
        String macAddress = "";
        try {
            // Only an interface named wlan0 (any case) is used; if it has no hardware address, ""
            // is returned at once.
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface networkInterface : interfaces) {
                if (networkInterface.getName().equalsIgnoreCase("wlan0")) {
                    byte[] macBytes = networkInterface.getHardwareAddress();
                    if (macBytes == null) {
                        return "";
                    }

                    StringBuilder result = new StringBuilder();
                    for (byte b : macBytes) {
                        // Each byte becomes two upper-case hex digits and a colon, and the last
                        // colon is dropped: bytes 0x0A, 0x1B give "0A:1B:" and then "0A:1B".
                        result.append(String.format("%02X:", b));
                    }

                    if (result.length() > 0) {
                        result.deleteCharAt(result.length() - 1);
                    }

                    macAddress = result.toString();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (TextUtils.isEmpty(macAddress)) {
            macAddress = "";
        }
        // This fixed address is treated as no address, so getDeviceId moves on to the next source.
        if (macAddress.equals("02:00:00:00:00:00")) {
            return "";
        }
        return macAddress;


    }

    private static String getOaid() {
        // A value saved by an earlier call, even one whose SDK callback came too late, is returned
        // without asking the SDK again.
        String oaId = AppPrefs.getInstance().getString("KEY_STR_OAID");
        if (!TextUtils.isEmpty(oaId)) {
            return oaId;
        }
        //使用 CountDownLatch 等待回调
        final Context context = MyApplication.getInstance();
        final CountDownLatch countDownLatch = new CountDownLatch(1);
        // The list carries the result out of the callback, since a local captured by the anonymous
        // class must stay final.
        final List<String> oaIds = new ArrayList<>();
        //初始化sdk
        MdidSdkHelper.InitSdk(context, true, new IIdentifierListener() {
            @Override
            public void OnSupport(boolean isWorkSupport, IdSupplier idSupplier) {
                if (idSupplier != null && idSupplier.isSupported()) {
                    String oaId = idSupplier.getOAID();
                    if (!TextUtils.isEmpty(oaId)) {
                        AppPrefs.getInstance().putString("KEY_STR_OAID", oaId);
                        oaIds.add(oaId);
                    }
                }
                // The latch is counted down whether or not an OAID was found, so the waiting
                // caller is released either way.
                countDownLatch.countDown();
            }
        });
        // 最多等待1秒
        try {
            // Blocks the calling thread up to the limit; a timeout is not reported, it just leaves
            // the list empty.
            countDownLatch.await(1000, TimeUnit.MILLISECONDS);
        } catch (InterruptedException pe) {
            pe.printStackTrace();
        }
        if (oaIds.size() > 0) {
            return oaIds.get(0);
        }
        return "";
    }
    /**
     * Can block for up to a second when it reaches getOaid without a cached value.
     */
    public static String getDeviceId() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            String imei = getImei();
            if (!TextUtils.isEmpty(imei)) {
                return imei;
            }
        }
        String macAddress = getMacAddress();
        if (!TextUtils.isEmpty(macAddress)) {
            return macAddress;
        }


        String oaId = getOaid();
        if (!TextUtils.isEmpty(oaId)) {
            return oaId;
        }

        //不行就只能直接生成一个uuid
        String uuid = AppPrefs.getInstance().getString("KEY_STR_UUID");
        if (!TextUtils.isEmpty(uuid)) {
            return uuid;
        }
        // Last resort: a random UUID without hyphens (32 hex characters), saved in AppPrefs so
        // later calls return the same value.
        uuid = UUID.randomUUID().toString().replace("-", "");
        AppPrefs.getInstance().putString("KEY_STR_UUID", uuid);
        return uuid;

    }


    /**
     * brand holds the detected ROM family once isBrand has run; brandVersion holds the property
     * value that matched, Build.DISPLAY, or "unknown".
     */
    private static String brand;
    private static String brandVersion;

    public static boolean isBrand(String brandString) {
        // After the first call the cached brand is compared directly; this path still runs one
        // getprop for the log line.
        if (brand != null) {
            Logger.logError("scanner", "check--pushDeviceType:" + brand + ",xiaomi," + getSystemProperty("ro.miui.ui.version.name"));
            return brand.equals(brandString);
        }

        // Vendor properties are tried in a fixed order and the first non-empty one decides; the
        // assignment inside each test keeps that value in brandVersion.
        if (!TextUtils.isEmpty(brandVersion = getSystemProperty("ro.miui.ui.version.name"))) {
            brand = "xiaomi";
        } else if (!TextUtils.isEmpty(brandVersion = getSystemProperty("ro.build.version.emui"))) {
            brand = "huawei";
        } else if (!TextUtils.isEmpty(brandVersion = getSystemProperty("ro.build.version.opporom"))) {
            brand = "oppo";
        } else if (!TextUtils.isEmpty(brandVersion = getSystemProperty("ro.vivo.os.version"))) {
            brand = "vivo";
        } else if (!TextUtils.isEmpty(brandVersion = getSystemProperty("ro.smartisan.version"))) {
            brand = "SMARTISAN";
        }
        else {
            // Without any of those properties, a marker in the lower-cased Build.DISPLAY is
            // checked, and failing that the lower-cased manufacturer name becomes the brand.
            brandVersion = Build.DISPLAY;
            if (brandVersion.toLowerCase().contains("flyme")) {
                brand = "flyme";
            } else {
                brandVersion = "unknown";
                brand = Build.MANUFACTURER.toLowerCase();
            }
        }

        Logger.logError("scanner", "check--pushDeviceType:" + brand);
        // equals is case-sensitive, so brandString must match the stored spelling, which is upper
        // case for one branch.
        return brand.equals(brandString);
    }

    private static String getSystemProperty(String propName) {
        String line;
        BufferedReader input = null;
        try {
            // Runs the getprop shell command for one property and returns its first output line;
            // an IOException is logged and gives null.
            java.lang.Process p = Runtime.getRuntime().exec("getprop " + propName);
            input = new BufferedReader(new InputStreamReader(p.getInputStream()), 1024);
            line = input.readLine();
            input.close();
        } catch (IOException ex) {
            Logger.logErrorWithThrowable("scanner", "Unable to read prop " + propName, ex);
            return null;
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return line;
    }

}
