/*
 * Wraps a LocationClient set to GPS, gcj02 coordinates and a 1000 ms scan span. It passes each
 * received location to every registered GPSListener and then stops the client. Adding a listener
 * restarts the client if it is stopped, and removing the last listener stops it. Every listener
 * receives the same GPSCoordinate instance, which is overwritten on each update, so values read
 * later may have changed.
 */
package util.geo;

import android.content.Context;
import android.util.Log;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

import java.util.Vector;

public class GPSService
{
	/**
	 * One instance, reused for every update and handed to every listener.
	 */
	GPSCoordinate locData = new GPSCoordinate();

	LocationClient mLocClient;
	public MyLocationListenner myListener = new MyLocationListenner();

	/**
	 * Callbacks iterate over a copy of this list, not the list itself.
	 */
	Vector<GPSListener> listeners = new Vector<GPSListener>();

	public GPSService(Context contenxt)
	{
		mLocClient = new LocationClient(contenxt);
		mLocClient.registerLocationListener(myListener);

		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);// 打开gps
		option.setCoorType("gcj02"); // 设置坐标类型
		// The scan span asks for repeated updates, but onReceiveLocation calls stop() after
		// delivering a location, so updates continue only until the first non-null one.
		option.setScanSpan(1000*1);
		mLocClient.setLocOption(option);
	}

	/**
	 * Starts the client if needed, then asks for a fresh location.
	 */
	public void requestLocation()
	{
		if (mLocClient != null)
		{
			if(!mLocClient.isStarted())
				mLocClient.start();
			mLocClient.requestLocation();
		}
	}

	public void stop()
	{
		if (mLocClient != null)
			mLocClient.stop();
	}

	public void addListener(GPSListener listener)
	{
		listeners.addElement(listener);
		// The first listener starts the client, and so does one that finds it stopped after an
		// earlier fix; others wait for the running request.
		if (listeners.size() == 1 || !mLocClient.isStarted())
		{
			mLocClient.start();
			mLocClient.requestLocation();
		}
	}

	/**
	 * Stops the client only when the list goes from non-empty to empty. For example, with a count
	 * of 1 and an unknown listener, the size stays 1 and the client keeps running.
	 */
	public void removeListener(GPSListener listener)
	{
		int count = listeners.size();

		listeners.removeElement(listener);

		if (listeners.size() == 0 && count > 0)
			mLocClient.stop();
	}

	class MyLocationListenner implements BDLocationListener
	{
		@Override
		public void onReceivePoi(BDLocation poiLocation)
		{
		}

		@Override
		public void onReceiveLocation(BDLocation location)
		{
			if (location == null)
				return;
			locData.latitude = location.getLatitude();
			locData.longtitude = location.getLongitude();
			locData.direction = 2.f;
			locData.accuracy = location.getRadius();
			locData.direction = location.getDerect();
			// Raw location type, replaced below by 1 or -100.
			locData.error_code = location.getLocType();
			Log.d("loctest", String.format("before: lat: %f lon: %f type:%d",location.getLatitude(), location.getLongitude(), location.getLocType()));
			// A zero latitude or longitude is no fix, so listeners get error code -100. Otherwise
			// a GPS or network fix and loc types 65 and 66 count as a fix (1); every other type
			// becomes -100.
			if(locData.latitude == 0 || locData.longtitude == 0){
				locData.error_code = -100;
			}else switch (location.getLocType()) {
			case BDLocation.TypeGpsLocation:
				locData.error_code = 1;
				break;
			case 62:
				locData.error_code = -100;
				break;
			case 63:
				locData.error_code = -100;
				break;

			case 65:
				locData.error_code = 1;
				break;

			case 66:
				locData.error_code = 1;
				break;

			case 67:
				locData.error_code = -100;
				break;

			case 68:
				locData.error_code = -100;
				break;

			case BDLocation.TypeNetWorkLocation:
				locData.error_code = 1;
				break;
			default:
				locData.error_code = -100;
				break;
			}
			

			// Listeners may add or remove themselves during GPSChanged without disturbing this
			// loop.
			Vector<GPSListener> temp = new Vector<GPSListener>();
			temp.addAll(listeners);

			for (GPSListener listener : temp)
				listener.GPSChanged(locData);
			temp.removeAllElements();
			// Stops after every delivery; addListener or requestLocation starts the client again.
			stop();
		}
	}

}
