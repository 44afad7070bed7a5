// Stand-in for React Native (com.facebook.react:react-android is not served here).
package com.facebook.react;

import android.app.Application;

import java.util.List;

/**
 * Holds the application's React instance, built on first use from the application and the
 * packages that {@link #getPackages()} names. No JavaScript runs here.
 */
public abstract class ReactNativeHost {
    private final Application application;
    private ReactInstanceManager reactInstanceManager;

    protected ReactNativeHost(Application application) {
        this.application = application;
    }

    public abstract boolean getUseDeveloperSupport();

    protected abstract List<ReactPackage> getPackages();

    /** Name of the JavaScript entry module; nothing loads it in this stand-in. */
    protected String getJSMainModuleName() {
        return "index";
    }

    public synchronized ReactInstanceManager getReactInstanceManager() {
        if (reactInstanceManager == null) {
            reactInstanceManager = new ReactInstanceManager(application, getPackages());
        }
        return reactInstanceManager;
    }
}
