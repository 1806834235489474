/*
 * Stand-in for the Android device that hosts the app: Robolectric runs the app, and this driver
 * does the host's part. It starts the app from the manifest's launcher intent, keeps the main
 * looper running in step with the wall clock, starts the activities the app asks for, hands
 * results back to their callers, and takes typed commands on standard input (see HELP).
 * After each command it prints what the screen shows.
 */
package com.brasavia.host;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brasavia.rtsp.SharePicActivity;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Runs the app under Robolectric as a single JUnit test and plays the device around it: run()
 * starts the launcher activity, then loops, taking lines that a daemon thread queues from standard
 * input and handing each to command(). Between and during commands, step() idles the paused main
 * looper by the wall-clock time since its last call, turns the activities and services the app
 * started or stopped into controller calls, and prints new toasts. The list stack holds the
 * activities with the top last. The fields asking, settings and settingsIntent keep the activity
 * that waits for a permission answer or a system screen's result until grant, back, pick or
 * capture delivers it. After most commands, settle() runs 300 ms of steps and show() prints the
 * visible views of every window.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class HostDriver {

    static final String HELP = "commands: show | tap ID|\"text\" | long ID | draw ID | type ID TEXT | item ID N | scroll ID N"
            + " | back | wait MS | shot FILE.png | grant | location LAT LON | wechat [CODE] | wifi NAME|off | home | resume"
            + " | pick FILE... | sharepic URL"
            + " | note TEACHER [DAYS_AGO] | swipe ID left|right|down | capture yes|no | rotate"
            + " | ink WORKID start|pause|resume|stop"
            + " | help | quit";

    private static final PrintStream out = new PrintStream(System.out, true);
    private static final LinkedBlockingQueue<String> input = new LinkedBlockingQueue<>();

    /** Activities in start order; the last is on top. */
    private final List<Started> stack = new ArrayList<>();
    /** Running services by class name, in start order. */
    private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    private int serviceStarts;
    private long clock = System.nanoTime();
    private String lastToast;
    /** the activity whose permission request waits for the system's dialog (`grant`) */
    private Activity asking;
    /** the activity waiting for a system screen's result (e.g. the overlay switch), and that screen's intent */
    private Activity settings;
    private Intent settingsIntent;
    /** images handed out by the gallery (`pick`), which numbers its content Uris */
    private int pickedImages;

    private static class Started {
        final ActivityController<? extends Activity> controller;
        final int requestCode;

        Started(ActivityController<? extends Activity> controller, int requestCode) {
            this.controller = controller;
            this.requestCode = requestCode;
        }

        Activity get() {
            return controller.get();
        }
    }

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(HostDriver.class);
        result.getFailures().forEach(f -> out.println("host stopped: " + f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Reads commands on its own thread; started inside Robolectric's sandbox, which has its own copy of this class. */
    private static void readInput() {
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) {
                    input.put(line);
                }
            } catch (Exception e) {
                out.println("host: input " + e);
            }
            out.println("host: input ended");
            input.add("quit");
        }, "host-input");
        reader.setDaemon(true);
        reader.start();
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        out.println("host: starting " + launch.getComponent().getClassName());
        wifi("Classroom");
        VideoHost.installAvcDecoder();
        installProviders();
        start(launch, -1);
        settle(500);
        show();
        out.println(HELP);
        readInput();
        while (true) {
            String line = input.poll(50, TimeUnit.MILLISECONDS);
            step();
            if (line == null || line.trim().isEmpty()) {
                continue;
            }
            out.println("> " + line);
            try {
                if (!command(line.trim())) {
                    break;
                }
            } catch (Exception e) {
                out.println("host: " + e);
            }
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            stack.get(i).controller.pause().stop().destroy();
        }
    }

    private boolean command(String line) throws Exception {
        String[] parts = line.split("\\s+", 3);
        switch (parts[0]) {
            case "quit":
                return false;
            case "help":
                out.println(HELP);
                return true;
            case "show":
                break;
            case "tap":
                try {
                    tap(find(parts[1]));
                } catch (IllegalArgumentException e) {
                    if (!tapLink(parts[1])) {
                        throw e;
                    }
                }
                break;
            case "long":
                find(parts[1]).performLongClick();
                break;
            case "draw":
                draw(find(parts[1]));
                break;
            case "type": {
                View target = find(parts[1]);
                // a container (e.g. an input view) takes the text into its first text field
                TextView view = target instanceof TextView ? (TextView) target : firstEditText(target);
                if (view == null) {
                    throw new IllegalArgumentException(parts[1] + " has no text field");
                }
                view.requestFocus();
                // The text is set in one call with no key events, so key listeners and the input
                // method see none of it, unlike typing on a device.
                view.setText(parts.length > 2 ? parts[2] : "");
                break;
            }
            case "item":
                item(find(parts[1]), Integer.parseInt(parts[2]));
                break;
            case "scroll": {
                // scrolls a list so that its Nth (0-based) item is shown
                View list = find(parts[1]);
                if (list instanceof RecyclerView) {
                    ((RecyclerView) list).scrollToPosition(Integer.parseInt(parts[2]));
                } else {
                    ((AbsListView) list).setSelection(Integer.parseInt(parts[2]));
                }
                break;
            }
            case "back":
                back();
                break;
            case "wait":
                settle(Long.parseLong(parts[1]));
                break;
            case "shot":
                shot(new File(parts[1]));
                return true;
            case "grant":
                grant();
                break;
            case "location":
                location(Double.parseDouble(parts[1]), Double.parseDouble(parts[2]));
                break;
            case "wechat":
                wechat(parts.length > 1 ? parts[1] : null);
                break;
            case "sharepic":
                // a public call that nothing in the app makes
                SharePicActivity.startSharePicActivity(RuntimeEnvironment.getApplication(), parts[1]);
                break;
            case "pick":
                pick(line.substring(4).trim().split("\\s+"));
                break;
            case "wifi":
                wifi(parts[1]);
                break;
            case "home":
                // the Home key: the app goes to the background
                stack.get(stack.size() - 1).controller.pause().stop();
                break;
            case "resume":
                // back to the app from the launcher; with no activity left (it exited through back)
                // its icon starts it again, with its data kept
                if (stack.isEmpty()) {
                    Application app = RuntimeEnvironment.getApplication();
                    start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), -1);
                } else {
                    stack.get(stack.size() - 1).controller.restart().resume().visible();
                }
                break;
            case "swipe":
                swipe(find(parts[1]), parts[2]);
                break;
            case "capture":
                capture("yes".equals(parts[1]));
                break;
            case "rotate":
                rotate();
                break;
            case "ink": {
                // InkMP4Recorder, a public call that nothing in the app makes: records the screen to WORKID.mp4
                com.brasavia.screenrecorder.IMP4Record recorder = com.brasavia.screenrecorder.InkMP4Recorder.getInstance(parts[1]);
                String step = parts.length > 2 ? parts[2] : "";
                if (step.equals("start")) {
                    recorder.startRecording();
                } else if (step.equals("pause")) {
                    recorder.pauseRecording();
                } else if (step.equals("resume")) {
                    recorder.resumeRecording();
                } else if (step.equals("stop")) {
                    recorder.stopRecording();
                }
                settle(300);
                out.println("host: ink " + parts[1] + " state " + com.brasavia.screenrecorder.recorder.RecorderInterface.getInstance().getState()
                        + " file " + recorder.getMP4File());
                break;
            }
            case "note":
                note(parts[1], parts.length > 2 ? Integer.parseInt(parts[2]) : 0);
                break;
            default:
                out.println("host: unknown command; " + HELP);
                return true;
        }
        settle(300);
        show();
        return true;
    }

    /** Runs the main looper up to the wall clock, and follows the activities the app starts or finishes. */
    private void step() {
        long now = System.nanoTime();
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - clock));
        clock = now;
        Activity top = top();
        Intent next;
        while ((next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            int requestCode = -1;
            if (top != null) {
                ShadowActivity.IntentForResult forResult = Shadows.shadowOf(top).getNextStartedActivityForResult();
                if (forResult != null && forResult.intent == next) {
                    requestCode = forResult.requestCode;
                }
            }
            start(next, requestCode);
            top = top();
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            Started started = stack.get(i);
            if (started.get().isFinishing() || started.get().isDestroyed()) {
                finish(i);
            }
        }
        services();
        if (top() != null) {
            VideoHost.attachSurfaces(top().getWindow().getDecorView());
        }
        String toast = ShadowToast.getTextOfLatestToast();
        if (toast == null && ShadowToast.getLatestToast() != null && ShadowToast.getLatestToast().getView() != null) {
            toast = texts(ShadowToast.getLatestToast().getView()); // a toast with its own view
        }
        if (toast != null && ShadowToast.getLatestToast() != null && !toast.equals(lastToast)) {
            out.println("toast: " + toast);
            lastToast = toast;
            ShadowToast.reset();
            lastToast = null;
        }
    }

    private void settle(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            step();
            Thread.sleep(20);
        }
        step();
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent, int requestCode) {
        Application app = RuntimeEnvironment.getApplication();
        String className = intent.getComponent() != null ? intent.getComponent().getClassName() : null;
        if (className == null) {
            android.content.pm.ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
            className = info != null && info.activityInfo != null ? info.activityInfo.name : null;
        }
        if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction())) {
            // the system's permission dialog: answered at once when all are granted, else by `grant`
            asking = top();
            String[] names = intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
            for (String name : names) {
                if (app.checkSelfPermission(name) != PackageManager.PERMISSION_GRANTED) {
                    out.println("host: the app asks for " + String.join(", ", names) + " (grant)");
                    return;
                }
            }
            answerPermissions();
            return;
        }
        if (className == null) {
            out.println("host: the system would handle " + intent);
            if (requestCode >= 0) {
                // a system screen started for a result: `back` returns from it (`grant` from a settings screen)
                settings = top();
                settingsIntent = intent;
                out.println("host: (" + (String.valueOf(intent.getAction()).startsWith("android.settings.") ? "grant or " : "")
                        + "back returns to the app)");
            }
            return;
        }
        if (ProjectionHost.isCaptureDialog(intent)) {
            // the system's screen-capture dialog over the app: `capture yes|no` answers it (`back` too, as no)
            settings = top();
            settingsIntent = intent;
            out.println("host: the system asks whether the app may record or cast the screen (capture yes|no)");
            return;
        }
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(className);
            if (reuse(cls, intent)) {
                return;
            }
            Activity top = top();
            if (top != null) {
                stack.get(stack.size() - 1).controller.pause();
            }
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
            if (top != null && !top.isFinishing()) {
                stack.get(stack.size() - 1).controller.stop();
            }
            stack.add(new Started(controller, requestCode));
            out.println("host: started " + cls.getSimpleName());
        } catch (ClassNotFoundException e) {
            out.println("host: the system would handle " + intent);
        }
    }

    private void finish(int index) {
        Started done = stack.remove(index);
        Activity activity = done.get();
        ShadowActivity shadow = Shadows.shadowOf(activity);
        boolean wasTop = index == stack.size();
        boolean alive = !activity.isDestroyed();
        if (alive) {
            done.controller.pause();
        }
        out.println("host: finished " + activity.getClass().getSimpleName());
        // as Android: the one below resumes before the finished one stops (the app stays in front)
        if (wasTop && !stack.isEmpty() && !stack.get(stack.size() - 1).get().isFinishing()) {
            Started below = stack.get(stack.size() - 1);
            if (done.requestCode >= 0) {
                Shadows.shadowOf(below.get()).receiveResult(activity.getIntent(), shadow.getResultCode(),
                        shadow.getResultIntent());
            }
            below.controller.restart().resume().visible(); // onRestart: a stopped activity comes back
        }
        if (alive) {
            done.controller.stop().destroy();
        }
    }

    /**
     * singleTask / singleTop / FLAG_ACTIVITY_CLEAR_TOP, as Android does: the instance already in the
     * stack (for singleTop: on top) closes those above it and takes the intent in onNewIntent.
     */
    private boolean reuse(Class<? extends Activity> cls, Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        int mode;
        try {
            mode = app.getPackageManager().getActivityInfo(new ComponentName(app, cls), 0).launchMode;
        } catch (PackageManager.NameNotFoundException e) {
            mode = ActivityInfo.LAUNCH_MULTIPLE;
        }
        boolean clearTop = mode == ActivityInfo.LAUNCH_SINGLE_TASK || (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0;
        boolean singleTop = mode != ActivityInfo.LAUNCH_MULTIPLE || (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
        for (int i = stack.size() - 1; i >= 0 && (clearTop || i == stack.size() - 1); i--) {
            Activity activity = stack.get(i).get();
            if (activity.getClass() != cls || activity.isFinishing()) {
                continue;
            }
            for (int j = stack.size() - 1; j > i; j--) {
                stack.get(j).get().finish();
            }
            for (int j = stack.size() - 1; j > i; j--) {
                finish(j);
            }
            if (!singleTop) {
                return false; // CLEAR_TOP alone: the old one stays finished below a new one
            }
            stack.get(i).controller.newIntent(intent);
            out.println("host: " + cls.getSimpleName() + " takes the new intent");
            return true;
        }
        return false;
    }

    /** Joins the Wi-Fi NAME, on this host's loopback network (127.0.0.1/8, where the stand-ins are), or leaves it (off). */
    private void wifi(String name) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        boolean on = !"off".equals(name);
        WifiInfo info = ShadowWifiInfo.newInstance();
        DhcpInfo dhcp = new DhcpInfo();
        if (on) {
            Shadows.shadowOf(info).setSSID(name);
            Shadows.shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
            dhcp.ipAddress = Integer.reverseBytes(0x7f000001); // little-endian, as Android gives it
            dhcp.netmask = Integer.reverseBytes(0xff000000);
        }
        wifi.setWifiEnabled(on);
        Shadows.shadowOf(wifi).setConnectionInfo(info);
        Shadows.shadowOf(wifi).setDhcpInfo(dhcp);
        Shadows.shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(
                ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(on ? NetworkInfo.DetailedState.CONNECTED
                        : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                        on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        app.sendStickyBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)); // sticky on Android too
        out.println("host: wifi " + (on ? name + " (127.0.0.1/8)" : "off"));
    }

    /** The texts shown in a view and its children, e.g. a toast's own view. */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return String.valueOf(((TextView) view).getText());
        }
        StringBuilder all = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String text = texts(((ViewGroup) view).getChildAt(i));
            all.append(all.length() > 0 && !text.isEmpty() ? " " : "").append(text);
        }
        return all.toString();
    }

    private Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    private Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The popup windows (PopupWindow: sub-windows of the top activity's window), newest first. */
    private List<View> popups() {
        List<View> popups = new ArrayList<>();
        if (top() == null) {
            return popups;
        }
        for (View view : android.view.WindowManagerGlobal.getInstance().getWindowViews()) {
            int type = view.getLayoutParams() instanceof android.view.WindowManager.LayoutParams
                    ? ((android.view.WindowManager.LayoutParams) view.getLayoutParams()).type : 0;
            if (type >= android.view.WindowManager.LayoutParams.FIRST_SUB_WINDOW
                    && type <= android.view.WindowManager.LayoutParams.LAST_SUB_WINDOW
                    && view.getApplicationWindowToken() == top().getWindow().getDecorView().getWindowToken()) {
                popups.add(0, view);
            }
        }
        return popups;
    }

    /** Creates the manifest's content providers, as the system does for an app (e.g. Picasso's, which gives it its context). */
    @SuppressWarnings("unchecked")
    private void installProviders() throws PackageManager.NameNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS);
        for (android.content.pm.ProviderInfo provider : info.providers == null ? new android.content.pm.ProviderInfo[0] : info.providers) {
            try {
                Robolectric.buildContentProvider((Class<? extends android.content.ContentProvider>) Class.forName(provider.name)).create(provider);
            } catch (ClassNotFoundException | RuntimeException e) {
                out.println("host: provider " + provider.name + ": " + e);
            }
        }
    }

    /** Starts and stops the services as the app asks, and keeps ActivityManager's list of them. */
    @SuppressWarnings("unchecked")
    private void services() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        boolean changed = false;
        while ((intent = Shadows.shadowOf(app).getNextStoppedService()) != null) {
            changed |= stopService(intent.getComponent().getClassName());
        }
        for (Map.Entry<String, ServiceController<? extends Service>> running : new ArrayList<>(services.entrySet())) {
            if (Shadows.shadowOf(running.getValue().get()).isStoppedBySelf()) {
                changed |= stopService(running.getKey());
            }
        }
        while ((intent = Shadows.shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent() != null ? intent.getComponent().getClassName() : null;
            try {
                ServiceController<? extends Service> service = services.get(name);
                if (service == null) {
                    service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                    services.put(name, service);
                    out.println("host: started service " + service.get().getClass().getSimpleName());
                    changed = true;
                }
                // Start IDs here count the starts of every service together, while Android numbers
                // each service's starts on its own, so a service can see gaps between its start
                // IDs.
                service.withIntent(intent).startCommand(0, ++serviceStarts);
            } catch (ClassNotFoundException | NullPointerException e) {
                out.println("host: the system would handle " + intent);
            }
        }
        if (changed) {
            List<ActivityManager.RunningServiceInfo> infos = new ArrayList<>();
            for (String name : services.keySet()) {
                ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
                info.service = new ComponentName(app, name);
                infos.add(info);
            }
            Shadows.shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(infos);
        }
    }

    private boolean stopService(String name) {
        ServiceController<? extends Service> service = services.remove(name);
        if (service == null) {
            return false;
        }
        service.destroy();
        out.println("host: stopped service " + service.get().getClass().getSimpleName());
        return true;
    }

    /** Windows that services put over everything (e.g. a floating button), topmost first. */
    private List<View> overlays() {
        List<View> overlays = new ArrayList<>();
        for (View view : android.view.WindowManagerGlobal.getInstance().getWindowViews()) {
            if (view.getLayoutParams() instanceof android.view.WindowManager.LayoutParams
                    && ((android.view.WindowManager.LayoutParams) view.getLayoutParams()).type
                    == android.view.WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) {
                overlays.add(0, view);
            }
        }
        return overlays;
    }

    /** A click; a view without a click listener gets a finger's touch (down and up at its centre). */
    private static void tap(View view) {
        // performClick runs the listener even on a disabled view, which a real touch would not
        // click. The fallback sends its events to the view itself, not through the window, so its
        // parents never get to intercept them.
        if (view.hasOnClickListeners()) {
            view.performClick();
            return;
        }
        long down = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 80, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** A finger's stroke left to right across the middle of view, after a frame (which ends e.g. a pager's page scroll). */
    private static void draw(View view) {
        View root = view.getRootView();
        root.draw(new Canvas(Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888)));
        int[] at = new int[2];
        view.getLocationInWindow(at);
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i <= 10; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 10 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            root.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10, action,
                    at[0] + view.getWidth() * (0.3f + 0.04f * i), at[1] + view.getHeight() / 2f, 0));
        }
    }

    private List<View> roots() {
        List<View> roots = popups();
        roots.addAll(0, overlays());
        Dialog dialog = dialog();
        if (dialog != null && dialog.getWindow() != null) {
            roots.add(dialog.getWindow().getDecorView());
        }
        if (top() != null) {
            roots.add(top().getWindow().getDecorView());
        }
        return roots;
    }

    private void back() {
        if (returnFromSettings()) {
            return;
        }
        if (asking != null && !asking.isFinishing()) {
            answerPermissions(); // back on the system's permission dialog denies what is not granted
            return;
        }
        Dialog dialog = dialog();
        List<View> popups = popups();
        if (!popups.isEmpty()) {
            // the popup window takes the back key first; PopupWindow closes itself on it
            popups.get(0).dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
            popups.get(0).dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
        } else if (dialog != null) {
            dialog.onBackPressed();
        } else if (top() != null) {
            // On Android the back key goes through the activity's key handling first, so an
            // onKeyDown override for KEYCODE_BACK would see it; here onBackPressed is called
            // directly and such an override is skipped.
            top().onBackPressed();
        }
    }

    /** A view by id name (e.g. btn_login) or by its visible text in quotes; KEY#N: the Nth (0-based) of them. */
    private View find(String key) {
        boolean nth = key.matches(".+#\\d+");
        int[] skip = {nth ? Integer.parseInt(key.substring(key.lastIndexOf('#') + 1)) : 0};
        key = nth ? key.substring(0, key.lastIndexOf('#')) : key;
        boolean byText = key.startsWith("\"");
        String wanted = byText ? key.replace("\"", "") : key;
        for (View root : roots()) {
            View found = find(root, wanted, byText, skip);
            if (found != null) {
                return found;
            }
        }
        throw new IllegalArgumentException("no visible view " + key);
    }

    private View find(View view, String key, boolean byText, int[] skip) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if ((byText ? view instanceof TextView && key.equals(String.valueOf(((TextView) view).getText()))
                : key.equals(idName(view))) && skip[0]-- == 0) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), key, byText, skip);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void item(View list, int position) {
        if (list instanceof RecyclerView) {
            RecyclerView.ViewHolder holder = ((RecyclerView) list).findViewHolderForAdapterPosition(position);
            if (holder == null) {
                throw new IllegalArgumentException("item " + position + " is not shown");
            }
            holder.itemView.performClick();
        } else if (list instanceof AbsListView) {
            AbsListView adapterView = (AbsListView) list;
            adapterView.performItemClick(adapterView.getChildAt(position - adapterView.getFirstVisiblePosition()),
                    position, adapterView.getItemIdAtPosition(position));
        } else if (list instanceof ViewGroup && position < ((ViewGroup) list).getChildCount()) {
            ((ViewGroup) list).getChildAt(position).performClick(); // e.g. an image of an image grid
        } else {
            throw new IllegalArgumentException(idName(list) + " is not a list");
        }
    }

    /** A finger's quick stroke from the middle of view: left / right (e.g. to another page) or down (e.g. pull to refresh). */
    private void swipe(View view, String direction) throws InterruptedException {
        View root = view.getRootView();
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float dx = "left".equals(direction) ? -0.6f * root.getWidth() : "right".equals(direction) ? 0.6f * root.getWidth() : 0;
        float dy = "down".equals(direction) ? root.getHeight() : 0;
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + (dy > 0 ? 1 : view.getHeight() / 2f);
        // view animations the stroke starts (e.g. the refresh spinner's) run in the frames drawn below, as on a device
        org.robolectric.shadows.ShadowView.setUseRealViewAnimations(true);
        try {
            long down = SystemClock.uptimeMillis();
            for (int i = 0; i <= 10; i++) {
                int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 10 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
                root.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10, action, x + dx * i / 10, y + dy * i / 10, 0));
            }
            // the frames that follow, in which a pull's spinner and a pager's page scroll run
            Canvas canvas = new Canvas(Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888));
            for (int i = 0; i < 15; i++) {
                settle(40);
                // the frame's time, which those animations run by
                org.robolectric.util.ReflectionHelpers.setField(org.robolectric.util.ReflectionHelpers.getField(root, "mAttachInfo"),
                        "mDrawingTime", SystemClock.uptimeMillis());
                root.draw(canvas);
            }
        } finally {
            org.robolectric.shadows.ShadowView.setUseRealViewAnimations(false);
        }
    }

    /**
     * Class notes as the screenshot jobs make them: three small images of one class held DAYS_AGO
     * days ago, ten minutes apart, each saved for the logged-in user through ClassNote.save().
     */
    private void note(String teacher, int daysAgo) {
        long classTime = System.currentTimeMillis() - daysAgo * 86400000L - 30 * 60000L;
        int[] colors = {0xFF3F7FBF, 0xFF3FA65F, 0xFFBF7F3F};
        for (int i = 0; i < colors.length; i++) {
            long time = classTime + i * 10 * 60000L;
            String path = com.brasavia.lib_common.config.DirPath.getClassNoteDirPath("host", teacher) + "/" + time + ".jpg";
            Bitmap bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(colors[i]);
            com.brasavia.lib_common.utils.BitmapUtils.saveFile(bitmap, path);
            com.brasavia.college.main.study.classnote.ClassNote note = new com.brasavia.college.main.study.classnote.ClassNote();
            note.setLocalPath(path);
            note.setStuId(com.brasavia.lib_common.user.UserHelper.getUId());
            note.setTimestamp(time);
            note.setTeaId(teacher);
            note.setTeaName(teacher);
            note.setClassId(String.valueOf(classTime));
            out.println("host: note " + path + (note.save() ? "" : " not saved"));
        }
    }

    private void grant() throws PackageManager.NameNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        if (info.requestedPermissions != null) {
            // Every permission the manifest requests is granted at once, including ones the app
            // never asked for, while a device's dialog grants only those in the pending request.
            Shadows.shadowOf(app).grantPermissions(info.requestedPermissions);
            out.println("host: granted " + String.join(", ", info.requestedPermissions));
        }
        ShadowSettings.setCanDrawOverlays(true); // SYSTEM_ALERT_WINDOW is the "display over other apps" switch
        answerPermissions();
        if (settings != null && String.valueOf(settingsIntent.getAction()).startsWith("android.settings.")) {
            returnFromSettings(); // allowed there: the user comes back from the settings screen
        }
    }

    /** Answers the system's screen-capture dialog: yes gives the app a projection of this screen. */
    private void capture(boolean allow) {
        if (settings == null || settings.isFinishing() || !ProjectionHost.isCaptureDialog(settingsIntent)) {
            throw new IllegalArgumentException("no screen-capture dialog is waiting");
        }
        Activity activity = settings;
        settings = null;
        ProjectionHost.answer(activity, settingsIntent, allow);
    }

    /** Turns the device to the other orientation: the top activity and the running services get the new configuration. */
    private void rotate() {
        Application app = RuntimeEnvironment.getApplication();
        boolean portrait = app.getResources().getConfiguration().orientation != android.content.res.Configuration.ORIENTATION_LANDSCAPE;
        RuntimeEnvironment.setQualifiers(portrait ? "+land" : "+port");
        android.content.res.Configuration config = app.getResources().getConfiguration();
        if (!stack.isEmpty()) {
            // Only the top activity takes the new configuration. On Android the activities below
            // it also get it (recreated by default) when they come back to the front; here they
            // keep the old one.
            stack.get(stack.size() - 1).controller.configurationChange(config);
        }
        for (ServiceController<? extends Service> service : services.values()) {
            service.get().onConfigurationChanged(config);
        }
        out.println("host: turned to " + (portrait ? "landscape" : "portrait"));
    }

    /** Leaves the system screen the app started for a result (RESULT_CANCELED, as settings screens give). */
    private boolean returnFromSettings() {
        Activity activity = settings;
        settings = null;
        if (activity == null || activity.isFinishing()) {
            return false;
        }
        out.println("host: back from the system screen");
        Shadows.shadowOf(activity).receiveResult(settingsIntent, Activity.RESULT_CANCELED, null);
        return true;
    }

    /**
     * Answers the waiting gallery (ACTION_GET_CONTENT) or camera (ACTION_IMAGE_CAPTURE) request with image
     * files, as the system does: the gallery hands back content Uris (several through ClipData), the camera
     * writes its photo to EXTRA_OUTPUT; the result goes to the activity that asked.
     */
    private void pick(String[] files) throws Exception {
        String action = settings == null || settings.isFinishing() ? null : settingsIntent.getAction();
        boolean camera = android.provider.MediaStore.ACTION_IMAGE_CAPTURE.equals(action);
        if (!camera && !Intent.ACTION_GET_CONTENT.equals(action)) {
            throw new IllegalArgumentException("no gallery or camera is waiting for a picture");
        }
        if (files[0].isEmpty()) {
            throw new IllegalArgumentException("pick FILE...");
        }
        if (files.length > 1 && (camera || !settingsIntent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))) {
            throw new IllegalArgumentException("this " + (camera ? "camera" : "gallery") + " takes one picture");
        }
        Activity activity = settings;
        Intent result = null;
        if (camera) {
            android.net.Uri output = settingsIntent.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
            try (java.io.OutputStream os = activity.getContentResolver().openOutputStream(output)) {
                java.nio.file.Files.copy(new File(files[0]).toPath(), os);
            }
        } else {
            result = new Intent();
            android.content.ClipData clip = null;
            for (String file : files) {
                byte[] bytes = java.nio.file.Files.readAllBytes(new File(file).toPath());
                android.net.Uri uri = android.net.Uri.parse("content://media/external/images/media/" + (++pickedImages));
                Shadows.shadowOf(activity.getContentResolver()).registerInputStreamSupplier(uri,
                        () -> new java.io.ByteArrayInputStream(bytes));
                if (clip == null) {
                    clip = new android.content.ClipData(null, new String[]{"image/*"}, new android.content.ClipData.Item(uri));
                } else {
                    clip.addItem(new android.content.ClipData.Item(uri));
                }
            }
            if (files.length == 1) {
                result.setData(clip.getItemAt(0).getUri());
            } else {
                result.setClipData(clip);
            }
            result.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        settings = null;
        out.println("host: picked " + String.join(", ", files));
        Shadows.shadowOf(activity).receiveResult(settingsIntent, Activity.RESULT_OK, result);
    }

    /** Hands the pending permission request its results, as the system's dialog does when closed. */
    private void answerPermissions() {
        Activity activity = asking;
        asking = null;
        ShadowActivity.PermissionsRequest request = activity == null ? null : Shadows.shadowOf(activity).getLastRequestedPermission();
        if (request == null || activity.isFinishing()) {
            return;
        }
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = activity.checkSelfPermission(request.requestedPermissions[i]);
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    /** Sets the device's location: a fix from the GPS and network providers, as a device outdoors gets. */
    private void location(double latitude, double longitude) {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        ShadowLocationManager shadow = Shadows.shadowOf(manager);
        shadow.setLocationEnabled(true);
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            shadow.setProviderEnabled(provider, true);
            Location fix = new Location(provider);
            fix.setLatitude(latitude);
            fix.setLongitude(longitude);
            fix.setAccuracy(10);
            fix.setTime(System.currentTimeMillis());
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadow.simulateLocation(fix);
        }
        out.println("host: location " + latitude + ", " + longitude);
    }

    /** The first EditText inside a view, for `type` on a container. */
    private static EditText firstEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = firstEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the link (clickable span) with that text, in quotes, inside a shown text. */
    private boolean tapLink(String key) {
        if (!key.startsWith("\"")) {
            return false;
        }
        String wanted = key.replace("\"", "");
        List<View> views = new ArrayList<>(roots());
        for (int i = 0; i < views.size(); i++) {
            View view = views.get(i);
            if (view.getVisibility() != View.VISIBLE) {
                continue;
            }
            if (view instanceof ViewGroup) {
                for (int c = 0; c < ((ViewGroup) view).getChildCount(); c++) {
                    views.add(((ViewGroup) view).getChildAt(c));
                }
            }
            if (view instanceof TextView && ((TextView) view).getText() instanceof Spanned) {
                Spanned text = (Spanned) ((TextView) view).getText();
                for (ClickableSpan span : text.getSpans(0, text.length(), ClickableSpan.class)) {
                    if (wanted.equals(text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString())) {
                        span.onClick(view);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * The WeChat app: marks it installed; with a code, answers the app's sign-in request as WeChat
     * does, starting the app's wxapi.WXEntryActivity with the SendAuth.Resp's bundle and the
     * message fields the SDK's handleIntent checks.
     */
    private void wechat(String code) {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        wechat.applicationInfo = new android.content.pm.ApplicationInfo();
        wechat.applicationInfo.packageName = wechat.packageName;
        // not WeChat's certificate: the SDK's sendReq checks it and declines (there is no WeChat to ask)
        wechat.signatures = new android.content.pm.Signature[]{new android.content.pm.Signature("00")};
        Shadows.shadowOf(app.getPackageManager()).installPackage(wechat);
        out.println("host: WeChat installed");
        if (code == null) {
            return;
        }
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        resp.code = code;
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        String content = "weixin://sendresp";
        int version = com.tencent.mm.opensdk.constants.Build.SDK_INT;
        Intent intent = new Intent()
                .setClassName(app.getPackageName(), app.getPackageName() + ".wxapi.WXEntryActivity")
                .putExtras(bundle)
                .putExtra("_mmessage_sdkVersion", version)
                .putExtra("_mmessage_appPackage", wechat.packageName)
                .putExtra("_mmessage_content", content)
                // the SDK's own checksum of the message (an obfuscated class of the served SDK)
                .putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.a.a(content, version, wechat.packageName))
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        out.println("host: WeChat answers the sign-in with code " + code);
        start(intent, -1);
    }

    private void shot(File file) throws Exception {
        List<View> roots = roots();
        List<View> overlays = overlays();
        roots.removeAll(overlays);
        View root = roots.get(roots.size() - 1);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // the host draws no frames between commands: a first pass runs the scrolls a device's
        // frames would have finished (e.g. a pager's page change, which moves its tab indicator)
        root.draw(canvas);
        canvas.drawColor(Color.WHITE);
        root.draw(canvas);
        if (roots.size() > 1) {
            View dialog = roots.get(0);
            int[] at = new int[2];
            dialog.getLocationOnScreen(at);
            canvas.drawColor(0x66000000);
            // The first remaining root is drawn centred over the dimmed screen. It is the newest
            // popup, or the dialog if no popup shows. Android places a popup at its anchor or
            // gravity instead, and when a popup and a dialog both show, only the popup is drawn
            // here.
            canvas.translate(Math.max(0, (root.getWidth() - dialog.getWidth()) / 2f),
                    Math.max(0, (root.getHeight() - dialog.getHeight()) / 2f));
            dialog.draw(canvas);
        }
        for (View overlay : overlays) {
            // at its window's place over everything
            Canvas over = new Canvas(bitmap);
            android.view.WindowManager.LayoutParams params = (android.view.WindowManager.LayoutParams) overlay.getLayoutParams();
            // The overlay is moved by the window's x and y alone. Android measures those offsets
            // from the window's gravity, which this ignores, so an overlay placed by gravity can
            // land somewhere other than where a device would show it.
            over.translate(params.x, params.y);
            overlay.draw(over);
        }
        try (FileOutputStream stream = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        out.println("host: screenshot " + file.getAbsolutePath());
    }

    private void show() {
        Activity top = top();
        out.println("== screen: " + (top == null ? "(none)" : top.getClass().getSimpleName())
                + (dialog() != null ? " + dialog " + dialog().getClass().getSimpleName() : ""));
        List<View> roots = roots();
        for (View root : roots) {
            dump(root, 0);
        }
        out.println("==");
    }

    private void dump(View view, int depth) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = idName(view);
        StringBuilder line = new StringBuilder();
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            CharSequence shown = text.getText();
            if ((shown == null || shown.length() == 0) && view instanceof EditText && text.getHint() != null) {
                shown = "hint: " + text.getHint();
            }
            if (shown != null && shown.length() > 0) {
                line.append(" \"").append(shown.toString().replace("\n", "\\n")).append('"');
            }
        }
        if (view instanceof Checkable) {
            line.append(((Checkable) view).isChecked() ? " [checked]" : " [unchecked]");
        }
        if (!view.isEnabled()) {
            line.append(" [disabled]");
        }
        if (view instanceof WebView) {
            // Robolectric's WebView loads nothing: the page is the URL it was given
            line.append(" url=").append(Shadows.shadowOf((WebView) view).getLastLoadedUrl());
        }
        if (view instanceof RecyclerView && ((RecyclerView) view).getAdapter() != null) {
            line.append(" items=").append(((RecyclerView) view).getAdapter().getItemCount());
        }
        if (id != null || line.length() > 0) {
            StringBuilder indent = new StringBuilder();
            for (int i = 0; i < depth; i++) {
                indent.append("  ");
            }
            out.println(indent + (id != null ? id : "-") + " " + view.getClass().getSimpleName() + line);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                dump(group.getChildAt(i), depth + (id != null || line.length() > 0 ? 1 : 0));
            }
        }
    }

    private static String idName(View view) {
        if (view.getId() == View.NO_ID || (view.getId() >>> 24) != 0x7f) {
            return null;
        }
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (Exception e) {
            return null;
        }
    }
}
