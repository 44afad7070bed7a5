package app.ipc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.core.content.ContextCompat;

/**
 * Registers dynamic broadcast receivers, passing the exported flag on platforms that
 * support it.
 */
public final class ReceiverCompat extends ContextCompat {

    /**
     * Registers a dynamic receiver, marking it exported where the platform supports the flag.
     *
     * @return the registered sticky {@link Intent}, if the platform returns one
     */
    @Deprecated
    public static Intent registerReceiverCompat(Context context, BroadcastReceiver receiver,
                                                IntentFilter filter) {
        // The flag overload is used only where the platform supports exported receivers. Older
        // platforms get the two-argument call, which takes no export flag.
        if (SdkVersion.supportsExportedReceivers()) {
            return context.registerReceiver(receiver, filter,
                    SdkVersion.supportsExportedReceivers() ? Context.RECEIVER_EXPORTED : 0);
        }
        return context.registerReceiver(receiver, filter);
    }
}
