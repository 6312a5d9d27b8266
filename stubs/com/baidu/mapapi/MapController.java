// Stand-in for the map SDK's map controller: it keeps the centre and zoom it is given.
package com.baidu.mapapi;

public class MapController {
    GeoPoint mCenter;
    int mZoom;

    public void animateTo(GeoPoint point) {
        mCenter = point;
    }

    public int setZoom(int zoom) {
        mZoom = zoom;
        return zoom;
    }
}
