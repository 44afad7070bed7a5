/*
 * Queues the replies owed to incoming frames and resends the head reply every 250 ms until the
 * connection reports that the send succeeded. queueReply adds an entry and raises the static
 * awaitingReply flag, which OutCommandQueue.sendNext reads to hold back its own commands.
 * onReplySuccess drops the head and lowers the flag once no replies remain. Failed sends count
 * retries through the base handleTimeout, so after three counted retries the next failure ends the
 * connection as unsuccessful.
 */
package app.command;

import java.util.concurrent.TimeUnit;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import app.session.state.ConnectionState;
import frames.IncomingFrame;
import logging.Logger;
import protocol.InitHelper;

public class InCommandQueue extends CommandQueue
{

    public InCommandQueue(ConnectionState connectionState)
    {
        super(connectionState);
        tag = "InCommandQueue";
        currentTimeout = 250;
        awaitingReply = false;
        startTimer();
    }

    @Override
    protected void startTimer()
    {
        // Unlike the base timer, each callback sends the head reply again instead of counting a
        // timeout. Retries here come only from onReplyFailed. A running timer is replaced, as in
        // the base.
        if(timer != null)
            timer.dispose();
        timer = Observable.interval(currentTimeout, currentTimeout, TimeUnit.MILLISECONDS).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Long>() {

            @Override
            public void accept(Long tick)
            {
                sendNextReply();
            }
        });
    }

    public void queueReply(IncomingFrame incomingFrame)
    {
        if(incomingFrame != null && queue != null)
        {
            // The entry copies the frame's type, command id and sequence number. Its own payload
            // is not what gets sent, since sendNextReply builds a fresh reply from the sequence
            // number.
            CommandMessage commandMessage = new CommandMessage(incomingFrame.getMessageType(), incomingFrame.getCommandId(), incomingFrame.getSequenceNum());
            Logger.debug(tag, "replying to a message with id: " + incomingFrame.getCommandId() + " and sequence: " + incomingFrame.getSequenceNum());
            queue.add(commandMessage);
            awaitingReply = true;
        }
    }

    public void sendNextReply()
    {
        if(queue != null && queue.size() != 0)
        {
            CommandMessage commandMessage = peek();
            if(commandMessage == null)
            {
                Logger.debug(tag, "message is null");
            } else
            {
                // The head stays queued, so the same reply goes out on every tick until
                // onReplySuccess removes it.
                CommandMessage replyMessage = InitHelper.buildMessage(commandMessage.getSequenceNum());
                Logger.info(tag, ".\nSending " + CommandDefinitions.getMessageTypeName(replyMessage.getMessageType()) + " for " + CommandDefinitions.getCommandName(commandMessage.getCommandId()) + " and SN: " + commandMessage.getSequenceNum());
                connection.sendMessage(replyMessage.getMessageBytes());
            }
        }
    }

    public void onReplyFailed()
    {
        Logger.error(tag, "sending message with reply unsuccessful");
        handleTimeout();
    }

    public void onReplySuccess()
    {
        if(queue != null && queue.size() != 0)
        {
            // Still awaiting while more replies are queued behind this one.
            awaitingReply = queue.size() > 1;
            CommandMessage commandMessage = dequeue();
            Logger.info(tag, "sending message with reply success");
            // A reply to the command that matches the connection's state code completes the
            // connection successfully.
            if(commandMessage != null && commandMessage.getCommandId() == connection.getStateCode())
            {
                Logger.debug(tag, "setting connection state finished as TRUE | for terminating command: " + connection.getStateCode());
                connection.onFinished(true);
            }
        }
    }

    /**
     * Static, so it is shared by every instance rather than kept per connection.
     */
    public static boolean awaitingReply = false;
}
