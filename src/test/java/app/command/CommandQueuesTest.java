/*
 * Drives the three command queues against a RecordingState that captures each sent byte array and
 * each onFinished result in place of a link. OutCommandQueue is checked for sending its head once
 * per acknowledgement, resending the same bytes after timeouts and failing on the fourth.
 * SentCommandQueue is checked for which commands it keeps and which responses clear them.
 * InCommandQueue is checked for acknowledging incoming frames in order and finishing when a
 * frame's type equals the state code. awaitingAck and awaitingReply are static, so every queue
 * object of that class shares their value.
 */
package app.command;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.disposables.Disposable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.session.state.ConnectionState;
import frames.IncomingFrame;

@RunWith(RobolectricTestRunner.class)
public class CommandQueuesTest {

    /** A state that records what its queues send and how it finishes (the main looper stays paused, so no timer ticks). */
    static class RecordingState extends ConnectionState {
        final List<byte[]> sent = new ArrayList<>();
        final List<Boolean> finished = new ArrayList<>();

        /**
         * The last test finishes only on the frame whose type, 0x87, equals this code.
         */
        RecordingState(byte stateCode) {
            super(null);
            this.stateCode = stateCode;
        }

        @Override
        public void sendMessage(byte[] message) {
            sent.add(message);
        }

        @Override
        public void sendMessageNoReply(byte[] message) {
            sent.add(message);
        }

        @Override
        public void onFinished(boolean success) {
            finished.add(success);
        }
    }

    /**
     * A P2P ack: 0x81, then the sequence number low byte first, so 700 (0x02BC) becomes 0x81 0xBC
     * 0x02.
     */
    private static IncomingFrame ack(int seq) {
        return new IncomingFrame(new byte[] {(byte) 0x81, (byte) seq, (byte) (seq >> 8)});
    }

    /**
     * A data frame: type 0x01, the sequence number low byte first, the command id, then one
     * payload byte.
     */
    private static IncomingFrame response(int commandId, int seq) {
        return new IncomingFrame(new byte[] {0x01, (byte) seq, (byte) (seq >> 8), (byte) commandId, 1});
    }

    @Test
    public void outQueueSendsTheHeadOnceUntilItsAckArrives() {
        RecordingState state = new RecordingState((byte) 0x87);
        OutCommandQueue out = new OutCommandQueue(state);
        CommandMessage keepAlive = new CommandMessage((byte) 0x17);
        out.enqueue(keepAlive);
        out.sendNext();
        // This second call sends nothing because the head is still waiting for its
        // acknowledgement.
        out.sendNext();
        assertEquals(1, state.sent.size());
        // Byte 3 of the sent message holds the command id.
        assertEquals(0x17, state.sent.get(0)[3]);
        short seq = keepAlive.getSequenceNum();
        // An ack carrying another sequence number is ignored and returns null.
        assertNull(out.onP2pAck(ack(seq + 1)));
        assertSame(keepAlive, out.onP2pAck(ack(seq)));
        assertNull(out.peek());
        assertFalse(OutCommandQueue.awaitingAck);
    }

    @Test
    public void outQueueResendsWithTheSameNumberThreeTimesThenFails() {
        RecordingState state = new RecordingState((byte) 0x87);
        OutCommandQueue out = new OutCommandQueue(state);
        out.enqueue(new CommandMessage((byte) 0x11));
        out.sendNext();
        // Each timeout followed by sendNext repeats the exact bytes of the first send, sequence
        // number included.
        for (int retry = 1; retry <= 3; retry++) {
            out.handleTimeout();
            out.sendNext();
            assertArrayEquals(state.sent.get(0), state.sent.get(retry));
        }
        assertTrue(state.finished.isEmpty());
        // A fourth timeout reports failure once and drops the command.
        out.handleTimeout();
        assertEquals(List.of(false), state.finished);
        assertNull(out.peek());
    }

    @Test
    public void outQueueHandsANonResendableCommandOnAsPending() {
        RecordingState state = new RecordingState((byte) 0x85);
        OutCommandQueue out = new OutCommandQueue(state);
        // With the false flag the command leaves the queue on its one send, and awaitingAck stays
        // false.
        out.enqueue(new CommandMessage((byte) 0x10, false));
        out.sendNext();
        assertEquals(1, state.sent.size());
        assertNull(out.peek());
        assertFalse(OutCommandQueue.awaitingAck);
    }

    @Test
    public void sentQueueTracksCommandsUntilTheirResponse() {
        RecordingState state = new RecordingState((byte) 0x81);
        SentCommandQueue sent = new SentCommandQueue(state);
        sent.addCommand(new CommandMessage((byte) 0x13));
        sent.addCommand(new CommandMessage((byte) 0x18));
        // Neither 0x13 nor 0x18 is kept for a response, so the head is empty.
        assertNull(sent.peek());
        // After ignoreNextCommand, the 0x19 added next is not at the head either.
        sent.ignoreNextCommand();
        sent.addCommand(new CommandMessage((byte) 0x19));
        assertNull(sent.peek());
        CommandMessage start = new CommandMessage((byte) 0x11);
        sent.addCommand(start);
        // Response 0x84 is accepted yet leaves 0x11 at the head; 0x82 is refused; 0x81, which
        // InitHelper.toRequestId maps to 0x11 (0x81 - 0x70), is accepted and clears it.
        assertTrue(sent.onMessageAck(response(0x84, 7)));
        assertSame(start, sent.peek());
        assertFalse(sent.onMessageAck(response(0x82, 8)));
        assertTrue(sent.onMessageAck(response(0x81, 9)));
        assertNull(sent.peek());
    }

    @Test
    public void sentQueueFailsOnTheThirdTimeoutInARow() {
        RecordingState state = new RecordingState((byte) 0x81);
        SentCommandQueue sent = new SentCommandQueue(state);
        sent.addCommand(new CommandMessage((byte) 0x11));
        // Two timeouts in a row are tolerated; the third ends the state with failure.
        sent.handleTimeout();
        sent.handleTimeout();
        assertTrue(state.finished.isEmpty());
        sent.handleTimeout();
        assertEquals(List.of(false), state.finished);

        RecordingState keepAliveState = new RecordingState((byte) 0x87);
        SentCommandQueue ignorable = new SentCommandQueue(keepAliveState);
        // In the keep-alive state 0x87, this 0x17 command ends the state with success after three
        // timeouts and leaves the queue.
        ignorable.addCommand(new CommandMessage((byte) 0x01, (byte) 0x17, (short) 1, true));
        ignorable.handleTimeout();
        ignorable.handleTimeout();
        ignorable.handleTimeout();
        assertEquals(List.of(true), keepAliveState.finished);
        assertNull(ignorable.peek());
    }

    @Test
    public void inQueueAcksEachFrameAndFinishesOnTheStateCode() {
        RecordingState state = new RecordingState((byte) 0x87);
        InCommandQueue in = new InCommandQueue(state);
        // Sequence 0x0102 is acknowledged as 0x81 0x02 0x01, low byte first.
        in.queueReply(response(0x84, 0x0102));
        in.queueReply(response(0x87, 0x0103));
        assertTrue(InCommandQueue.awaitingReply);
        in.sendNextReply();
        assertArrayEquals(new byte[] {(byte) 0x81, 0x02, 0x01}, state.sent.get(0));
        in.onReplySuccess();
        assertTrue(state.finished.isEmpty());
        assertTrue(InCommandQueue.awaitingReply);
        in.sendNextReply();
        assertArrayEquals(new byte[] {(byte) 0x81, 0x03, 0x01}, state.sent.get(1));
        in.onReplySuccess();
        // Only the second frame, whose type 0x87 equals the state code, ends the state, with
        // success.
        assertEquals(List.of(true), state.finished);
        assertFalse(InCommandQueue.awaitingReply);

        // changeTimerTimeout disposes the running timer, so the captured old one reports disposed.
        Disposable timer = in.timer;
        in.changeTimerTimeout(500);
        assertTrue(timer.isDisposed());
    }
}
