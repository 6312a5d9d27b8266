// Stand-in for the map SDK's coordinate conversion, which only serves the third-party map
// renderer's own coordinates: the point is passed on unchanged.
package com.baidu.mapapi;

public class CoordinateConvert {
    public static GeoPoint fromGcjToBaidu(GeoPoint point) {
        return point;
    }

    public static GeoPoint bundleDecode(GeoPoint point) {
        return point;
    }
}
