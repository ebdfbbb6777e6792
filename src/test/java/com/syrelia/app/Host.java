package com.syrelia.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.MemoryChunkType;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowStatFs;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import backend.BookServer;

/**
 * The part of Android that Robolectric leaves to its caller: starts the book service replacement and
 * points the app at it, starts the activities and services that the app asks for, finishes them when
 * the app does, and runs the loopers until the app settles.
 */
public class Host {
    public final BookServer server;
    public final Application app = RuntimeEnvironment.getApplication();
    /** Intents of other apps (share, mail, browser): the host only keeps them. */
    public final List<Intent> outside = new ArrayList<>();
    private final LinkedList<ActivityController<? extends Activity>> stack = new LinkedList<>();
    private final java.util.Set<ActivityController<? extends Activity>> shown = new java.util.HashSet<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /** Activities started for a result, with the intent that started them. */
    private final Map<ActivityController<? extends Activity>, Intent> forResult = new HashMap<>();
    private int startId;
    /** Each running service's newest start id: as on Android, stopSelf with an older one does not stop it. */
    private final Map<ServiceController<? extends Service>, Integer> newestStart = new HashMap<>();

    public Host() {
        this(0);
    }

    public Host(int port) {
        try {
            server = BookServer.start(port);
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
        Config.BASE_URL = server.baseUrl();
        // Fresco keeps downloaded bytes in native memory, whose library exists only for Android processors:
        // on the JVM it keeps them in Java buffers
        Fresco.shutDown();
        Fresco.initialize(app, ImagePipelineConfig.newBuilder(app).setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY).build());
        // as on a device, the app's external files (.../Android/data/<package>) lie inside external storage, with room
        java.nio.file.Path storage = app.getExternalFilesDir(null).toPath().getParent().getParent().getParent();
        ShadowEnvironment.setExternalStorageDirectory(storage);
        ShadowStatFs.registerStats(storage.toFile(), 1 << 20, 1 << 19, 1 << 19);
    }

    /** Starts the launcher activity as the home screen does. */
    public Activity launch() {
        return start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, "com.syrelia.app.ui.tablet.LoginActivity"));
    }

    /** Launches the app and logs in through the login screen, as a user would. */
    public Activity login(String email, String password) {
        launch();
        ((android.widget.EditText) view(R.id.username)).setText(email);
        ((android.widget.EditText) view(R.id.password)).setText(password);
        click(R.id.login_loginButton);
        return current();
    }

    public Activity start(Intent intent) {
        app.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        settle();
        return current();
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T current() {
        return stack.isEmpty() ? null : (T) stack.getLast().get();
    }

    /** Runs until nothing happens for a while: no new request at the server, no new intent, an idle main looper. */
    public void settle() {
        long end = System.currentTimeMillis() + 30_000;
        int quiet = 0;
        while (quiet < 30 && System.currentTimeMillis() < end) {
            int requests = server.requestCount();
            boolean busy = step() || workerBusy();
            quiet = busy || requests != server.requestCount() ? 0 : quiet + 1;
        }
    }

    /** Runs until the condition holds; fails after 30 s. */
    public void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            step();
        }
        settle();
    }

    /** Hands the current activity the result of an activity it started for one in another app (e.g. a picker). */
    public void result(Intent request, int resultCode, Intent data) {
        shadowOf((Activity) current()).receiveResult(request, resultCode, data);
        settle();
    }

    /** The user leaves the app for another and comes back to the same screen. */
    public void leaveAndReturn() {
        hide(stack.getLast());
        if (shown.add(stack.getLast())) stack.getLast().restart().resume().windowFocusChanged(true);
        settle();
    }

    /** The system's part of a connectivity change: the network (Wi-Fi) comes up or goes, then CONNECTIVITY_ACTION. */
    public void network(boolean connected) {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(connected
                ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.CONNECTED) : null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        settle();
    }

    /** Fires the (elapsed-time) alarms that are due, as AlarmManager does; a repeating one is set for its next time. */
    public void alarms() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : new ArrayList<>(alarms.getScheduledAlarms())) {
            if (alarm.getTriggerAtMs() <= SystemClock.elapsedRealtime()) alarms.fireAlarm(alarm);
        }
        settle();
    }

    /** Sends a request straight to the server, as another device would; the path is below its base URL. */
    public org.json.JSONObject call(String method, String path, String body) {
        try {
            java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(server.baseUrl() + path).openConnection();
            c.setRequestMethod(method);
            if (body != null) {
                c.setDoOutput(true);
                try (java.io.OutputStream out = c.getOutputStream()) {
                    out.write(body.getBytes(java.nio.charset.StandardCharsets.UTF_8));
                }
            }
            try (java.io.InputStream in = c.getInputStream()) {
                return new org.json.JSONObject(new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8));
            }
        } catch (java.io.IOException | org.json.JSONException e) {
            throw new RuntimeException(e);
        }
    }

    public <V extends View> V view(int id) {
        return current().findViewById(id);
    }

    public void click(int id) {
        view(id).performClick();
        settle();
    }

    /** True while another thread runs the app's or its libraries' code (SyncService's worker, Volley, rx), e.g. a call to the server. */
    private static boolean workerBusy() {
        for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
            if (t.getKey() == Thread.currentThread() || t.getKey().getState() != Thread.State.RUNNABLE) continue;
            for (StackTraceElement frame : t.getValue()) {
                if (frame.getClassName().matches("(com\\.syrelia\\.|com\\.android\\.volley\\.|rx\\.).*")) return true;
            }
        }
        return false;
    }

    private boolean step() {
        ShadowActivity.IntentForResult forResultIntent;
        boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            busy = true;
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> service = services.get(name);
            if (service == null) {
                service = Robolectric.buildService(serviceClass(name), intent).create();
                services.put(name, service);
            }
            service.withIntent(intent).startCommand(0, ++startId);
            newestStart.put(service, startId);
        }
        for (Iterator<ServiceController<? extends Service>> it = services.values().iterator(); it.hasNext(); ) {
            ServiceController<? extends Service> service = it.next();
            ShadowService shadow = shadowOf(service.get());
            if (shadow.isStoppedBySelf() && (shadow.getStopSelfId() == 0 || shadow.getStopSelfId() == newestStart.get(service))) {
                service.destroy();
                it.remove();
                newestStart.remove(service);
            }
        }
        // Robolectric hands the started activities back newest first; they start in the order they were asked for.
        LinkedList<Intent> started = new LinkedList<>();
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) started.addFirst(intent);
        List<Intent> resultWanted = new ArrayList<>();
        while (!stack.isEmpty() && (forResultIntent = shadowOf(stack.getLast().get()).getNextStartedActivityForResult()) != null) {
            resultWanted.add(forResultIntent.intent);
        }
        for (Intent next : started) {
            intent = next;
            busy = true;
            if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(app.getPackageName())) {
                outside.add(intent);
                continue;
            }
            if (!stack.isEmpty()) hide(stack.getLast());
            ActivityController<? extends Activity> activity =
                    Robolectric.buildActivity(activityClass(intent.getComponent().getClassName()), intent).create();
            stack.add(activity);
            if (resultWanted.contains(intent)) forResult.put(activity, intent);
            // an activity that finishes in onCreate is destroyed without being shown
            if (!activity.get().isFinishing()) {
                activity.start().postCreate(null).resume().visible();
                shown.add(activity);
            }
        }
        for (Iterator<ActivityController<? extends Activity>> it = stack.iterator(); it.hasNext(); ) {
            ActivityController<? extends Activity> activity = it.next();
            if (activity.get().isFinishing()) {
                busy = true;
                boolean top = activity == stack.getLast();
                hide(activity);
                activity.destroy();
                it.remove();
                Intent request = forResult.remove(activity);
                if (top && request != null && !stack.isEmpty()) {
                    shadowOf(stack.getLast().get()).receiveResult(request, shadowOf(activity.get()).getResultCode(),
                            shadowOf(activity.get()).getResultIntent());
                }
                // the activity below is shown again and its window has the focus
                if (top && !stack.isEmpty() && shown.add(stack.getLast())) stack.getLast().restart().resume().windowFocusChanged(true);
            }
        }
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        return busy;
    }

    private void hide(ActivityController<? extends Activity> activity) {
        if (shown.remove(activity)) activity.pause().stop();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(String name) {
        try {
            return (Class<? extends Activity>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(String name) {
        try {
            return (Class<? extends Service>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    public void stop() {
        for (ActivityController<? extends Activity> activity : stack) {
            hide(activity);
            activity.destroy();
        }
        for (ServiceController<? extends Service> service : services.values()) service.destroy();
        server.stop();
    }
}
