package observers;

import error.ErrorEvent;

/** Told each update and error of the card session (SessionStage). */
public interface SessionObserver {
    void onUpdate(Enum update);

    void onError(ErrorEvent errorEvent);
}
