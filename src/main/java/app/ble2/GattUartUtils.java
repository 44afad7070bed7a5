/*
 * Finds a UART-style GATT service among the gatt's discovered services and picks out its RX and TX
 * characteristics by UUID. Every lookup first scans gatt.getServices() for the service UUID, then
 * that service's characteristics, taking the first match; a missing service yields null or an
 * empty list. Comparison is on strings, ignoring case.
 */
package app.ble2;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.ArrayList;
import java.util.List;

public class GattUartUtils {
    /**
     * Compared against UUID.toString(), which prints lowercase hex, hence the case-insensitive
     * match.
     */
    private static final String SERVICE_UART_UUID = "6E400001-B5A3-F393-E0A9-E50E24DCCA9E";
    private static final String CHARACTERISTIC_UART_RX_UUID = "6E400002-B5A3-F393-E0A9-E50E24DCCA9E";
    private static final String CHARACTERISTIC_UART_TX_UUID = "6E400003-B5A3-F393-E0A9-E50E24DCCA9E";

    /**
     * Returns null when either the service or the characteristic is absent, so callers must check
     * before use.
     */
    private static BluetoothGattCharacteristic findCharacteristic(BluetoothGatt gatt, String uuid) {
        BluetoothGattService uartService = findUartService(gatt.getServices());
        if (uartService == null) return null;
        for (BluetoothGattCharacteristic ch : uartService.getCharacteristics()) {
            if (matchesUuid(ch, uuid)) {
                return ch;
            }
        }
        return null;
    }

    private static BluetoothGattService findUartService(List<BluetoothGattService> gattServices) {
        for (BluetoothGattService gattService : gattServices) {
            // Only the first service with the UART UUID is ever searched.
            if (isUartServiceUuid(gattService.getUuid().toString())) {
                return gattService;
            }
        }
        return null;
    }

    public static BluetoothGattCharacteristic getRxCharacteristic(BluetoothGatt gatt) {
        return findCharacteristic(gatt, CHARACTERISTIC_UART_RX_UUID);
    }

    public static BluetoothGattCharacteristic getTxCharacteristic(BluetoothGatt gatt) {
        return findCharacteristic(gatt, CHARACTERISTIC_UART_TX_UUID);
    }

    /**
     * Keeps only RX and TX, in the service's own order; other characteristics are skipped, and an
     * absent service gives an empty list rather than null.
     */
    public static List<BluetoothGattCharacteristic> getUartCharacteristics(BluetoothGatt gatt) {
        List<BluetoothGattCharacteristic> characteristics = new ArrayList<>();
        BluetoothGattService uartService = findUartService(gatt.getServices());
        if (uartService == null) return characteristics;
        for (BluetoothGattCharacteristic characteristic : uartService.getCharacteristics()) {
            if (isUartCharacteristic(characteristic)) {
                characteristics.add(characteristic);
            }
        }
        return characteristics;
    }

    private static boolean isUartCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (characteristic == null) return false;
        return isUartCharacteristicUuid(characteristic.getUuid().toString());
    }

    private static boolean isUartCharacteristicUuid(String uuid) {
        return uuidMatchesAny(uuid, CHARACTERISTIC_UART_TX_UUID, CHARACTERISTIC_UART_RX_UUID);
    }

    /**
     * A null characteristic gives false instead of throwing.
     */
    public static boolean isTxCharacteristic(BluetoothGattCharacteristic characteristic) {
        return matchesUuid(characteristic, CHARACTERISTIC_UART_TX_UUID);
    }

    private static boolean isUartServiceUuid(String uuid) {
        return uuidMatchesAny(uuid, SERVICE_UART_UUID);
    }

    private static boolean matchesUuid(BluetoothGattCharacteristic ch, String uuid) {
        if (ch == null) return false;
        return uuidMatchesAny(ch.getUuid().toString(), uuid);
    }

    /**
     * True on the first case-insensitive equal; an empty vararg list gives false. uuid itself must
     * be non-null or equalsIgnoreCase throws.
     */
    private static boolean uuidMatchesAny(String uuid, String... uuidMatches) {
        for (String uuidMatch : uuidMatches) {
            if (uuid.equalsIgnoreCase(uuidMatch)) return true;
        }
        return false;
    }
}
