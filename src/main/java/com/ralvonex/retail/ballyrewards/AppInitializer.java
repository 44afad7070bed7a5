/*
 * Start-up hook taking a context and React instance manager; its body does nothing.
 */
package com.ralvonex.retail.ballyrewards;

import android.content.Context;

import com.facebook.react.ReactInstanceManager;

public class AppInitializer {
    public static void initialize(Context context, ReactInstanceManager reactInstanceManager) {
    }
}
