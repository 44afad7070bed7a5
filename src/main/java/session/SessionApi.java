package session;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.function.Consumer;

import com.evnerel.connect.ble.Internal.BLECardlessConnect.BLEBackgroundService;

import app.ble.BleCardConnection;
import app.ble2.ConnectionSettings;
import channel.DataChannelManager;
import config.SessionConfig;
import config.TimeoutConfig;
import crypto.KeyManager;
import error.ErrorEvent;
import listener.StatusListener;
import observers.BleObserver;
import observers.ProxyObserver;
import observers.SessionObserver;
import store.CardStateStore;
import store.RangeStatusStore;
import store.StatusStore;
import timeouts.TimeoutType;

/**
 * The card-less session SDK as the app sees it: configuration, observers of the link, session and
 * range stores, and the session itself, run by BLEBackgroundService.
 */
public class SessionApi {
    private static final String BLE_OBSERVER_KEY = "SessionApiBle";
    private static final String SESSION_OBSERVER_KEY = "SessionApiSession";
    private static final String PROXY_OBSERVER_KEY = "SessionApiProxy";

    private static Context appContext;
    private static String accountNumber;

    /** The security key and the session start timeout (seconds) go into ConnectionSettings. */
    public static void configure(SessionConfig config) {
        ConnectionSettings.setSecurityKey(config.getSecurityKey());
        for (TimeoutConfig timeout : config.getTimeouts()) {
            if (timeout.getType() == TimeoutType.SESSION_START_TIMEOUT) {
                ConnectionSettings.setShortTimeout((int) (timeout.getSeconds() * 1000));
            }
        }
    }

    public static void setBleObserver(BleObserver observer) {
        forward(CardStateStore.getInstance(), BLE_OBSERVER_KEY, observer::onUpdate, observer::onError);
    }

    public static void setSessionObserver(SessionObserver observer) {
        forward(DataChannelManager.getInstance(), SESSION_OBSERVER_KEY, observer::onUpdate, observer::onError);
    }

    public static void setProxyObserver(ProxyObserver observer) {
        forward(RangeStatusStore.getInstance(), PROXY_OBSERVER_KEY, observer::onUpdate, observer::onError);
    }

    /** Subscribes, under the key, a listener that hands each change and error of the store on. */
    private static <T extends Enum<T>> void forward(StatusStore<T> store, String key,
                                                    final Consumer<Enum> onUpdate, final Consumer<ErrorEvent> onError) {
        store.subscribe(new StatusListener<T>() {
            @Override
            public void onStatusChanged(Enum<T> status) {
                onUpdate.accept(status);
            }

            @Override
            public void onError(ErrorEvent error) {
                onError.accept(error);
            }
        }, key);
    }

    public static void clearBleObservers() {
        CardStateStore.getInstance().unsubscribe(BLE_OBSERVER_KEY);
    }

    /** RSSI levels in -dBm: a reader is connected at -connect or above and out of range below -disconnect. */
    public static void setRssiThresholds(int connectRssi, int disconnectRssi) {
        ConnectionSettings.setMinLevel(connectRssi);
        ConnectionSettings.setMaxLevel(disconnectRssi);
    }

    /** Starts BLEBackgroundService, which scans for the reader and runs the session for this account. */
    public static void createSession(Activity activity, String account) {
        appContext = activity.getApplicationContext();
        accountNumber = account;
        Intent intent = new Intent(activity, BLEBackgroundService.class);
        intent.setAction("com.evnerel.cardlessdemo.action.scan");
        intent.putExtra("CARD_NUMBER", account);
        intent.putExtra("ACTIVITY_NAME", activity.getClass().getName());
        activity.startService(intent);
    }

    /** Ends the session that createSession started; without one there is nothing to end. */
    public static void endSession() {
        if (appContext != null) {
            BleCardConnection.getInstance(appContext, accountNumber).endSession();
        }
    }

    public static KeyManager getPublicKeyHolder() {
        return KeyManager.getInstance();
    }
}
