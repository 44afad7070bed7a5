/*
 * Start command of the app (not a test): runs it under Robolectric with the React Native and
 * card-reader stand-ins, and plays the JavaScript side from a call script.
 *
 *   mvn test -Dtest=AppLauncher -Dscript=examples/session.txt [-Dlog=true]
 *
 * Script: one line each, '#' starts a comment line.
 *   METHOD [JSON]        calls the SessionManager @ReactMethod METHOD (JSON: its ReadableMap)
 *   wait SECONDS         lets the app run (events print as they are emitted)
 *   reader rssi DBM      the reader's signal strength as the phone sees it (default -50)
 *   reader result N      result of the next SESSION START ACK (default 0)
 *   reader absent|present  the reader leaves / comes back into radio range
 *   reader transfer STATUS AMOUNT   the reader sends a funds transfer frame (0x83)
 *   reader balance [TAG AMOUNT]...  the reader sends a balance frame (0x88)
 *   reader profile ECASH PIN TAG1 TAG2 AMOUNT   player profile sent after a session start
 *   reader trace on|off  print the reader's traffic
 * -Dlog=true prints the app's android.util.Log output too.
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evnerel.connect.ble.Internal.BLECardlessConnect.BLEBackgroundService;
import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.ralvonex.retail.ballyrewards.MainActivity;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import reader.CardReaderStandIn;
import reader.MainLoop;

@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    private Application app;
    private CardReaderStandIn reader;
    private ServiceController<BLEBackgroundService> service;
    private int startId;
    private final Map<Integer, String> shownNotifications = new HashMap<>();

    @Test
    public void run() throws Exception {
        File script = new File(System.getProperty("script", "examples/session.txt"));
        List<String> lines = Files.readAllLines(script.toPath(), StandardCharsets.UTF_8);
        if (Boolean.parseBoolean(System.getProperty("log", "false"))) {
            ShadowLog.stream = System.out;
        }

        app = RuntimeEnvironment.getApplication();
        say("application " + app.getClass().getName());
        preparePhone();

        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
        say("screen " + activity.get().getClass().getSimpleName() + " shows " + texts(activity.get()));
        setTopActivity(activity.get());

        reader = new CardReaderStandIn(app);
        reader.start();
        say("reader " + reader.getAddress() + " advertising the UART service");

        NativeModule module = ((ReactApplication) app).getReactNativeHost().getReactInstanceManager()
                .getCurrentReactContext().getNativeModule("SessionManager");
        if (module == null) {
            throw new IllegalStateException("no native module SessionManager");
        }
        say("script " + script);

        for (String raw : lines) {
            String line = raw.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            say("> " + line);
            String[] words = line.split("\\s+");
            if (words[0].equals("wait")) {
                double seconds = Double.parseDouble(words[1]);
                MainLoop.waitUntil(() -> {
                    upkeep();
                    return false;
                }, (long) (seconds * 1000));
            } else if (words[0].equals("reader")) {
                readerCommand(words);
            } else {
                int space = line.indexOf(' ');
                call(module, space < 0 ? line : line.substring(0, space), space < 0 ? null : line.substring(space + 1).trim());
            }
            upkeep();
        }
        say("end of script");
    }

    /** The phone: Bluetooth LE present and on, the app's Bluetooth permissions granted. */
    private void preparePhone() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.POST_NOTIFICATIONS);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /** What the system reports as the task on top: the app's activity. */
    private void setTopActivity(Activity activity) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(activity, activity.getClass());
        task.baseActivity = task.topActivity;
        ActivityManager manager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(manager).setTasks(Collections.singletonList(task));
    }

    private void readerCommand(String[] w) {
        switch (w[1]) {
            case "rssi":
                reader.setRssi(Integer.parseInt(w[2]));
                break;
            case "result":
                reader.setSessionStartResult(Integer.parseInt(w[2]));
                break;
            case "absent":
                reader.setInRange(false);
                break;
            case "present":
                reader.setInRange(true);
                break;
            case "transfer":
                reader.sendFundsTransfer(Integer.parseInt(w[2]), Integer.parseInt(w[3]));
                break;
            case "balance": {
                int[] pairs = new int[w.length - 2];
                for (int i = 0; i < pairs.length; i++) {
                    pairs[i] = Integer.parseInt(w[i + 2]);
                }
                reader.sendBalance(pairs);
                break;
            }
            case "profile":
                reader.setPlayerProfile(Integer.parseInt(w[2]), Integer.parseInt(w[3]), Integer.parseInt(w[4]),
                        Integer.parseInt(w[5]), Integer.parseInt(w[6]));
                break;
            case "trace":
                reader.setTrace(w.length < 3 || w[2].equals("on"));
                break;
            default:
                throw new IllegalArgumentException("unknown reader command: " + String.join(" ", w));
        }
    }

    /** Calls a @ReactMethod as the JavaScript side would, and prints what it returns. */
    private void call(NativeModule module, String name, String json) throws Exception {
        Method method = null;
        for (Method m : module.getClass().getMethods()) {
            if (m.getName().equals(name) && m.isAnnotationPresent(ReactMethod.class)) {
                method = m;
            }
        }
        if (method == null) {
            throw new IllegalArgumentException("SessionManager has no @ReactMethod " + name);
        }
        Object[] args = new Object[method.getParameterCount()];
        if (args.length == 1 && method.getParameterTypes()[0] == ReadableMap.class) {
            args[0] = JavaOnlyMap.from(json == null ? new LinkedHashMap<>() : toMap(new JSONObject(json)));
        } else if (args.length > 0) {
            throw new IllegalArgumentException(name + " takes " + args.length + " arguments the launcher cannot give");
        }
        try {
            Object result = method.invoke(module, args);
            say("= " + (method.getReturnType() == void.class ? "(void)" : String.valueOf(result)));
        } catch (InvocationTargetException e) {
            say("= threw " + e.getCause());
        }
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** The system's side of the app's service: starts it, stops it, shows its notification. */
    private void upkeep() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent() == null
                    || !intent.getComponent().getClassName().equals(BLEBackgroundService.class.getName())) {
                say("service " + intent + " is not the app's; not started");
                continue;
            }
            startId++;
            if (service == null) {
                say("service BLEBackgroundService started: " + intent.getAction());
                service = Robolectric.buildService(BLEBackgroundService.class, intent).create();
                service.startCommand(0, startId);
            } else {
                say("service BLEBackgroundService start command: " + intent.getAction());
                service.withIntent(intent).startCommand(0, startId);
            }
        }
        showNotifications();
        if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
            say("service BLEBackgroundService stopped itself; destroyed");
            service.destroy();
            service = null;
            showNotifications();
        }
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
                say("notification " + e.getKey() + " posted: " + e.getValue());
            }
        }
        for (Integer id : shownNotifications.keySet()) {
            if (!now.containsKey(id)) {
                say("notification " + id + " removed");
            }
        }
        shownNotifications.clear();
        shownNotifications.putAll(now);
    }

    private static String texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collectTexts(activity.findViewById(android.R.id.content), texts);
        return texts.isEmpty() ? "nothing" : String.join(" | ", texts);
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            texts.add("\"" + ((TextView) view).getText() + "\"");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }

    private static Map<String, Object> toMap(JSONObject json) throws Exception {
        Map<String, Object> map = new LinkedHashMap<>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, toValue(json.get(key)));
        }
        return map;
    }

    private static Object toValue(Object value) throws Exception {
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(toValue(array.get(i)));
            }
            return list;
        }
        return value == JSONObject.NULL ? null : value;
    }

    private static void say(String line) {
        System.out.println(line);
    }
}
