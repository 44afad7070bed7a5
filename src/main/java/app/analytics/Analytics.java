package app.analytics;

/**
 * The analytics front that AnalyticsManager.getInstance hands out.
 */
public interface Analytics
{
}
