package consent;

/**
 * The payload of a consent change: whether the user allows analytics data collection.
 */
public final class AnalyticsConsent
{
  public final boolean enabled;

  public AnalyticsConsent( boolean enabled )
  {
    this.enabled = enabled;
  }
}
