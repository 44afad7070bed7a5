/*
 * Receives Android GATT client callbacks for one BleCardConnection and turns them into calls on
 * that connection, its current and pending session states, and two stores. Setup runs as a chain:
 * a successful connect starts service discovery, onServicesDiscovered checks for UART
 * characteristics and calls setupCharacteristics, and a successful descriptor write marks the
 * characteristic ready. Values from reads and notifications go to both session states through
 * dispatchValue, and write results finish their sessions. Failures post ErrorEvents to
 * CardStateStore. RSSI readings are batched and averaged to switch the connection between
 * KeepAliveState and OutOfRangeState and to publish range changes to RangeStatusStore.
 */
package app.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;

import app.session.state.KeepAliveState;
import app.session.state.OutOfRangeState;

import java.util.Arrays;
import java.util.List;

import store.CardStateStore;
import store.RangeStatusStore;

import app.ble2.GattUartUtils;
import app.ble2.HexStringUtils;

import error.ErrorEvent;

import common.ConnectionState;
import logging.Logger;
import common.RangeState;

public class GattClientCallback extends BluetoothGattCallback {

    private BleCardConnection bleCardConnection;

    private final String TAG = "GattClientCallback";
    /**
     * Number of readings averaged per evaluation; it must stay above 2, since the average divides
     * by RSSI_FILTER_SAMPLE_SIZE - 2 after dropping the lowest and highest reading.
     */
    public final int RSSI_FILTER_SAMPLE_SIZE = 6;

    /**
     * rssi_values holds the current batch and sample_count is the next free slot, from 0 to
     * RSSI_FILTER_SAMPLE_SIZE; rssi_sum briefly holds the sum and then the average. All three are
     * shared across calls to onReadRemoteRssi, and the two counters are reset after each
     * evaluation.
     */
    public int[] rssi_values;
    public int rssi_sum;
    public int sample_count;

    /**
     * Last range status acted on; starting at true means the first averaged batch at or above the
     * threshold switches to KeepAliveState and publishes DEVICEINRANGE, while later batches act
     * only when the status flips.
     */
    private boolean outOfRange;

    /**
     * Connection and communication failures go to errorRepository; RSSI read failures and range
     * changes go to rangeEventRepository.
     */
    private CardStateStore errorRepository;
    private RangeStatusStore rangeEventRepository;

    public GattClientCallback(BleCardConnection bleCardConnection, CardStateStore cardRepository) {
        this.bleCardConnection = bleCardConnection;
        this.rssi_values = new int[RSSI_FILTER_SAMPLE_SIZE];
        this.outOfRange = true;
        this.errorRepository = CardStateStore.getInstance();
        this.rangeEventRepository = RangeStatusStore.getInstance();

        Logger.info(TAG, "GATTCLIENT CALLBACK CREATED");
    }


    /**
     * Forwards a non-empty value to the current state and then the pending state, each only if
     * set, so when both are set both receive the same array; null or zero-length values are only
     * logged.
     */
    private void dispatchValue(final BluetoothGattCharacteristic characteristic) {
        // If received messag contains bytes..
        final byte[] bytes = characteristic.getValue();
        if (bytes != null && bytes.length != 0) {
            // ..print it, and notify the other party so they can choose use it.
            Logger.debug(TAG, "BLEMESSAGE Read: " + HexStringUtils.bytesToHexString(bytes));
            if (bleCardConnection.getCurrentState() != null) { bleCardConnection.getCurrentState().onMessageReceived(bytes); }
            if (bleCardConnection.getPendingState() != null) {
                bleCardConnection.getPendingState().onMessageReceived(bytes);
            }
        } else {
            // No bytes received in message, or some other mistake.
            Logger.error(TAG, "Message empty or null");
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt,
                                        final BluetoothGattCharacteristic characteristic) {
        super.onCharacteristicChanged(gatt, characteristic);
        // Dispatch the characteristic's value.
        dispatchValue(characteristic);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt,
                                     BluetoothGattCharacteristic characteristic,
                                     int status) {
        super.onCharacteristicRead(gatt, characteristic, status);
        // On success, dispatch the characteristic's value.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            dispatchValue(characteristic);
        } else {
            Logger.error(TAG, "Characteristic read unsuccessful, status: " + status);
            // A failed read dispatches nothing, so neither session state sees a value for it.
            errorRepository.postError(new ErrorEvent<>(ErrorEvent.CommunicationErrorKind.CONNECTIONERROR, "Could not read from gaming machine"));
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt,
                                      BluetoothGattCharacteristic characteristic,
                                      int status) {
        super.onCharacteristicWrite(gatt, characteristic, status);
        // Either outcome finishes the session of each state that is set, passing true or false;
        // only the failure path also posts a CONNECTIONERROR.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            // Notify the session states that the message was sent.
            if (bleCardConnection.getCurrentState() != null) {
                bleCardConnection.getCurrentState().finishSession(true);
            }
            if (bleCardConnection.getPendingState() != null) {
                bleCardConnection.getPendingState().finishSession(true);
            }
            Logger.debug(TAG, "BLEMESSAGE sent message: " + HexStringUtils.bytesToHexString(characteristic.getValue()));
        } else {
            Logger.error(TAG, "Characteristic write unsuccessful, status: " + status);
            if (bleCardConnection.getCurrentState() != null) {
                bleCardConnection.getCurrentState().finishSession(false);
            }
            if (bleCardConnection.getPendingState() != null) {
                bleCardConnection.getPendingState().finishSession(false);
            }
            errorRepository.postError(new ErrorEvent<>(ErrorEvent.CommunicationErrorKind.CONNECTIONERROR, "Could not write to gaming machine"));
        }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        super.onDescriptorWrite(gatt, descriptor, status);
        // Notifications on Tx are on once this write has completed: only then is the connection
        // ready and the session started.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            // The ready flag is set before onConnectedToCharacteristic runs, so it is already true
            // during that call.
            bleCardConnection.setCharacteristicReady(true);
            bleCardConnection.onConnectedToCharacteristic();
        } else {
            Logger.error(TAG, "Descriptor write unsuccessful, status: " + status);
            errorRepository.postError(new ErrorEvent<>(ErrorEvent.CommunicationErrorKind.COMMUNICATIONERROR, "Cannot set notification characteristics"));
        }
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, final int status, int newState) {
        super.onConnectionStateChange(gatt, status, newState);
        Logger.info(TAG, "onConnectionStateChange " + "newState: " + newState);

        // Every connection-state callback cancels the connect timeout first, whatever its status
        // or new state.
        this.bleCardConnection.stopConnectTimeout();


        // GATT_FAILURE closes the connection and reports, then returns without touching the session
        // states.
        if (status == BluetoothGatt.GATT_FAILURE) {
            Logger.error(TAG, "Connection Gatt failure status " + status);
            this.bleCardConnection.closeConnection(ConnectionState.DISCONNECTED);
            errorRepository.postError(new ErrorEvent<>(ErrorEvent.CommunicationErrorKind.INVALIDDEVICESTATEERROR, "Connection to Gaming Machine lost"));
            return;
        } else if (status == BluetoothGatt.GATT_SUCCESS) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                Logger.info(TAG, "Connected to device " + gatt.getDevice().getAddress());

                // setConnected runs before discoverServices, whose result arrives later through
                // onServicesDiscovered.
                this.bleCardConnection.setConnected(true);

                Logger.info(TAG, "Attempting service discovery.. ");
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Logger.info(TAG, "Disconnected from device");

                // Teardown order on disconnect: mark the connection closed, close the
                // BluetoothGatt, then resetEverything; an exception from closeGatt posts a
                // lost-connection error but does not stop the reset.
                this.bleCardConnection.closeConnection(ConnectionState.DISCONNECTED);
                try {
                    this.bleCardConnection.closeGatt();
                } catch (Exception e) {
                    e.printStackTrace();
                    errorRepository.postError(new ErrorEvent<>(ErrorEvent.CommunicationErrorKind.INVALIDDEVICESTATEERROR, "Connection to Gaming Machine lost", e));
                }

                Logger.info(TAG, "disconnectgattserver() mGatt.close()");
                this.bleCardConnection.resetEverything();

            }
        } else {
            // Any status other than success or failure finishes a running current session as
            // failed, or closes the connection directly when there is none; a lost-connection
            // error is posted in both cases.
            Logger.error(TAG, "Connection not GATT sucess status " + status);
            if (bleCardConnection.getCurrentState() != null) {
                bleCardConnection.getCurrentState().finishSession(false);
            } else {
                bleCardConnection.closeConnection(ConnectionState.DISCONNECTED);
            }
            errorRepository.postError(new ErrorEvent<>(ErrorEvent.CommunicationErrorKind.INVALIDDEVICESTATEERROR, "Connection to Gaming Machine lost"));

        }
    }

    // Receiving remote RSSI values.
    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {

        // A failed read is reported here, but the rssi value still goes into the batch below.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            rangeEventRepository.postError(new ErrorEvent<>(ErrorEvent.CommunicationErrorKind.INVALIDDEVICESTATEERROR, "Unable to read RSSI value from the gaming machine"));
        }

        // Filter RSSI values before determining range status.
        if(sample_count < RSSI_FILTER_SAMPLE_SIZE) {
            rssi_values[sample_count++] = rssi;
        } else if (sample_count >= RSSI_FILTER_SAMPLE_SIZE) {
            // sort values so that the max and min can be dropped
            Arrays.sort(rssi_values);

            // sum 2nd, 3rd, 4th, 5th max RSSI values between max and min values
            for (int i = 1; i < RSSI_FILTER_SAMPLE_SIZE - 1; i++){
                rssi_sum += rssi_values[i];
            }

            // calculate average RSSI value after dropping max and min RSSI values, then determine range status
            rssi_sum = rssi_sum / (RSSI_FILTER_SAMPLE_SIZE - 2);
            RangeState rangeState;
            // An average below this threshold counts as out of range, and one equal to or above it
            // as in range.
            final int disconnectRssiThreshold = BleCardConnection.disconnectRssiThreshold;

            // Each branch runs only when the status changes, so a steady signal causes no repeated
            // state switches or publications; the published rssi is the raw reading of the
            // triggering call, not the average.
            if(rssi_sum < disconnectRssiThreshold && !outOfRange) {
                Logger.info(TAG, "OUT OF RANGE");
                outOfRange = true;
                // 1. Switch to the other state
                bleCardConnection.setCurrentState(new OutOfRangeState(bleCardConnection));

                // 2. Publish the range change
                rangeState = RangeState.DEVICEOUTOFRANGE;
                // The RangeState object is given the latest raw reading and device name before
                // setState publishes it.
                rangeState.rssi = rssi;
                rangeState.deviceName = gatt.getDevice().getName();
                rangeEventRepository.setState(rangeState);
            } else if (rssi_sum >= disconnectRssiThreshold && outOfRange) {
                Logger.info(TAG, "IN RANGE");
                outOfRange = false;
                // 1. Switch to the other state
                bleCardConnection.setCurrentState(new KeepAliveState(bleCardConnection));

                // 2. Publish the range change
                rangeState = RangeState.DEVICEINRANGE;
                rangeState.rssi = rssi;
                rangeState.deviceName = gatt.getDevice().getName();
                rangeEventRepository.setState(rangeState);
            }

            // Resetting both counters starts a fresh batch; rssi_values is not cleared, but every
            // slot is overwritten before the next sort.
            rssi_sum = 0;
            sample_count = 0;
        }
    }

    // GATT client Callbacks

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        super.onServicesDiscovered(gatt, status);

        if (status != BluetoothGatt.GATT_SUCCESS) {
            Logger.error(TAG, "Device service discovery unsuccessful, status " + status);

            this.bleCardConnection.closeConnection(ConnectionState.DISCONNECTED);

            errorRepository.postError(new ErrorEvent<>(ErrorEvent.CommunicationErrorKind.INVALIDDEVICESTATEERROR, "Connection to Gaming Machine lost"));
            return;
        }

        List<BluetoothGattCharacteristic> uartCharacteristics = GattUartUtils.getUartCharacteristics(gatt);

        // An empty UART result is handled like a failed discovery: the connection is closed and a
        // lost-connection error posted, with no characteristic setup.
        if(uartCharacteristics.isEmpty()) {
            Logger.error(TAG, "Unable to find characteristics.");
            this.bleCardConnection.closeConnection(ConnectionState.DISCONNECTED);
            errorRepository.postError(new ErrorEvent<>(ErrorEvent.CommunicationErrorKind.INVALIDDEVICESTATEERROR, "Connection to Gaming Machine lost"));
            return;
        }

        // Reached only after a successful discovery that found at least one UART characteristic.
        this.bleCardConnection.setupCharacteristics();
    }


}
