package platform;

import android.os.Build;

/**
 * Checks of the platform's API level.
 */
public final class VersionChecks {
  private VersionChecks() {
  }

  /**
   * Android 8.0 (API 26) or later.
   */
  public static boolean isAtLeastO() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
  }

  /**
   * Android 4.4 (API 19) or later.
   */
  public static boolean isAtLeastKitKat() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
  }
}
