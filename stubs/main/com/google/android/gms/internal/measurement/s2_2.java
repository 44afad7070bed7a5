// Stand-in for Google's measurement service (play-services-measurement), which is not served
// here: one service per process that records whether analytics data collection is enabled.
package com.google.android.gms.internal.measurement;

import android.content.Context;
import android.os.Bundle;

import measurement.MeasurementSink;

public final class s2_2 {
  private static s2_2 service;

  private volatile boolean dataCollectionEnabled;

  private s2_2(Bundle options) {
    // Collection is on unless the start options say otherwise.
    this.dataCollectionEnabled = options == null || options.getBoolean("dataCollectionDefaultEnabled", true);
  }

  /**
   * The process's service; the first call starts it with the given options, later calls get the
   * same service and their arguments are ignored.
   */
  public static synchronized s2_2 q(Context context, String origin, String appId, String apiKey, Bundle options) {
    if (service == null) {
      service = new s2_2(options);
    }
    return service;
  }

  /** The sink through which the analytics code drives this service. */
  public MeasurementSink n() {
    return enabled -> this.dataCollectionEnabled = enabled;
  }

  public boolean isDataCollectionEnabled() {
    return dataCollectionEnabled;
  }
}
