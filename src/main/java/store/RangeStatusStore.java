/*
 * One eagerly built store of the reader's range, starting at UNKNOWN; SessionApi forwards its
 * changes to the ProxyObserver.
 */
package store;

import common.RangeState;

/** Range of the connected reader (RangeState). */
public class RangeStatusStore extends StatusStore<RangeState> {
    private static final RangeStatusStore instance = new RangeStatusStore();

    private RangeStatusStore() {
        super(RangeState.UNKNOWN);
    }

    public static RangeStatusStore getInstance() {
        return instance;
    }
}
