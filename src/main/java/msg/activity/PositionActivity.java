/*
 * Shows a map that follows the device's position and hands the last fix back to the caller.
 * onCreate builds the map view and a location overlay, and creates a listener that, on each
 * non-null fix, moves the map there, zooms in, stores the coordinates and sets succ. onResume
 * registers that listener, enables the overlay and starts the shared map manager, and onPause
 * undoes each of these steps. The right title button returns the coordinates with RESULT_OK only
 * after a fix has arrived; the left button returns RESULT_CANCELED.
 */
package msg.activity;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.baidu.location.LocationClient;
import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.LocationListener;
import com.baidu.mapapi.MapActivity;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.MyLocationOverlay;

import me.app.MyApplication;
import me.data.view.NavigationBar;
import me.weiwei.R;

import util.misc.CustomToast;

public class PositionActivity extends MapActivity
{
	/**
	 * Keys of the two double extras put in the result intent.
	 */
	public static final String LNG = "lng";
	public static final String LAT = "lat";
	protected NavigationBar mNaviBar;

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	LocationListener  mLocationListener  = null				;//onResume时注册此listener，onPause时需要Remove
	/**
	 * These stay 0 until the first fix, so succ, not their value, tells whether a position was
	 * found.
	 */
	private double lng = 0;
	private double lat = 0;
	MapView mMapView = null	;
	MyLocationOverlay mLocationOverlay = null;	//定位图层
	LocationClient mLocClient = null;
	/**
	 * False until the listener receives a fix; it gates the send button.
	 */
	boolean succ;
	@Override
	protected void onCreate(Bundle savedInstanceState)	{
		requestWindowFeature(Window.FEATURE_NO_TITLE) ;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_location);
		View title_bar = findViewById(R.id.title_bar);
		initTitle(title_bar);

		//定位初始化
		final MyApplication app = MyApplication.getInstance();
		app.mBMapManager.start();
		// The shared manager is started and bound to this activity before the MapView is fetched
		// and configured.
		super.initMapActivity(app.mBMapManager);
		mMapView = (MapView)findViewById(R.id.bmapView);
		mMapView.setBuiltInZoomControls(true);
		mMapView.setDrawOverlayWhenZooming(true);
		// The overlay is only added here; it is enabled in onResume and disabled in onPause.
		mLocationOverlay = new MyLocationOverlay(this, mMapView)	;
		mMapView.getOverlays().add(mLocationOverlay)				;
		//定位回调
		mLocationListener = new LocationListener()
		{
			@Override
			public void onLocationChanged(Location location)
			{
				if ( location != null )
				{
					// GeoPoint takes integer microdegrees, e.g. latitude 39.915 becomes 39915000;
					// the cast truncates toward zero.
					GeoPoint pt = new GeoPoint(
							(int)(location.getLatitude()  * 1e6),
							(int)(location.getLongitude() * 1e6)
					)	;
					mMapView.getController().animateTo(pt)	;	//移动地图到定位点
					// Zoom is reset to 18 on every fix, so any manual zoom is overridden by the
					// next update.
					mMapView.getController().setZoom(18);
					lng=(location.getLongitude());
					lat=(location.getLatitude());
					succ = true;

				}
			};
		};
	}


	protected void initTitle(View title_bar)
	{
		this.mNaviBar = new NavigationBar(this, title_bar);
		this.mNaviBar.setCenterString( "发送");
		this.mNaviBar.setNavigationBarClickListener(new NavigationBar.NavigationBarClickListener() {

			@Override
			public void onRightButtonClick() {
				// Pressing send before any fix shows a toast and leaves the activity open.
				if (!succ) {
					CustomToast.showToast("没有定位成功", false, false);
				} else {
					Intent intent = new Intent();
					intent.putExtra(LNG, lng);
					intent.putExtra(LAT, lat);
					PositionActivity.this.setResult(RESULT_OK, intent);
					PositionActivity.this.finish();
				}
			}

			@Override
			public void onLeftButtonClick() {
				PositionActivity.this.setResult(RESULT_CANCELED);
				PositionActivity.this.finish();
			}

			@Override
			public void onCenterClick() {

			}
		});
	}

	@Override
	protected void onPause()
	{
		MyApplication app = MyApplication.getInstance();
		BMapManager mBMapManager = app.mBMapManager;
		// The listener was created in onCreate, which runs before the first onResume, so it exists
		// here; removing it stops fixes while paused.
		mBMapManager.getLocationManager().removeUpdates( this.mLocationListener ) ;
		this.mLocationOverlay.disableMyLocation()	;
		this.mLocationOverlay.disableCompass()		;
		mBMapManager.stop();
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		//注册定位回调函数
		MyApplication app = MyApplication.getInstance();
		BMapManager mBMapManager = app.mBMapManager;
		mBMapManager.getLocationManager().requestLocationUpdates(this.mLocationListener);
		this.mLocationOverlay.enableMyLocation();
		this.mLocationOverlay.enableCompass();
		mBMapManager.start();
		super.onResume();
	}

}
