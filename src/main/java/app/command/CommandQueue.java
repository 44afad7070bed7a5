package app.command;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import app.session.state.ConnectionState;
import logging.Logger;

/**
 * Ordered list of commands with the head at index 0. After clear() the list is null, so every
 * later add is dropped and every read returns null.
 */
public class CommandQueue
{

    public CommandQueue(ConnectionState connectionstate)
    {
        tag = "BaseCommandQueue";
        currentTimeout = 2000;
        queue = new ArrayList();
        connection = connectionstate;
    }

    private void cancelTimer()
    {
        if(timer != null)
        {
            timer.dispose();
            timer = null;
        }
    }

    /**
     * The new timeout only takes effect because the running timer is replaced.
     */
    public void changeTimerTimeout(int i)
    {
        currentTimeout = i;
        Logger.info(tag, (new StringBuilder()).append("changeTimerTimeout").append(currentTimeout).toString());
        startTimer();
    }

    public void clear()
    {
        if(queue != null)
        {
            queue.clear();
            queue = null;
        }
        cancelTimer();
    }

    public CommandMessage dequeue()
    {
        if(queue == null || queue.size() == 0)
            return null;
        else
            return (CommandMessage)queue.remove(0);
    }

    public void enqueue(CommandMessage commandmessage)
    {
        if(queue != null)
            queue.add(commandmessage);
    }

    /**
     * Removing and pushing back the same head only bumps its retry count and keeps it first.
     * Retries go 0, 1, 2, 3, and a timeout that finds 3 fails the queue.
     */
    public void handleTimeout()
    {
        CommandMessage commandmessage;
        if(queue != null)
            commandmessage = peek();
        else
            commandmessage = null;
        if(commandmessage != null && commandmessage.getRetries() < 3)
        {
            commandmessage.incrementRetries();
            dequeue();
            push(commandmessage);
        } else
        if(commandmessage != null && commandmessage.getRetries() >= 3)
            fail();
    }

    public void fail()
    {
        // Clearing first disposes the queue and timer before the connection hears of the failure.
        clear();

        Logger.info(tag, "Setting conn state as false");
        connection.onFinished(false);

        Logger.info(tag, "final error, disposing timer");
    }

    public void push(CommandMessage commandmessage)
    {
        if(queue != null)
            queue.add(0, commandmessage);
    }

    public CommandMessage peek()
    {
        if(queue == null || queue.size() == 0)
            return null;
        else
            return (CommandMessage)queue.get(0);
    }

    /**
     * Lookup uses equals, which CommandMessage does not override, so only the same instance
     * matches.
     */
    public CommandMessage remove(CommandMessage commandmessage)
    {
        if(queue == null || queue.size() == 0 || queue.indexOf(commandmessage) == -1)
        {
            return null;
        } else
        {
            CommandMessage commandmessage1 = (CommandMessage)queue.get(queue.indexOf(commandmessage));
            queue.remove(queue.indexOf(commandmessage));
            return commandmessage1;
        }
    }

    protected void startTimer()
    {
        // Cancelling first keeps a single timer per queue.
        if(timer != null)
            cancelTimer();
        timer = Observable.interval(currentTimeout, currentTimeout, TimeUnit.MILLISECONDS).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Long>() {
            @Override
            public void accept(Long long1)
            {
                Logger.error(tag, (new StringBuilder())
                    .append(currentTimeout).append(" timeout error ")
                    .append(long1).append(" ---- ")
                    .append(connection.getClass().getSimpleName()).append(" --- ")
                    .append(getClass().getSimpleName()).toString());
                // Virtual call, so subclass overrides of handleTimeout apply.
                handleTimeout();
            }
        });
    }

    protected int currentTimeout;
    protected ConnectionState connection;
    protected final int maxRetries = 3;
    protected ArrayList<CommandMessage> queue;
    protected String tag;
    protected Disposable timer;
}
