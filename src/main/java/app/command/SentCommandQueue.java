package app.command;

import android.util.Log;

import java.util.Iterator;

import app.session.state.ConnectionState;
import frames.IncomingFrame;
import logging.Logger;
import protocol.InitHelper;

/**
 * Tracks sent commands until a response arrives whose request id matches.
 */
public class SentCommandQueue extends CommandQueue
{

    public SentCommandQueue(ConnectionState connectionstate)
    {
        super(connectionstate);
        consecutiveRetries = 0;
        ignoreNextAdd = false;
        tag = "SentCommandQueue";
        currentTimeout = 2500;
        startTimer();
    }

    /**
     * consecutiveRetries counts timeouts across all messages, and only onMessageAck resets it.
     * With no ack in between, the third timeout fails here, so super.handleTimeout sees at most
     * two in a row.
     */
    public void handleTimeout()
    {
        consecutiveRetries++;
        if(consecutiveRetries >= 3)
        {
            consecutiveRetries = 0;
            Logger.error(tag, "Exhausted consecutive retries!");
            fail();
            return;
        }
        if(queue == null)
        {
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
        CommandMessage commandmessage;
        if(queue != null)
            commandmessage = peek();
        else
            commandmessage = null;
        // An ignorable head is dropped on its own and the connection finishes successfully. The
        // rest of the queue and the timer stay alive.
        if(commandmessage != null && commandmessage.isAckFailureIgnorable())
        {
            Log.d(tag, (new StringBuilder()).append(commandmessage.getCommandId()).append("  canIgnoreP2PMessageAckFailure  ").append(commandmessage.isAckFailureIgnorable()).toString());
            queue.remove(commandmessage);
            boolean flag = true;
            startTimer();
            connection.onFinished(flag);
            Log.d(tag, (new StringBuilder()).append("  finalError  finished ").append(flag).toString());
        } else
        {
            super.fail();
        }
    }

    /**
     * ignoreNextAdd swallows exactly the next call, whatever command it carries.
     */
    public void addCommand(CommandMessage commandmessage)
    {
        if(ignoreNextAdd)
        {
            Log.d(tag, (new StringBuilder()).append("Ignored to queue command with ID: ").append(commandmessage.getCommandId()).toString());
            ignoreNextAdd = false;
            return;
        }
        // TRANSFER FUNDS (19) and GET BALANCE (24) are not tracked
        if(queue != null && commandmessage != null && commandmessage.getCommandId() != 19 && commandmessage.getCommandId() != 24)
        {
            Log.d(tag, (new StringBuilder()).append("Added to queue command with ID: ").append(commandmessage.getCommandId()).toString());
            queue.add(commandmessage);
        }
    }

    public void ignoreNextCommand()
    {
        ignoreNextAdd = true;
    }

    public boolean onMessageAck(IncomingFrame incomingframe)
    {
        // The counter is reset before any check, so a mismatch below counts only as the first
        // consecutive timeout.
        consecutiveRetries = 0;
        Logger.debug(tag, "received message ack");
        if(queue != null && peek() != null)
        {
            if(incomingframe == null)
            {
                Logger.error(tag, "received null message");
                handleTimeout();
                return false;
            }
            // These are the signed bytes 0x84, 0x88 and 0x83. They are accepted without touching
            // the queue or the timer.
            if(incomingframe.getCommandId() == -124 || incomingframe.getCommandId() == -120 || incomingframe.getCommandId() == -125) {
                return true;
            }

            // The first queued command whose id equals the request id for this response is
            // removed. No match, or a null entry, counts as a timeout.
            Iterator iterator = queue.iterator();
            do
            {
                CommandMessage commandmessage;
                do
                {
                    if(!iterator.hasNext())
                    {
                        handleTimeout();
                        Logger.warn(tag, (new StringBuilder()).append("commandID NOT match! :").append(incomingframe.getCommandId()).toString());
                        return false;
                    }
                    commandmessage = (CommandMessage)iterator.next();
                    if(commandmessage == null)
                    {
                        Logger.error(tag, "receive: msg is null");
                        handleTimeout();
                        return false;
                    }
                    Logger.debug(tag, (new StringBuilder()).append("command request id :").append(commandmessage.getCommandId()).append("command response id : ").append(incomingframe.getCommandId()).toString());
                } while(commandmessage.getCommandId() != InitHelper.toRequestId(incomingframe.getCommandId()));
                Logger.debug(tag, (new StringBuilder()).append("msg command ID |").append(commandmessage.getCommandId()).toString());
                // Returning right after the removal means the iterator is never used on the
                // modified list.
                queue.remove(commandmessage);
                startTimer();
                Logger.debug(tag, (new StringBuilder()).append("command request and response match! :").append(commandmessage.getCommandId()).toString());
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
