package com.lz.qscanner.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.speech.tts.TextToSpeech;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Host stand-in (not part of the app): plays the phone under Robolectric. It starts the app as a tap on its icon
 * does (the launcher activity resolved from the manifest, after the real Application), runs the main looper and the
 * app's background threads, starts the activities and services the app asks for (FLAG_ACTIVITY_CLEAR_TOP finishes
 * the started screen's entry and those above it, NEW_TASK|CLEAR_TASK the whole stack), hands results back, prints the
 * toasts shown, and takes steps: tap (also the n-th shown view of an id, from 0), longtap, taptext, link (a clickable
 * span by its text), type, item, longitem, drag (a touch move in the view's coordinates), back, wait, shot, camera,
 * gallery, start (an exported activity by class with string extras, as "am start -n"; others are refused) and
 * restart. After each step it prints the screen.
 * restart: the process ends and the icon is tapped again. The screens and services are destroyed (a phone kills
 * them without callbacks; here they run onDestroy so the camera and receivers are let go), queued starts and
 * registered receivers are dropped, the app's singletons start empty (PhoneStart), a new Application of the
 * manifest's class is made and created, then the launcher entry starts. Files, databases, SharedPreferences and
 * granted permissions stay. Not reset, as Robolectric loads the app's classes once per run: other static fields
 * (e.g. SplashAdHelper.adInitialized, TextToSpeechHelper's instance), threads the old process left running, and
 * messages it posted to the main looper.
 * The phone's other apps are stand-ins too: a share or view intent to another app is printed, not followed; a
 * camera-app request (ACTION_IMAGE_CAPTURE) is answered with the camera's image; Google's TTS counts as installed;
 * a permission request is answered as a user tapping "Allow" does.
 * Run: mvn -B test -Dtest=AppHost -Dsteps="tap btn_ok; wait 500; shot /tmp/a.png" (steps also from -Dsteps.file).
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    /** One activity on the back stack, with whom to hand its result to. */
    static final class Entry {
        ActivityController<? extends Activity> controller;
        Activity activity;
        Entry caller;
        Intent intent;
        int requestCode = -1;
    }

    public Application app = RuntimeEnvironment.getApplication();
    public final Deque<Entry> stack = new ArrayDeque<>();
    private final Map<String, Service> services = new HashMap<>();
    private final java.util.Set<ShadowActivity.PermissionsRequest> answered = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());
    private Activity last;
    private TextToSpeech readyTts;
    private int toastsSeen;
    public final List<String> log = new ArrayList<>();

    /** Command-line use: the steps come from -Dsteps (';' or new lines between steps) or -Dsteps.file. */
    @Test
    public void run() throws Exception {
        String steps = System.getProperty("steps", "");
        String file = System.getProperty("steps.file");
        if (file != null) {
            steps = steps + "\n" + new String(Files.readAllBytes(new File(file).toPath()), StandardCharsets.UTF_8);
        }
        AppHost host = start();
        System.out.println(host.screen());
        for (String step : steps.split("[;\n]")) {
            if (step.trim().isEmpty()) continue;
            System.out.println("> " + step.trim());
            host.step(step.trim());
            System.out.println(host.screen());
        }
    }

    /** Starts the stand-in server when it is there, then the app from its launcher entry. */
    public static AppHost start() throws Exception {
        try {
            Class.forName("com.lz.qscanner.server.StubServer").getMethod("start").invoke(null);
        } catch (ClassNotFoundException e) {
            // no stand-in server in this build
        }
        AppHost host = new AppHost();
        for (int facing = 0; facing < 2; facing++) { // the phone's back and front cameras, sensors mounted as phones have them
            android.hardware.Camera.CameraInfo ci = new android.hardware.Camera.CameraInfo();
            ci.facing = facing;
            ci.orientation = facing == 0 ? 90 : 270;
            org.robolectric.shadows.ShadowCamera.addCameraInfo(facing, ci);
        }
        Robolectric.setupContentProvider(HostMediaStore.class, MediaStore.AUTHORITY);
        PackageInfo tts = new PackageInfo();
        tts.packageName = "com.google.android.tts";
        shadowOf(host.app.getPackageManager()).installPackage(tts);
        for (String lang : new String[] {"en", "zh-CN", "zh-TW", "ja", "ko", "fr", "es", "pt", "de", "it", "ru"}) {
            ShadowTextToSpeech.addLanguageAvailability(Locale.forLanguageTag(lang));
        }
        host.launch();
        return host;
    }

    /** A tap on the app's icon: the activity the manifest names for MAIN/LAUNCHER. */
    private void launch() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().resolveActivity(launch, 0);
        launch.setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
        push(launch, null, -1);
        settle();
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.peek().activity;
    }

    /** Runs one step; see the class comment. */
    public void step(String line) throws Exception {
        String[] p = line.split("\\s+", 3);
        switch (p[0]) {
            case "tap": tap(find(p[1], p.length > 2 ? Integer.parseInt(p[2].trim()) : 0)); break;
            case "longtap": find(p[1]).performLongClick(); break;
            case "taptext": clickable(findText(line.substring(line.indexOf(' ') + 1).trim())).performClick(); break;
            case "link": link(line.substring(line.indexOf(' ') + 1).trim()); break;
            case "type": ((EditText) find(p[1])).setText(p.length > 2 ? p[2] : ""); break;
            case "item": item(find(p[1]), Integer.parseInt(p[2]), false); break;
            case "longitem": item(find(p[1]), Integer.parseInt(p[2]), true); break;
            case "drag": drag(find(p[1]), line.split("\\s+")); break;
            case "start": amStart(line.split("\\s+")); break;
            case "restart": restart(); break;
            case "back": back(); break;
            case "wait": waitFor(Long.parseLong(p[1])); return;
            case "shot": shot(new File(p[1])); return;
            case "camera": HostCamera.image = new File(p[1]); HostCamera.deliverFrame(); break;
            case "gallery": gallery(line.substring(line.indexOf(' ') + 1).trim().split("\\s+")); break;
            default: throw new IllegalArgumentException("unknown step: " + line);
        }
        settle();
    }

    /** Runs the main looper and lets background threads work for that long, following what the app starts. */
    public void waitFor(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        do {
            settle();
            HostCamera.deliverFrame();
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
        settle();
    }

    /** Idles the main looper and follows started activities and services and finished activities until quiet. */
    public void settle() throws Exception {
        for (int round = 0; round < 50; round++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            toasts();
            boolean changed = false;
            ShadowActivity.IntentForResult started;
            // every start is logged twice (with and without its request code): take one, drop the other
            while (last != null && (started = shadowOf(last).getNextStartedActivityForResult()) != null) {
                shadowOf(app).getNextStartedActivity();
                route(started.intent, started.requestCode);
                changed = true;
            }
            Intent service;
            while ((service = shadowOf(app).getNextStartedService()) != null) {
                startService(service);
                changed = true;
            }
            changed |= popFinished() | answerPermissions() | surfaces(top(), true) | ttsReady();
            if (!changed) return;
        }
    }

    /** The toasts shown since the last look, as the phone shows them: their text. */
    private void toasts() {
        List<Toast> shown = shadowOf(app).getShownToasts();
        for (; toastsSeen < shown.size(); toastsSeen++) {
            Toast t = shown.get(toastsSeen);
            say("[toast] " + (t.getView() != null ? textIn(t.getView())
                    : ReflectionHelpers.getField(org.robolectric.shadow.api.Shadow.extract(t), "text")));
        }
    }

    private static String textIn(View v) {
        if (v instanceof TextView) return ((TextView) v).getText().toString();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            String text = textIn(((ViewGroup) v).getChildAt(i));
            if (!text.isEmpty()) return text;
        }
        return "";
    }

    /** Google's text-to-speech engine: a new TextToSpeech is told the engine is ready. */
    private boolean ttsReady() {
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        if (tts == null || tts == readyTts || shadowOf(tts).getOnInitListener() == null) return false;
        readyTts = tts;
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return true;
    }

    /** The phone's permission prompt: the user allows what the top screen asks for. */
    private boolean answerPermissions() {
        if (stack.isEmpty()) return false;
        ShadowActivity.PermissionsRequest req = shadowOf(top()).getLastRequestedPermission();
        if (req == null || !answered.add(req)) return false; // each prompt once, also when its screen is back on top
        shadowOf(app).grantPermissions(req.requestedPermissions);
        int[] results = new int[req.requestedPermissions.length];
        say("[permission allowed] " + String.join(", ", req.requestedPermissions));
        top().onRequestPermissionsResult(req.requestCode, req.requestedPermissions, results);
        top().getWindow().getDecorView().requestLayout(); // the prompt closes: the phone lays the window out again
        return true;
    }

    /** SurfaceView surfaces as the phone makes them: created once their shown screen is laid out, destroyed when it stops. */
    private final java.util.Set<android.view.SurfaceHolder> surfaces = new java.util.HashSet<>();

    private boolean surfaces(Activity a, boolean shown) {
        if (a == null) return false;
        boolean changed = false;
        Deque<View> views = new ArrayDeque<>(List.of(a.getWindow().getDecorView()));
        while (!views.isEmpty()) {
            View v = views.pop();
            if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) views.push(((ViewGroup) v).getChildAt(i));
            if (!(v instanceof android.view.SurfaceView)) continue;
            android.view.SurfaceHolder h = shadowOf((android.view.SurfaceView) v).getFakeSurfaceHolder();
            if (shown ? !v.isShown() || v.getWidth() == 0 || !surfaces.add(h) : !surfaces.remove(h)) continue;
            for (android.view.SurfaceHolder.Callback cb : new ArrayList<>(shadowOf((android.view.SurfaceView) v).getFakeSurfaceHolder().getCallbacks())) {
                if (!shown) { cb.surfaceDestroyed(h); continue; }
                cb.surfaceCreated(h);
                cb.surfaceChanged(h, android.graphics.PixelFormat.RGBA_8888, v.getWidth(), v.getHeight());
            }
            changed = true;
        }
        return changed;
    }

    private void route(Intent intent, int requestCode) throws Exception {
        Entry caller = stack.peek();
        ComponentName cn = intent.getComponent();
        if (cn == null) {
            List<ResolveInfo> own = app.getPackageManager().queryIntentActivities(
                    new Intent(intent).setPackage(app.getPackageName()), 0);
            if (!own.isEmpty()) cn = new ComponentName(app.getPackageName(), own.get(0).activityInfo.name);
        }
        if (cn != null && cn.getPackageName().equals(app.getPackageName())) {
            clearFor(new Intent(intent).setComponent(cn));
            push(new Intent(intent).setComponent(cn), caller, requestCode);
            return;
        }
        if (MediaStore.ACTION_IMAGE_CAPTURE.equals(intent.getAction()) && HostCamera.image != null) {
            Uri out = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            try (InputStream in = new FileInputStream(HostCamera.image);
                 OutputStream o = app.getContentResolver().openOutputStream(out)) {
                in.transferTo(o);
            }
            say("[camera app] took " + HostCamera.image + " into " + out);
            if (caller != null) shadowOf(caller.activity).receiveResult(intent, Activity.RESULT_OK, new Intent());
            return;
        }
        if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction())) return; // the prompt below
        say("[to another app] " + describe(intent));
        if (caller != null && requestCode >= 0) {
            shadowOf(caller.activity).receiveResult(intent, Activity.RESULT_CANCELED, null);
        }
    }

    /**
     * The back stack as the start's flags ask: CLEAR_TOP finishes the entries above the started screen's top-most
     * entry and that entry too (it is started again, as for a standard launch mode); NEW_TASK|CLEAR_TASK finishes all.
     */
    private void clearFor(Intent intent) {
        int task = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        boolean all = (intent.getFlags() & task) == task;
        if (!all && (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) == 0) return;
        List<Entry> above = new ArrayList<>();
        for (Entry e : stack) { // top first
            above.add(e);
            if (!all && e.activity.getClass().getName().equals(intent.getComponent().getClassName())) break;
            if (!all && e == stack.peekLast()) return; // not on the stack: a plain start
        }
        for (Entry e : above) e.activity.finish();
    }

    @SuppressWarnings("unchecked")
    private void push(Intent intent, Entry caller, int requestCode) throws Exception {
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        if (caller != null && !caller.activity.isFinishing()) caller.controller.pause();
        Entry e = new Entry();
        e.caller = caller;
        e.intent = intent;
        e.requestCode = requestCode;
        e.controller = Robolectric.buildActivity(cls, intent);
        e.activity = e.controller.get();
        last = e.activity;
        stack.push(e);
        e.controller.setup();
        if (caller != null && !caller.activity.isFinishing()) surfaces(caller.activity, false);
        if (caller != null && !caller.activity.isFinishing()) caller.controller.stop();
        say("[started] " + cls.getSimpleName());
    }

    private boolean popFinished() {
        boolean changed = false;
        for (Entry e : new ArrayList<>(stack)) {
            if (!e.activity.isFinishing()) continue;
            boolean wasTop = e == stack.peek();
            ShadowActivity sa = shadowOf(e.activity);
            stack.remove(e);
            if (wasTop) e.controller.pause();
            surfaces(e.activity, false);
            e.controller.stop().destroy();
            say("[finished] " + e.activity.getClass().getSimpleName());
            if (e.caller != null && e.requestCode >= 0 && stack.contains(e.caller)) {
                shadowOf(e.caller.activity).receiveResult(e.intent, sa.getResultCode(), sa.getResultIntent());
            }
            if (wasTop && !stack.isEmpty()) stack.peek().controller.restart().resume();
            changed = true;
        }
        if (changed && stack.isEmpty()) say("[app ended]");
        return changed;
    }

    @SuppressWarnings("unchecked")
    private void startService(Intent intent) throws Exception {
        String name = intent.getComponent().getClassName();
        Service s = services.get(name);
        if (s == null) {
            s = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create().get();
            services.put(name, s);
        }
        s.onStartCommand(intent, 0, services.size());
    }

    private void back() {
        Dialog d = topDialog();
        if (d != null) {
            d.onBackPressed();
            return;
        }
        PopupWindow pw = topPopup();
        if (pw != null) {
            pw.dismiss();
            return;
        }
        top().onBackPressed();
    }

    /** A finger's tap: a click where the view listens for clicks, else a touch down and up at its centre. */
    private static void tap(View v) {
        if (v.hasOnClickListeners()) {
            v.performClick();
            return;
        }
        long t = android.os.SystemClock.uptimeMillis();
        float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
    }

    /** A tap (or a long press) on a list's row; a pager turns to that page. */
    private void item(View list, int position, boolean longPress) {
        if (list instanceof ViewPager && !longPress) {
            ((ViewPager) list).setCurrentItem(position);
        } else if (list instanceof RecyclerView) {
            RecyclerView rv = (RecyclerView) list;
            rv.scrollToPosition(position);
            rv.measure(View.MeasureSpec.makeMeasureSpec(rv.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(rv.getHeight(), View.MeasureSpec.EXACTLY));
            rv.layout(rv.getLeft(), rv.getTop(), rv.getRight(), rv.getBottom());
            View row = rv.findViewHolderForAdapterPosition(position).itemView;
            if (longPress) row.performLongClick();
            else row.performClick();
        } else {
            AdapterView<?> av = (AdapterView<?>) list;
            av.measure(View.MeasureSpec.makeMeasureSpec(av.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(av.getHeight(), View.MeasureSpec.EXACTLY));
            av.layout(av.getLeft(), av.getTop(), av.getRight(), av.getBottom());
            View row = av.getChildAt(position - av.getFirstVisiblePosition());
            long id = av.getItemIdAtPosition(position);
            AdapterView.OnItemLongClickListener longListener = av.getOnItemLongClickListener();
            if (longPress && longListener != null) longListener.onItemLongClick(av, row, position, id);
            else if (longPress) row.performLongClick();
            else if (row.hasOnClickListeners()) row.performClick();
            else av.performItemClick(row, position, id);
        }
    }

    /** A finger's move in the view's own coordinates: down at x1 y1, ten moves on the way, up at x2 y2. */
    private static void drag(View v, String[] p) {
        float x1 = Float.parseFloat(p[2]), y1 = Float.parseFloat(p[3]);
        float x2 = Float.parseFloat(p[4]), y2 = Float.parseFloat(p[5]);
        long t = android.os.SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y1, 0));
        for (int i = 1; i <= 10; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE,
                    x1 + (x2 - x1) * i / 10, y1 + (y2 - y1) * i / 10, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, x2, y2, 0));
    }

    /** A tap on the clickable span with that text in a shown TextView, top-most window first. */
    private void link(String text) {
        List<String> links = new ArrayList<>();
        for (View root : windows()) {
            for (View v : shownViews(root, new ArrayList<>())) {
                if (!(v instanceof TextView) || !(((TextView) v).getText() instanceof Spanned)) continue;
                Spanned s = (Spanned) ((TextView) v).getText();
                for (ClickableSpan span : s.getSpans(0, s.length(), ClickableSpan.class)) {
                    String spanText = s.subSequence(s.getSpanStart(span), s.getSpanEnd(span)).toString();
                    if (spanText.equals(text)) {
                        span.onClick(v);
                        return;
                    }
                    links.add(spanText);
                }
            }
        }
        throw new IllegalStateException("no link \"" + text + "\" among " + links + " on " + screen());
    }

    /** As "am start -n" does: an activity of the app by class, with string extras, if the manifest exports it. */
    private void amStart(String[] p) throws Exception {
        ComponentName cn = new ComponentName(app.getPackageName(), p[1]);
        ActivityInfo info;
        try {
            info = app.getPackageManager().getActivityInfo(cn, 0);
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            say("[refused] activity " + p[1] + " does not exist");
            return;
        }
        if (!info.exported) {
            say("[refused] permission denial: " + p[1] + " is not exported");
            return;
        }
        Intent intent = new Intent().setComponent(cn);
        for (int i = 2; i < p.length; i++) {
            intent.putExtra(p[i].substring(0, p[i].indexOf('=')), p[i].substring(p[i].indexOf('=') + 1));
        }
        push(intent, stack.peek(), -1);
    }

    /** The process ends and the app's icon is tapped again; the class comment says what that resets. */
    private void restart() throws Exception {
        for (Entry e : stack) { // top first
            if (e == stack.peek() && !e.activity.isFinishing()) e.controller.pause();
            surfaces(e.activity, false);
            e.controller.stop().destroy();
        }
        stack.clear();
        for (Service s : services.values()) s.onDestroy();
        services.clear();
        while (shadowOf(app).getNextStartedActivity() != null) { } // starts the old process asked for
        while (shadowOf(app).getNextStartedService() != null) { }
        shadowOf(app).clearRegisteredReceivers();
        say("[process ended]");
        new PhoneStart().onSetupApplicationState();
        // a new Application of the manifest's class on a new app context, made and created as Robolectric does
        Object thread = RuntimeEnvironment.getActivityThread();
        Object apk = ReflectionHelpers.getField(app.getBaseContext(), "mPackageInfo");
        Context base = ReflectionHelpers.callStaticMethod(Class.forName("android.app.ContextImpl"), "createAppContext",
                ClassParameter.from(Class.forName("android.app.ActivityThread"), thread),
                ClassParameter.from(Class.forName("android.app.LoadedApk"), apk));
        Application fresh = (Application) Class.forName(app.getApplicationInfo().className)
                .getDeclaredConstructor().newInstance();
        shadowOf(fresh).callAttach(base);
        ReflectionHelpers.callInstanceMethod(base, "setOuterContext", ClassParameter.from(Context.class, fresh));
        ReflectionHelpers.setField(apk, "mApplication", fresh);
        ReflectionHelpers.setField(thread, "mInitialApplication", fresh);
        RuntimeEnvironment.application = fresh;
        app = fresh;
        last = null;
        toastsSeen = 0;
        ((android.app.ActivityThread) thread).getInstrumentation().callApplicationOnCreate(fresh);
        launch();
    }

    private void shot(File file) throws Exception {
        View root = windows().get(0);
        Bitmap bmp = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        try (OutputStream out = new FileOutputStream(file)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        say("[shot] " + file + " " + bmp.getWidth() + "x" + bmp.getHeight());
    }

    /** Puts pictures where the phone keeps them: a Pictures folder, listed by the media store. */
    private void gallery(String[] images) throws Exception {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Host");
        dir.mkdirs();
        for (String path : images) {
            File src = new File(path);
            File dst = new File(dir, src.getName());
            Files.copy(src.toPath(), dst.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            say("[gallery] " + dst);
        }
    }

    /** Top-most window first: dialog, popup, then the activity. */
    public List<View> windows() {
        List<View> roots = new ArrayList<>();
        Dialog d = topDialog();
        if (d != null) roots.add(d.getWindow().getDecorView());
        PopupWindow pw = topPopup();
        if (pw != null && pw.getContentView() != null) roots.add(pw.getContentView().getRootView());
        if (top() != null) roots.add(top().getWindow().getDecorView());
        return roots;
    }

    /** The top-most shown dialog of the top screen (a dialog sits in its owner's window). */
    private Dialog topDialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing() && owner(shown.get(i).getContext()) == top()) return shown.get(i);
        }
        return null;
    }

    private static Activity owner(android.content.Context c) {
        while (c instanceof android.content.ContextWrapper && !(c instanceof Activity)) {
            c = ((android.content.ContextWrapper) c).getBaseContext();
        }
        return c instanceof Activity ? (Activity) c : null;
    }

    private PopupWindow topPopup() {
        PopupWindow pw = shadowOf(app).getLatestPopupWindow();
        return pw != null && pw.isShowing() ? pw : null;
    }

    /** The shown view with that id name, looked for in the top-most window first. */
    public View find(String idName) {
        return find(idName, 0);
    }

    /** The n-th (from 0, in screen order) shown view with that id name, in the top-most window that shows one. */
    public View find(String idName, int n) {
        int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
        if (id == 0) throw new IllegalArgumentException("no id named " + idName);
        for (View root : windows()) {
            List<View> found = new ArrayList<>();
            for (View v : shownViews(root, new ArrayList<>())) if (v.getId() == id) found.add(v);
            if (n < found.size()) return found.get(n);
            if (!found.isEmpty()) {
                throw new IllegalStateException("only " + found.size() + " shown views " + idName + " on " + screen());
            }
        }
        throw new IllegalStateException("no shown view " + idName + " on " + screen());
    }

    /** The shown view with exactly that text, top-most window first. */
    public View findText(String text) {
        for (View root : windows()) {
            View v = findShownText(root, text);
            if (v != null) return v;
        }
        throw new IllegalStateException("no shown text \"" + text + "\" on " + screen());
    }

    private static View findShownText(View v, String text) {
        if (v instanceof TextView && v.isShown() && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = findShownText(g.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The view itself when it takes clicks, else its nearest ancestor that does. */
    private static View clickable(View v) {
        for (View cur = v; cur != null; cur = cur.getParent() instanceof View ? (View) cur.getParent() : null) {
            if (cur.isClickable()) return cur;
        }
        return v;
    }

    /** The shown views under v, v first, in screen (tree) order. */
    private static List<View> shownViews(View v, List<View> out) {
        if (!v.isShown()) return out;
        out.add(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            shownViews(((ViewGroup) v).getChildAt(i), out);
        }
        return out;
    }

    /** The current screen: activity, open dialog or popup, and its shown views with ids or texts. */
    public String screen() {
        StringBuilder sb = new StringBuilder();
        for (String l : log) sb.append(l).append('\n');
        log.clear();
        if (top() == null) return sb.append("== no screen (app ended)").toString();
        sb.append("== ").append(top().getClass().getSimpleName());
        Dialog d = topDialog();
        if (d != null) sb.append(" + dialog ").append(d.getClass().getName());
        if (topPopup() != null) sb.append(" + popup");
        sb.append('\n');
        List<View> roots = windows();
        describeViews(roots.get(0), sb, 1);
        return sb.toString();
    }

    private void describeViews(View v, StringBuilder sb, int depth) {
        if (!v.isShown()) return;
        String id = (v.getId() >>> 24) == 0x7f ? name(v.getId()) : null;
        String text = v instanceof TextView ? ((TextView) v).getText().toString() : null;
        if (id != null || (text != null && !text.isEmpty())) {
            sb.append("  ".repeat(depth)).append(id == null ? "-" : id).append(' ').append(v.getClass().getSimpleName());
            if (text != null && !text.isEmpty()) sb.append(" \"").append(text.replace("\n", "\\n")).append('"');
            if (v instanceof CompoundButton && ((CompoundButton) v).isChecked()) sb.append(" [checked]");
            if (v.isSelected()) sb.append(" [selected]");
            if (v instanceof RecyclerView && ((RecyclerView) v).getAdapter() != null) {
                sb.append(" items=").append(((RecyclerView) v).getAdapter().getItemCount());
            }
            sb.append('\n');
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) describeViews(g.getChildAt(i), sb, depth + 1);
        }
    }

    private String name(int id) {
        try {
            return app.getResources().getResourceEntryName(id);
        } catch (Exception e) {
            return null;
        }
    }

    private static String describe(Intent intent) {
        StringBuilder sb = new StringBuilder(String.valueOf(intent.getAction()));
        if (intent.getType() != null) sb.append(" type=").append(intent.getType());
        if (intent.getData() != null) sb.append(" data=").append(intent.getData());
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String k : extras.keySet()) {
                Object val = extras.get(k);
                sb.append(' ').append(k).append('=').append(val instanceof Intent ? describe((Intent) val) : val);
            }
        }
        return sb.toString();
    }

    private void say(String line) {
        log.add(line);
    }
}
