/*
 * One eagerly built store of the reader's player-profile settings, starting at UNAVAILABLE;
 * getInstance always returns that one object.
 */
package store;

import common.ReaderConfig;

/** Player-profile settings the reader made available (ReaderConfig). */
public class SessionStore extends StatusStore<ReaderConfig> {
    private static final SessionStore instance = new SessionStore();

    private SessionStore() {
        super(ReaderConfig.UNAVAILABLE);
    }

    public static SessionStore getInstance() {
        return instance;
    }
}
