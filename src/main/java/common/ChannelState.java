package common;

/** State of the funds-transfer channel. */
public enum ChannelState {
    IDLE, TRANSFERRED
}
