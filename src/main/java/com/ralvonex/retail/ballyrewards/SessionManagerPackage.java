package com.ralvonex.retail.ballyrewards;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands the "SessionManager" native module to React Native; MainApplication adds it to the
 * autolinked packages.
 */
public class SessionManagerPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        List<NativeModule> modules = new ArrayList<>();
        modules.add(new SessionManager(reactContext));
        return modules;
    }
}
