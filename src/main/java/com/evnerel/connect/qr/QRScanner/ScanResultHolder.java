package com.evnerel.connect.qr.QRScanner;

import java.io.InputStream;

/**
 * Holds the pending QR scan: the image the scanner screen shows while scanning, and the scan's
 * outcome, either the barcode value read or a cancellation.
 */
public final class ScanResultHolder {
    private static final ScanResultHolder INSTANCE = new ScanResultHolder();

    private InputStream imageStream;
    private String result;
    private boolean cancelled;

    private ScanResultHolder() {
    }

    public static ScanResultHolder getInstance() {
        return INSTANCE;
    }

    /**
     * The image to show on the scanner screen, or null when there is none.
     */
    public synchronized InputStream getImageStream() {
        return imageStream;
    }

    public synchronized void setImageStream(InputStream imageStream) {
        this.imageStream = imageStream;
    }

    /**
     * Ends the pending scan with the value read.
     */
    public synchronized void setResult(String result) {
        this.result = result;
        cancelled = false;
    }

    /**
     * Ends the pending scan without a value.
     */
    public synchronized void cancel() {
        result = null;
        cancelled = true;
    }

    public synchronized String getResult() {
        return result;
    }

    public synchronized boolean isCancelled() {
        return cancelled;
    }
}
