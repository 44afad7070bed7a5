/*
 * Calls SessionManager the way the JavaScript side does and checks the events it emits on the
 * ReactContext. CardReaderStandIn readers started in setUp, or in a test, play the card reader.
 * events() turns each emitted event into a "name data" string. waitFor polls for one of these
 * strings with MainLoop.waitUntil, calling phone.upkeep on every round. setUp clears the
 * BleCardConnection singleton, sets MainActivity as the phone's top activity, and looks up the
 * registered SessionManager. tearDown stops the reader and disconnects the connection. Tests
 * change the reader's range, RSSI, notification write status or session start result before
 * calling startSession.
 */
package com.ralvonex.retail.ballyrewards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.os.Looper;
import android.util.Base64;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableMap;

import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import app.ble.BleCardConnection;
import common.ChannelState;
import error.ErrorEvent;
import launch.Phone;
import listener.StatusListener;
import reader.CardReaderStandIn;
import reader.MainLoop;
import store.ReaderStatusStore;
import wallet.TransferUpdater;

/** The JavaScript side's calls to SessionManager, run against the card-reader stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SessionManagerTest {
    private ReactContext react;
    private SessionManager sessionManager;
    private Phone phone;
    private CardReaderStandIn reader;

    @Before
    public void setUp() {
        // Clears the static instance BleCardConnection keeps, so no connection left by an earlier
        // test carries over.
        ReflectionHelpers.setStaticField(BleCardConnection.class, "instance", null);
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        // The phone logs through System.out::println.
        phone = new Phone(app, System.out::println);
        phone.setTopActivity(Robolectric.buildActivity(MainActivity.class).setup().get());
        react = app.getReactNativeHost().getReactInstanceManager().getCurrentReactContext();
        sessionManager = (SessionManager) react.getNativeModule("SessionManager");
        reader = new CardReaderStandIn(app);
        // The default reader is started before any test code runs, so every test has one reader
        // available.
        reader.start();
    }

    @After
    public void tearDown() {
        // The reader stops first, then the shared connection is disconnected.
        reader.stop();
        BleCardConnection.getInstance(RuntimeEnvironment.getApplication(), null).disconnect();
    }

    /**
     * Takes alternating keys and values, in insertion order. An odd count throws on the missing
     * value, and a non-String key throws ClassCastException. map("a", 1, "b", 2) gives {a=1, b=2}.
     */
    private static ReadableMap map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return JavaOnlyMap.from(map);
    }

    /**
     * Rebuilds the list from all events emitted so far on each call. An event named "BLEUpdate"
     * with data "BLE update: SCANNING" becomes "BLEUpdate BLE update: SCANNING".
     */
    private List<String> events() {
        List<String> events = new ArrayList<>();
        for (ReactContext.Event event : react.getEmittedEvents()) {
            events.add(event.getName() + " " + event.getData());
        }
        return events;
    }

    private void waitFor(String event) {
        waitFor(event, 1);
    }

    /**
     * Counts matching strings over the whole event history, so times = 2 needs two emissions since
     * setUp, not two new ones. It fails with the events seen after the 15000 limit.
     */
    private void waitFor(String event, int times) {
        assertTrue("no " + event + " in " + events(), MainLoop.waitUntil(() -> {
            phone.upkeep();
            return Collections.frequency(events(), event) >= times;
        }, 15000));
    }

    private void startSession() {
        assertEquals("Initialized", sessionManager.initialize(map("intermediateSecuritySecretKey", "c2VjcmV0", "sessionStartTime", 20)));
        // The RSSI thresholds are passed as the positive numbers 60 and 80.
        sessionManager.createSession(map("accountNumber", "4000123412341234", "connectRSSI", 60, "disconnectRSSI", 80));
    }

    @Test
    public void initializeAnswersInitializedOrTheErrorAndGetPublicKeyGivesTheKey() throws Exception {
        assertEquals("Initialized", sessionManager.initialize(map("intermediateSecuritySecretKey", "k", "sessionStartTime", 20)));
        // A missing key does not throw: initialize returns the error text, which names the
        // NullPointerException.
        String missingKey = sessionManager.initialize(map("sessionStartTime", 20));
        assertTrue(missingKey, missingKey.contains("NullPointerException"));
        // The public key comes as Base64 X.509 SubjectPublicKeyInfo, and it must parse as an EC
        // key.
        byte[] key = Base64.decode(sessionManager.getPublicKey(), Base64.DEFAULT);
        assertEquals("EC", KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(key)).getAlgorithm());
    }

    @Test
    public void sessionIsCreatedAfterTheConnectionAndEnded() {
        startSession();
        waitFor("SessionUpdate Session Update:CREATED");
        List<String> events = events();
        // indexOf finds the first occurrence of each event, so these checks fix the order
        // SCANNING, CONNECTING, CONNECTED, CREATED.
        int created = events.indexOf("SessionUpdate Session Update:CREATED");
        int connected = events.indexOf("BLEUpdate BLE update: CONNECTED");
        assertTrue(events.toString(), events.indexOf("BLEUpdate BLE update: SCANNING") < events.indexOf("BLEUpdate BLE update: CONNECTING"));
        assertTrue(events.toString(), events.indexOf("BLEUpdate BLE update: CONNECTING") < connected && connected < created);
        // The account number given to createSession reaches the reader unchanged.
        assertEquals("4000123412341234", reader.getAccountNumber());
        assertTrue(reader.getReceivedCommands().contains((byte) 0x19));

        sessionManager.endSession();
        waitFor("SessionUpdate Session Update:ENDED");
        assertTrue(reader.getReceivedCommands().contains((byte) 0x12));
    }

    @Test
    public void noReaderInRangeIsReported() {
        // The reader is out of range before the session starts, so nothing can be discovered.
        reader.setInRange(false);
        startSession();
        phone.upkeep();
        // Idles the main looper through 11 seconds of fake clock time, so delayed posts due in
        // that span run without a real wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertTrue(events().toString(), events().contains(
                "BLEError {\"event\":\"BLEError\",\"errorType\":\"NODEVICEFOUNDERROR\",\"errorMessage\":\"No card reader discovered in range\"}"));
    }

    @Test
    public void scanWithBluetoothOffIsReportedAndTheNextScanRuns() {
        BluetoothAdapter adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
        // Bluetooth is off, and scanning while off is not allowed either, so the first scan is
        // refused.
        shadowOf(adapter).setBleScanAlwaysAvailable(false);
        shadowOf(adapter).setEnabled(false);
        startSession();
        waitFor("BLEError {\"event\":\"BLEError\",\"errorType\":\"BLUETOOTHUNSUPPORTEDERROR\",\"errorMessage\":\"Bluetooth is not supported on your device\"}");
        shadowOf(adapter).setEnabled(true);
        // After the adapter is back on, a second createSession must reach SCANNING, which shows
        // the failed scan left nothing blocking.
        startSession();
        waitFor("BLEUpdate BLE update: SCANNING");
    }

    @Test
    public void refusedNotificationsAreReportedAndTheConnectionIsNotReady() {
        // The reader refuses the descriptor write that turns notifications on.
        reader.setNotificationWriteStatus(BluetoothGatt.GATT_WRITE_NOT_PERMITTED);
        startSession();
        waitFor("BLEError {\"event\":\"BLEError\",\"errorType\":\"COMMUNICATIONERROR\",\"errorMessage\":\"Cannot set notification characteristics\"}");
        assertFalse(events().toString(), events().contains("BLEUpdate BLE update: CONNECTED"));
    }

    @Test
    public void theReaderWithTheStrongestAverageSignalIsChosen() {
        // A second reader with its own address and name, starting stronger than the default
        // reader.
        CardReaderStandIn spiking = new CardReaderStandIn(RuntimeEnvironment.getApplication(), "C0:FF:EE:00:00:02", "CardRdr2");
        spiking.setRssi(-30);
        spiking.start();
        startSession();
        phone.upkeep();
        // One strong reading, then a weaker signal than the other reader's -50 for the rest of the scan.
        MainLoop.runFor(150);
        // Changed after the early strong reading, so only an average over the scan picks the
        // default reader.
        spiking.setRssi(-58);
        waitFor("BLEUpdate BLE update: CONNECTED");
        assertTrue(reader.isConnected());
        assertFalse(spiking.isConnected());
        spiking.stop();
    }

    @Test
    public void refusedSessionStartIsReportedAsInvalidCard() {
        // The reader answers the session start with result 2, which the session reports as an
        // invalid card.
        reader.setSessionStartResult(2);
        startSession();
        waitFor("SessionError {\"event\":\"SessionError\",\"errorType\":\"INVALIDCARDERROR\",\"errorMessage\":\"Invalid card.\"}");
        assertTrue(events().toString(), !events().contains("SessionUpdate Session Update:CREATED"));
    }

    @Test
    public void transfersAndRangeChangesDuringTheSession() {
        List<String> transferErrors = new ArrayList<>();
        // Transfer errors go to ReaderStatusStore, not to the ReactContext events, so their types
        // are collected here.
        ReaderStatusStore.getInstance().subscribe(new StatusListener<ChannelState>() {
            @Override
            public void onStatusChanged(Enum<ChannelState> status) { }

            @Override
            public void onError(ErrorEvent error) {
                transferErrors.add(error.getErrorType());
            }
        }, "test");
        startSession();
        waitFor("SessionUpdate Session Update:CREATED");

        // The transfer of 2500 has to reach TransferUpdater before the next one is sent.
        reader.sendFundsTransfer(0, 2500);
        assertTrue(MainLoop.waitUntil(() -> TransferUpdater.getLastTransfer() != null, 5000));
        assertEquals(2500, TransferUpdater.getLastTransfer().amount);
        reader.sendFundsTransfer(4, 100);
        assertTrue(MainLoop.waitUntil(() -> transferErrors.contains("INSUFFICIENTFUNDSERROR"), 5000));
        // The 100 transfer was refused, so the last transfer recorded is still the earlier one.
        assertNotEquals(100, TransferUpdater.getLastTransfer().amount);

        // The filtered RSSI average puts the reader in range first, then a weak signal takes it out.
        waitFor("ProxyUpdate Proxy Update:DEVICEINRANGE", 2);
        // Far weaker than the signal so far, pulling the filtered average below the range limit.
        reader.setRssi(-95);
        waitFor("ProxyUpdate Proxy Update:DEVICEOUTOFRANGE");
        // Out of range, ending the session starts its end at once, not after the range timeout.
        sessionManager.endSession();
        assertTrue(events().toString(), MainLoop.waitUntil(() -> events().contains("SessionUpdate Session Update:ENDING"), 5000));
    }
}
