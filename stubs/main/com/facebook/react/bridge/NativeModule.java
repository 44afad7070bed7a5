// Stand-in for React Native (com.facebook.react:react-android is not served here).
package com.facebook.react.bridge;

/** A native module, found by JavaScript under its name. */
public interface NativeModule {
    String getName();
}
