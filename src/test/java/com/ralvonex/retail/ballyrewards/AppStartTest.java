/*
 * Starts the app through Robolectric's manifest application and a fully set up MainActivity. It
 * checks that the root view shows the main component's name and that the React context offers a
 * SessionManager native module. It also checks that this context's current activity is the resumed
 * MainActivity.
 */
package com.ralvonex.retail.ballyrewards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.react.bridge.ReactContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void appStartsShowsMainComponentAndOffersSessionManager() {
        // The manifest names MainApplication; Robolectric has already run its onCreate.
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();

        // setup() takes the activity through create, start and resume, making it the current
        // activity of the React context.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The first child of the content view is a TextView whose text is the main component name.
        assertEquals("BallyRewards", ((TextView) content.getChildAt(0)).getText().toString());

        // Uses the context the React instance manager currently holds, the same one where native
        // modules are registered.
        ReactContext reactContext =
                app.getReactNativeHost().getReactInstanceManager().getCurrentReactContext();
        assertTrue(reactContext.getNativeModule("SessionManager") instanceof SessionManager);
        // The resumed activity is the one SessionManager.createSession hands to the session.
        assertSame(activity, reactContext.getCurrentActivity());
    }
}
