package common;

/** State of a balance request. */
public enum LinkState {
    IDLE, RECEIVED
}
