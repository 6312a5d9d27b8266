// Stand-in for the location SDK's LocationClient (a device service): it reports the fixes of
// Android's LocationManager, the last known one on requestLocation and each new one while started.
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.Vector;

public class LocationClient {
    private final LocationManager mManager;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Vector<BDLocationListener> mListeners = new Vector<BDLocationListener>();
    private boolean mStarted;

    private final LocationListener mUpdates = new LocationListener() {
        public void onLocationChanged(Location location) {
            deliver(location);
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {}

        public void onProviderEnabled(String provider) {}

        public void onProviderDisabled(String provider) {}
    };

    public LocationClient(Context context) {
        mManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public void registerLocationListener(BDLocationListener listener) {
        mListeners.addElement(listener);
    }

    /**
     * The option is ignored here, unlike the location SDK, which applies its scan span, GPS switch
     * and coordinate type; fixes come from Android's providers in their own coordinates, and
     * updates arrive as often as those providers send them.
     */
    public void setLocOption(LocationClientOption option) {
    }

    public boolean isStarted() {
        return mStarted;
    }

    public void start() {
        if (!mStarted) {
            mStarted = true;
            for (String provider : mManager.getProviders(true)) {
                mManager.requestLocationUpdates(provider, 0, 0, mUpdates, Looper.getMainLooper());
            }
        }
    }

    public void stop() {
        if (mStarted) {
            mStarted = false;
            mManager.removeUpdates(mUpdates);
        }
    }

    /** Reports the newest last known fix, if any, once the caller's code has run. */
    public int requestLocation() {
        // Only the newest cached fix is reported, not a freshly located one, unlike the location
        // SDK, which asks for a new fix.
        Location best = null;
        for (String provider : mManager.getProviders(true)) {
            Location fix = mManager.getLastKnownLocation(provider);
            if (fix != null && (best == null || fix.getTime() > best.getTime())) {
                best = fix;
            }
        }
        if (!mStarted || best == null) {
            return 1;
        }
        final Location fix = best;
        mHandler.post(new Runnable() {
            public void run() {
                deliver(fix);
            }
        });
        return 0;
    }

    private void deliver(Location fix) {
        if (!mStarted) {
            return;
        }
        BDLocation location = new BDLocation(fix);
        for (BDLocationListener listener : new Vector<BDLocationListener>(mListeners)) {
            listener.onReceiveLocation(location);
        }
    }
}
