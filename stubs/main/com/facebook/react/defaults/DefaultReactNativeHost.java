// Stand-in for React Native (com.facebook.react:react-android is not served here).
package com.facebook.react.defaults;

import android.app.Application;

import com.facebook.react.ReactNativeHost;

/** A ReactNativeHost that can opt in to the New Architecture (which this stand-in does not have). */
public abstract class DefaultReactNativeHost extends ReactNativeHost {
    protected DefaultReactNativeHost(Application application) {
        super(application);
    }

    protected boolean isNewArchEnabled() {
        return false;
    }
}
