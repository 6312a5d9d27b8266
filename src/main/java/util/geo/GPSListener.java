/*
 * Callback GPSService invokes with its shared coordinate after each non-null update.
 */
package util.geo;

public interface GPSListener
{
	public void GPSChanged(GPSCoordinate coordinate);
}
