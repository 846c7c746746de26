/*
 * Wraps Robolectric's controllers around MainActivity and LocalBeaconService and drives them in
 * 100 ms steps. launch() sets up Bluetooth LE and an accelerometer, creates the service and
 * registers its binder before MainActivity is built, so the activity's bind connects. Each run()
 * step forwards newly started service intents to the service, advances the main looper, waits for
 * the service's worker threads and drains the looper again. It then appends new toasts and started
 * activities to seen. open(), shake() and endProcess() model later user and system events.
 */
package com.evrovia.bte;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.SystemClock;
import android.widget.Toast;

import com.evrovia.bteapi.BteBeaconService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays Android's part for the app under Robolectric: launches MainActivity as the home screen or
 * a browser would, creates the LocalBeaconService that it binds and starts, hands the service each
 * started intent, runs the main looper, and collects what a user would see.
 */
public class Host {
    public final Application app = RuntimeEnvironment.getApplication();
    public ActivityController<MainActivity> main;
    public ServiceController<LocalBeaconService> service;
    /** Toasts, opened activities and web pages, in the order they came. */
    public final List<String> seen = new ArrayList<>();
    /** The intents of the activities and web pages opened. */
    public final List<Intent> opened = new ArrayList<>();
    /**
     * Index of the next toast to report; getShownToasts() keeps every toast shown so far, so
     * collect() reports only those past it.
     */
    private int toastsSeen = 0;
    private int startId = 0;
    /**
     * Number of listed start intents already recognized as binds; it catches up with
     * getBoundServiceConnections().size() in each step.
     */
    private int bindsSeen = 0;

    /** Launches MainActivity from the launcher, or with a link as a browser would when given one. */
    public static Host launch(String link) {
        Host host = new Host();
        // A phone with Bluetooth LE switched on.
        shadowOf(host.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter.getDefaultAdapter().enable();
        // The service exists before the activity because its onBind result must be registered
        // below for MainActivity's bindService to connect.
        host.service = Robolectric.buildService(LocalBeaconService.class).create();
        shadowOf(host.sensors()).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(host.app).setComponentNameAndServiceForBindService(
                new ComponentName(host.app, LocalBeaconService.class), host.service.get().onBind(null));
        // setup() runs create, start, postCreate, resume and visible; run(0) then delivers
        // whatever those steps posted or started.
        host.main = Robolectric.buildActivity(MainActivity.class, host.linkIntent(link)).setup();
        host.run(0);
        return host;
    }

    private Intent linkIntent(String link) {
        // No link gives a launcher intent, and a link becomes ACTION_VIEW with that URI; both
        // target MainActivity explicitly.
        Intent intent = link == null
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        return intent.setClass(app, MainActivity.class);
    }

    /** Opens a link in the running app, as a browser brings MainActivity to the front with it. */
    public void open(String link) {
        // The app's task comes to the front.
        ReflectionHelpers.setField(shadowOf(main.get()), "isTaskMovedToBack", false);
        main.pause().newIntent(linkIntent(link)).resume();
        run(0);
    }

    private SensorManager sensors() {
        return (SensorManager) service.get().getSystemService(Context.SENSOR_SERVICE);
    }

    /** Shakes the phone: one strong reading of its accelerometer. */
    public void shake() {
        Sensor accelerometer = sensors().getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors()).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer,
                new float[] {30f, 0f, 0f}).setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
        run(0);
    }

    /** Runs the main looper for the given milliseconds; the service's threads end within each step. */
    public void run(long millis) {
        // Example: run(200) steps at t = 0, 100 and 200, advancing the clock 100, 100 and 0 ms.
        // run(0) makes one step that only drains ready work, and run(250) rounds up to 300 ms.
        long step = 100;
        for (long t = 0; t <= millis; t += step) {
            // Robolectric lists each bindService intent among the started ones: a bind is no start.
            int binds = shadowOf(app).getBoundServiceConnections().size();
            Intent started;
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                // The first intents beyond the known bind count are taken as those binds and
                // skipped; the rest are real starts and reach onStartCommand with flags 0 and a
                // new startId.
                if (bindsSeen < binds) {
                    bindsSeen++;
                } else {
                    service.withIntent(started).startCommand(0, ++startId);
                }
            }
            ShadowLooper.idleMainLooper(t < millis ? step : 0, java.util.concurrent.TimeUnit.MILLISECONDS);
            // Worker threads may post back to the main looper, so it is idled again after they end
            // and before collecting.
            awaitServiceThreads();
            ShadowLooper.idleMainLooper();
            collect();
        }
    }

    /** Lets the service's own threads (its web requests) end within the step, as on a fast phone. */
    private void awaitServiceThreads() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Matches threads by class name as nested or anonymous classes of BteBeaconService;
            // threads of other classes keep running.
            if (thread.getClass().getName().startsWith(BteBeaconService.class.getName() + "$")) {
                try {
                    // Waits up to 10 s per thread; an interrupt stops waiting for all the
                    // remaining threads.
                    thread.join(10000);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    private void collect() {
        List<Toast> toasts = shadowOf(app).getShownToasts();
        for (; toastsSeen < toasts.size(); toastsSeen++) {
            seen.add("toast: " + ReflectionHelpers.getField(Shadow.extract(toasts.get(toastsSeen)), "text"));
        }
        Intent opened;
        while ((opened = shadowOf(app).getNextStartedActivity()) != null) {
            this.opened.add(opened);
            // getNextStartedActivity removes each intent it returns, so every opened activity or
            // page is recorded exactly once.
            seen.add(opened.getData() != null ? "page: " + opened.getData()
                    : "activity: " + opened.getComponent().getShortClassName());
        }
    }

    /**
     * Ends the app's process as Android would: the library singleton, its lock and its options go
     * with it, so the next launch starts afresh from the database.
     */
    public static void endProcess() {
        // The old library instance is dropped without being closed, and a missing class becomes an
        // IllegalStateException.
        try {
            Class<?> library = Class.forName("com.evrovia.bteapi.BteLibrary");
            ReflectionHelpers.setStaticField(library, "instance",
                    ReflectionHelpers.callConstructor(Class.forName("com.evrovia.bteapi.BteInternalLibrary")));
            ReflectionHelpers.setStaticField(library, "semaphore", new java.util.concurrent.Semaphore(1));
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The status-bar notifications now shown, by title, text and listed lines. */
    public List<String> notifications() {
        List<String> shown = new ArrayList<>();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            // A notification without listed lines prints only title and text; otherwise the lines
            // follow in brackets, as Arrays.toString formats them.
            CharSequence[] lines = n.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
            shown.add(n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": "
                    + n.extras.getCharSequence(Notification.EXTRA_TEXT)
                    + (lines == null ? "" : " " + java.util.Arrays.toString(lines)));
        }
        return shown;
    }
}
