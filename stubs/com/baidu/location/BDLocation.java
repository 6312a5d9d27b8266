// Stand-in for the location SDK's BDLocation (a device service): one fix as the app reads it.
package com.baidu.location;

public class BDLocation {
    /** loc types of a fix from satellites and from the network */
    public static final int TypeGpsLocation = 61;
    public static final int TypeNetWorkLocation = 161;

    private final double mLatitude;
    private final double mLongitude;
    private final float mRadius;
    private final float mDirection;
    private final int mLocType;

    public BDLocation(android.location.Location fix) {
        mLatitude = fix.getLatitude();
        mLongitude = fix.getLongitude();
        mRadius = fix.getAccuracy();
        mDirection = fix.getBearing();
        mLocType = android.location.LocationManager.GPS_PROVIDER.equals(fix.getProvider())
                ? TypeGpsLocation : TypeNetWorkLocation;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public float getRadius() {
        return mRadius;
    }

    public float getDerect() {
        return mDirection;
    }

    public int getLocType() {
        return mLocType;
    }
}
