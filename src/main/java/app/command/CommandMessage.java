/*
 * Holds one outgoing protocol message: its message type, command id and sequence number, plus the
 * payload bytes built from them. Every constructor ends in the four-argument one, which fills the
 * payload through initMessageBytes. updateSequenceNum refills the payload while the message has
 * not yet been retried. The command queues read and change the retry counter and read the
 * resendable flag as they drive timeouts and resends.
 */
package app.command;

import android.util.Log;

import java.util.Arrays;

import keys.KeyGenerator;
import keys.KeyMaterial;
import app.security.KeyUtil;
import logging.Logger;

public class CommandMessage {

    /**
     * Set only for P2P messages whose key material carries a data frame; otherwise it stays null.
     */
    private byte[] dataFrame;
    private byte[] messageBytes = null;
    private int retries = 0;
    private boolean resendable = true;
    private byte messageType;
    private byte commandId;
    private boolean ackFailureIgnorable;
    private short sequenceNum;

    // Message type 1 is a P2P message
    public CommandMessage(byte commandId) {
        this((byte) 1, commandId);
    }

    public CommandMessage(byte messageType, byte commandId) {
        this(messageType, commandId, KeyUtil.generateSequenceNum());
    }

    public CommandMessage(byte messageType, byte commandId, short sequenceNum) {
        this(messageType, commandId, sequenceNum, false);
    }

    public CommandMessage(byte messageType, byte commandId, short sequenceNum, boolean ackFailureIgnorable) {
        this.messageType = messageType;
        this.commandId = commandId;
        this.sequenceNum = sequenceNum;
        this.ackFailureIgnorable = ackFailureIgnorable;
        initMessageBytes();
    }

    /**
     * Builds a type 1 message with a generated sequence number. Resendable is not part of the
     * payload, so setting it after chaining is enough.
     */
    public CommandMessage(byte commandId, boolean resendable) {
        this((byte) 1, commandId);
        this.resendable = resendable;
    }

    /**
     * For type 0x81 the payload is generated from the sequence number, so it must be rebuilt
     * whenever that number changes. For type 0x01 the payload and data frame come from the
     * command's key material. Any exception leaves the payload null, which hasNoMessageBytes
     * reports and the sending queue treats as nothing to send. A null key material or a null data
     * frame keeps the earlier values.
     */
    private void initMessageBytes() {
        switch (messageType) {
            // P2P accepted
            case (byte) 0x81:
                KeyGenerator keyGenerator = new KeyGenerator();
                messageBytes = keyGenerator.generate(sequenceNum);
                break;
            // P2P not accepted: message bytes are left as they are
            case (byte) 0x82:
                break;
            // P2P message
            case 0x01:
                try {
                    KeyMaterial keyMaterial = KeyMaterial.forCommand(commandId);
                    if (keyMaterial != null) {
                        messageBytes = keyMaterial.getPayload();
                        if (keyMaterial.getDataFrame() != null) {
                            dataFrame = keyMaterial.getDataFrame();
                        }
                    }
                } catch (Exception ex) {
                    messageBytes = null;
                    Logger.error("CommandMessage", ex.getMessage());
                    Log.e("CommandMessage", ex.getMessage(), ex);
                }
                break;
            default:
                messageBytes = null;
                break;
        }
    }

    public boolean isAckFailureIgnorable() {
        return ackFailureIgnorable;
    }

    public byte getCommandId() {
        return commandId;
    }

    public byte[] getDataFrame() {
        return dataFrame;
    }

    public byte[] getMessageBytes() {
        return messageBytes;
    }

    /**
     * Returns zero when there is no payload, so callers can test for emptiness without a null
     * check.
     */
    public int getMessageLength() {
        if (messageBytes != null) {
            return messageBytes.length;
        } else {
            return 0;
        }
    }

    public byte getMessageType() {
        return messageType;
    }

    public int getRetries() {
        return retries;
    }

    public short getSequenceNum() {
        return sequenceNum;
    }

    public boolean hasNoMessageBytes() {
        return messageBytes == null;
    }

    public boolean isResendable() {
        return resendable;
    }

    public void resetRetries() {
        this.retries = 0;
    }

    public void incrementRetries() {
        this.retries = retries + 1;
    }

    /**
     * Acts only before the first retry. Once a timeout has counted a retry, the message keeps its
     * number and payload, so every resend reuses the number of the first send and an ack matched
     * by that number still finds it.
     */
    public void updateSequenceNum(short sequenceNum) {
        if (retries == 0) {
            this.sequenceNum = sequenceNum;
            initMessageBytes();
        }
    }

    @Override
    public String toString() {
        return "CommandMessage {" +
                "  messageBytes = " + Arrays.toString(messageBytes) +
                ", messageType = " + messageType +
                ", commandId = " + CommandDefinitions.getCommandName(commandId) +
                ", retries = " + retries +
                ", sequenceNum = " + sequenceNum +
                '}';
    }
}
