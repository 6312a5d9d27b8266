/*
 * Mutable location fix that GPSService fills and passes to listeners.
 */
package util.geo;

public class GPSCoordinate
{
	public double latitude;
	public double longtitude;
	public float accuracy;
	public float direction;
	public int	error_code;
	
	public GPSCoordinate()
	{
		
	}
}
