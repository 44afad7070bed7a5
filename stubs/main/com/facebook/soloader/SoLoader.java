// Stand-in for SoLoader as React Native uses it: the served SoLoader's init throws under
// Robolectric and would load React Native's native libraries, which do not exist here.
package com.facebook.soloader;

import android.content.Context;

/** Native library loader. There is nothing to load here; init only records that it ran. */
public class SoLoader {
    private static volatile boolean initialized;

    public static void init(Context context, boolean nativeExopackage) {
        initialized = true;
    }

    public static boolean isInitialized() {
        return initialized;
    }
}
