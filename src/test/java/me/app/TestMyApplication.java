package me.app;

import java.lang.reflect.Field;
import java.util.List;

import me.data.Common;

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
            reset(Common.class, "instance");
            reset(MyApplication.class, "uuidString");
            // requests of the last test that never got their answer must not hold this one's
            reset(APIManager.class, "mManagerList");
            reset(APIManager.class, "mTokenDictionary");
            Field clockRequest = Calibrator.class.getDeclaredField("mTaskID");
            clockRequest.setAccessible(true);
            clockRequest.setInt(null, 0);
            // nor the answers to them that arrived after its main thread was gone
            for (String answers : new String[]{"mUploadListenerCache", "mDownloadListenerCache", "mCompeleteListenerCache"}) {
                Field queue = ConnectionAdapter.class.getDeclaredField(answers);
                queue.setAccessible(true);
                ((List<?>) queue.get(null)).clear();
            }
            // nor the last test's version check that is still out
            Field checking = VersionManager.class.getDeclaredField("mIsChecking");
            checking.setAccessible(true);
            checking.setBoolean(null, false);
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
