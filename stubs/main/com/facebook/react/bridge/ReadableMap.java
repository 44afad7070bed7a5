// Stand-in for React Native (com.facebook.react:react-android is not served here).
package com.facebook.react.bridge;

/**
 * A map handed over from JavaScript. getString/getMap of a missing key give null; getInt/getDouble
 * of a missing key throw.
 */
public interface ReadableMap {
    String getString(String name);

    int getInt(String name);

    double getDouble(String name);

    ReadableMap getMap(String name);
}
