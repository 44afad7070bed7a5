package common;

/** Whether the connected reader is in range; the last reading's RSSI and device name ride along. */
public enum RangeState {
    UNKNOWN, DEVICEINRANGE, DEVICEOUTOFRANGE;

    public int rssi;
    public String deviceName;
}
