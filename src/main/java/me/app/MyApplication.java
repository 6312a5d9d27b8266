/*
 * Bootstraps process-wide state when the application starts. It records itself as the static
 * instance and reads the version, debug flag, channel and API version from its package. It hands
 * these, with device details and a device UUID, to APIManager as global request parameters. It
 * then sets up the map manager, the file manager with a receiver that follows SD card mounts, the
 * GPS service, push messaging and a one-shot activation request that carries the first usable GPS
 * fix. Static getters expose the captured values and return their initial defaults until onCreate
 * has run.
 */
package me.app;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.baidu.mapapi.BMapManager;
import com.igexin.slavesdk.MessageManager;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

import me.data.Common;

import util.fs.FileManager;
import util.geo.GPSCoordinate;
import util.geo.GPSListener;
import util.geo.GPSService;
import util.misc.DeviceUuidFactory;
import util.misc.VersionManager;
import util.misc.utils;
import util.network.APIManager;

public class MyApplication extends Application {

    /**
     * The package lookup uses this fixed name rather than the running package's own name; if no
     * package by this name is installed, the version, channel and API version keep their defaults.
     */
    public static final String PACKAGE = "me.weiwei";

    public static final String VALUE_DIAL_SOURCE_PHONE = "srcPhone";
    public static final String VALUE_DIAL_VOIP_INPUT = "VoIPInput";

    public static final String VALUE_DIAL_MODE = "mode";
    public static final String VALUE_DIAL_MODE_BACK = "back_talk";
    public static final String VALUE_DIAL_MODE_DIRECT = "direct_talk";
    public static final String VALUE_DIAL_MODE_VEDIO = "vedio_talk";
    public static final String VALUE_DIAL_MODE_FREE = "voip_talk";

    public static FileManager mFileManager;
    private static boolean isDebug = false;
    private static String mChannel = "";
    private static String mAppVersion = "";

    /**
     * Stays null unless the package metadata can be read; when it can, an empty or missing value
     * becomes 1.0.0.
     */
    private static String mApiVersion;

    public static int mIsApplicationRunningReferenceCount = 0;

    private static String mPushToken = "";

    /**
     * Captured once in loadRuntimeParameters from the display metrics at startup; nothing here
     * refreshes them later.
     */
    private static int mScreenWidth;
    private static int mScreenHeight;
    private static float mScreenDensity;

    /**
     * Filled lazily by getUUIDStr and then reused.
     */
    private static String uuidString = null;
    /**
     * Null until onCreate creates it.
     */
    public static HashMap<String, Bitmap> memoryImageCache = null;

    public static String mCallInName = "", mCallInLogo = "";

    public static final String strKey = "YOUR_BAIDU_MAP_KEY";//用户获取的API KEY

    public static MyApplication mInstance;

    public static MyApplication getInstance() {
        return mInstance;
    }

    public BMapManager mBMapManager = null;

    @Override
    public void onCreate() {
        super.onCreate();

        // Must come first: loadRuntimeParameters calls getUUIDStr, which synchronizes on mInstance
        // and would throw a NullPointerException if it were still null.
        mInstance = this;
        AppUtil.watchActivities(this);

        loadRuntimeParameters();
        initEngineManager(this);

        memoryImageCache = new HashMap<String, Bitmap>();

        initFileManager();

        // 初始化gps服务
        if (Common.GetSingletonsInstance().mGPSService == null) {
            Common.GetSingletonsInstance().mGPSService = new GPSService(this);
        }

        // 初始化消息服务和个推
        MessageManager.getInstance().initialize(getApplicationContext());

        // GetUserGPS adds a listener to mGPSService, so the service has to be created above before
        // this call.
        MyApplication.activateMe();// 激活用户
        VersionManager.checkVersion(this, true);

        MobclickAgent.setDebugMode(false);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTerminate() {
        if (mBMapManager != null) {
            mBMapManager.destroy();
            mBMapManager = null;
        }
        super.onTerminate();
    }

    /**
     * 百度地图相关API初始化
     *
     * @param context
     */
    public void initEngineManager(Context context) {
        // An existing manager is reused, so calling this again does not build a second one.
        if (mBMapManager == null) {
            mBMapManager = new BMapManager(context);
        }

        if (!mBMapManager.init(strKey, null)) {
        }
    }

    /**
     * Does nothing before initFileManager has run, because mFileManager is still null then.
     */
    public static void clearFileCache() {
        if (mFileManager != null) {
            mFileManager.GetImageFileUtil().DeleteAllFile();
        }
    }

    private void initFileManager() {
        // The mount state is sampled once here; the receiver registered below keeps the flag in
        // step with later mount and unmount broadcasts.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            mFileManager = new FileManager(true);
        } else {
            mFileManager = new FileManager(false);
        }

        SDCardStateBroadcastReceiver sdCardStateBroadcastReceiver = new SDCardStateBroadcastReceiver();
        sdCardStateBroadcastReceiver.register();
    }

    private class SDCardStateBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Actions other than these two are ignored.
            if (Intent.ACTION_MEDIA_UNMOUNTED.equals(intent.getAction())) {
                mFileManager.setSDCard(false);
            } else if (Intent.ACTION_MEDIA_MOUNTED.equals(intent.getAction())) {
                mFileManager.setSDCard(true);
            }
        }

        public void register() {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
            intentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
            // Media mount broadcasts carry a file: URI as their data, and a filter with no data
            // scheme matches only intents without data, so without this line neither action would
            // be delivered.
            intentFilter.addDataScheme("file");
            MyApplication.this.registerReceiver(this, intentFilter);
        }
    }

    private void loadRuntimeParameters() {
        PackageInfo pInfo = null;
        ApplicationInfo info = null;
        try {
            pInfo = this.getPackageManager().getPackageInfo(PACKAGE, PackageManager.GET_CONFIGURATIONS);
            info = this.getPackageManager().getApplicationInfo(PACKAGE, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            // If either lookup fails, info stays null, and pInfo too if the first one failed; the
            // blocks below are then skipped, leaving the defaults in place.
            e.printStackTrace();
        }

        if (pInfo != null) {
            // Any set FLAG_DEBUGGABLE bit makes the build count as debug.
            isDebug = ((pInfo.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) > 0);
            mAppVersion = pInfo.versionName;
        }

        if (info != null && info.metaData != null) {
            String channel = info.metaData.getString("channel");

            // Missing or empty channel metadata is stored as an empty string, never null.
            if (TextUtils.isEmpty(channel)) {
                channel = "";
            }

            mChannel = channel;

            String apiVersion = info.metaData.getString("apiversion");
            if (TextUtils.isEmpty(apiVersion)) {
                apiVersion = "1.0.0";
            }

            mApiVersion = apiVersion;
        }

        DisplayMetrics dm = getResources().getDisplayMetrics();
        mScreenWidth = dm.widthPixels;
        mScreenHeight = dm.heightPixels;
        mScreenDensity = dm.density;

        StringBuilder sb = new StringBuilder();
        sb.append("\nVERSION(SDK_INT) = " + android.os.Build.VERSION.SDK_INT);
        sb.append("\nPRODUCT = " + android.os.Build.PRODUCT);
        sb.append("\nMODEL = " + android.os.Build.MODEL);
        sb.append("\nMANUFACTURER = " + android.os.Build.MANUFACTURER);
        sb.append("\nDEVICE = " + android.os.Build.DEVICE);
        StringBuffer sysInfo = new StringBuffer();
        // Sent as one vendor:model string, the manufacturer and model joined by a colon.
        sysInfo.append(android.os.Build.MANUFACTURER).append(":").append(android.os.Build.MODEL);
        APIManager.setGlobalApiParamsWithCurrentVersion(mAppVersion, mApiVersion,
        		sysInfo.toString(), String.valueOf(android.os.Build.VERSION.SDK_INT),
                getUUIDStr(), mChannel);
    }

    public static boolean isDebug() {
        return isDebug;
    }

    public static String getVersionName() {
        return mAppVersion;
    }

    public static int getScreenWidthPixels() {
        return mScreenWidth;
    }

    public static int getScreenHeightPixels() {
        return mScreenHeight;
    }

    public static float getScreenDensity() {
        return mScreenDensity;
    }

    public static String getChannel() {
        return mChannel;
    }

    /**
     * Builds the UUID on the first call and caches it. Locking on mInstance keeps two threads from
     * computing it twice, and requires onCreate to have set mInstance first.
     */
    public static String getUUIDStr() {
        synchronized (mInstance) {
            if (uuidString == null)
                uuidString = new DeviceUuidFactory(mInstance).getDeviceUuid().toString();
            return uuidString;
        }
    }

    /**
     * Stores the token in the static field, then reports the URL-encoded token to the server
     * through the multi-task API manager with an empty auth_token.
     */
    public void setPushToken(String push_token) {
        this.mPushToken = push_token;
        String api = "/app/active.json?&auth_token=&push_token=" + utils.URLEncode(push_token);
        Common.GetSingletonsInstance().mMultiTaskManager.InvokeGetApi(api, null, null, 0);
    }

    public String getPushToken() {
        return mPushToken;
    }

    /**
     * Only starts the GPS lookup; the activation request itself is sent later from the listener
     * once a fix arrives.
     */
    public static void activateMe() {
        GetUserGPS();
    }

    /**
     * Produces Android;<release>;<app version>;<brand>-<model>, with the app version empty if the
     * package lookup failed.
     */
    public String getUser_Agent() {
        return new StringBuilder("Android;")
                        .append(getOSVersion()).append(";")
                        .append(mAppVersion).append(";")
                        .append(getVendor()).append("-")
                        .append(getDevice()).toString();
    }

    public void setAudioMode(int mode) {
        AudioManager mAudioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        if (mAudioManager != null) {
            mAudioManager.setMode(mode);
        }
    }

    /**
     * Registers a listener that waits for a reading whose error_code is 1. Readings with any other
     * code are ignored, and the listener stays registered until such a reading arrives.
     */
    public static void GetUserGPS() {
        GPSListener gl = new GPSListener() {
            GPSCoordinate gps = null;

            @Override
            public void GPSChanged(GPSCoordinate data) {
                if (data.error_code == 1) {
                    gps = data;
                    finish();
                }
            }

            void finish() {
                if (gps != null) {
                    // Sends the accepted fix to the server as lat and lng query parameters.
                    String api = "/app/active.json?&auth_token=&lat=" + gps.latitude + "&lng=" + gps.longtitude;
                    Common.GetSingletonsInstance().mMultiTaskManager.InvokeGetApi(api, null, null, 0);
                }

                // The listener removes itself after the first accepted reading, so each GetUserGPS
                // call sends at most one activation.
                Common.GetSingletonsInstance().mGPSService.removeListener(this);
            }
        };

       Common.GetSingletonsInstance().mGPSService.addListener(gl);
    }

    public String getOSVersion() {
        return android.os.Build.VERSION.RELEASE;
    }

    /**
     * 手机生产厂商，例如SAMSUNG、HTC等等
     */
    public String getVendor() {
        return android.os.Build.BRAND;
    }

    /**
     * 手机产品名称，例如携带版的GT9100，甚至精确到8G版的GT9100
     */
    public String getDevice() {
        return android.os.Build.MODEL;
    }
}
