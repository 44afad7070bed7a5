package consent;

/**
 * Options of one app instance: whether it is the default instance and whether data collection is
 * on before the user has given or refused consent.
 */
public final class DataCollectionOptions
{
  private final boolean defaultInstance;
  private final boolean dataCollectionDefaultEnabled;

  public DataCollectionOptions( boolean defaultInstance, boolean dataCollectionDefaultEnabled )
  {
    this.defaultInstance = defaultInstance;
    this.dataCollectionDefaultEnabled = dataCollectionDefaultEnabled;
  }

  public boolean isDefaultInstance()
  {
    return this.defaultInstance;
  }

  public boolean isDataCollectionDefaultEnabled()
  {
    return this.dataCollectionDefaultEnabled;
  }
}
