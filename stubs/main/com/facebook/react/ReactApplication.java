// Stand-in for React Native (com.facebook.react:react-android is not served here).
package com.facebook.react;

/** An application that holds the React Native host. */
public interface ReactApplication {
    ReactNativeHost getReactNativeHost();
}
