// Stand-in for React Native (com.facebook.react:react-android is not served here).
package com.facebook.react;

import java.util.ArrayList;
import java.util.List;

/**
 * The autolinked packages. A real build generates this list from the JavaScript dependencies;
 * this build autolinks nothing, so the list starts empty (and mutable, for packages added by hand).
 */
public class PackageList {
    public PackageList(ReactNativeHost reactNativeHost) {
    }

    public List<ReactPackage> getPackages() {
        return new ArrayList<>();
    }
}
