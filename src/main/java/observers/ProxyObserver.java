package observers;

import error.ErrorEvent;

/** Told each update and error of the reader's range (RangeState). */
public interface ProxyObserver {
    void onUpdate(Enum update);

    void onError(ErrorEvent errorEvent);
}
