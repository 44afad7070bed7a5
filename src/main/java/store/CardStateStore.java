/*
 * One eagerly built store of the BLE link state, starting at IDLE; SessionApi forwards its changes
 * to the BleObserver.
 */
package store;

import common.ConnectionState;

/** State of the BLE link (ConnectionState). */
public class CardStateStore extends StatusStore<ConnectionState> {
    private static final CardStateStore instance = new CardStateStore();

    /**
     * Private, so the instance made at class load is the only one.
     */
    private CardStateStore() {
        super(ConnectionState.IDLE);
    }

    public static CardStateStore getInstance() {
        return instance;
    }
}
