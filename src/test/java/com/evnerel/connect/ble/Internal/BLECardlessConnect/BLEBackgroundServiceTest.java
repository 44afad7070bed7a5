/*
 * Drives BLEBackgroundService through Robolectric start commands and reads the results back from
 * the shared CardStateStore and DataChannelManager singletons, the Bluetooth shadows and the
 * service shadow. setUp grants the Bluetooth permissions, turns on the default adapter and puts
 * MainActivity at the top of the running task. It also subscribes a listener that copies every
 * published error message into errors. Each test then sends one or more intents, or calls
 * onStartCommand directly. It checks the connection state, the foreground notification, the LE
 * scan callbacks and whether the service stopped itself.
 */
package com.evnerel.connect.ble.Internal.BLECardlessConnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.ralvonex.retail.ballyrewards.MainActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import channel.DataChannelManager;
import common.ConnectionState;
import common.SessionStage;
import error.ErrorEvent;
import listener.StatusListener;
import store.CardStateStore;

@RunWith(RobolectricTestRunner.class)
public class BLEBackgroundServiceTest {
    /**
     * Collects the message of each ErrorEvent that CardStateStore publishes. JUnit builds a new
     * test instance per test, so each test starts with an empty list.
     */
    private final List<String> errors = new ArrayList<>();
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Grants the two Bluetooth runtime permissions and enables the shadow adapter before any
        // start command runs.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The ActivityManager shadow will report a single running task whose top activity is
        // MainActivity.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app, MainActivity.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
        // Registers under the key "test". onStatusChanged ignores states, because the tests read
        // the state straight from the store.
        CardStateStore.getInstance().subscribe(new StatusListener<ConnectionState>() {
            @Override
            public void onStatusChanged(Enum<ConnectionState> status) { }

            @Override
            public void onError(ErrorEvent error) {
                errors.add(error.getErrorMessage());
            }
        }, "test");
    }

    /**
     * Builds an intent with the scan action, a card number and the activity name. It creates the
     * service and delivers it with flags 0 and startId 1.
     */
    private ServiceController<BLEBackgroundService> startScan() {
        Intent intent = new Intent(app, BLEBackgroundService.class)
                .setAction("com.evnerel.cardlessdemo.action.scan")
                .putExtra("CARD_NUMBER", "4000123412341234")
                .putExtra("ACTIVITY_NAME", MainActivity.class.getName());
        return Robolectric.buildService(BLEBackgroundService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void createdSessionPostsTheForegroundNotification() {
        BLEBackgroundService service = startScan().get();
        assertEquals(ConnectionState.SCANNING, CardStateStore.getInstance().getState());

        // Moving DataChannelManager to CREATED is what leads to the foreground notification
        // checked next.
        DataChannelManager.getInstance().setState(SessionStage.CREATED);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertNotNull(notification);
        assertEquals("7020_foreground", notification.getChannelId());
        assertEquals(app.getString(com.ralvonex.retail.ballyrewards.R.string.contentTitleDefault),
                notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(app.getString(com.ralvonex.retail.ballyrewards.R.string.contentTextDefault),
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("End session", notification.actions[0].title.toString());
        assertNotNull(notification.contentIntent);
    }

    @Test
    public void endSessionActionEndsTheSessionAndDisconnectStopsTheService() {
        ServiceController<BLEBackgroundService> controller = startScan();
        // Same service instance, second start command with startId 2.
        controller.withIntent(new Intent("com.evnerel.cardlesssdemo.action.stopforeground")).startCommand(0, 2);
        // Still scanning: ending the session stops the scan and closes the connection.
        assertEquals(ConnectionState.IDLE, CardStateStore.getInstance().getState());
        // An empty callback list in the LE scanner shadow shows the scan was stopped, not just
        // left running.
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());

        CardStateStore.getInstance().setState(ConnectionState.DISCONNECTED);
        // Publishing DISCONNECTED on the store is enough on its own for the service to call
        // stopSelf.
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }

    @Test
    public void nullIntentPublishesItsErrorAndStops() {
        // No intent at build time. onStartCommand then gets null, the value Android passes when it
        // restarts a sticky service.
        BLEBackgroundService service = Robolectric.buildService(BLEBackgroundService.class).create().get();
        service.onStartCommand(null, 0, 1);
        assertEquals(List.of("INTENT NULL SERVICE ABORTED"), errors);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void intentWithoutActionIsIgnoredAndScanWithoutCardNumberStops() {
        // An intent without an action publishes no error and does not stop the service.
        ServiceController<BLEBackgroundService> controller = Robolectric.buildService(BLEBackgroundService.class,
                new Intent(app, BLEBackgroundService.class)).create().startCommand(0, 1);
        assertTrue(errors.isEmpty());
        // The scan action with no extras is rejected. The service stops itself and never sets its
        // private cardlessSession field.
        controller.withIntent(new Intent(app, BLEBackgroundService.class)
                .setAction("com.evnerel.cardlessdemo.action.scan")).startCommand(0, 2);
        assertEquals(List.of("EXTRAS ARE NULL SERVICE ABORTED"), errors);
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        assertNull(ReflectionHelpers.getField(controller.get(), "cardlessSession"));
    }
}
