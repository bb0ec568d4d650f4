// Stand-in Android host: starts the app under Robolectric and plays the user's part from an action script (README "Start").
package com.rentaria.host;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.Checkable;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;
import com.rentaria.otdr.OtdrDevice;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * main([--qualifiers=Q] [--data=FOLDER] [file.sor] [script file | action...]) runs {@link Run} in a Robolectric sandbox.
 * Actions, one a line ('#' starts a comment): tap TEXT|#id, type TEXT (into the focused field), type #id TEXT, menu TITLE,
 * drag TEXT|#id x1 y1 x2 y2, pinch TEXT|#id x y factor, back, wait [seconds], sleep seconds, dump, screenshot [file.png]. With no actions
 * it runs: wait, dump, screenshot.
 */
public class Launcher {
    private static final String ARGS = "launcher.args";
    private static final String HOST_THREADS = "launcher.threads";
    private static final String DATA = "--data=";
    private static Launcher host;

    public static void main(String[] args) {
        System.setProperty(ARGS, String.join("\n", args));
        StringBuilder threads = new StringBuilder();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            threads.append(thread.getId()).append(' ');
        }
        System.setProperty(HOST_THREADS, threads.toString());
        Result result = new JUnitCore().run(Run.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @Config(shadows = {HostContextImpl.class, HostBluetoothSocket.class})
    @LazyApplication(LazyApplication.LazyLoad.ON) // created by the Launcher, after --data has restored the device
    public static class Run {
        @Test
        public void run() throws Exception {
            String args = System.getProperty(ARGS, "");
            DeviceData data = null;
            for (String arg : args.split("\n")) {
                if (arg.startsWith(DATA)) {
                    data = new DeviceData(arg.substring(DATA.length()));
                }
            }
            HostBluetoothSocket.bondStandInOtdr();
            ShadowLog.stream = new LogBuffer(new File(System.getenv("LOGCAT_BUFFER")));
            host = new Launcher();
            try {
                host.play(args);
            } finally {
                if (data != null) {
                    try {
                        host.leave();
                    } finally {
                        data.save();
                    }
                }
            }
        }
    }

    /** Plays the system's part in starting and binding services, which Robolectric only records. */
    @Implements(className = ShadowContextImpl.CLASS_NAME)
    public static class HostContextImpl extends ShadowContextImpl {
        @Implementation
        @Override
        protected ComponentName startService(final Intent service) {
            ComponentName name = super.startService(service);
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    host.startService(service);
                }
            });
            return name;
        }

        @Implementation
        @Override
        protected boolean bindService(final Intent service, final ServiceConnection connection, final int flags) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    host.bind(service);
                    HostContextImpl.super.bindService(service, connection, flags);
                }
            });
            // This always returns true. Android returns false when no service matches the intent
            // or the bind is refused.
            return true;
        }
    }

    /**
     * The host's Bluetooth: the adapter is on and the stand-in OTDR is bonded; an RFCOMM socket to it, made in any of
     * the ways the platform offers, is joined to the stand-in device's TCP port on this machine (the environment's
     * OTDR_BLUETOOTH_PORT, else 1500).
     */
    @Implements(BluetoothSocket.class)
    public static class HostBluetoothSocket extends ShadowBluetoothSocket {
        static final String OTDR_ADDRESS = "00:0D:0A:00:10:01";
        @RealObject
        private BluetoothSocket socket;
        private Socket tcp;
        private InputStream in;
        private OutputStream out;

        static void bondStandInOtdr() {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            shadowOf(adapter).setEnabled(true);
            BluetoothDevice otdr = adapter.getRemoteDevice(OTDR_ADDRESS);
            shadowOf(otdr).setName(OtdrDevice.MAINFRAME_ID + " " + OtdrDevice.MAINFRAME_SN);
            shadowOf(otdr).setBondState(BluetoothDevice.BOND_BONDED);
            shadowOf(adapter).setBondedDevices(new HashSet<>(Collections.singletonList(otdr)));
        }

        @Implementation
        @Override
        protected void connect() throws IOException {
            // Robolectric makes the one from createRfcommSocketToServiceRecord without a device
            BluetoothDevice device = socket.getRemoteDevice();
            if (device != null && !OTDR_ADDRESS.equals(device.getAddress())) {
                throw new IOException("no device " + device.getAddress() + " in range");
            }
            String port = System.getenv("OTDR_BLUETOOTH_PORT");
            // A value in OTDR_BLUETOOTH_PORT that is not a number makes Integer.parseInt throw
            // NumberFormatException here, before any socket is opened.
            tcp = new Socket(InetAddress.getLoopbackAddress(), port == null ? 1500 : Integer.parseInt(port));
            in = tcp.getInputStream();
            out = tcp.getOutputStream();
        }

        @Implementation
        @Override
        protected InputStream getInputStream() {
            // This is null until connect succeeds, and so is the output stream. Android's
            // BluetoothSocket makes both streams when it is constructed, and their reads and
            // writes fail while it is not connected.
            return in;
        }

        @Implementation
        @Override
        protected OutputStream getOutputStream() {
            return out;
        }

        @Implementation
        @Override
        protected void close() throws IOException {
            if (tcp != null) {
                tcp.close();
            }
        }
    }

    /**
     * The host's log buffer, which the stand-in logcat (stubs/host/bin/logcat) prints and clears: the file that the
     * environment's LOGCAT_BUFFER names. Robolectric's ShadowLog prints each android.util.Log entry here as
     * "L/tag: message" and then its throwable's stack trace; each is written at once, in logcat's long form.
     */
    static class LogBuffer extends PrintStream {
        private final SimpleDateFormat time = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US);
        private final long pid = ProcessHandle.current().pid();
        private final File file;

        LogBuffer(File file) {
            super(new ByteArrayOutputStream());
            this.file = file;
            file.delete();
        }

        @Override
        public synchronized void println(String entry) {
            int slash = entry.indexOf('/');
            int colon = entry.indexOf(": ", slash);
            // The second number in the header is the Java thread's id, not the operating system's
            // thread id that logcat shows. The tag is padded to eight characters, as in logcat's
            // long form.
            append((file.length() > 0 ? "\n" : "") + String.format(Locale.US, "[ %s %5d:%5d %c/%-8s ]%n%s%n",
                    time.format(new Date()), pid, Thread.currentThread().getId(), entry.charAt(0),
                    entry.substring(slash + 1, colon), entry.substring(colon + 2)));
        }

        /** A line of a stack trace. */
        @Override
        public synchronized void println(Object line) {
            append(line + "\n");
        }

        private void append(String text) {
            try (OutputStream out = new FileOutputStream(file, true)) {
                out.write(text.getBytes(StandardCharsets.UTF_8));
            } catch (IOException ex) {
                throw new UncheckedIOException(ex);
            }
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private static final int CREATED = 0, STOPPED = 1, PAUSED = 2, RESUMED = 3;
    private final Map<ActivityController<? extends Activity>, Integer> states = new HashMap<>();
    private final Map<ComponentName, Service> services = new HashMap<>();
    private final Set<View> activityWindows = new HashSet<>();
    /** The orientation each activity was created in (Configuration.ORIENTATION_*). */
    private final Map<ActivityController<? extends Activity>, Integer> orientations = new HashMap<>();
    /** The JVM's threads from before Robolectric and the app started. */
    private final Set<String> hostThreads = new HashSet<>(Arrays.asList(System.getProperty(HOST_THREADS).split(" ")));
    private final long realStart = System.nanoTime();
    private final long clockStart = SystemClock.uptimeMillis();
    private int startId;
    private int toasts;
    private int shots;
    private Activity shownTop;

    private void play(String argLine) throws Exception {
        List<String> args = new ArrayList<>(Arrays.asList(argLine.split("\n")));
        args.remove("");
        while (!args.isEmpty() && args.get(0).startsWith("--")) {
            String option = args.remove(0);
            if (option.startsWith("--qualifiers=")) {
                RuntimeEnvironment.setQualifiers(option.substring("--qualifiers=".length()));
            } else if (!option.startsWith(DATA)) {
                System.out.println("  unknown option: " + option);
            }
        }
        String sor = !args.isEmpty() && args.get(0).endsWith(".sor") ? args.remove(0) : null;
        List<String> actions = args;
        if (args.size() == 1 && new File(args.get(0)).isFile()) {
            actions = Files.readAllLines(new File(args.get(0)).toPath(), StandardCharsets.UTF_8);
        } else if (args.isEmpty()) {
            actions = Arrays.asList("wait", "dump", "screenshot");
        }
        Intent intent;
        if (sor == null) {
            intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        } else {
            // As a file manager opens a file: ACTION_VIEW with a file: Uri.
            intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(new File(sor).getAbsoluteFile()), "application/octet-stream");
        }
        System.out.println("> start " + app.getClass().getName() + ", " + intent + (sor == null ? "" : " " + intent.getData()));
        startActivity(intent);
        follow();
        for (String line : actions) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            act(line);
            follow();
        }
        System.out.println("> end");
    }

    private void act(String line) throws Exception {
        String[] parts = line.split("\\s+", 2);
        String arg = parts.length > 1 ? parts[1] : "";
        switch (parts[0]) {
            case "tap": tap(arg); break;
            case "type": type(arg); break;
            case "menu": menu(arg); break;
            case "drag": drag(arg); break;
            case "pinch": pinch(arg); break;
            case "back": back(); break;
            case "wait": settle(arg.isEmpty() ? 10 : Double.parseDouble(arg)); break;
            case "sleep": sleep(Double.parseDouble(arg)); break;
            case "dump": dump(); break;
            case "screenshot": screenshot(arg); break;
            default: System.out.println("  unknown action: " + parts[0]);
        }
    }

    // ---- activities and services: the system's part ----

    private Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    private void startActivity(Intent intent) {
        ComponentName component = intent.getComponent();
        if (component == null) {
            ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
            // Here an intent that resolves to no activity of this app is only printed. On Android
            // it would start the other app's activity, or, when nothing resolves, the app's own
            // startActivity call would throw ActivityNotFoundException.
            if (info == null || !app.getPackageName().equals(info.activityInfo.packageName)) {
                System.out.println("  started outside the app, not followed: " + outside(intent, "    "));
                return;
            }
            component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
            intent = new Intent(intent).setComponent(component);
        }
        ActivityInfo info;
        try {
            info = app.getPackageManager().getActivityInfo(component, 0);
        } catch (Exception ex) {
            System.out.println("  no such activity in the manifest: " + component.getClassName());
            return;
        }
        ActivityController<? extends Activity> existing = null;
        for (ActivityController<? extends Activity> c : stack) {
            if (c.get().getClass().getName().equals(component.getClassName()) && !c.get().isFinishing()) {
                existing = c;
            }
        }
        ActivityController<? extends Activity> previous = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        // FLAG_ACTIVITY_REORDER_TO_FRONT is the only intent flag that counts here. Flags that
        // Android honours, such as FLAG_ACTIVITY_CLEAR_TOP, FLAG_ACTIVITY_NEW_TASK or
        // FLAG_ACTIVITY_NO_HISTORY, change nothing. All activities share one stack, where Android
        // gives a singleInstance activity a task of its own.
        boolean reuse = existing != null && ((intent.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0
                || info.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK || info.launchMode == ActivityInfo.LAUNCH_SINGLE_INSTANCE
                || existing == previous && info.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP);
        if (previous != null) {
            moveTo(previous, PAUSED);
        }
        if (reuse) {
            // A singleTop activity that is reused through FLAG_ACTIVITY_REORDER_TO_FRONT also has
            // the activities above it finished here. Android only moves it to the front and leaves
            // the others.
            if (info.launchMode != ActivityInfo.LAUNCH_MULTIPLE) {
                // singleTask and singleInstance clear the activities above.
                while (stack.get(stack.size() - 1) != existing) {
                    ActivityController<? extends Activity> above = stack.remove(stack.size() - 1);
                    above.get().finish();
                    moveTo(above, STOPPED);
                    above.destroy();
                }
            }
            stack.remove(existing);
            stack.add(existing);
            existing.newIntent(intent);
            moveTo(existing, RESUMED);
        } else {
            Class<? extends Activity> type;
            try {
                type = Class.forName(component.getClassName()).asSubclass(Activity.class);
            } catch (ClassNotFoundException ex) {
                throw new IllegalStateException(ex);
            }
            // As Android does, the device turns before an activity that asks for another orientation is created.
            turn(info.screenOrientation);
            ActivityController<? extends Activity> started = Robolectric.buildActivity(type, intent);
            stack.add(started);
            orientations.put(started, app.getResources().getConfiguration().orientation);
            activityWindows.add(started.get().getWindow().getDecorView());
            states.put(started, CREATED);
            started.create();
            // As on a device, an activity that finishes in onCreate is destroyed without starting.
            if (!started.get().isFinishing()) {
                started.start().postCreate(null).resume().visible().topActivityResumed(true);
                states.put(started, RESUMED);
            }
        }
        // One that finished in onCreate never showed: the previous one stays paused until it resumes.
        if (previous != null && previous != existing && stack.contains(previous) && states.get(stack.get(stack.size() - 1)) != CREATED) {
            if (!previous.get().isFinishing() && states.get(previous) != CREATED) {
                previous.saveInstanceState(new Bundle());
            }
            moveTo(previous, STOPPED);
        }
    }

    /** Takes an activity through the lifecycle calls between its state and the given one. */
    private void moveTo(ActivityController<? extends Activity> activity, int target) {
        int state = states.get(activity);
        if (state == CREATED || state == target) {
            return;
        }
        if (target == RESUMED) {
            if (state == STOPPED) {
                activity.restart();
            }
            activity.resume().topActivityResumed(true);
        } else {
            if (state == RESUMED) {
                activity.topActivityResumed(false).pause();
            }
            if (target == STOPPED) {
                activity.stop();
            }
        }
        states.put(activity, target);
    }

    /** Drops the finished activities; when the top one goes, the one below comes back before they stop. */
    private void removeFinished(List<ActivityController<? extends Activity>> finished) {
        ActivityController<? extends Activity> top = stack.get(stack.size() - 1);
        stack.removeAll(finished);
        if (finished.contains(top)) {
            moveTo(top, PAUSED);
            if (!stack.isEmpty()) {
                moveTo(stack.get(stack.size() - 1), RESUMED);
            }
        }
        for (ActivityController<? extends Activity> activity : finished) {
            moveTo(activity, STOPPED);
            activity.destroy();
            states.remove(activity);
        }
    }

    /** An intent for another app, with its extras, and the intent that a chooser offers with its own. */
    private static String outside(Intent intent, String indent) {
        StringBuilder text = new StringBuilder(intent.toString());
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : new TreeSet<>(extras.keySet())) {
                Object value = extras.get(key);
                text.append('\n').append(indent).append(key).append(": ")
                        .append(value instanceof Intent ? outside((Intent) value, indent + "  ") : value);
            }
        }
        return text.toString();
    }

    private void startService(Intent intent) {
        // Called as the system's own main-thread tasks do, not through ServiceController, whose
        // lifecycle calls run the main looper's queue (a bind posted behind this start) inside them.
        Service service = services.get(intent.getComponent());
        if (service == null) {
            try {
                service = Robolectric.buildService(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class), intent).get();
            } catch (ClassNotFoundException ex) {
                throw new IllegalStateException(ex);
            }
            services.put(intent.getComponent(), service);
            service.onCreate();
            System.out.println("  service created: " + intent.getComponent().getShortClassName());
        }
        // The start id here counts every start of every service in the run, and the flags are
        // always 0. On Android each service counts its own starts from 1, and the flags can carry
        // START_FLAG_REDELIVERY or START_FLAG_RETRY.
        service.onStartCommand(intent, 0, ++startId);
    }

    private void bind(Intent intent) {
        Service service = services.get(intent.getComponent());
        // Only a service that startService has already created is asked for its binder here. On
        // Android, a bind with BIND_AUTO_CREATE creates the service and calls onBind itself, even
        // with no earlier start.
        if (service != null) {
            IBinder binder = service.onBind(intent);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
        }
    }

    /** Starts what the app asked to start and drops what it finished, until nothing changes. */
    private void follow() {
        for (int round = 0; round < 100; round++) {
            idle();
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                startActivity(next);
                continue;
            }
            List<ActivityController<? extends Activity>> finished = new ArrayList<>();
            for (ActivityController<? extends Activity> c : stack) {
                if (c.get().isFinishing()) {
                    finished.add(c);
                }
            }
            if (finished.isEmpty()) {
                if (orient()) {
                    continue;
                }
                break;
            }
            removeFinished(finished);
        }
        Activity top = top();
        if (top != shownTop) {
            System.out.println("  screen: " + (top == null ? "none (the app closed)" : top.getClass().getSimpleName()));
            shownTop = top;
        }
        if (ShadowToast.shownToastCount() != toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("  toast: \"" + ShadowToast.getTextOfLatestToast() + "\"");
        }
    }

    // ---- orientation ----

    /**
     * Turns the device to the orientation the shown activity asks for (by a call, else in its manifest) and recreates
     * it through its lifecycle when it was created in the other one, as Android does. True when it recreated one.
     */
    private boolean orient() {
        ActivityController<? extends Activity> top = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (top == null || states.get(top) != RESUMED) {
            return false;
        }
        Activity activity = top.get();
        int called = activity.getRequestedOrientation();
        int requested = called;
        if (requested == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
            try {
                requested = app.getPackageManager().getActivityInfo(activity.getComponentName(), 0).screenOrientation;
            } catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
        }
        turn(requested);
        int now = app.getResources().getConfiguration().orientation;
        if (orientations.get(top) == now) {
            return false;
        }
        System.out.println("  " + activity.getClass().getSimpleName() + " recreated in the new orientation");
        top.configurationChange(new Configuration(app.getResources().getConfiguration()), app.getResources().getDisplayMetrics(),
                ActivityInfo.CONFIG_ORIENTATION | ActivityInfo.CONFIG_SCREEN_SIZE);
        top.visible();
        // the system keeps an activity's requested orientation across its recreation
        top.get().setRequestedOrientation(called);
        activityWindows.add(top.get().getWindow().getDecorView());
        orientations.put(top, now);
        return true;
    }

    /** Turns the device to landscape or portrait when the requested orientation is one of them and it is not in it. */
    private void turn(int requested) {
        boolean landscape = requested == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE || requested == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                || requested == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE || requested == ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE;
        boolean portrait = requested == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT || requested == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                || requested == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT || requested == ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT;
        int now = app.getResources().getConfiguration().orientation;
        if (landscape && now != Configuration.ORIENTATION_LANDSCAPE || portrait && now != Configuration.ORIENTATION_PORTRAIT) {
            RuntimeEnvironment.setQualifiers(landscape ? "+land" : "+port");
            DisplayMetrics metrics = app.getResources().getDisplayMetrics();
            System.out.println("  device turned to " + (landscape ? "landscape" : "portrait") + ", " + metrics.widthPixels + "x" + metrics.heightPixels);
        }
    }

    /** The user leaves the app at the end of the run: the shown activity stops, as when Home is pressed. */
    private void leave() {
        if (!stack.isEmpty()) {
            ActivityController<? extends Activity> top = stack.get(stack.size() - 1);
            if (states.get(top) != CREATED) {
                moveTo(top, PAUSED);
                top.saveInstanceState(new Bundle());
                moveTo(top, STOPPED);
            }
        }
        idle();
        android.app.QueuedWork.waitToFinish(); // the shared preferences' pending writes
    }

    // ---- time ----

    /** Runs the main looper with its clock moved on as far as real time has gone. */
    private void idle() {
        // The main looper's clock moves only when this runs, and then it catches up with real
        // time. For example, after 1500 ms of real time and 1200 ms on the looper's clock, behind
        // is 300, so the looper runs 300 ms of its delayed tasks. On a device the clock and those
        // tasks run on their own.
        long behind = (System.nanoTime() - realStart) / 1000000 - (SystemClock.uptimeMillis() - clockStart);
        if (behind > 0) {
            shadowOf(Looper.getMainLooper()).idleFor(behind, TimeUnit.MILLISECONDS);
        } else {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Lets the app run for that long, as a user who waits out a measurement that wait counts as idle. */
    private void sleep(double seconds) throws InterruptedException {
        for (long end = System.nanoTime() + (long) (seconds * 1e9); System.nanoTime() < end; ) {
            Thread.sleep(100);
            follow();
        }
        System.out.println("  slept " + seconds + " s");
    }

    private void settle(double seconds) throws InterruptedException {
        long end = System.nanoTime() + (long) (seconds * 1e9);
        int quiet = 0;
        List<String> busy = new ArrayList<>();
        while (quiet < 3) {
            if (System.nanoTime() > end) {
                System.out.println("  still busy after " + seconds + " s: " + busy);
                return;
            }
            Thread.sleep(100);
            follow();
            busy.clear();
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                busy.add("main looper");
            }
            ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
            if (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()) {
                busy.add("AsyncTask");
            }
            for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
                Thread thread = entry.getKey();
                StackTraceElement[] stack = entry.getValue();
                // an app thread in Thread.sleep, as the engine's before it connects, is busy too
                boolean sleeping = false;
                for (int i = 1; i < stack.length && "sleep".equals(stack[0].getMethodName()); i++) {
                    sleeping |= stack[i].getClassName().startsWith("com.rentaria.");
                }
                // one in the OTDR engine's native code waits for the device, as a running measurement does: idle
                boolean waiting = stack.length > 0 && stack[0].isNativeMethod()
                        && stack[0].getClassName().startsWith("com.rentaria.otdrmeasengine.");
                if ((thread.getState() == Thread.State.RUNNABLE && !waiting || sleeping) && thread != Thread.currentThread()
                        && !hostThreads.contains(String.valueOf(thread.getId())) && thread.getThreadGroup() != null
                        && !"system".equals(thread.getThreadGroup().getName()) && !"RenderThread".equals(thread.getName())) {
                    busy.add(thread.getName());
                }
            }
            quiet = busy.isEmpty() ? quiet + 1 : 0;
        }
        System.out.println("  settled");
    }

    // ---- windows ----

    /** The windows a user sees, bottom first: the top activity's and the dialogs and popups over it. */
    private List<View> windows() {
        List<View> windows = new ArrayList<>();
        Activity top = top();
        if (top == null) {
            return windows;
        }
        windows.add(top.getWindow().getDecorView());
        for (View root : rootViews()) {
            Context owner = root.getContext();
            while (owner instanceof ContextWrapper && !(owner instanceof Activity)) {
                owner = ((ContextWrapper) owner).getBaseContext();
            }
            if (!activityWindows.contains(root) && (owner == top || !(owner instanceof Activity))
                    && root.isAttachedToWindow() && root.getVisibility() == View.VISIBLE) {
                windows.add(root);
            }
        }
        return windows;
    }

    private List<View> rootViews() {
        return new ArrayList<>(ReflectionHelpers.<List<View>>getField(WindowManagerGlobal.getInstance(), "mViews"));
    }

    private String describe(View view) {
        StringBuilder text = new StringBuilder(view.getClass().getSimpleName());
        String id = idName(view);
        if (id != null) {
            text.append(" #").append(id);
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            text.append(" \"").append(textView.getText()).append('"');
            if (textView.getText().length() == 0 && textView.getHint() != null) {
                text.append(" hint=\"").append(textView.getHint()).append('"');
            }
        } else if (view.getContentDescription() != null) {
            text.append(" desc=\"").append(view.getContentDescription()).append('"');
        }
        if (!view.isEnabled()) {
            text.append(" [disabled]");
        }
        if (view instanceof Checkable) {
            text.append(((Checkable) view).isChecked() ? " [checked]" : " [unchecked]");
        }
        if (view.isFocused()) {
            text.append(" [focused]");
        }
        return text.toString();
    }

    private String idName(View view) {
        if (view.getId() == View.NO_ID || view.getId() >>> 24 == 0) { // 0: generated, not a resource
            return null;
        }
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException ex) {
            return null;
        }
    }

    private void dump() {
        for (View window : windows()) {
            System.out.println("  window " + window.getWidth() + "x" + window.getHeight() + " of " + owner(window));
            dump(window, "    ");
        }
    }

    private String owner(View window) {
        Activity top = top();
        return top != null && window == top.getWindow().getDecorView() ? top.getClass().getSimpleName()
                : "a dialog or popup";
    }

    private void dump(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        System.out.println(indent + describe(view));
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                dump(group.getChildAt(i), indent + "  ");
            }
        }
    }

    /** Finds a shown view by "#id" or by its text (else its content description), topmost window first. */
    private View find(String target) {
        List<View> windows = windows();
        for (int pass = 0; pass < 2; pass++) {
            for (int i = windows.size() - 1; i >= 0; i--) {
                View found = find(windows.get(i), target, pass == 1);
                if (found != null) {
                    return found;
                }
            }
        }
        System.out.println("  not found: " + target);
        return null;
    }

    private View find(View view, String target, boolean ignoreCase) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        String text = view instanceof TextView ? ((TextView) view).getText().toString()
                : view.getContentDescription() == null ? null : view.getContentDescription().toString();
        if (target.startsWith("#") ? target.substring(1).equals(idName(view))
                : text != null && (ignoreCase ? text.equalsIgnoreCase(target) : text.equals(target))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), target, ignoreCase);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the view's centre as a finger does: a touch down and up sent to its window. */
    private void tap(String target) {
        View view = findInSight(target);
        if (view == null) {
            return;
        }
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        System.out.println("  tap " + describe(view) + " at (" + (int) x + "," + (int) y + ")");
        View root = view.getRootView();
        long down = SystemClock.uptimeMillis();
        // Both events go straight to the root view's dispatchTouchEvent, not through the window's
        // input pipeline as on a device, so nothing here puts the window into touch mode. The down
        // and the up share one event time.
        touch(root, down, MotionEvent.ACTION_DOWN, x, y);
        touch(root, down, MotionEvent.ACTION_UP, x, y);
    }

    /** The view with that text or id, scrolled into sight first, as a person would. */
    private View findInSight(String target) {
        View view = find(target);
        if (view != null) {
            view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
            idle();
        }
        return view;
    }

    // ---- gestures ----

    private static final int MOVES = 5;

    /** drag TEXT|#id x1 y1 x2 y2: one finger down at (x1,y1) in the view's own coordinates, moved in steps to (x2,y2), then up. */
    private void drag(String arg) {
        float[] n = new float[4];
        View view = gestureTarget(arg, n, "drag TEXT|#id x1 y1 x2 y2");
        if (view == null) {
            return;
        }
        int[] at = new int[2];
        view.getLocationInWindow(at);
        System.out.println("  drag on " + describe(view) + " from (" + (int) n[0] + "," + (int) n[1] + ") to (" + (int) n[2] + ","
                + (int) n[3] + ") in it, at (" + (int) (at[0] + n[0]) + "," + (int) (at[1] + n[1]) + ") in its window");
        View root = view.getRootView();
        long down = SystemClock.uptimeMillis();
        touch(root, down, MotionEvent.ACTION_DOWN, at[0] + n[0], at[1] + n[1]);
        System.out.println("  the touch went to " + describe(touched(root)));
        for (int i = 1; i <= MOVES; i++) {
            touch(root, down, MotionEvent.ACTION_MOVE, at[0] + n[0] + (n[2] - n[0]) * i / MOVES, at[1] + n[1] + (n[3] - n[1]) * i / MOVES);
        }
        touch(root, down, MotionEvent.ACTION_UP, at[0] + n[2], at[1] + n[3]);
    }

    /** pinch TEXT|#id x y factor: two fingers centred on (x,y) in the view, spread (factor > 1) or closed horizontally, then lifted. */
    private void pinch(String arg) {
        float[] n = new float[3];
        View view = gestureTarget(arg, n, "pinch TEXT|#id x y factor");
        if (view == null || n[2] <= 0) {
            return;
        }
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + n[0];
        float y = at[1] + n[1];
        // the fingers' widest spacing: most of the view, and room for a pinch's start (Android's apps want some 100 px)
        float widest = Math.max(view.getWidth() * 0.8f, 110 * Math.max(n[2], 1));
        float from = n[2] >= 1 ? widest / n[2] : widest;
        float to = from * n[2];
        System.out.println("  pinch on " + describe(view) + " at (" + (int) n[0] + "," + (int) n[1] + ") in it: two fingers "
                + (int) from + " px apart, then " + (int) to + " px, then lifted");
        View root = view.getRootView();
        long down = SystemClock.uptimeMillis();
        touch(root, down, MotionEvent.ACTION_DOWN, x - from / 2, y);
        System.out.println("  the touch went to " + describe(touched(root)));
        touch(root, down, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, x - from / 2, y, x + from / 2, y);
        float spacing = from;
        for (int i = 1; i <= MOVES; i++) {
            spacing = from + (to - from) * i / MOVES;
            touch(root, down, MotionEvent.ACTION_MOVE, x - spacing / 2, y, x + spacing / 2, y);
        }
        touch(root, down, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, x - spacing / 2, y, x + spacing / 2, y);
        touch(root, down, MotionEvent.ACTION_UP, x - spacing / 2, y);
    }

    /** Finds the gesture's view (the words before the numbers) and reads its numbers, scrolling the view into sight. */
    private View gestureTarget(String arg, float[] numbers, String usage) {
        String[] words = arg.trim().split("\\s+");
        int first = words.length - numbers.length;
        try {
            for (int i = 0; i < numbers.length; i++) {
                numbers[i] = Float.parseFloat(words[first + i]);
            }
        } catch (RuntimeException ex) {
            first = 0;
        }
        if (first < 1) {
            System.out.println("  usage: " + usage);
            return null;
        }
        return findInSight(String.join(" ", Arrays.copyOf(words, first)));
    }

    /** Sends one touch event with a finger at each (x,y) pair, in window coordinates, to the window; then runs the looper. */
    private void touch(View root, long down, int action, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, count, properties, coords, 0, 0, 1, 1, 0, 0,
                android.view.InputDevice.SOURCE_TOUCHSCREEN, 0);
        root.dispatchTouchEvent(event);
        event.recycle();
        idle();
    }

    /** The view that took the gesture: the end of the chain of touch targets from the window's root. */
    private View touched(View view) {
        while (view instanceof ViewGroup) {
            Object target = ReflectionHelpers.getField(view, "mFirstTouchTarget");
            if (target == null) {
                break;
            }
            view = ReflectionHelpers.getField(target, "child");
        }
        return view;
    }

    private void type(String arg) {
        View field = null;
        String text = arg;
        if (arg.startsWith("#")) {
            String[] parts = arg.split("\\s+", 2);
            field = find(parts[0]);
            text = parts.length > 1 ? parts[1] : "";
            if (field != null) {
                field.requestFocus();
            }
        } else {
            List<View> windows = windows();
            for (int i = windows.size() - 1; i >= 0 && field == null; i--) {
                field = windows.get(i).findFocus();
            }
        }
        if (!(field instanceof TextView) || !((TextView) field).onCheckIsTextEditor()) {
            System.out.println("  no text field " + (field == null ? "focused" : describe(field)));
            return;
        }
        ((TextView) field).setText(text);
        System.out.println("  typed into " + describe(field));
    }

    private void menu(String title) {
        Activity top = top();
        if (top == null) {
            return;
        }
        Menu menu = shadowOf(top).getOptionsMenu();
        if (menu == null) {
            menu = new RoboMenu(top);
            top.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        }
        top.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        MenuItem item = findItem(menu, title);
        if (item == null) {
            List<String> titles = new ArrayList<>();
            for (int i = 0; i < menu.size(); i++) {
                titles.add(String.valueOf(menu.getItem(i).getTitle()));
            }
            System.out.println("  no menu item \"" + title + "\"; the menu has " + titles);
            return;
        }
        System.out.println("  menu item \"" + item.getTitle() + "\"" + (item.isEnabled() ? "" : " [disabled]"));
        if (menu instanceof MenuBuilder) {
            ((MenuBuilder) menu).performItemAction(item, 0);
        } else if (item.isEnabled()) {
            MenuItem.OnMenuItemClickListener listener = ReflectionHelpers.getField(item, "menuItemClickListener");
            if (listener == null || !listener.onMenuItemClick(item)) {
                top.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
            }
        }
    }

    private MenuItem findItem(Menu menu, String title) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.isVisible() && title.equalsIgnoreCase(String.valueOf(item.getTitle()))) {
                return item;
            }
            if (item.hasSubMenu()) {
                MenuItem found = findItem(item.getSubMenu(), title);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Back goes to the topmost window: a dialog if one shows, else the activity. */
    private void back() {
        List<View> windows = windows();
        if (windows.isEmpty()) {
            System.out.println("  no window");
            return;
        }
        View window = windows.get(windows.size() - 1);
        System.out.println("  back to " + owner(window));
        long now = SystemClock.uptimeMillis();
        android.view.KeyEvent down = new android.view.KeyEvent(now, now, android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK, 0);
        window.dispatchKeyEvent(down);
        window.dispatchKeyEvent(android.view.KeyEvent.changeAction(down, android.view.KeyEvent.ACTION_UP));
    }

    /** Draws each window where the window manager puts it, into one PNG of the screen. */
    private void screenshot(String path) throws IOException {
        List<View> windows = windows();
        if (windows.isEmpty()) {
            System.out.println("  no window");
            return;
        }
        View screen = windows.get(0);
        // Only the app's own windows are drawn, on black, into a bitmap the size of the activity's
        // window. A device's screenshot also shows the status and navigation bars, which this one
        // leaves out.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, screen.getWidth()), Math.max(1, screen.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.BLACK);
        for (View window : windows) {
            Rect frame = new Rect(0, 0, window.getWidth(), window.getHeight());
            if (window.getLayoutParams() instanceof WindowManager.LayoutParams && window != screen) {
                WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
                if ((params.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
                    canvas.drawColor(Color.argb((int) (255 * params.dimAmount), 0, 0, 0));
                }
                Gravity.apply(params.gravity == 0 ? Gravity.TOP | Gravity.START : params.gravity, window.getWidth(), window.getHeight(),
                        new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), params.x, params.y, frame);
            }
            canvas.save();
            canvas.translate(frame.left, frame.top);
            window.draw(canvas);
            canvas.restore();
        }
        File file = new File(path.isEmpty() ? "target/screens/screen" + (++shots) + ".png" : path).getAbsoluteFile();
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  screenshot " + bitmap.getWidth() + "x" + bitmap.getHeight() + " written to " + file);
    }
}
