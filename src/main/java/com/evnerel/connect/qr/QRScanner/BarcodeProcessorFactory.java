package com.evnerel.connect.qr.QRScanner;

import android.content.Context;

import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;

/**
 * Factory used by the multi-processor to create a barcode result tracker for each new barcode.
 */
public class BarcodeProcessorFactory implements MultiProcessor.Factory<Barcode> {
    /**
     * Context handed to each tracker as its listener.
     */
    private Context context;

    public BarcodeProcessorFactory(Context context) {
        this.context = context;
    }
    @Override
    public Tracker<Barcode> create(Barcode barcode) {
        return new BarcodeResultProcessor(context);
    }
}
