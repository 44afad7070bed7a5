// Stand-in for React Native (com.facebook.react:react-android is not served here).
package com.facebook.react.bridge;

import android.content.Context;

/** The React context that wraps the application; native modules are built with it. */
public class ReactApplicationContext extends ReactContext {
    public ReactApplicationContext(Context context) {
        super(context);
    }
}
