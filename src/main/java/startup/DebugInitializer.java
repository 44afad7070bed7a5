package startup;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import logging.Logger;

/**
 * Debug-only start-up hook, run first in MainApplication.onCreate. In a debuggable build it logs
 * the start; release builds do nothing.
 */
public class DebugInitializer {
    private static final String TAG = "DebugInitializer";

    public static void start(Context context) {
        if ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0) {
            return;
        }
        Logger.debug(TAG, "debug build starting: " + context.getPackageName());
    }
}
