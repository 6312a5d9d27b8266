// Stand-in for the map SDK's engine manager (a map renderer, not rebuilt): it lets the app's map
// code run and hands out the location manager.
package com.baidu.mapapi;

import android.content.Context;

public class BMapManager {
    private final MKLocationManager mLocationManager;

    public BMapManager(Context context) {
        mLocationManager = new MKLocationManager(context);
    }

    public boolean init(String key, Object generalListener) {
        return true;
    }

    public boolean start() {
        return true;
    }

    public boolean stop() {
        return true;
    }

    public void destroy() {
    }

    public MKLocationManager getLocationManager() {
        return mLocationManager;
    }
}
