/*
 * Builds the device description from android.os.Build on each call and hands it straight to the
 * listener, so the singleton holds no state and a lookup never waits or fails.
 */
package device;

import android.content.Context;
import android.os.Build;

/** Tells listeners which device this is, from the device's own Build values, at once. */
public class DeviceLookup {
    private static DeviceLookup instance;

    /**
     * The context is not used; the first call creates the only instance.
     */
    public static synchronized DeviceLookup getInstance(Context context) {
        if (instance == null) {
            instance = new DeviceLookup();
        }
        return instance;
    }

    public void addListener(DeviceLookupListener listener) {
        // Calls the listener synchronously on the caller's thread, error always null, and keeps no
        // reference to it; market name is maker, space, model.
        listener.onResult(new DeviceInfo(Build.MODEL, Build.MANUFACTURER + " " + Build.MODEL), null);
    }

    public interface DeviceLookupListener {
        void onResult(DeviceInfo deviceInfo, Exception error);
    }

    public static class DeviceInfo {
        public final String modelName;
        public final String marketName;

        DeviceInfo(String modelName, String marketName) {
            this.modelName = modelName;
            this.marketName = marketName;
        }

        public String getName() {
            return modelName;
        }
    }
}
