// Stand-in for the location SDK's client options (a device service); the options are kept only.
package com.baidu.location;

public class LocationClientOption {
    boolean mOpenGps;
    String mCoorType;
    int mScanSpan;

    public void setOpenGps(boolean openGps) {
        mOpenGps = openGps;
    }

    public void setCoorType(String coorType) {
        mCoorType = coorType;
    }

    public void setScanSpan(int scanSpan) {
        mScanSpan = scanSpan;
    }
}
