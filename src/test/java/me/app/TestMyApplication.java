package me.app;

import java.lang.reflect.Field;
import java.util.List;

import me.data.Common;
import me.weiwei.call.SelectPersonActivity;
import me.weiwei.voip.VoiceHelper;
import me.weiwei.voip.VoipConfig;

import org.pjsip.pjsua.Voip;
import org.pjsip.pjsua.pjsua;

import util.misc.Calibrator;
import util.network.APIManager;
import util.network.ConnectionAdapter;

/**
 * The app as a fresh install in each test: Robolectric starts this in place of MyApplication, and
 * it drops the singletons that an earlier test's application left in this JVM before the app's
 * own start runs.
 */
public class TestMyApplication extends MyApplication {
    @Override
    public void onCreate() {
        try {
            reset(Common.class, "instance");
            reset(MyApplication.class, "uuidString");
            // requests of the last test that never got their answer must not hold this one's
            reset(APIManager.class, "mManagerList");
            reset(APIManager.class, "mTokenDictionary");
            // answers that the last test's looper dropped must not stand in for this one's
            for (String cache : new String[] {"mUploadListenerCache", "mDownloadListenerCache", "mCompeleteListenerCache"}) {
                Field f = ConnectionAdapter.class.getDeclaredField(cache);
                f.setAccessible(true);
                ((List<?>) f.get(null)).clear();
            }
            Field clockRequest = Calibrator.class.getDeclaredField("mTaskID");
            clockRequest.setAccessible(true);
            clockRequest.setInt(null, 0);
            // the call service's sign-in and the SIP library start anew too
            reset(VoiceHelper.class, "sInstance");
            reset(Voip.class, "sInstance");
            VoipConfig.USER_NAME = VoipConfig.PASSWORD = "";
            pjsua.pjsuaDestroy();
            SelectPersonActivity.selected = false;
            mCallInName = mCallInLogo = "";
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        super.onCreate();
    }

    static void reset(Class<?> owner, String field) throws ReflectiveOperationException {
        Field f = owner.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }
}
