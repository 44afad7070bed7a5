/*
 * The phone and the system around the app under Robolectric (not app code): Bluetooth LE present
 * and on, the app's permissions granted, the running task the service reads, and the system's
 * side of the app's service (start commands, stop, notifications). Used by the start command and
 * the session tests.
 */
package launch;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.service.notification.StatusBarNotification;

import com.evnerel.connect.ble.Internal.BLECardlessConnect.BLEBackgroundService;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

public class Phone {
    private final Application app;
    private final Consumer<String> say;
    private ServiceController<BLEBackgroundService> service;
    private int startId;
    private final Map<Integer, String> shownNotifications = new HashMap<>();

    /** Bluetooth LE present and on, the app's Bluetooth and notification permissions granted. */
    public Phone(Application app, Consumer<String> say) {
        this.app = app;
        this.say = say;
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.POST_NOTIFICATIONS);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /** What the system reports as the task on top: the app's activity. */
    public void setTopActivity(Activity activity) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(activity, activity.getClass());
        task.baseActivity = task.topActivity;
        ActivityManager manager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(manager).setTasks(Collections.singletonList(task));
    }

    /** The system's side of the app's service: starts it, stops it, shows its notification. */
    public void upkeep() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent() == null
                    || !intent.getComponent().getClassName().equals(BLEBackgroundService.class.getName())) {
                say.accept("service " + intent + " is not the app's; not started");
                continue;
            }
            startId++;
            if (service == null) {
                say.accept("service BLEBackgroundService started: " + intent.getAction());
                service = Robolectric.buildService(BLEBackgroundService.class, intent).create();
                service.startCommand(0, startId);
            } else {
                say.accept("service BLEBackgroundService start command: " + intent.getAction());
                service.withIntent(intent).startCommand(0, startId);
            }
        }
        showNotifications();
        if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
            say.accept("service BLEBackgroundService stopped itself; destroyed");
            service.destroy();
            service = null;
            showNotifications();
        }
    }

    /** The service while it runs, else null. */
    public BLEBackgroundService getService() {
        return service == null ? null : service.get();
    }

    private void showNotifications() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Map<Integer, String> now = new HashMap<>();
        for (StatusBarNotification posted : shadowOf(manager).getActiveNotifications()) {
            Notification n = posted.getNotification();
            now.put(posted.getId(), n.extras.getCharSequence(Notification.EXTRA_TITLE) + " / "
                    + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        for (Map.Entry<Integer, String> e : now.entrySet()) {
            if (!e.getValue().equals(shownNotifications.get(e.getKey()))) {
                say.accept("notification " + e.getKey() + " posted: " + e.getValue());
            }
        }
        for (Integer id : shownNotifications.keySet()) {
            if (!now.containsKey(id)) {
                say.accept("notification " + id + " removed");
            }
        }
        shownNotifications.clear();
        shownNotifications.putAll(now);
    }
}
