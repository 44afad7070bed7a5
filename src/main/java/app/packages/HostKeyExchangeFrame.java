package app.packages;

import platform.VersionChecks;

import android.content.Context;

/**
 * Answers whether this app itself runs as an instant app.
 */
public final class HostKeyExchangeFrame
{
  private HostKeyExchangeFrame()
  {
  }

  /**
   * Instant apps exist from Android O on; below it the answer is always false.
   */
  public static boolean isInstantApp( Context context )
  {
    if( VersionChecks.isAtLeastO() )
    {
      return context.getPackageManager().isInstantApp();
    }
    return false;
  }
}
