package observers;

import error.ErrorEvent;

/** Told each update and error of the BLE link (ConnectionState). */
public interface BleObserver {
    void onUpdate(Enum update);

    void onError(ErrorEvent errorEvent);
}
