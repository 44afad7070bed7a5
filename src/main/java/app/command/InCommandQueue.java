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

/**
 * Replies to incoming frames one at a time from the head. The static awaitingReply flag holds
 * OutCommandQueue.sendNext back while a reply is pending.
 */
public class InCommandQueue extends CommandQueue
{

    public InCommandQueue(ConnectionState connectionstate)
    {
        super(connectionstate);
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
            public void accept(Long long1)
            {
                sendNextReply();
            }
        });
    }

    public void queueReply(IncomingFrame incomingframe)
    {
        if(incomingframe != null && queue != null)
        {
            // Only the frame's message type, command id and sequence number are kept.
            CommandMessage commandmessage = new CommandMessage(incomingframe.getMessageType(), incomingframe.getCommandId(), incomingframe.getSequenceNum());
            Logger.debug(tag, (new StringBuilder()).append("replying to a message with id: ").append(incomingframe.getCommandId()).append(" and sequence: ").append(incomingframe.getSequenceNum()).toString());
            queue.add(commandmessage);
            awaitingReply = true;
        }
    }

    public void sendNextReply()
    {
        if(queue != null && queue.size() != 0)
        {
            CommandMessage commandmessage = peek();
            if(commandmessage == null)
            {
                Logger.debug(tag, "message is null");
            } else
            {
                // A fresh message is built from the head's sequence number each time. The head
                // stays queued until onReplySuccess removes it.
                CommandMessage commandmessage1 = InitHelper.buildMessage(commandmessage.getSequenceNum());
                Logger.info(tag, (new StringBuilder()).append(".\nSending ").append(CommandDefinitions.getMessageTypeName(commandmessage1.getMessageType())).append(" for ").append(CommandDefinitions.getCommandName(commandmessage.getCommandId())).append(" and SN: ").append(commandmessage.getSequenceNum()).toString());
                connection.sendMessage(commandmessage1.getMessageBytes());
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
            CommandMessage commandmessage = dequeue();
            Logger.info(tag, "sending message with reply success");
            // A reply to the connection's state code is the terminating command and finishes the
            // connection successfully.
            if(commandmessage != null && commandmessage.getCommandId() == connection.getStateCode())
            {
                Logger.debug(tag, (new StringBuilder()).append("setting connection state finished as TRUE | for terminating command: ").append(connection.getStateCode()).toString());
                connection.onFinished(true);
            }
        }
    }

    /**
     * Static, so every instance shares it. The constructor resets it.
     */
    public static boolean awaitingReply = false;
}
