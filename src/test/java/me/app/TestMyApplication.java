package me.app;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Map;

import me.data.Common;
import me.weiwei.call.SelectPersonActivity;
import me.weiwei.voip.VoiceHelper;
import me.weiwei.voip.VoipConfig;

import org.pjsip.pjsua.Voip;
import org.pjsip.pjsua.pjsua;

import msg.AudioUtils;
import msg.Engine;

import util.misc.Calibrator;
import util.misc.VersionManager;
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
            // the private messages of the last test's account: its open database, its poll and
            // the local ids it kept
            Field entered = Engine.class.getDeclaredField("count");
            entered.setAccessible(true);
            // leave is called as many times as count says, so the count is back at zero before the
            // fields are emptied.
            for (int n = entered.getInt(null); n > 0; n--) {
                Engine.leave();
            }
            empty(Engine.class, "taskingDB", "fakes", "need_read", "sending");
            reset(AudioUtils.class, "mediaPlayer");
            reset(Common.class, "instance");
            reset(MyApplication.class, "uuidString");
            // requests of the last test that never got their answer must not hold this one's
            reset(APIManager.class, "mManagerList");
            reset(APIManager.class, "mTokenDictionary");
            // answers that the last test's looper dropped must not stand in for this one's
            empty(ConnectionAdapter.class, "mUploadListenerCache", "mDownloadListenerCache", "mCompeleteListenerCache");
            // mTaskID is an int. reset would fail on it, since a primitive field cannot be set to
            // null.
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
            // nor the last test's version check that is still out
            empty(VersionManager.class, "mIsChecking");
        } catch (ReflectiveOperationException e) {
            // A renamed or missing field stops the run here instead of carrying state into the
            // next test.
            throw new RuntimeException(e);
        }
        // Last, so the app's own start builds its singletons from the emptied state.
        super.onCreate();
    }

    /**
     * Only for static object fields; a primitive field throws IllegalArgumentException.
     */
    static void reset(Class<?> owner, String field) throws ReflectiveOperationException {
        Field f = owner.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }

    /** Empties static collections and clears static flags. */
    static void empty(Class<?> owner, String... fields) throws ReflectiveOperationException {
        for (String field : fields) {
            Field f = owner.getDeclaredField(field);
            f.setAccessible(true);
            Object value = f.get(null);
            // Each field must hold a Boolean, a Map or a Collection; a null or any other value
            // throws.
            if (value instanceof Boolean) {
                f.setBoolean(null, false);
            } else if (value instanceof Map) {
                ((Map<?, ?>) value).clear();
            } else {
                ((Collection<?>) value).clear();
            }
        }
    }
}
