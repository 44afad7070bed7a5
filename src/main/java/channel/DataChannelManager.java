/*
 * Holds the session stage store as a single eagerly created instance that starts at IDLE; the
 * private constructor prevents any other instance.
 */
package channel;

import common.SessionStage;
import store.StatusStore;

/** Stage of the card session (SessionStage). */
public class DataChannelManager extends StatusStore<SessionStage> {
    private static final DataChannelManager instance = new DataChannelManager();

    private DataChannelManager() {
        super(SessionStage.IDLE);
    }

    public static DataChannelManager getInstance() {
        return instance;
    }
}
