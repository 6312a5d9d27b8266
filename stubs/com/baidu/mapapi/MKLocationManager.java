// Stand-in for the map SDK's location manager: it hands Android's LocationManager fixes to the
// map's LocationListeners, the last known one at once and each new one after.
package com.baidu.mapapi;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.HashMap;

public class MKLocationManager {
    private final LocationManager mManager;
    private final HashMap<LocationListener, android.location.LocationListener> mListeners =
            new HashMap<LocationListener, android.location.LocationListener>();

    MKLocationManager(Context context) {
        mManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public void requestLocationUpdates(final LocationListener listener) {
        android.location.LocationListener updates = new android.location.LocationListener() {
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(location);
            }

            public void onStatusChanged(String provider, int status, Bundle extras) {}

            public void onProviderEnabled(String provider) {}

            public void onProviderDisabled(String provider) {}
        };
        mListeners.put(listener, updates);
        for (String provider : mManager.getProviders(true)) {
            Location last = mManager.getLastKnownLocation(provider);
            if (last != null) {
                listener.onLocationChanged(last);
            }
            mManager.requestLocationUpdates(provider, 0, 0, updates, Looper.getMainLooper());
        }
    }

    public void removeUpdates(LocationListener listener) {
        android.location.LocationListener updates = mListeners.remove(listener);
        if (updates != null) {
            mManager.removeUpdates(updates);
        }
    }
}
