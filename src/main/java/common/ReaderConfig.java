package common;

/** Which player-profile settings the reader has made available. */
public enum ReaderConfig {
    UNAVAILABLE, FUNDTRANSFERSETTINGAVAILABLE, PINSETTINGAVAILABLE, LASTCASHOUTAVAILABLE
}
