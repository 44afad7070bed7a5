/*
 * One eagerly built store of the funds-transfer channel state, starting at IDLE; the private
 * constructor leaves getInstance the only way to reach it.
 */
package store;

import common.ChannelState;

/** State of the funds-transfer channel (ChannelState). */
public class ReaderStatusStore extends StatusStore<ChannelState> {
    private static final ReaderStatusStore instance = new ReaderStatusStore();

    private ReaderStatusStore() {
        super(ChannelState.IDLE);
    }

    public static ReaderStatusStore getInstance() {
        return instance;
    }
}
