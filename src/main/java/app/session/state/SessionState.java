package app.session.state;

/** What BleCardConnection and GattClientCallback ask of the state that runs the session. */
public interface SessionState {
    void stopAll();

    void onFinished(boolean success);

    void onMessageReceived(byte[] message);

    void finishSession(boolean success);

    void requestStop(boolean wasGraceful);
}
