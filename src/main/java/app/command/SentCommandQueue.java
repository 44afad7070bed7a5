/*
 * Tracks sent requests until a matching response arrives, pairing them by command id through
 * InitHelper.toRequestId, with a 2500 ms timer started at construction. A second counter,
 * consecutiveRetries, counts timeouts across all commands and is reset by every onMessageAck call.
 * As a result, a silent peer fails the connection after maxRetries ticks even before the head's
 * own retries run out. fail lets a message marked ack-failure-ignorable be dropped while the
 * connection finishes successfully.
 */
package app.command;

import android.util.Log;

import java.util.Iterator;

import app.session.state.ConnectionState;
import frames.IncomingFrame;
import logging.Logger;
import protocol.InitHelper;

public class SentCommandQueue extends CommandQueue
{

    public SentCommandQueue(ConnectionState connectionState)
    {
        super(connectionState);
        consecutiveRetries = 0;
        ignoreNextAdd = false;
        tag = "SentCommandQueue";
        currentTimeout = 2500;
        startTimer();
    }

    public void handleTimeout()
    {
        consecutiveRetries++;
        // For example, three ticks with no message ack raise the count to 1, 2 and 3, and the
        // third tick fails.
        if(consecutiveRetries >= maxRetries)
        {
            consecutiveRetries = 0;
            Logger.error(tag, "Exhausted consecutive retries!");
            fail();
            return;
        }
        if(queue == null)
        {
            // A cleared queue still restarts the timer, so the counter keeps running.
            startTimer();
            return;
        } else
        {
            super.handleTimeout();
            return;
        }
    }

    public void fail()
    {
        CommandMessage commandMessage;
        if(queue != null)
            commandMessage = peek();
        else
            commandMessage = null;
        if(commandMessage != null && commandMessage.isAckFailureIgnorable())
        {
            Log.d(tag, commandMessage.getCommandId() + "  canIgnoreP2PMessageAckFailure  " + commandMessage.isAckFailureIgnorable());
            // Only the head is dropped and the timer restarted, so the rest of the queue stays
            // tracked.
            queue.remove(commandMessage);
            startTimer();
            connection.onFinished(true);
            Log.d(tag, "  finalError  finished true");
        } else
        {
            super.fail();
        }
    }

    public void addCommand(CommandMessage commandMessage)
    {
        // Skips exactly one add; the flag is cleared when used.
        if(ignoreNextAdd)
        {
            Log.d(tag, "Ignored to queue command with ID: " + commandMessage.getCommandId());
            ignoreNextAdd = false;
            return;
        }
        // TRANSFER FUNDS (19) and GET BALANCE (24) are not tracked
        if(queue != null && commandMessage != null && commandMessage.getCommandId() != 19 && commandMessage.getCommandId() != 24)
        {
            Log.d(tag, "Added to queue command with ID: " + commandMessage.getCommandId());
            queue.add(commandMessage);
        }
    }

    public void ignoreNextCommand()
    {
        ignoreNextAdd = true;
    }

    public boolean onMessageAck(IncomingFrame incomingFrame)
    {
        consecutiveRetries = 0;
        Logger.debug(tag, "received message ack");
        if(queue != null && peek() != null)
        {
            if(incomingFrame == null)
            {
                Logger.error(tag, "received null message");
                handleTimeout();
                return false;
            }
            // These are signed bytes: -124, -120 and -125 are 0x84, 0x88 and 0x83, named PLAYER
            // PROFILE, GET BALANCE ACK and FUND TRANSFER STATUS. They are accepted without
            // removing any entry.
            if(incomingFrame.getCommandId() == -124 || incomingFrame.getCommandId() == -120 || incomingFrame.getCommandId() == -125) {
                return true;
            }

            // Finds the first entry whose id equals the response id mapped back to its request id.
            // A null entry or no match counts as a timeout and returns false.
            Iterator<CommandMessage> iterator = queue.iterator();
            do
            {
                CommandMessage commandMessage;
                do
                {
                    if(!iterator.hasNext())
                    {
                        handleTimeout();
                        Logger.warn(tag, "commandID NOT match! :" + incomingFrame.getCommandId());
                        return false;
                    }
                    commandMessage = iterator.next();
                    if(commandMessage == null)
                    {
                        Logger.error(tag, "receive: msg is null");
                        handleTimeout();
                        return false;
                    }
                    Logger.debug(tag, "command request id :" + commandMessage.getCommandId() + "command response id : " + incomingFrame.getCommandId());
                } while(commandMessage.getCommandId() != InitHelper.toRequestId(incomingFrame.getCommandId()));
                Logger.debug(tag, "msg command ID |" + commandMessage.getCommandId());
                // The removal during iteration is followed at once by a return, so the iterator is
                // not used again.
                queue.remove(commandMessage);
                startTimer();
                Logger.debug(tag, "command request and response match! :" + commandMessage.getCommandId());
                return true;
            } while(true);
        } else
        {
            Logger.info(tag, "nothing on queue to dequeue");
            return true;
        }
    }

    private boolean ignoreNextAdd;
    private int consecutiveRetries;
}
