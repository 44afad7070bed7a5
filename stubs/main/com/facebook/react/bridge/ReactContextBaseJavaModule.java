// Stand-in for React Native (com.facebook.react:react-android is not served here).
package com.facebook.react.bridge;

import android.app.Activity;

/** Base of native modules that need their React context. */
public abstract class ReactContextBaseJavaModule implements NativeModule {
    private final ReactApplicationContext reactApplicationContext;

    public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
        this.reactApplicationContext = reactContext;
    }

    public final ReactApplicationContext getReactApplicationContext() {
        return reactApplicationContext;
    }

    /** The activity in the foreground, or null when none is. */
    public final Activity getCurrentActivity() {
        return reactApplicationContext.getCurrentActivity();
    }
}
