/*
 * Lazily builds one process-wide Analytics backed by a MeasurementSink. Creation uses
 * double-checked locking on the class with a volatile field, so concurrent first callers create it
 * once. For the default data-collection options it also subscribes to AnalyticsConsent events and
 * forwards each enabled flag to the sink. It then seeds the creation bundle with the
 * default-enabled setting.
 */
package app.analytics;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.internal.Preconditions;

import consent.AnalyticsConsent;
import consent.DataCollectionOptions;

import com.google.android.gms.internal.measurement.s2_2;

import events.EventPublisher;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import measurement.MeasurementSink;

public class AnalyticsManager implements Analytics
{
  private static volatile Analytics instance;
  final MeasurementSink measurement;
  final Map listeners;

   
  AnalyticsManager( MeasurementSink appMeasurement )
  {
    Preconditions.checkNotNull( appMeasurement );
    this.measurement = appMeasurement;
    this.listeners = new ConcurrentHashMap();
  }

   
  public static Analytics getInstance( DataCollectionOptions dataCollectionOptions, Context context, EventPublisher subscriptionEventDispatcher )
  {
    Preconditions.checkNotNull( dataCollectionOptions );
    Preconditions.checkNotNull( context );
    Preconditions.checkNotNull( subscriptionEventDispatcher );
    // Fails fast when the context has no application context, before any instance is built.
    Preconditions.checkNotNull( context.getApplicationContext() );
    if( instance == null )
    {
      synchronized( AnalyticsManager.class )
      {
        if( instance == null )
        {
          Bundle bundle = new Bundle( 1 );
          if( dataCollectionOptions.isDefaultInstance() )
          {
            // Runnable::run delivers each event on the publisher's own thread. The handler takes
            // the same class lock as creation, so when fired from another thread it cannot run
            // between this subscribe call and the assignment of instance.
            subscriptionEventDispatcher.subscribe( AnalyticsConsent.class, Runnable::run, event -> {
              boolean enabled = ( (AnalyticsConsent)event.getPayload() ).enabled;
              synchronized( AnalyticsManager.class )
              {
                ( (AnalyticsManager)Preconditions.checkNotNull( instance ) ).measurement.setDataCollectionEnabled( enabled );
              }
            } );
            bundle.putBoolean( "dataCollectionDefaultEnabled", dataCollectionOptions.isDataCollectionDefaultEnabled() );
          }
          instance = new AnalyticsManager( s2_2.q( context, null, null, null, bundle ).n() );
        }
      }
    }
    return instance;
  }
}
