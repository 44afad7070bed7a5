package measurement;

/**
 * The measurement service as the analytics code drives it.
 */
public interface MeasurementSink
{
  void setDataCollectionEnabled( boolean enabled );
}
