// Stand-in for React Native (com.facebook.react:react-android is not served here).
package com.facebook.react.bridge;

/** A map native code fills to hand over to JavaScript. */
public interface WritableMap extends ReadableMap {
    void putString(String key, String value);
}
