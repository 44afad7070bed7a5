package scanstate;

/**
 * State of the QR scan: the scanner screen is looking for a barcode, or it has read one.
 */
public enum ScanStatus {
    scanning,
    scanned
}
