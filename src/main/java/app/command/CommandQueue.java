/*
 * Keeps a FIFO list of command messages for one connection, and a repeating timer that treats each
 * tick as a timeout of the head message. On a tick the head gets one more retry and stays at the
 * front; once it has used maxRetries, the queue is cleared and the connection is told it finished
 * unsuccessfully. After clear the list is null, so every later queue operation does nothing or
 * returns null. The base constructor does not start the timer; subclasses or changeTimerTimeout
 * do.
 */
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

public class CommandQueue
{

    public CommandQueue(ConnectionState connectionState)
    {
        tag = "BaseCommandQueue";
        currentTimeout = 2000;
        queue = new ArrayList<>();
        connection = connectionState;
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
     * The new value takes effect by restarting the timer, so the first tick comes a full new
     * interval later.
     */
    public void changeTimerTimeout(int timeoutMillis)
    {
        currentTimeout = timeoutMillis;
        Logger.info(tag, "changeTimerTimeout" + currentTimeout);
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
            return queue.remove(0);
    }

    public void enqueue(CommandMessage commandMessage)
    {
        if(queue != null)
            queue.add(commandMessage);
    }

    public void handleTimeout()
    {
        CommandMessage commandMessage;
        if(queue != null)
            commandMessage = peek();
        else
            commandMessage = null;
        // Dequeue followed by push puts the same message back at index 0, so only its counter
        // changes. For example, retries rise to 1, 2 and 3 on three ticks, and the fourth tick,
        // seeing 3, fails.
        if(commandMessage != null && commandMessage.getRetries() < maxRetries)
        {
            commandMessage.incrementRetries();
            dequeue();
            push(commandMessage);
        } else
        if(commandMessage != null && commandMessage.getRetries() >= maxRetries)
            fail();
    }

    public void fail()
    {
        // Clearing first disposes the timer, so no further tick runs once the connection has been
        // reported finished.
        clear();

        Logger.info(tag, "Setting conn state as false");
        connection.onFinished(false);

        Logger.info(tag, "final error, disposing timer");
    }

    public void push(CommandMessage commandMessage)
    {
        if(queue != null)
            queue.add(0, commandMessage);
    }

    public CommandMessage peek()
    {
        if(queue == null || queue.size() == 0)
            return null;
        else
            return queue.get(0);
    }

    public CommandMessage remove(CommandMessage commandMessage)
    {
        // CommandMessage does not override equals, so indexOf matches only the very same object.
        if(queue == null || queue.size() == 0 || queue.indexOf(commandMessage) == -1)
        {
            return null;
        } else
        {
            return queue.remove(queue.indexOf(commandMessage));
        }
    }

    protected void startTimer()
    {
        if(timer != null)
            cancelTimer();
        // Fires every currentTimeout ms, first after one interval, and delivers each tick on the
        // Android main thread.
        timer = Observable.interval(currentTimeout, currentTimeout, TimeUnit.MILLISECONDS).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Long>() {
            @Override
            public void accept(Long tick)
            {
                Logger.error(tag, currentTimeout + " timeout error " + tick + " ---- " + connection.getClass().getSimpleName() + " --- " + getClass().getSimpleName());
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
