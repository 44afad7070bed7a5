package app.security;

/**
 * The sequence number that tags every P2P message. getKey() is the number last generated, which
 * KeyMaterial writes into the message it builds.
 */
public class KeyUtil {
    private static short sequenceNum = 0;

    public static synchronized short generateSequenceNum() {
        sequenceNum++;
        return sequenceNum;
    }

    public static synchronized short getKey() {
        return sequenceNum;
    }

    /** Called on each P2P ack: once the numbers have run out, they start again from 1. */
    public static synchronized void refreshKey() {
        if (sequenceNum == Short.MAX_VALUE) {
            sequenceNum = 0;
        }
    }

    public static synchronized void clearKey() {
        sequenceNum = 0;
    }
}
