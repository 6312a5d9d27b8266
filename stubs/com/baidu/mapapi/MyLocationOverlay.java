// Stand-in for the map SDK's own-location layer (drawn by the renderer, not rebuilt).
package com.baidu.mapapi;

import android.content.Context;

public class MyLocationOverlay extends Overlay {
    boolean mMyLocation;
    boolean mCompass;

    public MyLocationOverlay(Context context, MapView mapView) {
    }

    public boolean enableMyLocation() {
        mMyLocation = true;
        return true;
    }

    public void disableMyLocation() {
        mMyLocation = false;
    }

    public boolean enableCompass() {
        mCompass = true;
        return true;
    }

    public void disableCompass() {
        mCompass = false;
    }
}
