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
 *   scan VALUE           opens the QR scanner screen (camera permission granted) and feeds it a
 *                        barcode with this value, as the camera and the barcode detector would
 * -Dlog=true prints the app's android.util.Log output too.
 */
package launch;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evnerel.connect.qr.QRScanner.BarcodeCaptureActivity;
import com.evnerel.connect.qr.QRScanner.ScanResultHolder;
import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.Barcode;
import com.ralvonex.retail.ballyrewards.MainActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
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
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import reader.CardReaderStandIn;
import reader.MainLoop;
import scan.ScanStatusTracker;

@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    private Application app;
    private CardReaderStandIn reader;
    private Phone phone;

    @Test
    public void run() throws Exception {
        File script = new File(System.getProperty("script", "examples/session.txt"));
        List<String> lines = Files.readAllLines(script.toPath(), StandardCharsets.UTF_8);
        if (Boolean.parseBoolean(System.getProperty("log", "false"))) {
            ShadowLog.stream = System.out;
        }

        app = RuntimeEnvironment.getApplication();
        say("application " + app.getClass().getName());
        phone = new Phone(app, AppLauncher::say);

        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
        say("screen " + activity.get().getClass().getSimpleName() + " shows " + texts(activity.get()));
        phone.setTopActivity(activity.get());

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
                    phone.upkeep();
                    return false;
                }, (long) (seconds * 1000));
            } else if (words[0].equals("reader")) {
                readerCommand(words);
            } else if (words[0].equals("scan")) {
                scan(words[1]);
            } else {
                int space = line.indexOf(' ');
                call(module, space < 0 ? line : line.substring(0, space), space < 0 ? null : line.substring(space + 1).trim());
            }
            phone.upkeep();
        }
        say("end of script");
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

    /** The QR scanner screen; the barcode goes to the detector's processor as detection results. */
    @SuppressWarnings("unchecked")
    private void scan(String value) throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        BarcodeCaptureActivity screen = Robolectric.buildActivity(BarcodeCaptureActivity.class).setup().get();
        say("screen BarcodeCaptureActivity shows " + texts(screen) + ", scan status " + ScanStatusTracker.getInstance().getStatus());
        Detector<Barcode> detector = ReflectionHelpers.getField(ReflectionHelpers.getField(screen, "barcodeScanner"), "detector");
        for (Field field : Detector.class.getDeclaredFields()) {
            if (field.getType() == Detector.Processor.class) {
                field.setAccessible(true);
                Barcode barcode = new Barcode();
                barcode.rawValue = value;
                SparseArray<Barcode> items = new SparseArray<>();
                items.append(value.hashCode(), barcode);
                ((Detector.Processor<Barcode>) field.get(detector)).receiveDetections(new Detector.Detections<>(items, new Frame.Metadata(), true));
            }
        }
        say("= " + ScanResultHolder.getInstance().getResult() + ", scan status " + ScanStatusTracker.getInstance().getStatus()
                + (screen.isFinishing() ? ", screen closed" : ", screen open"));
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
