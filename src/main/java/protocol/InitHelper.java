package protocol;

import app.command.CommandMessage;
import app.security.KeyUtil;

/** Protocol helpers shared by the command queues. */
public class InitHelper {
    private static final byte P2P_ACCEPTED = (byte) 0x81;

    /** A new connection numbers its messages from the start again. */
    public static void init() {
        KeyUtil.clearKey();
    }

    /** The P2P-accepted reply to the message with this sequence number. */
    public static CommandMessage buildMessage(short sequenceNum) {
        return new CommandMessage(P2P_ACCEPTED, (byte) 0, sequenceNum);
    }

    /** The command a response answers: 0x80 + n answers 0x10 + n (0x81 SESSION START ACK -> 0x11). */
    public static byte toRequestId(byte responseId) {
        return (byte) (responseId - 0x70);
    }
}
