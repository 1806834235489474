/*
 * Stand-in for the Android device that hosts the app: Robolectric runs the app, and this driver
 * does the host's part. It starts the app from the manifest's launcher intent, keeps the main
 * looper running in step with the wall clock, starts the activities the app asks for, hands
 * results back to their callers, and takes typed commands on standard input (see HELP).
 * After each command it prints what the screen shows.
 */
package com.brasavia.host;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class HostDriver {

    static final String HELP = "commands: show | tap ID|\"text\" | long ID | type ID TEXT | item ID N"
            + " | back | wait MS | shot FILE.png | grant | help | quit";

    private static final PrintStream out = new PrintStream(System.out, true);
    private static final LinkedBlockingQueue<String> input = new LinkedBlockingQueue<>();

    /** Activities in start order; the last is on top. */
    private final List<Started> stack = new ArrayList<>();
    private long clock = System.nanoTime();
    private String lastToast;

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
                find(parts[1]).performClick();
                break;
            case "long":
                find(parts[1]).performLongClick();
                break;
            case "type": {
                TextView view = (TextView) find(parts[1]);
                view.requestFocus();
                view.setText(parts.length > 2 ? parts[2] : "");
                break;
            }
            case "item":
                item(find(parts[1]), Integer.parseInt(parts[2]));
                break;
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
        String toast = ShadowToast.getTextOfLatestToast();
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
        if (className == null) {
            out.println("host: the system would handle " + intent);
            return;
        }
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(className);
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
        if (!activity.isDestroyed()) {
            done.controller.pause().stop().destroy();
        }
        out.println("host: finished " + activity.getClass().getSimpleName());
        if (wasTop && !stack.isEmpty()) {
            Started below = stack.get(stack.size() - 1);
            if (done.requestCode >= 0) {
                Shadows.shadowOf(below.get()).receiveResult(activity.getIntent(), shadow.getResultCode(),
                        shadow.getResultIntent());
            }
            below.controller.start().resume().visible();
        }
    }

    private Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    private Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private List<View> roots() {
        List<View> roots = new ArrayList<>();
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
        Dialog dialog = dialog();
        if (dialog != null) {
            dialog.onBackPressed();
        } else if (top() != null) {
            top().onBackPressed();
        }
    }

    /** A view by id name (e.g. btn_login) or by its visible text in quotes. */
    private View find(String key) {
        boolean byText = key.startsWith("\"");
        String wanted = byText ? key.replace("\"", "") : key;
        for (View root : roots()) {
            View found = find(root, wanted, byText);
            if (found != null) {
                return found;
            }
        }
        throw new IllegalArgumentException("no visible view " + key);
    }

    private View find(View view, String key, boolean byText) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (byText ? view instanceof TextView && key.equals(String.valueOf(((TextView) view).getText()))
                : key.equals(idName(view))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), key, byText);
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
        } else {
            throw new IllegalArgumentException(idName(list) + " is not a list");
        }
    }

    private void grant() throws PackageManager.NameNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        if (info.requestedPermissions != null) {
            Shadows.shadowOf(app).grantPermissions(info.requestedPermissions);
            out.println("host: granted " + String.join(", ", info.requestedPermissions));
        }
    }

    private void shot(File file) throws Exception {
        List<View> roots = roots();
        View root = roots.get(roots.size() - 1);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        root.draw(canvas);
        if (roots.size() > 1) {
            View dialog = roots.get(0);
            int[] at = new int[2];
            dialog.getLocationOnScreen(at);
            canvas.drawColor(0x66000000);
            canvas.translate(Math.max(0, (root.getWidth() - dialog.getWidth()) / 2f),
                    Math.max(0, (root.getHeight() - dialog.getHeight()) / 2f));
            dialog.draw(canvas);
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
