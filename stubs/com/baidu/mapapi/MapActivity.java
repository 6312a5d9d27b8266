// Stand-in for the map SDK's MapActivity (a map renderer, not rebuilt): a plain Activity.
package com.baidu.mapapi;

import android.app.Activity;

public class MapActivity extends Activity {
    protected boolean initMapActivity(BMapManager manager) {
        return manager != null;
    }

    /** Whether the map shows a route; the subclass answers. */
    protected boolean isRouteDisplayed() {
        return false;
    }
}
