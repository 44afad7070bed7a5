package app.ipc;

import android.os.Build;

/**
 * Platform version checks for the IPC helpers.
 */
public final class SdkVersion {

    private SdkVersion() {
    }

    /**
     * Whether {@link android.content.Context#RECEIVER_EXPORTED} can be passed when registering a
     * receiver (Android 13, API 33, and later).
     */
    public static boolean supportsExportedReceivers() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
    }
}
