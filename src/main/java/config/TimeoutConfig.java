/*
 * Immutable pair of a timeout type and its length; the length is a double, so fractional seconds
 * such as 0.5 can be held.
 */
package config;

import timeouts.TimeoutType;

/** One timeout of the session, in seconds. */
public class TimeoutConfig {
    private final TimeoutType type;
    private final double seconds;

    public TimeoutConfig(TimeoutType type, double seconds) {
        this.type = type;
        this.seconds = seconds;
    }

    public TimeoutType getType() {
        return type;
    }

    public double getSeconds() {
        return seconds;
    }
}
