// Stand-in for React Native (com.facebook.react:react-android is not served here).
package com.facebook.react.modules.core;

/** Holds the JavaScript module type through which native code sends device events. */
public final class DeviceEventManagerModule {
    private DeviceEventManagerModule() {
    }

    public interface RCTDeviceEventEmitter {
        void emit(String eventName, Object data);
    }
}
