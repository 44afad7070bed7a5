/*
 * Sends queued commands one at a time and waits for a P2P acknowledgement matched by sequence
 * number. sendNext sends the head only when neither this queue's ack nor an incoming reply is
 * pending, then raises awaitingAck. onP2pAck removes the acknowledged command, lowers the flag and
 * tells the optional listener. Timer ticks, once started, go to handleTimeout, which clears
 * awaitingAck so that the next sendNext resends the head; after maxRetries it reports a
 * communication error and fails the connection.
 */
package app.command;

import java.util.Arrays;

import app.ble.BleCardConnection;
import app.ble2.HexStringUtils;
import app.session.state.ConnectionState;
import error.ErrorEvent;
import frames.IncomingFrame;
import app.security.KeyUtil;
import logging.Logger;

public class OutCommandQueue extends CommandQueue {

    /**
     * Static and shared across instances; sendNext reads it together with
     * InCommandQueue.awaitingReply.
     */
    public static boolean awaitingAck = false;
    private AckListener ackListener;
    public interface AckListener {
        void onAck(boolean success);
    }

    public OutCommandQueue(ConnectionState connectionState)
    {
        super(connectionState);
        tag = "OutCommandQueue";
        currentTimeout = 1000;
        awaitingAck = false;
    }

    private boolean hasAckListener() {
        return ackListener != null;
    }

    private void notifyAckListener(boolean success) {
        if (ackListener != null) {
            ackListener.onAck(success);
        }
    }

    @Override
    public void clear() {
        super.clear();
        awaitingAck = false;
    }

    @Override
    public void handleTimeout() {
        CommandMessage commandMessagePeek;
        if (queue != null) {
            commandMessagePeek = peek();
        } else {
            commandMessagePeek = null;
        }
        if (commandMessagePeek != null && commandMessagePeek.getRetries() < maxRetries) {
            commandMessagePeek.incrementRetries();
            dequeue();
            push(commandMessagePeek);
            // Lowering the flag is what lets the next sendNext send the head again.
            awaitingAck = false;
        } else if (commandMessagePeek != null && commandMessagePeek.getRetries() >= maxRetries) {
            // The error is reported before fail clears the queue and finishes the connection.
            BleCardConnection.reportError(new ErrorEvent<>(ErrorEvent.CommunicationErrorKind.COMMUNICATIONERROR, "Communication error. No response from Gaming Machine."));
            fail();
        }
    }

    public CommandMessage onP2pAck(IncomingFrame incomingFrame) {
        try {
            if (queue == null || queue.size() == 0) {
                awaitingAck = false;
                notifyAckListener(false);
                return null;
            }

            // Removing an entry inside the loop causes no iterator error only because the method
            // returns right after, before the loop goes on.
            for (CommandMessage commandMessage: queue) {
                if (incomingFrame.getSequenceNum() == commandMessage.getSequenceNum()) {
                    Logger.info(tag, "Received P2PAck for " + CommandDefinitions.getCommandName(commandMessage.getCommandId()) + " with SN: " + commandMessage.getSequenceNum());
                    // Restarting the timer gives the next command a full timeout interval.
                    startTimer();
                    commandMessage = remove(commandMessage);
                    if (commandMessage != null) {
                        commandMessage.resetRetries();
                    }
                    awaitingAck = false;
                    notifyAckListener(true);
                    return commandMessage;
                }
            }
            if (queue.size() == 0) {
                Logger.info(tag, "OutCommandQueue.onReceivedP2pAck cq.size == 0");
                startTimer();
            }
            notifyAckListener(false);
            return null;
        } catch (Exception e) {
            Logger.error(tag, "Error at onReceivedP2pAck()");
            e.printStackTrace();
            return null;
        }
    }

    public void clearAckListener() {
        if (hasAckListener()) {
            ackListener = null;
        }
    }

    public void sendNext() {
        if (queue == null) {
            startTimer();
            return;
        }

        CommandMessage commandMessage = peek();
        // With nothing to send, the timer still restarts from a fresh interval.
        if (commandMessage == null || commandMessage.hasNoMessageBytes() || commandMessage.getMessageLength() == 0) {
            startTimer();
            return;
        }

        if (!awaitingAck && !InCommandQueue.awaitingReply) {
            // Takes effect only before the first retry, so resends keep the original number that
            // onP2pAck matches.
            commandMessage.updateSequenceNum(KeyUtil.generateSequenceNum());
            Logger.info(tag, ".\n===================================================================" +
                    "\n Sending " + CommandDefinitions.getCommandName(commandMessage.getCommandId()) +
                    "\n Command Id as Byte: " + HexStringUtils.byteToHexString(commandMessage.getCommandId()) +
                    "\n SN: " + commandMessage.getSequenceNum() +
                    "\n DataFrame: " + HexStringUtils.bytesToHexString(Arrays.copyOfRange(commandMessage.getDataFrame(),0,commandMessage.getDataFrame().length)) +
                    "\n Full Message: " + HexStringUtils.bytesToHexString(commandMessage.getMessageBytes()) +
                    "\n===================================================================");

            connection.sendMessageNoReply(commandMessage.getMessageBytes());
            awaitingAck = true;
            // A non-resendable command is handed to the connection as pending and leaves the queue
            // at once, so it is never retried and no ack is awaited.
            if (!commandMessage.isResendable()) {
                connection.setPendingCommand(commandMessage);
                dequeue();
                startTimer();
                awaitingAck = false;
            }
        }
    }

    /**
     * Only one listener is kept; a later call replaces it.
     */
    public void setAckListener(AckListener ackListener) {
        this.ackListener = ackListener;
    }
}
