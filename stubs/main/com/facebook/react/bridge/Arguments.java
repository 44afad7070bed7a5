// Stand-in for React Native (com.facebook.react:react-android is not served here).
package com.facebook.react.bridge;

/** Factory of maps handed to JavaScript. */
public final class Arguments {
    private Arguments() {
    }

    public static WritableMap createMap() {
        return new JavaOnlyMap();
    }
}
