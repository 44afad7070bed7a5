/*
 * Collects scan results for BleCardConnection. Results at or above
 * BleCardConnection.connectRssiThreshold are appended to the list the connection reads when the
 * scan ends. The first accepted result shortens the scan timeout to 1.5 s, once per scan. A scan
 * failure is reported as no device found and resets the connection.
 */
package app.ble;

import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.util.Log;

import java.util.Iterator;
import java.util.List;

import scan.ScanResultEntry;

import store.CardStateStore;

import error.ErrorEvent;

import logging.Logger;

public class BleScanCallback extends ScanCallback {
    private final String tag = "BtleScanCallback";
    /**
     * The same list object the owner holds; the entries appended here are what
     * connectToClosestDevice averages.
     */
    private List<ScanResultEntry> scanResults;
    /**
     * Set on the first accepted result, so restartScanTimeout runs at most once per scan;
     * startScan builds a new callback for every scan.
     */
    private boolean timeoutScheduled;
    private BleCardConnection owner;
    private CardStateStore errorStore;

    BleScanCallback(List<ScanResultEntry> scanResults, BleCardConnection conn) {
        this.scanResults = scanResults;
        this.owner = conn;
        this.timeoutScheduled = false;
        this.errorStore = CardStateStore.getInstance();
        Logger.debug(tag, "BtleScanCallback CREATED");
    }


    /**
     * Batch delivery applies the same threshold to each result. Example: with a threshold of -46,
     * -44 is kept and -52 dropped.
     */
    @Override
    public void onBatchScanResults(List<ScanResult> results) {
        Iterator<ScanResult> iterator = results.iterator();

        while(iterator.hasNext()) {
            ScanResult rs = iterator.next();
            int rssiVal = rs.getRssi();
            if (rssiVal >= BleCardConnection.connectRssiThreshold) {

                scanResults.add(new ScanResultEntry(rs, rssiVal));
                if (scanResults.size() == 1 && !timeoutScheduled) {
                    Logger.debug(tag, "onBatchScanResults() inside change scanner time out block");
                    timeoutScheduled = true;
                    owner.restartScanTimeout(1500);
                }
            }
        }

    }

    @Override
    public void onScanFailed(int code) {
        Logger.error(tag, "BLE Scan Failed with code " + code);
        errorStore.postError(new ErrorEvent<ErrorEvent.CommunicationErrorKind>(ErrorEvent.CommunicationErrorKind.NODEVICEFOUNDERROR, "Failed to scan for gaming machines"));
        owner.disconnect();
    }

    @Override
    public void onScanResult(int callbackType, ScanResult scanResult) {
        // Every result is logged before the threshold check, but only strong enough ones are kept.
        int rssiVal = scanResult.getRssi();

        Log.d(tag, "Found device: " + scanResult.getDevice().getName() + " / RSSI: " + rssiVal);

        if (rssiVal >= BleCardConnection.connectRssiThreshold) {
            Log.d(tag, "Added: " + scanResult.getDevice().getName());
            scanResults.add(new ScanResultEntry(scanResult, rssiVal));
            if (!timeoutScheduled && scanResults.size() == 1) {
                Logger.debug(tag, "addScanResult() inside change scanner time out block");
                timeoutScheduled = true;
                owner.restartScanTimeout(1500);
            }
        }
    }
}
