package listener;

import error.ErrorEvent;

/** Receives every state change and error of the status store it is subscribed to. */
public interface StatusListener<T extends Enum<T>> {
    void onStatusChanged(Enum<T> status);

    void onError(ErrorEvent error);
}
