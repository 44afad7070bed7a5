/*
 * Drives one Bluetooth LE link to a card reader: scan filtered by a service UUID, pick the reader
 * with the strongest averaged signal, connect over GATT, enable notifications, then hand control
 * to SessionState objects that run the session. startScan arms a 10 s scan timeout.
 * BleScanCallback collects results at or above connectRssiThreshold and shortens that timeout to
 * 1.5 s after the first one, and stopScan then connects to the closest device or reports none
 * found. Progress and errors are pushed to singleton stores rather than returned, and
 * disconnect/resetEverything return the object to idle so startScan can run again.
 */
package app.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.ParcelUuid;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import app.ble2.ConnectionSettings;
import app.ble2.GattUartUtils;
import app.ble2.HexStringUtils;

import app.session.state.EndConnectionState;
import app.session.state.InitKeyExchangeState;
import app.session.state.KeepAliveState;
import app.session.state.SessionState;
import app.session.state.StartConnectionState;

import channel.DataChannelManager;

import common.ChannelState;
import common.ConnectionState;
import common.LinkState;
import logging.Logger;
import common.RangeState;
import common.ReaderConfig;
import common.SessionStage;

import config.SessionConfig;

import error.ErrorEvent;

import scan.ScanResultEntry;

import protocol.InitHelper;

import store.CardStateStore;
import store.MessageStore;
import store.RangeStatusStore;
import store.ReaderStatusStore;
import store.SessionStore;

public class BleCardConnection {
    private final static String TAG = "BLECardConn";
    /**
     * Static so the static reportError can post without an instance; it stays null until the first
     * constructor run, and until then reportError drops errors.
     */
    private static CardStateStore cardStateStore;
    private SessionStore sessionStore;
    private static BleCardConnection instance;
    private Context context;
    private BluetoothAdapter adapter;
    private BluetoothGatt gatt;
    private BluetoothLeScanner scanner;
    private ScanCallback scanCallback;
    private Handler handler;
    /**
     * The pending scan timeout and the Handler it was posted on; removeCallbacks needs this same
     * pair, and both are set to null when the scan stops or the object is reset.
     */
    private Runnable scanTimeoutTask;
    /**
     * Filled by BleScanCallback with every result at or above connectRssiThreshold; startScan
     * replaces it with a new list on each scan.
     */
    private List<ScanResultEntry> scanResults;
    private boolean scanning;
    /**
     * connected and characteristicReady must both be true for sendMessage to write anything;
     * resetEverything clears both.
     */
    private boolean connected;
    private boolean characteristicReady;
    private Timer connectTimer;
    private TimerTask connectTimeoutTask;
    private RangeStatusStore rangeMonitor;
    private DataChannelManager dataChannelManager;
    private ReaderStatusStore readerStatusStore;
    private MessageStore messageStore;
    private SessionState currentState;
    /**
     * resetSessionState reports this state finished with false and then clears it.
     */
    private SessionState pendingState;
    /**
     * Chooses the first session state once the link is ready: key exchange when true,
     * StartConnectionState when false.
     */
    public static boolean encryptionEnabled = true;
    /**
     * RSSI limits in dBm; startScan overwrites both from ConnectionSettings, so these initial
     * values hold only until the first scan.
     */
    public static int connectRssiThreshold = -46;
    public static int disconnectRssiThreshold = -74;
    /**
     * Subscription for the 200 ms RSSI poll; it is disposed before a new poll starts and by
     * stopReadingRssi.
     */
    private Disposable rssiSubscription;


    /**
     * Keeps the application context, so the long-lived singleton does not hold on to an Activity.
     * It sets the card state to IDLE and runs InitHelper and ConnectionSettings setup once, when
     * the single instance is created.
     */
    private BleCardConnection(Context context, String configName) {
        Logger.debug(TAG, "BLECardConn created");
        this.context = context.getApplicationContext();
        adapter = BluetoothAdapter.getDefaultAdapter();
        cardStateStore = CardStateStore.getInstance();
        dataChannelManager = DataChannelManager.getInstance();
        cardStateStore.setState(ConnectionState.IDLE);
        rangeMonitor = RangeStatusStore.getInstance();
        messageStore = MessageStore.getInstance();
        readerStatusStore = ReaderStatusStore.getInstance();
        sessionStore = SessionStore.getInstance();

        SessionConfig.getInstance().setConfigName(configName);
        logDeviceInfo();
        InitHelper.init();
        ConnectionSettings.configureFromDevice(context);

    }

    /**
     * Only the first call's context is used. configName is applied on every call, so a later call
     * switches the config of the existing instance.
     */
    public static BleCardConnection getInstance(Context context, String configName) {
        if (instance == null) {
            instance = new BleCardConnection(context, configName);
        }
        SessionConfig.getInstance().setConfigName(configName);
        return instance;
    }

    public void startScan() {
        Logger.debug(TAG, "encryption on? : " + encryptionEnabled);
        Logger.debug(TAG, "starscan() executed");

        // fetch the new values from configuration
        BleCardConnection.connectRssiThreshold = -ConnectionSettings.getMinLevel();
        // Both levels are negated. Example: a min level of 46 gives a connect threshold of -46, so
        // BleScanCallback keeps a result at -40 and drops one at -50.
        BleCardConnection.disconnectRssiThreshold = -ConnectionSettings.getMaxLevel();
        Logger.debug(TAG, "RSSI SET LEVELS: connect - " + BleCardConnection.connectRssiThreshold + " - disconnect - " + BleCardConnection.disconnectRssiThreshold);

        // The session state and message counter are reset even when a scan is already running,
        // because this happens before the scanning guard returns.
        resetSessionState();
        SessionConfig.getInstance().setCounter((byte) 0);

        if (scanning) {
            return;
        }

        // Tears down any previous link before scanning. closeGatt throws when no GATT is held,
        // which is logged and ignored so the scan still starts.
        closeConnection(ConnectionState.IDLE);
        try {
            closeGatt();
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
        // resetEverything clears scanning, so it has to run before scanning is set true again.
        resetEverything();
        scanning = true;
        scanResults = new ArrayList();

        scanCallback = new BleScanCallback(scanResults, this);

        scanner = adapter.getBluetoothLeScanner();

        // Only advertisements carrying this service UUID are reported; connectToClosestDevice
        // checks the same UUID again on each result.
        ScanFilter filter = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E"))).build();
        List<ScanFilter> filters = new ArrayList();
        filters.add(filter);

        ScanSettings scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_BALANCED).build();

        // A null scanner ends the attempt: scanning is cleared and an unsupported-Bluetooth error
        // is posted, with no timeout armed.
        if (null == scanner) {
            Logger.error(TAG, "no BLE scanner found");
            scanning = false;
            cardStateStore.postError(new ErrorEvent(ErrorEvent.CommunicationErrorKind.BLUETOOTHUNSUPPORTEDERROR, "Bluetooth is not supported on your device"));
            return;
        }
        // Handler() binds to the calling thread's Looper, so startScan must run on a Looper
        // thread. The timeout later runs stopScan on that thread.
        handler = new Handler();
        scanTimeoutTask = new Runnable() {
            @Override
            public void run() {
                stopScan();
            }
        };

        // This is the overall 10 s limit; BleScanCallback shortens it to 1.5 s once the first
        // strong enough result arrives.
        handler.postDelayed(scanTimeoutTask, 10000L);

        scanner.startScan(filters, scanSettings, scanCallback);
        Logger.debug(TAG, "scan started ");
        cardStateStore.setState(ConnectionState.SCANNING);
    }


    /**
     * autoConnect false asks for a direct connection now. GATT events go to a new
     * GattClientCallback, and the 4.5 s connect timeout starts right after the request.
     */
    private void connectToDevice(BluetoothDevice device) {
        Logger.debug(TAG, "Connecting to " + device.getAddress());
        GattClientCallback gattClientCb = new GattClientCallback(this, cardStateStore);
        gatt = device.connectGatt(this.context, false, gattClientCb);
        cardStateStore.setState(ConnectionState.CONNECTING);
        startConnectTimeout();
    }


    /**
     * Called from stopScan after scanning has ended.
     */
    private void connectToClosestDevice() {
        // Posts the same error as stopScan's empty check, since with no result there is nothing to
        // connect to.
        if (scanResults.isEmpty()) {
            cardStateStore.postError(new ErrorEvent(ErrorEvent.CommunicationErrorKind.NODEVICEFOUNDERROR, "No card reader discovered in range"));
            return;
        }

        // Keyed by device address, so repeated advertisements from one reader collapse to one
        // entry.
        Map<String, ScanResultEntry> devices = new HashMap<String, ScanResultEntry>();

        for (ScanResultEntry sr : scanResults) {
            if (sr.getServiceUuids() != null
                    && sr.getServiceUuids().toString().toUpperCase().contains("6E400001-B5A3-F393-E0A9-E50E24DCCA9E")) {
                devices.put(sr.getDevice().getAddress(), sr);
            }
        }

        // average each device's RSSI readings, dropping the lowest and highest when there are enough
        for (String address : devices.keySet()) {
            ArrayList<Integer> rssiValues = new ArrayList();
            ScanResultEntry connectDevice = null;

            for (ScanResultEntry sr : scanResults) {
                if (sr.getDevice().getAddress().equals(address)) {
                    rssiValues.add(sr.getRssi());
                    connectDevice = sr;
                }
            }
            Collections.sort(rssiValues);

            int sumRssi = 0;
            int devRssi = 0;

            // Trim only when there are 3 or more readings. Example: -60, -50, -45, -40 sorted,
            // drop -60 and -40, then (-50 + -45) / 2 = -47, since integer division truncates
            // toward zero. With two readings, -50 and -40, nothing is dropped and the average is
            // -45.
            if (rssiValues.size() >= 3) {
                rssiValues.remove(0);
                rssiValues.remove(rssiValues.size() - 1);
            }

            for (Integer i : rssiValues) {
                sumRssi += i;
            }

            if (rssiValues.size() > 0) {
                devRssi = sumRssi / rssiValues.size();
            }
            // The last matching entry carries the average. It is the same object held in
            // scanResults, so setRssi changes it there too.
            if (connectDevice != null) {
                connectDevice.setRssi(devRssi);
                devices.put(connectDevice.getDevice().getAddress(), connectDevice);
            }
        }

        // Picks the highest average RSSI, the one closest to zero, so -47 beats -55. Only a
        // strictly stronger entry replaces the current pick, so on a tie the entry met first in
        // HashMap order is kept.
        ScanResultEntry closestDevice = null;
        for (ScanResultEntry sc : devices.values()) {
            if (closestDevice == null) {
                Logger.debug(TAG, "Closest device initialized: " + sc.getDevice().getAddress() + " rssi: " + sc.getRssi());
            } else {
                Logger.debug(TAG, "Potential closest device: " + closestDevice.getDevice().getAddress() + " rssi: " + closestDevice.getRssi());
                if (closestDevice.getRssi() >= sc.getRssi()) {
                    continue;
                }
                Logger.debug(TAG, "New closest device: " + sc.getDevice().getAddress() + " rssi: " + sc.getRssi());
            }
            // replace the result
            closestDevice = sc;
        }

        BluetoothDevice bluetoothDevice = closestDevice.getDevice();


        // A failure to start the connection is reported as UnknownError, and the state moves to
        // DISCONNECTING.
        try {
            connectToDevice(bluetoothDevice);
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
            cardStateStore.postError(new ErrorEvent<ErrorEvent.GeneralErrorKind>(ErrorEvent.GeneralErrorKind.UnknownError, e.getMessage()));
            closeConnection(ConnectionState.DISCONNECTING);
        }
    }

    /**
     * Static entry for code that holds no instance; it does nothing until an instance has set
     * cardStateStore.
     */
    public static void reportError(ErrorEvent errorEvent) {
        if (cardStateStore != null) {
            cardStateStore.postError(errorEvent);
        }
    }

    /**
     * Stops the outgoing state's work before the new one takes over; the new state is stored as
     * given, null included.
     */
    public void setCurrentState(SessionState newState) {
        if (currentState != null) {
            currentState.stopAll();
        }
        currentState = newState;
    }

    public void setConnected(boolean conn) {
        connected = conn;
    }

    public void setCharacteristicReady(boolean rdy) {
        characteristicReady = rdy;
    }

    /**
     * These forwarders push to the store singletons fetched in the constructor; the null checks
     * turn a missing store into a no-op.
     */
    public void setReaderConfig(ReaderConfig readerConfig) {
        if (sessionStore != null) {
            sessionStore.setState(readerConfig);
        }
    }

    public void setRangeState(RangeState rangeState) {
        if (rangeMonitor != null) {
            rangeMonitor.setState(rangeState);
        }
    }

    /**
     * Session errors and stages go to DataChannelManager, separate from the connection state kept
     * in CardStateStore.
     */
    public void reportSessionError(ErrorEvent errorEvent) {
        if (dataChannelManager != null) {
            dataChannelManager.postError(errorEvent);
        }
    }

    public void setSessionStage(SessionStage sessionStage) {
        if (dataChannelManager != null) {
            dataChannelManager.setState(sessionStage);
        }
    }


    /**
     * Any error except transfer-in-progress returns the channel to IDLE before the error is
     * posted. The code is compared with the enum constant's name, so the match is by text.
     */
    public void handleError(ErrorEvent errorEvent) {
        if (!errorEvent.getCode().equals(ErrorEvent.TransferErrorKind.TRANSFERINPROGRESSERROR.name())) {
            setChannelState(ChannelState.IDLE);
        }

        if (readerStatusStore != null) {
            readerStatusStore.postError(errorEvent);
        }
    }

    public void setChannelState(ChannelState channelState) {
        if (readerStatusStore != null) {
            readerStatusStore.setState(channelState);
        }
    }

    /**
     * The Rx characteristic is the one sendMessage writes to, and it gets write-with-response
     * here. The Tx characteristic is the one that notifies. If either is missing, that step is
     * skipped without an error.
     */
    public void setupCharacteristics() {
        BluetoothGattCharacteristic gattCharacteristic = GattUartUtils.getTxCharacteristic(gatt);
        BluetoothGattCharacteristic writeCharacteristic = GattUartUtils.getRxCharacteristic(gatt);
        if (writeCharacteristic != null) {
            // Set the write type to write with response.
            writeCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            Logger.debug(TAG, "set write type for " + writeCharacteristic.getUuid());
        }

        // enable notifications
        if (gattCharacteristic != null) {
            Logger.debug(TAG, "setting notification for " + gattCharacteristic.getUuid());
            enableNotifications(gattCharacteristic);
        }
    }


    /**
     * Cancels any pending timeout first, so only one is armed. After 4.5 s, on the Timer's own
     * thread, it posts a connection error and disconnects, unless stopConnectTimeout runs first.
     */
    public void startConnectTimeout() {
        Logger.debug(TAG, "startConnectTimeout()");
        stopConnectTimeout();
        connectTimer = new Timer();
        connectTimeoutTask = new TimerTask() {
            @Override
            public void run() {
                Logger.debug(TAG, "time is up!");
                cardStateStore.postError(new ErrorEvent<ErrorEvent.CommunicationErrorKind>(ErrorEvent.CommunicationErrorKind.CONNECTIONERROR, "Could not connect to Gaming Machine. Please try again."));
                disconnect();
            }
        };
        connectTimer.schedule(connectTimeoutTask, 4500L);
    }


    /**
     * Marks the reader in range and makes KeepAliveState current. It then requests readRemoteRssi
     * every 200 ms, starting 200 ms from now, with ticks moved to the main thread. The readings
     * arrive through the GATT callback, not here.
     */
    public void startRssiReading() {
        if (rssiSubscription != null) {
            rssiSubscription.dispose();
        }
        setRangeState(RangeState.DEVICEINRANGE);
        setCurrentState(new KeepAliveState(this));
        Logger.debug(TAG, " begun reading RSSI");

        // poll for RSSI
        this.rssiSubscription = Observable.interval(200L, 200L, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long aLong) {
                        gatt.readRemoteRssi();
                    }
                });
    }

    /**
     * Exceptions are ignored, such as the one raised when no timer was ever started and both
     * fields are null, so this can be called at any time.
     */
    public void stopConnectTimeout() {
        Logger.debug(TAG, "stopConnectTimeout()");
        try {
            connectTimeoutTask.cancel();
            connectTimer.cancel();
            connectTimer.purge();
        } catch (Exception e) {
        }
    }

    /**
     * Removing the old callback first keeps a single scan timeout; BleScanCallback calls this with
     * 1500 after its first accepted result.
     */
    public void restartScanTimeout(int timeout) {
        if (handler != null) {
            handler.removeCallbacks(scanTimeoutTask);
        }
        handler = null;
        scanTimeoutTask = null;
        handler = new Handler();
        scanTimeoutTask = new Runnable() {
            @Override
            public void run() {
                stopScan();
            }

        };
        handler.postDelayed(scanTimeoutTask, timeout);
    }


    public boolean hasBleFeature() {
        if (!this.context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            return false;
        }
        return true;
    }


    /**
     * Releases the GATT client and drops the reference. It throws if no GATT is held, which is why
     * startScan wraps it.
     */
    public void closeGatt() {
        Logger.debug(TAG, "GattServer closed");
        gatt.close();
        gatt = null;
    }


    /**
     * When LE is supported this also replaces adapter with the one from BluetoothManager.
     */
    public void logDeviceInfo() {
        String text = "";
        if (hasBleFeature()) {
            BluetoothManager bluetoothManager = (BluetoothManager) this.context.getSystemService(Context.BLUETOOTH_SERVICE);
            adapter = bluetoothManager.getAdapter();
            text = "Device Info\n" +
                    "Name: " + adapter.getName() + "\n" +
                    "Address: " + adapter.getAddress();
        } else {
            text = "No LE Support.";
        }
        Logger.debug(TAG, text);
    }


    /**
     * Full teardown: the stores go to idle and GATT disconnect is requested, then the scan, flags,
     * RSSI poll and session states are reset. The GATT object itself is not closed here.
     */
    public void disconnect() {
        closeConnection(ConnectionState.IDLE);
        resetEverything();
    }

    /**
     * newConnectionState is cast, so it must be a ConnectionState; other enums throw
     * ClassCastException. gatt.disconnect only asks for the link to drop, and the reference is
     * kept so closeGatt can release it later.
     */
    public void closeConnection(Enum newConnectionState) {
        Logger.debug(TAG, "Closing Gatt connection");
        setConnectionState((ConnectionState) newConnectionState);
        setSessionStage(SessionStage.IDLE);
        setRangeState(RangeState.UNKNOWN);
        setChannelState(ChannelState.IDLE);

        if (gatt != null) {
            gatt.disconnect();
            Logger.debug(TAG, "disconnectgattserver() mGatt.disconnect()");
        }
    }

    public void endSession() {
        Logger.debug(TAG, "ending session...");
        // RSSI polling stops first, whichever branch follows.
        stopReadingRssi();
        // A reader that is connected or in range, and not out of range, only has KeepAliveState's
        // restart disabled. The connection is not closed here.
        if (gatt != null && (cardStateStore.getState() == ConnectionState.CONNECTED
                || rangeMonitor.getState() == RangeState.DEVICEINRANGE)
                && rangeMonitor.getState() != RangeState.DEVICEOUTOFRANGE) {
            // currently in session within range
            Logger.info(TAG, "Switching to end session state");
            KeepAliveState.disableRestart();
        } else if (gatt != null && cardStateStore.getState() == ConnectionState.CONNECTED
                && rangeMonitor.getState() == RangeState.DEVICEOUTOFRANGE) {
            // currently in session out of range
            Logger.info(TAG, "Switching to end session state");
            setCurrentState(new EndConnectionState(this));
        } else {
            // The scanner is stopped directly rather than through stopScan, so no connect attempt
            // follows; disconnect then resets everything.
            if (scanning) {
                Logger.info(TAG, "Currently scanning, will stop scan instead of switching to end session state.");
                try {
                    scanner.stopScan(scanCallback);
                    Logger.info(TAG, "stopScan() success");
                } catch (Exception e) {
                    Logger.warn(TAG, "from stopScan()" + e.getMessage());
                }
            } else {
                Logger.info(TAG, "Not currently scanning and not currently in session. Closing connection...");
            }
            disconnect();
        }
    }


    /**
     * Writes ENABLE_NOTIFICATION_VALUE to every descriptor of the characteristic, whatever its
     * UUID.
     */
    public void enableDescriptors(BluetoothGattCharacteristic gattCharacteristic) {
        for (BluetoothGattDescriptor gattDesc : gattCharacteristic.getDescriptors()) {
            Logger.debug(TAG, "setting descriptor? " + gattDesc.getUuid().toString());
            // Each descriptor write is followed by reads of the characteristic and the descriptor.
            // characteristicReady is set, and the session started, only when GattClientCallback
            // hears that the write has completed: the stack takes one operation at a time.
            gattDesc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(gattDesc);

            gatt.readCharacteristic(gattCharacteristic);
            gatt.readDescriptor(gattDesc);
        }
    }

    /**
     * setCharacteristicNotification only changes local delivery. The descriptor writes in
     * enableDescriptors are what turn notifications on at the reader, and they are done only for
     * the Tx characteristic.
     */
    private void enableNotifications(BluetoothGattCharacteristic gattCharacteristic) {
        boolean success = gatt.setCharacteristicNotification(gattCharacteristic, true);

        if (success) {
            Logger.debug(TAG, "Characteristic notification set successfully for " + gattCharacteristic.getUuid().toString());
            if (GattUartUtils.isTxCharacteristic(gattCharacteristic)) {
                // now enable all descriptors for a notifying Tx characteristic
                enableDescriptors(gattCharacteristic);
            }
        } else {
            Logger.error(TAG, "Characteristic notification set failure for " + gattCharacteristic.getUuid().toString());
            cardStateStore.postError(new ErrorEvent<ErrorEvent.CommunicationErrorKind>(ErrorEvent.CommunicationErrorKind.COMMUNICATIONERROR, "Cannot set notification characteristics"));
        }
    }

    public BluetoothAdapter getAdapter() {
        return adapter;
    }

    public SessionState getCurrentState() {
        return currentState;
    }

    public SessionState getPendingState() {
        return pendingState;
    }


    /**
     * The link is ready: CONNECTED is published, then encryptionEnabled picks the first session
     * state.
     */
    public void onConnectedToCharacteristic() {
        Logger.debug(TAG, "onConnectedToCharacteristic()");
        cardStateStore.setState(ConnectionState.CONNECTED);
        if (encryptionEnabled) {
            setCurrentState(new InitKeyExchangeState(this));
        } else {
            setCurrentState(new StartConnectionState(this));
        }
    }

    /**
     * Stops the running state and tells any pending state it finished with false, leaving both
     * fields null.
     */
    private void resetSessionState() {
        if (currentState != null) {
            currentState.stopAll();
            currentState = null;
        }
        if (pendingState != null) {
            Logger.debug(TAG, "Setting conn state as false");
            pendingState.onFinished(false);
            pendingState = null;
        }
    }


    /**
     * Scanner failures are ignored, so the fields below are always cleared. scanner is set to
     * null, so the next startScan fetches a fresh one.
     */
    public void resetEverything() {
        try {
            scanner.stopScan(scanCallback);
            if (handler != null) {
                handler.removeCallbacks(scanTimeoutTask);
            }
            Logger.debug(TAG, "disconnect Gattserver() Stopped scan");
        } catch (Exception e) {
        }
        scanTimeoutTask = null;
        handler = null;
        scanning = false;
        connected = false;
        characteristicReady = false;
        scanner = null;
        stopReadingRssi();
        resetSessionState();
        Logger.debug(TAG, "Reset everything");
    }

    /**
     * Writes nothing unless both connected and characteristicReady are set. An empty UART
     * characteristic list is treated as a broken link and closes the connection, while an empty
     * message is only logged. The write goes to the Rx characteristic from GattUartUtils. sendMode
     * 0 writes with response, and any other value writes without.
     */
    public void sendMessage(byte[] message, int sendMode) {
        if (connected && characteristicReady) {
            List<BluetoothGattCharacteristic> characteristics = GattUartUtils.getUartCharacteristics(gatt);
            if (characteristics.size() == 0) {
                Logger.debug(TAG, "Unable to find echo characteristic.");
                cardStateStore.postError(new ErrorEvent<ErrorEvent.CommunicationErrorKind>(ErrorEvent.CommunicationErrorKind.COMMUNICATIONERROR, "Cannot find characteristics"));
                closeConnection(ConnectionState.IDLE);
            } else {
                Logger.info(TAG, "BLEMESSAGE Sending message: " + HexStringUtils.bytesToHexString(message));

                if (message == null || message.length == 0) {
                    Logger.debug(TAG, "Unable to convert message to bytes");
                } else {
                    // Get the write characteristic from the GATT device.
                    BluetoothGattCharacteristic txCharacteristic = GattUartUtils.getRxCharacteristic(gatt);
                    if (txCharacteristic != null) {
                        // Write the characteristic.
                        txCharacteristic.setValue(message);
                        int writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE;
                        if (sendMode == 0) {
                            writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;
                            Logger.debug(TAG, "writing with response");
                        } else {
                            Logger.debug(TAG, "writing without response");
                        }
                        txCharacteristic.setWriteType(writeType);
                        gatt.writeCharacteristic(txCharacteristic);
                    } else {
                        Logger.error(TAG, "unable to find write characteristic");
                    }
                }
            }
        }
    }

    public void sendError(ErrorEvent errorEvent) {
        if (messageStore != null) {
            messageStore.postError(errorEvent);
        }
    }

    public void setMessageType(LinkState linkState) {
        if (messageStore != null) {
            messageStore.setState(linkState);
        }
    }

    /**
     * Runs from the scan timeout, and handler must still be non-null here. It clears scanning and
     * the callback, then either reports that no device was found and disconnects, or connects to
     * the strongest reader.
     */
    private void stopScan() {
        Logger.debug(TAG, "stopScan() called..");
        scanning = false;
        this.handler.removeCallbacks(scanTimeoutTask);
        this.handler = null;
        try {
            scanner.stopScan(scanCallback);
            Logger.debug(TAG, "stopScan() success");
        } catch (Exception e) {
            Logger.error(TAG, "from stopScan()" + e.getMessage());
        }
        scanCallback = null;
        if (scanResults != null && scanResults.size() == 0) {
            Logger.warn(TAG, "no devices within range found");
            cardStateStore.postError(new ErrorEvent<ErrorEvent.CommunicationErrorKind>(ErrorEvent.CommunicationErrorKind.NODEVICEFOUNDERROR, "No card reader discovered in range"));
            disconnect();
        } else {
            connectToClosestDevice();
        }
    }

    public void setConnectionState(ConnectionState connectionState) {
        cardStateStore.setState(connectionState);
    }

    /**
     * The field is not cleared, but disposing an already disposed subscription again has no
     * effect.
     */
    private void stopReadingRssi() {
        if (rssiSubscription != null) {
            rssiSubscription.dispose();
        }
        Logger.debug(TAG, "stopped reading RSSI");
    }
}
