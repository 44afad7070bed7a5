package frames;

import java.io.ByteArrayInputStream;

import app.dataframe.DataFrame;
import app.dataframe.DataFrameHandler;

/**
 * One message received from the reader: [message type][sequence number, little endian] and, for a
 * P2P message, [command id][data...]. The command id is also the data frame's type byte.
 */
public class IncomingFrame {
    private static final byte P2P_MESSAGE = 0x01;
    private static final byte P2P_ACCEPTED = (byte) 0x81;
    private static final int HEADER_LENGTH = 3;

    private final byte[] message;

    public IncomingFrame(byte[] message) {
        this.message = message;
    }

    public byte getMessageType() {
        return message[0];
    }

    public boolean isP2pAck() {
        return message.length >= HEADER_LENGTH && getMessageType() == P2P_ACCEPTED;
    }

    public boolean isDataFrame() {
        return message.length > HEADER_LENGTH && getMessageType() == P2P_MESSAGE;
    }

    public short getSequenceNum() {
        return (short) ((message[1] & 0xff) | (message[2] & 0xff) << 8);
    }

    public byte getCommandId() {
        return message.length > HEADER_LENGTH ? message[HEADER_LENGTH] : 0;
    }

    public byte getType() {
        return getCommandId();
    }

    public DataFrame getPayload() {
        return DataFrameHandler.parseFrame(new ByteArrayInputStream(message, HEADER_LENGTH, message.length - HEADER_LENGTH));
    }
}
