/*
 * Keeps process-wide connection settings in static fields: a shared ConnectionStore, a security
 * key, two level thresholds and two timeouts. Level getters return an override when one is set,
 * else the current default. configureFromDevice registers a DeviceLookup listener that replaces
 * the defaults once the device name arrives, so until then the getters see 45 and 65. Setting an
 * override back to null restores the default.
 */
package app.ble2;

import android.content.Context;

import connection.ConnectionStore;
import device.DeviceLookup;
import logging.Logger;
import config.SecurityKey;

public class ConnectionSettings {
    private static ConnectionStore state = new ConnectionStore();
    private static SecurityKey securityKey;
    /**
     * Null means no override; the getters then fall back to the defaults below.
     */
    private static Integer minLevel, maxLevel;
    private static int defaultMinLevel = 45;
    private static int defaultMaxLevel = 65;
    private static int shortTimeout = 2500;
    private static int longTimeout = 6500;

    public static Integer getMinLevel() {
        // Example: with no override and a lookup that matched GALAXY S7, this returns 43.
        if (minLevel == null) return defaultMinLevel;
        return minLevel;
    }
    public static Integer getMaxLevel() {
        if (maxLevel == null) return defaultMaxLevel;
        return maxLevel;
    }
    public static Integer getLongTimeout() { return longTimeout; }
    public static SecurityKey getSecurityKey() { return securityKey; }
    public static Integer getShortTimeout() { return shortTimeout; }
    public static ConnectionStore getState() { return state; }

    /**
     * Only registers a listener; the defaults change when the lookup result is delivered, not when
     * this method returns.
     */
    public static void configureFromDevice(Context context) {
        DeviceLookup.getInstance(context).addListener(new DeviceLookup.DeviceLookupListener() {
            @Override
            public void onResult(DeviceLookup.DeviceInfo deviceInfo, Exception error) {
                // A failed lookup brings no device info: the defaults stay.
                if (deviceInfo == null) {
                    Logger.error("ConnectionSettings", "device lookup failed: " + error);
                    return;
                }
                String deviceModelName = deviceInfo.modelName;
                String marketingName = deviceInfo.marketName;
                // Only getName() drives the match; the model and market names are just logged.
                String deviceName = deviceInfo.getName();
                Logger.info("ConnectionSettings", "device name: " + deviceName +
                        "market name: " + marketingName);

                // Default level thresholds tuned per device model
                switch (deviceName.toUpperCase()) {
                    // Names are uppercased before matching, so "Nexus 6" and "NEXUS 6" both land
                    // here and set 51 and 74.
                    case "NEXUS 6":
                        defaultMinLevel = 51;
                        defaultMaxLevel = 74;
                        break;
                    case "GALAXY S5":
                        defaultMinLevel = 46;
                        defaultMaxLevel = 73;
                        break;
                    case "GALAXY S7":
                        defaultMinLevel = 43;
                        defaultMaxLevel = 74;
                        break;
                    case "V20":
                        defaultMinLevel = 46;
                        defaultMaxLevel = 74;
                        break;
                    case "PIXEL 2":
                    // Both spellings fall through to the same 44 and 74.
                    case "LG GOOGLE PIXEL XL2":
                        defaultMinLevel = 44;
                        defaultMaxLevel = 74;
                        break;
                    // Any unlisted name gets 46 and 75, so after a successful lookup the initial
                    // 45 and 65 never remain.
                    default:
                        defaultMinLevel = 46;
                        defaultMaxLevel = 75;
                }
            }
        });
    }

    /**
     * Null clears the override so getMinLevel returns the current default again.
     */
    public static void setMinLevel(Integer minLevel) {
        ConnectionSettings.minLevel = minLevel;
    }
    public static void setMaxLevel(Integer maxLevel) {
        ConnectionSettings.maxLevel = maxLevel;
    }
    public static void setSecurityKey(SecurityKey securityKey) {
        // A null key is ignored, so a key once set cannot be cleared here.
        if (securityKey != null) {
            Logger.debug("ConnectionSettings", "Setting security setting key: "+securityKey.describe());
            ConnectionSettings.securityKey = securityKey;
        }
    }
    public static void setShortTimeout(Integer shortTimeout) {
        ConnectionSettings.shortTimeout = shortTimeout;
    }
}
