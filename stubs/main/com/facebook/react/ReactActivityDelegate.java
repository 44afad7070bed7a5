// Stand-in for React Native (com.facebook.react:react-android is not served here).
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Shows the activity's main component. With no JavaScript engine here, the component is shown as
 * a text view holding its name.
 */
public class ReactActivityDelegate {
    private final Activity activity;
    private final String mainComponentName;

    public ReactActivityDelegate(Activity activity, String mainComponentName) {
        this.activity = activity;
        this.mainComponentName = mainComponentName;
    }

    public String getMainComponentName() {
        return mainComponentName;
    }

    public void onCreate(Bundle savedInstanceState) {
        if (mainComponentName != null) {
            TextView root = new TextView(activity);
            root.setText(mainComponentName);
            activity.setContentView(root);
        }
    }
}
