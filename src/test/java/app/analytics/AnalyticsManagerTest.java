/*
 * Checks under Robolectric that AnalyticsManager.getInstance hands back the same Analytics object
 * whatever later calls pass. It also checks that AnalyticsConsent events published on the first
 * call's EventPublisher switch data collection on and off.
 */
package app.analytics;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.google.android.gms.internal.measurement.s2_2;

import consent.AnalyticsConsent;
import consent.DataCollectionOptions;

import events.EventPublisher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AnalyticsManagerTest {

    @Test
    public void oneInstanceAndConsentSwitchesCollection() {
        Context context = RuntimeEnvironment.getApplication();
        EventPublisher publisher = new EventPublisher();
        Analytics first = AnalyticsManager.getInstance(new DataCollectionOptions(true, false), context, publisher);
        // The second call passes other options and a new publisher, yet returns the first object
        // rather than building another.
        assertSame(first, AnalyticsManager.getInstance(new DataCollectionOptions(true, true), context, new EventPublisher()));

        // The default options' flag starts the measurement service; consent events then switch it.
        s2_2 service = s2_2.q(context, null, null, null, null);
        assertFalse(service.isDataCollectionEnabled());
        // Consent goes through the publisher given to the first getInstance call, not the one
        // passed second.
        publisher.publish(AnalyticsConsent.class, new AnalyticsConsent(true));
        assertTrue(service.isDataCollectionEnabled());
        publisher.publish(AnalyticsConsent.class, new AnalyticsConsent(false));
        assertFalse(service.isDataCollectionEnabled());
    }
}
