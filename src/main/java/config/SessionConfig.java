package config;

import java.util.ArrayList;
import java.util.List;

/**
 * What the app configures (timeouts and security key), and, in the process-wide instance, what
 * the running session learns: the account number it was started for, its counter and the reader's
 * fund-transfer and PIN settings.
 */
public class SessionConfig {
    private static final SessionConfig instance = new SessionConfig(new ArrayList<>(), null);

    private final List<TimeoutConfig> timeouts;
    private final SecurityKey securityKey;
    private String configName;
    private byte counter;
    private byte fundTransferEnabled;
    private byte pinEnabled;

    public SessionConfig(List<TimeoutConfig> timeouts, SecurityKey securityKey) {
        this.timeouts = timeouts;
        this.securityKey = securityKey;
    }

    public static SessionConfig getInstance() {
        return instance;
    }

    public List<TimeoutConfig> getTimeouts() {
        return timeouts;
    }

    public SecurityKey getSecurityKey() {
        return securityKey;
    }

    public String getConfigName() {
        return configName;
    }

    public void setConfigName(String configName) {
        this.configName = configName;
    }

    public void setCounter(byte counter) {
        this.counter = counter;
    }

    public void setFundTransferEnabled(byte fundTransferEnabled) {
        this.fundTransferEnabled = fundTransferEnabled;
    }

    public void setPinEnabled(byte pinEnabled) {
        this.pinEnabled = pinEnabled;
    }
}
