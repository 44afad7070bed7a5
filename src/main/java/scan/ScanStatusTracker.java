package scan;

import scanstate.ScanStatus;

/**
 * Holds the current state of the QR scan, set by the scanner screen.
 */
public final class ScanStatusTracker {
    private static final ScanStatusTracker INSTANCE = new ScanStatusTracker();

    private volatile ScanStatus status;

    private ScanStatusTracker() {
    }

    public static ScanStatusTracker getInstance() {
        return INSTANCE;
    }

    public void setStatus(ScanStatus status) {
        this.status = status;
    }

    /**
     * The last status set, or null before any scan.
     */
    public ScanStatus getStatus() {
        return status;
    }
}
