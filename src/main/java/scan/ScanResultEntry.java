package scan;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.os.ParcelUuid;

import java.util.List;

/** A scan result with an RSSI that can be replaced by the average over several readings. */
public class ScanResultEntry {
    private final ScanResult scanResult;
    private int rssi;

    public ScanResultEntry(ScanResult scanResult, int rssi) {
        this.scanResult = scanResult;
        this.rssi = rssi;
    }

    public BluetoothDevice getDevice() {
        return scanResult.getDevice();
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    /** The advertised service UUIDs; null without a scan record. */
    public List<ParcelUuid> getServiceUuids() {
        return scanResult.getScanRecord() == null ? null : scanResult.getScanRecord().getServiceUuids();
    }
}
