/*
 * Kinds of session timeout; SessionApi.configure applies only SESSION_START_TIMEOUT.
 */
package timeouts;

public enum TimeoutType {
    SESSION_START_TIMEOUT, SESSION_TIMEOUT, SESSION_END_TIMEOUT
}
