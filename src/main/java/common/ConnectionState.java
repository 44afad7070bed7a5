package common;

/** State of the BLE link to the card reader. */
public enum ConnectionState {
    IDLE, SCANNING, CONNECTING, CONNECTED, DISCONNECTING, DISCONNECTED
}
