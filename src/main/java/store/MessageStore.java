/*
 * One eagerly built store of balance-request state, starting at IDLE; the private constructor
 * leaves getInstance's object the only one.
 */
package store;

import common.LinkState;

/** State of balance requests (LinkState). */
public class MessageStore extends StatusStore<LinkState> {
    private static final MessageStore instance = new MessageStore();

    private MessageStore() {
        super(LinkState.IDLE);
    }

    public static MessageStore getInstance() {
        return instance;
    }
}
