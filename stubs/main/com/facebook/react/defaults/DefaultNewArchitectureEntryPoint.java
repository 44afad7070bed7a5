// Stand-in for React Native (com.facebook.react:react-android is not served here).
package com.facebook.react.defaults;

/** New Architecture switches; this stand-in has neither Fabric nor Concurrent React. */
public final class DefaultNewArchitectureEntryPoint {
    private DefaultNewArchitectureEntryPoint() {
    }

    public static boolean getFabricEnabled() {
        return false;
    }

    public static boolean getConcurrentReactEnabled() {
        return false;
    }
}
