package com.evnerel.connect.qr.QRScanner;

import android.content.Context;

import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;

/**
 * Tracker that passes each new barcode that has a value on to the listener.
 */
public class BarcodeResultProcessor extends Tracker<Barcode> {
    /**
     * Receives every new barcode that has a value.
     */
    private BarcodeResultListener listener;

    public interface BarcodeResultListener {
        void onBarcodeDetected(Barcode barcode);
    }

    BarcodeResultProcessor(Context context) {
        // The context must implement BarcodeResultListener, or construction throws
        // ClassCastException.
        listener = (BarcodeResultListener) context;
    }
    @Override
    public void onNewItem(int id, Barcode item) {
        if (item.rawValue != null) {
            listener.onBarcodeDetected(item);
        }
    }
}
